/*
 * A screen where a rider enters a promo code: it reads pickup, destination and car type from the
 * launching intent, sends them with the code to the estimate-fare API, and shows the returned
 * fare, surge message and discount. onCreate builds the views, wires the listeners, then reads the
 * intent extras. The apply button checks the destination and the input before calling the API. The
 * async callback copies the response into fields that the remove handler and the fare display
 * methods reuse. When the server reports the code as applied, the activity returns RESULT_OK with
 * the code string in the "demo" extra and finishes.
 */
package com.norvelia.fragment.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.model.FareDetailModel;
import com.norvelia.model.MessageModel;
import com.norvelia.model.PromoCodeResponseModel;
import com.norvelia.models.EstimateFareRequestModel;
import com.norvelia.models.EstimateFareResponseModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FragmentApplyPromoCode extends AbstractFragmentActivity {
    private ImageView imgRemovePromoCode;
    private RelativeLayout rltPromoCodeApplied;
    private RelativeLayout rltApplyPromoCode;
    private ImageButton ibtnLeft;
    private Button btnApplyPromoCode;

    private EstimateFareResponseModel estimateFareResponseModel;
    private PromoCodeResponseModel promoCodeResponseModel;
    private TextView txtSurgePrice;
    private TextView txtPromoCodeDiscount;
    /**
     * Set from the server's discount on each estimate response and reset to zero on removal;
     * applyPromocode rounds it to a whole number for display.
     */
    private double discountAmount = (double) 0.0;
    private TextView txtPromoCodeValue;
    private EditText etPromoCode;
    private Activity activity;
    private double destinationLat;
    private double destinationLng;
    private String destinationAddress;
    private String pickUpPlace;
    /**
     * Boxed Doubles parsed from string extras in getIntentData, and turned back into strings when
     * the request is built.
     */
    private Double pickUpLat, pickUpLng;
    private String carId;
    private ApiCallAsyncTask apiCallAsyncTaskEstimateFare;
    /**
     * Taken from the server response, never from local checks; it decides which branch the
     * estimate callback takes.
     */
    private boolean isPromoCodeApplied;
    private String promoCodeId;
    private double distanceInMeters;
    private double estimateFareWithDiscount;
    private double estimateFareWithOutDiscount;
    private String currencyValue;
    private TextView txtEstimatedCharges;
    private TextView txtEstimatedChargesText;
    private boolean isAirportFixedFareApplied;
    private String airportBookingType;
    private String surgeMessage;
    /**
     * The code echoed back by the server; finishActivity returns it to the caller, and it is
     * cleared when the server rejects the code or the user removes it.
     */
    private String promoCodeValue;
    /**
     * These fare parameters are copied from the response's car fare details by setFareParameters.
     */
    private double mInitialFare;
    private double mPerKm;
    private double mPerMinute;
    private double mDiscount;
    private double mCancellationCharges;
    private double mFreeDistance;
    private double mBookingFee;

    /**
     * Holds the launching intent's extras, assigned in getIntentData.
     */
    Bundle bundle;
    protected TextView txtNotificationCount;

    private String demo = "hello";

    private TextView promocode;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initUI must run before setListeners, because the listeners attach to the views that
        // initUI looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_apply_promocode);

        activity = this;
        initUI();
        setListeners();
        getIntentData();
        setStatusBar();
    }

    /**
     * method to initialises UI Components
     */

    @Override
    public void initUI() {
        // findViewById returns null when the layout lacks the view, hence the guard; the badge
        // shows only for a count above zero, e.g. 0 hides it and 3 shows "3".
        txtNotificationCount = (TextView) findViewById(R.id.txt_notification_count);
        if (txtNotificationCount != null) {
            txtNotificationCount.setText(ApplicationController.BADGE_COUNT + "");
            txtNotificationCount.setVisibility(ApplicationController.BADGE_COUNT > 0 ? View.VISIBLE : View.GONE);
        }
        ibtnLeft = (ImageButton) findViewById(R.id.ibtn_left);
        promocode = (TextView) findViewById(R.id.txt_promo_code);

        imgRemovePromoCode = (ImageView) findViewById(R.id.img_remove_promo_code);
        txtPromoCodeDiscount = (TextView) findViewById(R.id.txt_promo_code_discount);
        etPromoCode = (EditText) findViewById(R.id.et_promo_code);
        btnApplyPromoCode = (Button) findViewById(R.id.btn_apply);
        rltPromoCodeApplied = (RelativeLayout) findViewById(R.id.rlt_promo_code);
        // The applied panel and all fare text start hidden; setChargesToTextView makes the fare
        // views visible once an estimate arrives.
        rltPromoCodeApplied.setVisibility(View.GONE);
        rltApplyPromoCode = (RelativeLayout) findViewById(R.id.rlt_apply_promo_code);
        txtPromoCodeValue = (TextView) findViewById(R.id.txt_promo_code_value);
        txtEstimatedCharges = (TextView) findViewById(R.id.txt_estimated_charges);
        txtEstimatedCharges.setVisibility(View.GONE);
        txtSurgePrice = (TextView) findViewById(R.id.txt_surge_price);
        txtSurgePrice.setVisibility(View.GONE);
        txtEstimatedChargesText = (TextView) findViewById(R.id.txt_estimated_charges_text);
        txtEstimatedChargesText.setVisibility(View.GONE);
    }

    private void setListeners() {
        ibtnLeft.setOnClickListener(new BackButtonOnClickListener());
        btnApplyPromoCode.setOnClickListener(new ApplyPromoCodeClickListener());
        imgRemovePromoCode.setOnClickListener(new RemovePromoCodeClickListener());

    }

    /**
     * Every coordinate arrives as a string; a missing or non-numeric extra makes
     * Double.parseDouble throw, and missing extras make bundle null, so the launching screen must
     * supply all of these keys.
     */
    private void getIntentData() {
        bundle = getIntent().getExtras();
        destinationLat = Double.parseDouble(bundle.getString("destinationLat"));
        destinationLng = Double.parseDouble(bundle.getString("destinationLng"));
        destinationAddress = bundle.getString("destinationAddress");
        pickUpPlace = bundle.getString("pickUpPlace");
        pickUpLat = Double.parseDouble(bundle.getString("pickUpLat"));
        pickUpLng = Double.parseDouble(bundle.getString("pickUpLng"));
        carId = bundle.getString("carId");

    }

    /**
     * this class handles the click event of apply Promo Code button
     */
    private class ApplyPromoCodeClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The destination is checked before the text, so with no destination the user sees the
            // destination message even if the field is also empty.
            if (!isValidDestination()) {
                Toast.makeText(activity, "Please select destination and then apply promocode.", Toast.LENGTH_SHORT).show();
            } else if (etPromoCode.getText() == null || etPromoCode.getText().toString().trim().equals("")) {
                Toast.makeText(activity, "Please enter Promo Code", Toast.LENGTH_SHORT).show();
            } else {
                callEstimateFareApi();
            }
        }
    }

    /**
     * this class handles the click event of the remove promo code icon
     */
    private class RemovePromoCodeClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Clears the input and every promo-related field, then redraws the fare from the
            // fields kept from the last response, without making a new request.
            etPromoCode.setText("");
            txtPromoCodeValue.setText("");
            rltPromoCodeApplied.setVisibility(View.GONE);
            rltApplyPromoCode.setVisibility(View.VISIBLE);
            promoCodeResponseModel = null;
            promoCodeValue = null;
            promoCodeId = null;
            isPromoCodeApplied = false;
            discountAmount = 0;
            setChargesToTextViewWithoutDiscount();

        }
    }

    /**
     * calls the Estimate fare Api
     */

    private void callEstimateFareApi() {

        EstimateFareRequestModel estimateFareRequestModel = new EstimateFareRequestModel();
        // The code is trimmed before sending, so " SAVE10 " goes out as "SAVE10"; a blank field
        // sends an empty string.
        if (etPromoCode.getText() != null
                && !etPromoCode.getText().toString().trim().equals("")) {
            estimateFareRequestModel.setPromoCode(etPromoCode.getText()
                    .toString().trim());
        } else {
            estimateFareRequestModel.setPromoCode("");
        }

        estimateFareRequestModel.setCarTypeId(carId);
        // String.valueOf turns each Double into text, e.g. 12.97 becomes "12.97", which is the
        // form the request model takes.
        estimateFareRequestModel.setsLatitude(String.valueOf(pickUpLat));
        estimateFareRequestModel.setsLongitude(String.valueOf(pickUpLng));
        estimateFareRequestModel.setdLatitude(String.valueOf(destinationLat));
        estimateFareRequestModel
                .setdLongitude(String.valueOf(destinationLng));
        // The estimate is always requested as an immediate ride, never a scheduled one.
        estimateFareRequestModel.setRideLater(false);

        // The callback object receives the response JSON through apiCallResult; the task is then
        // run with itself as its parameter.
        apiCallAsyncTaskEstimateFare = AsyncTaskForRequest
                .getEstimateFareApiTask(estimateFareRequestModel, activity,
                        new EstimateFareApiCallResult(), true);
        apiCallAsyncTaskEstimateFare.execute(apiCallAsyncTaskEstimateFare);
    }


    /**
     * this class handles the result of the fetch Estimate fare api
     */

    private class EstimateFareApiCallResult implements
            ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            // A null response ends quietly, with no message shown to the user.
            if (json == null) {
                return;
            }
            // An HTML page instead of JSON is treated as a server failure and reported with a
            // generic toast.
            if (json
                    .contains("<!DOCTYPE html><html><head>")) {
                if (activity != null) {
                    Toast.makeText(activity, "Something Went wrong",
                            Toast.LENGTH_SHORT).show();
                }

            } else {

                // Only an error model whose type is "ERROR-TECHNICAL" counts as a failure; a null
                // model or any other type goes on to be parsed as a fare estimate.
                MessageModel errorModel = responseParser.getErrorModel(json);

                if (errorModel == null || errorModel.getType() == null
                        || !errorModel.getType().equalsIgnoreCase(
                        "ERROR-TECHNICAL")) {
                    Logger.debug("response Json" + json);
                    estimateFareResponseModel = responseParser
                            .getEstimateFareResponseModel(json);
                    if (estimateFareResponseModel != null) {
                        // The response is copied into fields so the remove handler can later
                        // redraw the fare without asking the server again.
                        isPromoCodeApplied = estimateFareResponseModel.isPromoCodeApplied();
                        promoCodeId = estimateFareResponseModel.getPromoCodeId();
                        discountAmount = estimateFareResponseModel.getDiscount();
                        promoCodeValue = estimateFareResponseModel.getPromoCode();
                        currencyValue = estimateFareResponseModel.getCurrencySymbol();
                        distanceInMeters = estimateFareResponseModel.getDistanceInMeters();
                        estimateFareWithDiscount = estimateFareResponseModel.getEstimateFareWithDiscount();
                        estimateFareWithOutDiscount = estimateFareResponseModel.getEstimateFareWithoutDiscount();
                        isAirportFixedFareApplied = estimateFareResponseModel.isAirportFixedFareApplied();
                        airportBookingType = estimateFareResponseModel.getAirportBookingType();
                        surgeMessage = estimateFareResponseModel.getSurgeMessage();

                        // There are three cases: the server applied the code, so it is applied and
                        // the screen closes; the server echoed a code but did not apply it, so it
                        // is rejected as invalid and cleared; no code came back, so only the
                        // charges are shown.
                        if (isPromoCodeApplied == true) {
                            applyPromocode();
                        } else if (isPromoCodeApplied != true && !TextUtils.isEmpty(promoCodeValue)) {
                            setChargesToTextView(estimateFareResponseModel);
                            Toast.makeText(activity, "Invalid Promo code", Toast.LENGTH_SHORT).show();
                            etPromoCode.setText("");
                            promoCodeValue = null;
                        } else {
                            setChargesToTextView(estimateFareResponseModel);
                        }

                        // Fare parameters are stored only when the response carries car fare
                        // details.
                        if (estimateFareResponseModel.getCarFareDetails() != null) {
                            setFareParameters(estimateFareResponseModel.getCarFareDetails());
                        }

                        // Runs whatever the branch, so in each case the fare views end up showing
                        // this response, even when a branch above has already drawn them.
                        setChargesToTextView(estimateFareResponseModel);

                    }
                } else {
                    Toast.makeText(activity, "Error",
                            Toast.LENGTH_SHORT).show();

                }
            }

        }

    }

    /**
     * apply promo code
     */
    private void applyPromocode() {
        Toast.makeText(activity, "Promo Code is Applied", Toast.LENGTH_SHORT).show();

        // finish() only schedules the activity to close, so the view updates below still run on
        // this instance before it goes away.
        btnApplyPromoCode.setVisibility(View.GONE);
        finishActivity();
        rltApplyPromoCode.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.GONE);
        // The pattern "0" gives a whole number with the default half-even rounding, e.g. 12.5
        // becomes "12" and 13.5 becomes "14"; the US symbols keep the output in ASCII digits.
        DecimalFormatSymbols otherSymbolsPromo = new DecimalFormatSymbols(
                Locale.US);
        otherSymbolsPromo.setDecimalSeparator('.');
        DecimalFormat decimalFormatPromo = new DecimalFormat("0", otherSymbolsPromo);
        String amountPromo = decimalFormatPromo.format(discountAmount);
        // Mode "2" shows the discount as a currency amount, e.g. "$ 5 discount"; any other mode
        // shows it as a percentage, e.g. a discount of 15.0 becomes "15% discount".
        if (estimateFareResponseModel.getMode().equalsIgnoreCase("2")) {
            txtPromoCodeDiscount.setText(estimateFareResponseModel.getCurrencySymbol() + " " +amountPromo + " "
                    + activity.getResources().getString(R.string.discount));
        } else {
            txtPromoCodeDiscount.setText(
                    Integer.parseInt(amountPromo)+ "% "
                            + activity.getResources().getString(R.string.discount));
        }


        setChargesToTextView(estimateFareResponseModel);
    }

    /**
     * Copies each fare component from the server's car fare details into fields of this screen.
     */
    private void setFareParameters(FareDetailModel fareDetailModel) {
        mInitialFare = fareDetailModel.getInitialFare();
        mPerKm = fareDetailModel.getPerKmFare();
        mPerMinute = fareDetailModel.getPerMinuteFare();
        mDiscount = fareDetailModel.getDiscount();
        mCancellationCharges = fareDetailModel.getCancellationCharges();
        mFreeDistance = fareDetailModel.getFreeDistance();
        mBookingFee = fareDetailModel.getBookingFees();
    }

    /**
     * A non-positive fare hides both fare views; the other two branches change only their text, so
     * the views must already be visible from an earlier setChargesToTextView call.
     */
    private void setChargesToTextViewWithoutDiscount() {
        if (estimateFareWithOutDiscount <= 0.0) {
            txtEstimatedCharges.setVisibility(View.GONE);
            txtEstimatedChargesText.setVisibility(View.GONE);
        } else if (isAirportFixedFareApplied) {
            txtEstimatedChargesText.setText(activity
                    .getString(R.string.msg_airport_fixed_fare));
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.fixed_fare) + ": " + currencyValue + " " +
                    CommonUtils.formatFigureToTwoPlaces(estimateFareWithDiscount));
        } else {
            txtEstimatedChargesText.setText(activity
                    .getString(R.string.charges_warning));
            txtEstimatedCharges
                    .setText(activity.getResources().getString(
                            R.string.estimated_charges)
                            + ": "
                            + currencyValue
                            + " "
                            + CommonUtils
                            .formatFigureToTwoPlaces(estimateFareWithOutDiscount)
                            + "("
                            + getString(R.string.fare_calculator_approx)
                            + ")");
        }

    }

    /**
     * sets charges to the text view
     *
     * @param estimateFareResponseModel the estimate fare response to display
     */
    private void setChargesToTextView(EstimateFareResponseModel estimateFareResponseModel) {
        // The main figure is always the fare without discount, formatted to two decimals, e.g.
        // 23.5 becomes "23.50" after the currency symbol.
        txtEstimatedCharges.setVisibility(View.VISIBLE);
        txtEstimatedChargesText.setVisibility(View.VISIBLE);
        txtEstimatedCharges
                .setText(estimateFareResponseModel.getCurrencySymbol()
                        + " "
                        + CommonUtils
                        .formatFigureToTwoPlaces(estimateFareResponseModel
                                .getEstimateFareWithoutDiscount()));
        // Surge text is hidden first and shown again only when surge applies and the multiplier is
        // above 1, e.g. 1.0 stays hidden and 1.5 shows the server's message.
        txtSurgePrice.setVisibility(View.GONE);
        if (estimateFareResponseModel.isAirportFixedFareApplied()) {
            txtEstimatedChargesText.setText("("
                    + activity.getString(R.string.msg_airport_fixed_fare)
                    + ")");
        } else {
            txtEstimatedChargesText.setText(activity.getString(R.string.estimated_charges_enclosed));
        }
        if (estimateFareResponseModel.isSurgePriceApplied() && estimateFareResponseModel.getSurgePrice() > 1) {
            txtSurgePrice.setVisibility(View.VISIBLE);
            txtSurgePrice.setText("" + estimateFareResponseModel.getSurgeMessage());
        }


    }

    private class BackButtonOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            finishActivity();

        }
    }


    /**
     * Checks if a valid destination is available
     * @return false if Destination is not available.
     */
    private boolean isValidDestination() {
        // A destination is rejected if the address is null, empty, or matches either placeholder
        // string (ignoring case), or if either coordinate is exactly zero.
        if (destinationAddress == null
                || destinationAddress.equalsIgnoreCase("")
                || destinationAddress
                .equalsIgnoreCase(getString(R.string.not_defined))
                || destinationAddress
                .equalsIgnoreCase(getString(R.string.unknown_location))
                || destinationLat == 0 || destinationLng == 0) {
            return false;
        }
        return true;
    }

    /**
     * The caller reads the promo code from the "demo" extra of the result intent; the back button
     * also comes through here, so it too reports RESULT_OK, with promoCodeValue null unless the
     * server accepted a code.
     */
    private void finishActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("demo", String.valueOf(demo));
        Intent resultIntent = new Intent();
        resultIntent.putExtra("demo",promoCodeValue);
        setResult(RESULT_OK,resultIntent);
        finish();
    }
}
