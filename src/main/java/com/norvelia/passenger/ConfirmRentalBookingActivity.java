/*
 * Runs the screen that confirms a rental-package booking. It reads the pickup, car type, region
 * ids and a JSON package from the launching intent, shows the package prices and lets the
 * passenger pick cash, card or wallet. Choosing a destination on a map screen comes back through
 * onActivityResult and triggers the estimate-fare request, whose answer fills the shared promo,
 * currency and fare fields. That answer may instead send the passenger to pending payment.
 * Confirming builds a BookACarModel from these fields and posts it; the booking answer ends the
 * screen, asks about surge pricing and resends, or shows a business error dialog. Promo state is
 * written both by the promo-code request and by the estimate-fare answer, and bookCar reads
 * whichever is set.
 */
package com.norvelia.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.TwoButtonActionDialog;
import com.norvelia.model.BookACarModel;
import com.norvelia.model.BookingResponseModel;
import com.norvelia.model.CarWiseRentalFareModel;
import com.norvelia.model.CreditModel;
import com.norvelia.model.DriverLocationModel;
import com.norvelia.model.FareDetailModel;
import com.norvelia.model.MessageModel;
import com.norvelia.model.PromoCodeModel;
import com.norvelia.model.PromoCodeResponseModel;
import com.norvelia.model.TripInvoiceModel;
import com.norvelia.models.DistanceResponseModel;
import com.norvelia.models.EstimateFareRequestModel;
import com.norvelia.models.EstimateFareResponseModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.socket.SocketHelper;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Most state lives in fields because the async result classes below are inner classes that read
 * and write them after the requests that started them have returned.
 */
public class ConfirmRentalBookingActivity extends AbstractFragmentActivity {
    private static final int BRAIN_TREE_GATEWAY_REQUEST_CODE = 8976;

    private View view;

    /**
     * Handles for the running requests; bookACarApiCallAsyncTask is also reused by
     * callPromoCodeApi, so it holds whichever of the two requests was started last.
     */
    private ApiCallAsyncTask bookACarApiCallAsyncTask, apiCallAsyncTaskCalculateRoute, apiCallAsyncTaskEstimateFare;
    private Bundle bundle;
    /**
     * carId, pickUpPlace, rentalPackageId and transmissionType come from the intent; promoCodeId,
     * promoCodeValue and currencyValue are refreshed by each estimate-fare answer;
     * destinationAddress is set by setDestination and cleared by invalidDestination.
     */
    private String carId, pickUpPlace, promoCodeId, promoCodeValue, destinationAddress, destinationPlace, currencyValue,
            rentalPackageId, transmissionType;

    private LinearLayout lnLayoutDestination;

    private ImageView imgRemovePromoCode, imgCarType;
    private TextView txtCarType, txtCarTypeHeader, txtCarTypeValue, txtPickup, txtPickupValue, txtDestination,
                     txtDestinationValue, txtEstimatedCharges, txtEstimatedChargesText, txtPromoCode, txtPromoCodeValue,
                     txtPromoCodeDiscount, txtSurgePrice, txtWalletBalance, txtAddCard, txtCardNumber, txtEditCard,
                     txtPkgDes, txtPkgDesVal, txtAddTimeVal, txtAddChargeVal;
    private Button btnApplyPromoCode, btnConfirm;
    /**
     * totalFare, distanceInKM and durationInMinute belong to the local route-based calculation in
     * calculateFare, while estimateFareWithDiscount and estimateFareWithOutDiscount are the server
     * figures that the charge line actually prints.
     */
    private double totalFare, distanceInKM, durationInMinute, estimateChargesWithoutPromo, estimateFareWithOutDiscount,
                   estimateFareWithDiscount, distanceInMts, distanceInMeters;
    /**
     * Boxed values parsed from intent strings; they are copied as text into the booking and
     * estimate requests.
     */
    private Double pickUpLatitude, pickUpLongitude;
    private Double receiverLat, receiverLng;
    private DecimalFormat decimalFormat;
    private NumberFormat formatter;
    private double totalFareWithDiscount;
    private DialogDelegate dialogDelegate;
    private EstimateFareResponseModel estimateFareResponseModel;
    private RelativeLayout rltCarType;
    private Activity activity;
    private double discountAmount;
    private boolean isPromoCodeApplied;
    private PromoCodeResponseModel promoCodeResponseModel;
    private EditText etPromoCode;
    private RelativeLayout rltApplyPromoCode, rltPromoCodeApplied;
    private TwoButtonActionDialog twoButtonActionDialog;
    private RadioButton rbtnCash, rbtnCard, rbtnWallet;
    /**
     * paymentModeSelected holds one of the AppConstants payment values and is sent as the
     * booking's payment type; walletBalance is a whole number only used for the balance label.
     */
    private int paymentModeSelected, walletBalance;
    /**
     * A destination of 0.0/0.0 means none has been chosen: callEstimateFareApi sends null
     * coordinates in that case and isValidDestination rejects a zero coordinate.
     */
    private Double driverLat = 0.0, driverLng = 0.0, currentLat = 0.0, currentLong = 0.0, destinationLat = 0.0, destinationLong = 0.0;

    /**
     * Tariff inputs read by calculateFare; a free distance is in meters because it is subtracted
     * before the division by 1000.
     */
    private double mInitialFare, mPerKm, mPerMinute, mMinimumFare, mFreeDistance, mBookingFee, mCancellationCharges, mDiscount;
    private BookACarModel bookACarModel;
    private View viewLineBelowCarType, viewEditCard;
    /**
     * Copied from each estimate-fare answer; false makes the estimate handler open the
     * pending-payment lookup instead of showing charges.
     */
    private boolean isPaymentPaid;
    /**
     * Both ids must be non-empty or bookCar returns without sending anything.
     */
    private String rentalMultiCityRegionId, rentalMulticityCountryId;

    /**
     * Parsed from the intent JSON; its base fare is shown in the package row and also sent as the
     * booking charges.
     */
    private CarWiseRentalFareModel carWiseRentalFareModel;

    private TextView txtRentalOutstationMsg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_rental_booking);
        // The discount starts at zero so a booking made before any promo or estimate carries no
        // discount.
        discountAmount = 0.0;
        activity = this;
        // US symbols keep '.' as the decimal separator whatever the device locale is.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("0.00", otherSymbols);
        decimalFormat.setMaximumFractionDigits(2);
        formatter = ApplicationController.getNumberFormatter();
        dialogDelegate = new DialogDelegate();
        // Order matters: activity must be set before initUI, which dereferences it, and initUI
        // must run before setListeners and getIntentData because both touch the view fields;
        // setData then needs the pickUpPlace that getIntentData read.
        initUI();
        setListeners();
        getIntentData();
        setData();
        setStatusBar();
        // setCarTypes calls trim on the id, so it is only reached when an id was actually passed.
        if (!TextUtils.isEmpty(carId)) {
            setCarTypes(carId);
        }
    }

    private void setListeners() {
        // All three destination views open the same map picker, so tapping the row, its label or
        // its value behaves alike.
        lnLayoutDestination.setOnClickListener(new DestinationSelectListener());
        txtDestination.setOnClickListener(new DestinationSelectListener());
        txtDestinationValue.setOnClickListener(new DestinationSelectListener());
        btnApplyPromoCode.setOnClickListener(new ApplyPromoCodeClickListener());
        imgRemovePromoCode.setOnClickListener(new RemovePromoCodeClickListener());
        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
        rbtnCard.setOnClickListener(new rbtnCardOnClickListener());
        rbtnCash.setOnClickListener(new rbtnCashOnClickListener());
        rbtnWallet.setOnClickListener(new rbtnWalletOnClickListener());
    }

    /**
     * Wallet mode hides every card row and shows the balance label filled in by setData or by the
     * credit refresh.
     */
    private class rbtnWalletOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            paymentModeSelected = AppConstants.PAYMENT_WALLET;
            rbtnCash.setChecked(false);
            rbtnCard.setChecked(false);
            rbtnWallet.setChecked(true);
            txtAddCard.setClickable(true);
            txtEditCard.setClickable(true);
            txtAddCard.setVisibility(View.GONE);
            txtEditCard.setVisibility(View.GONE);
            viewEditCard.setVisibility(View.GONE);
            txtCardNumber.setVisibility(View.GONE);
            txtWalletBalance.setVisibility(View.VISIBLE);
        }
    }

    private class rbtnCashOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onCashFlowSelected();
        }
    }

    /**
     * Sets the card radio state and updates the card rows through onCardFlowSelected.
     */
    private class rbtnCardOnClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            paymentModeSelected = AppConstants.PAYMENT_CARD;
            rbtnCash.setChecked(false);
            rbtnCard.setChecked(true);
            rbtnWallet.setChecked(false);
            onCardFlowSelected();
        }
    }

    /**
     * Fills the pickup text, empties the destination and shows the wallet balance. The stored
     * balance is a string parsed as a double and then cut toward zero by the int cast, so "123.75"
     * shows as 123; an empty or missing value shows 0.
     */
    private void setData() {
        txtPickupValue.setText(pickUpPlace);
        txtDestinationValue.setText("");
        if (appPreferenceManager.getCreditBalance() != null && !appPreferenceManager.getCreditBalance().equalsIgnoreCase("")) {
            int tempBal = (int)Double.parseDouble(appPreferenceManager.getCreditBalance());
            walletBalance = tempBal;
        } else {
            walletBalance = 0;
        }

        txtWalletBalance.setText(getString(R.string.currency_name) + " " + walletBalance);
    }

    /**
     * Default payment mode: set from initUI at start-up and from the cash radio, it hides the card
     * and wallet rows and makes the card links unclickable.
     */
    private void onCashFlowSelected() {
        paymentModeSelected = AppConstants.PAYMENT_CASH;
        rbtnCash.setChecked(true);
        rbtnCard.setChecked(false);
        rbtnWallet.setChecked(false);
        txtAddCard.setClickable(false);
        txtEditCard.setClickable(false);
        txtAddCard.setVisibility(View.GONE);
        txtEditCard.setVisibility(View.GONE);
        viewEditCard.setVisibility(View.GONE);
        txtCardNumber.setVisibility(View.GONE);
        txtWalletBalance.setVisibility(View.GONE);
    }

    /**
     * With a saved card number the masked number and the edit link show and the add link becomes
     * INVISIBLE, keeping its layout space; with no saved card only the add link shows.
     */
    private void onCardFlowSelected() {
        paymentModeSelected = AppConstants.PAYMENT_CARD;
        rbtnCash.setChecked(false);
        rbtnCard.setChecked(true);
        rbtnWallet.setChecked(false);
        txtAddCard.setClickable(true);
        txtEditCard.setClickable(true);
        txtWalletBalance.setVisibility(View.GONE);
        if (appPreferenceManager.getCreditCardNo() != null && appPreferenceManager.getCreditCardNo().length() > 0) {
            txtCardNumber.setText(getFormattedCardNo(appPreferenceManager.getCreditCardNo()));
            txtCardNumber.setVisibility(View.VISIBLE);
            txtEditCard.setVisibility(View.VISIBLE);
            viewEditCard.setVisibility(View.VISIBLE);
            txtAddCard.setVisibility(View.INVISIBLE);
        } else {
            txtAddCard.setVisibility(View.VISIBLE);
            txtCardNumber.setVisibility(View.INVISIBLE);
            txtEditCard.setVisibility(View.INVISIBLE);
            viewEditCard.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the launch extras; the extras bundle and the pickup coordinate strings must be
     * present, since Double.parseDouble throws on a missing or malformed value. Driver and current
     * coordinates default to 0.0 when absent.
     */
    private void getIntentData() {
        bundle = getIntent().getExtras();
        pickUpPlace = bundle.getString("pickUpPlace");
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));
        driverLat = bundle.getDouble("driverLocationLat", 0.0);
        driverLng = bundle.getDouble("driverLocationLng", 0.0);
        currentLat = bundle.getDouble("currentLatForDestScreen", 0.0);
        currentLong = bundle.getDouble("currentLngForDestScreen", 0.0);
        carId = bundle.getString("carId");
        rentalMulticityCountryId = bundle.getString("rentalMulticityCountryId");
        rentalMultiCityRegionId = bundle.getString("rentalMultiCityRegionId");
        rentalPackageId = bundle.getString("rentalPackageId");
        // When the key is absent transmissionType stays null, which setCarTypes handles because it
        // compares with "1".equalsIgnoreCase rather than calling a method on the field.
        if (bundle.containsKey("transmissionType")) {
            transmissionType = bundle.getString("transmissionType");
        }

        String rentalPackageType = bundle.getString("rentalPackageType");
        String packageJson = bundle.getString("carWiseRentalFareModel");
        // Gson returns null for a null JSON string, so the package rows are filled only when the
        // launching screen supplied the package.
        carWiseRentalFareModel = new Gson().fromJson(packageJson, CarWiseRentalFareModel.class);
        if (carWiseRentalFareModel != null) {
            setRentalPackageDetails();
        }

        // A package type of "1", after trimming and ignoring case, reveals txtRentalOutstationMsg;
        // any other value leaves it in its layout state.
        if (!TextUtils.isEmpty(rentalPackageType) && rentalPackageType.trim().equalsIgnoreCase("1")) {
            txtRentalOutstationMsg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initUI() {
        // The base class sets up the inherited header views, such as txtHeader and
        // txtNotificationCount, that are used at the end of this method.
        super.initUI();
        txtCarType = (TextView) findViewById(R.id.txt_car_type);
        txtCarTypeValue = (TextView) findViewById(R.id.txt_car_type_value);
        txtPickup = (TextView) findViewById(R.id.txt_pickup);
        txtPickupValue = (TextView) findViewById(R.id.txt_pickup_value);
        txtDestination = (TextView) findViewById(R.id.txt_destination);
        txtDestinationValue = (TextView) findViewById(R.id.txt_destination_value);
        txtEstimatedCharges = (TextView) findViewById(R.id.txt_estimated_charges);
        txtEstimatedChargesText = (TextView) findViewById(R.id.txt_approx_fare_msg);
        txtPromoCode = (TextView) findViewById(R.id.txt_promo_code);
        imgCarType = (ImageView) findViewById(R.id.img_car_type);
        txtWalletBalance = (TextView) findViewById(R.id.txt_wallet_balance);
        // The wallet label, edit-card divider and applied-promo row start hidden and are revealed
        // only by the payment listeners or a successful promo.
        txtWalletBalance.setVisibility(View.GONE);

        viewEditCard = findViewById(R.id.view_line_below_edit);
        viewEditCard.setVisibility(View.GONE);

        lnLayoutDestination = (LinearLayout) findViewById(R.id.ln_layout_destination);
        rltApplyPromoCode = (RelativeLayout) findViewById(R.id.rlt_apply_promo_code);
        etPromoCode = (EditText) findViewById(R.id.et_promo_code);
        btnApplyPromoCode = (Button) findViewById(R.id.btn_apply);
        rltPromoCodeApplied = (RelativeLayout) findViewById(R.id.rlt_promo_code);
        rltPromoCodeApplied.setVisibility(View.GONE);
        txtPromoCodeValue = (TextView) findViewById(R.id.txt_promo_code_value);
        txtPromoCodeDiscount = (TextView) findViewById(R.id.txt_promo_code_discount);
        imgRemovePromoCode = (ImageView) findViewById(R.id.img_remove_promo_code);
        btnConfirm = (Button) findViewById(R.id.btn_confirm_booking);
        txtAddCard = (TextView) findViewById(R.id.txt_add_card);
        txtCardNumber = (TextView) findViewById(R.id.txt_card_number);
        txtEditCard = (TextView) findViewById(R.id.txt_edit_card);
        rbtnCard = (RadioButton) findViewById(R.id.rb_card);
        rbtnCash = (RadioButton) findViewById(R.id.rb_cash);
        rbtnWallet = (RadioButton) findViewById(R.id.rb_wallet);
        rltCarType = (RelativeLayout) findViewById(R.id.rlt_car_type);
        viewLineBelowCarType = findViewById(R.id.view_line_below_car_type);
        txtSurgePrice = (TextView) findViewById(R.id.txt_surge_price);

        txtPkgDes = (TextView) findViewById(R.id.txt_pkg_desc);

        txtAddTimeVal = (TextView)findViewById(R.id.txt_add_time_value);
        txtAddChargeVal = (TextView) findViewById(R.id.txt_add_dis_value);
        txtPkgDesVal = (TextView) findViewById(R.id.txt_pkg_desc_value);

        txtRentalOutstationMsg = (TextView) findViewById(R.id.txt_rental_outstation_msg);

        // Cash is both checked and selected at start so the radio state matches
        // paymentModeSelected before the passenger touches anything.
        rbtnCash.setSelected(true);
        rbtnCash.setChecked(true);
        paymentModeSelected = AppConstants.PAYMENT_CASH;
        onCashFlowSelected();
        txtHeader.setText(activity.getResources().getString(R.string.confirm_booking));
        txtNotificationCount.setVisibility(View.GONE);
        // The estimated-charge lines stay hidden until an estimate-fare answer arrives with a
        // positive fare.
        txtEstimatedCharges.setVisibility(View.GONE);
        txtEstimatedChargesText.setVisibility(View.GONE);
    }

    private void fareCalculator() {

    }

    /**
     * Receives the place chosen on the map screen. If its address text equals the pickup text the
     * destination is rejected and reset to the 0.0/0.0 "none" state; otherwise the estimate-fare
     * request is sent, which also re-checks any promo code typed in the field.
     */
    public void setDestination(Double lat, Double lng, String address) {
        destinationLat = lat;
        destinationLong = lng;
        destinationAddress = address;
        if (pickUpPlace.equals(destinationAddress)) {
            showDialog(activity.getResources().getString(R.string.same_source_destination));
            txtDestinationValue.setText("");
            destinationAddress = "";
            destinationLat = 0.0;
            destinationLong = 0.0;
        } else {
            txtDestinationValue.setText(destinationAddress);
            callEstimateFareApi();
        }
    }


    /**
     * Resets the running totals before calculateRoute; durationInMinute must be zeroed here
     * because the route handler adds each element's duration to it instead of replacing it.
     */
    private void calculateEstimatedCharges() {
        totalFare = 0.0;
        distanceInKM = 0;
        durationInMinute = 0;
        distanceInKM = 0;
        totalFare = 0;
        calculateRoute(pickUpLatitude, pickUpLongitude, destinationLat, destinationLong);
    }

    /**
     * Starts the distance request between the two points; its answer is handled by
     * RouteCalculateApiCallResult, which calls calculateFare on success.
     */
    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng,
                                Double calcRouteDestLat, Double calcRouteDestLng) {
        distanceInKM = 0;
        totalFare = 0;
        totalFareWithDiscount = 0;
        // Call api for calculate route
        apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(calcRouteSrcLat, calcRouteSrcLng,
                calcRouteDestLat, calcRouteDestLng, activity, new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);
    }

    /**
     * Computes the local fare from the route. The free distance is taken off the meters and
     * floored at zero, then converted to km. Example: 12500 m with 2000 m free gives 10.5 km; with
     * initial 50, booking fee 10, 8 per km, 1 per minute and 20 minutes the total is 50 + 10 + 84
     * + 20 = 164, raised to a minimum fare of 200 if one is set.
     */
    private void calculateFare() {
        double tempDistanceMeters = distanceInMts;
        distanceInKM = 0;
        if (mFreeDistance > 0) {
            tempDistanceMeters -= mFreeDistance;
            if (tempDistanceMeters < 0) {
                tempDistanceMeters = 0;
            }
        }

        distanceInKM += (tempDistanceMeters / 1000);

        totalFare = mInitialFare + mBookingFee + (distanceInKM * mPerKm) + (durationInMinute * mPerMinute);
        if (totalFare < mMinimumFare) {
            totalFareWithDiscount = mMinimumFare;
        } else {
            totalFareWithDiscount = totalFare;
        }
        estimateChargesWithoutPromo = totalFareWithDiscount;

        // A promo already accepted by the promo-code request is applied again to the new total;
        // otherwise the server figures are written to the charge line.
        if (promoCodeResponseModel == null) {
            setChargesToTextView();
        } else {
            applyPromocode(promoCodeResponseModel);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared number formatter is fetched again on each resume so a change made elsewhere
        // in the app is picked up.
        formatter = ApplicationController.getNumberFormatter();
    }

    /**
     * Builds and sends the booking request. It only checks that the package, region and country
     * ids are present, returning with no message otherwise; the destination fields are sent as
     * they stand, including 0.0 coordinates.
     */
    private void bookCar() {
        if (TextUtils.isEmpty(rentalPackageId) || TextUtils.isEmpty(rentalMultiCityRegionId) || TextUtils.isEmpty(rentalMulticityCountryId)) {
            return;
        }

        bookACarModel = new BookACarModel();
        bookACarModel.setCarTypeId(carId);
        bookACarModel.setSourceAddress(pickUpPlace);
        bookACarModel.setsLatitude("" + pickUpLatitude);
        bookACarModel.setsLongitude("" + pickUpLongitude);
        bookACarModel.setDestinationAddress(destinationAddress);
        bookACarModel.setdLatitude("" + destinationLat);
        bookACarModel.setdLongitude("" + destinationLong);
        bookACarModel.setPaymentType(paymentModeSelected);
        // The promo is attached when the promo API returned an id, or else when the estimate-fare
        // response applied one (promoCodeId).
        if (promoCodeResponseModel != null && promoCodeResponseModel.getPromoCodeId() != null) {
            bookACarModel.setPromoCodeApplied(true);
            bookACarModel.setPromoCodeId(promoCodeResponseModel.getPromoCodeId());
            bookACarModel.setPromoDiscount(promoCodeResponseModel.getDiscount());
        } else if (isPromoCodeApplied && estimateFareResponseModel != null && !TextUtils.isEmpty(promoCodeId)) {
            bookACarModel.setPromoCodeApplied(true);
            bookACarModel.setPromoCodeId(promoCodeId);
            bookACarModel.setPromoDiscount(discountAmount);
        }

        // Any exception in this block is caught and ignored, so callBookACarApi still runs with
        // whatever fields were set before it. The distance is always sent as zero formatted to two
        // places.
        try {
            bookACarModel.setMulticityCityRegionId(rentalMultiCityRegionId);
            bookACarModel.setMulticityCountryId(rentalMulticityCountryId);
            bookACarModel.setCharges(""+carWiseRentalFareModel.getBaseFare());
            bookACarModel.setRentalBooking(true);
            bookACarModel.setRentalPackageId(rentalPackageId);
            String distance = CommonUtils.formatFigureToTwoPlaces(0.0);
            bookACarModel.setDistance("" + distance);
        } catch (Exception e) {
        }

        // The transmission id is attached only when the intent carried a non-empty one.
        if (transmissionType != null && !transmissionType.isEmpty()) {
            bookACarModel.setTransmissionTypeId(transmissionType);
        }
        callBookACarApi();
    }

    /**
     * Single-button dialog with an empty action, so DialogDelegate takes no step when it is
     * dismissed.
     */
    private void showDialog(String message) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity,
                activity.getResources().getString(R.string.ok), message, "", dialogDelegate);
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(true);
    }

    /**
     * Handles the promo-code answer. A null response or a missing activity is ignored, and an HTML
     * page means a server failure. A parsed model is stored even when it has no promo code, but
     * bookCar only attaches a promo whose id is set.
     */
    private class PromoCodeAPIResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            if (response == null || activity == null)
                return;
            if (response.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(
                        R.string.something_went_wrong));
            } else {
                promoCodeResponseModel = new Gson().fromJson(response, PromoCodeResponseModel.class);
                if (promoCodeResponseModel != null && promoCodeResponseModel.getPromoCode() != null){
                    applyPromocode(promoCodeResponseModel);
                } else {
                    displayLongToastMessage(activity.getString(R.string.invalid_promo_code));
                    etPromoCode.setText("");
                }
            }
        }
    }

    /**
     * Sends the stored bookACarModel; okListener calls this again after surge fields were copied
     * into that model, so the resend reuses every other field unchanged.
     */
    private void callBookACarApi() {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarApiTask(bookACarModel, activity,
                new ConfirmRentalBookingActivity.BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * The promo request reuses the booking task field; its answer goes to PromoCodeAPIResult.
     */
    private void callPromoCodeApi(PromoCodeModel promoCodeModel) {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getPromoCodeApiTask(promoCodeModel, activity,
                new ConfirmRentalBookingActivity.PromoCodeAPIResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * Applies a promo from the promo-code request to totalFareWithDiscount. Mode 2 takes off a
     * flat amount: 200 with 30 gives 170, shown as currency 30. Any other mode takes a percentage:
     * 200 at 15 gives 30 off and 170, shown as 15%. Only the promo row and the total field change;
     * the charge line is not rewritten here.
     */
    private void applyPromocode(PromoCodeResponseModel promoCodeTempModel) {
        promoCodeResponseModel = promoCodeTempModel;
        rltApplyPromoCode.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.VISIBLE);
        txtPromoCodeValue.setText(""+promoCodeResponseModel.getPromoCode());

        final DecimalFormatSymbols otherSymbolsPromo = new DecimalFormatSymbols(Locale.US);
        otherSymbolsPromo.setDecimalSeparator('.');
        // The "0" pattern prints whole numbers only, so the label text has no fraction and
        // Integer.parseInt can read it back in the percentage branch.
        final DecimalFormat decimalFormatPromo = new DecimalFormat("0", otherSymbolsPromo);

        String amountPromo = decimalFormatPromo.format(promoCodeTempModel.getDiscount());
        // Mode 2 is a flat amount, otherwise the discount is a percentage
        if (promoCodeTempModel.getMode() == 2) {
            discountAmount = promoCodeTempModel.getDiscount();
            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
            txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name) + " " + amountPromo + " "
                    + activity.getResources().getString(R.string.discount));
        } else {
            discountAmount = (totalFareWithDiscount * promoCodeTempModel.getDiscount()) / 100;
            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
            txtPromoCodeDiscount.setText(Integer.parseInt(amountPromo) + "% "
                    + activity.getResources().getString(R.string.discount));
        }
    }

        /**
         * Tells other components a booking was created: a DriverLocationModel with -1 driver
         * coordinates, the pickup as source and status "new" is sent as JSON in the broadcast
         * extra.
         */
        private void sendPassengerBookingBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.example.passengers.PassengerCurrentBookingBrodcast");
        DriverLocationModel driverLocationModel = new DriverLocationModel();
        driverLocationModel.setLatitude(-1);
        driverLocationModel.setLongitude(-1);
        driverLocationModel.setSlatitude(pickUpLatitude);
        driverLocationModel.setSlongitude(pickUpLongitude);
        driverLocationModel.setStatus("new");
        intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON", new Gson().toJson(driverLocationModel));
        activity.sendBroadcast(intent);
    }

    /**
     * Broadcast with no extras, sent right after the booking broadcast when a tour id arrives.
     */
    private void sendPassengerRequestInProgressBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.example.passengers.RequestProcessBroadcastReceiver");
        activity.sendBroadcast(intent);
    }

    /**
     * The action string is handed back to DialogDelegate when the dialog is acted on; "pending
     * payment" is the only action that triggers anything.
     */
    private void showDialog(String message, final String action, final boolean cancelabe) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity,
                activity.getResources().getString(R.string.ok), message, action, new ConfirmRentalBookingActivity.DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelabe);
    }

    /**
     * Receives dialog actions; only "pending payment" starts the pending-payment lookup, and every
     * other action, including the empty one, is ignored.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String action) {
            if (action.equals("pending payment")) {
                callPendingPaymentApiTask();
            }
        }
    }

    /**
     * Handles the booking answer. SUCCESS with a tour id stores the id globally and in
     * preferences, resets the job flags, sends both broadcasts and finishes. SUCCESS without a
     * tour id asks about surge only when surge applies above 1; otherwise nothing happens.
     * ERROR-BUSSINESS disconnects the socket and shows its message. Other types are ignored.
     */
    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            if (json != null) {
                if (json.contains("<!DOCTYPE html><html><head>")) {
                    displayToastMessage(activity.getResources().getString(
                            R.string.something_went_wrong));
                } else {

                    BookingResponseModel messageModel = responseParser.getBookingResponseModel(json);
                    // A failed request or an error answer has already shown its message and gives no model.
                    if (messageModel == null) {
                        return;
                    }

                    if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                        if (!TextUtils.isEmpty(messageModel.getTourId())) {
                            displayToastMessage(messageModel.getMessages());
                            SocketHelper.getInstance(activity).initSocketHelper();
                            sendPassengerBookingBroadcast();
                            sendPassengerRequestInProgressBroadcast();
                            ApplicationController.IS_JOB_ACCEPTED = false;
                            ApplicationController.IS_JOB_STARTED = false;
                            ApplicationController.CURRENT_TOUR_ID = messageModel.getTourId();
                            appPreferenceManager.setTourId(messageModel.getTourId());
                            finish();
                        } else {

                            // The surge fields are copied into the stored booking model first, so
                            // choosing yes in okListener resends the same booking with the surge
                            // accepted; choosing no finishes the screen.
                            if (messageModel.isSurgePriceApplied() && messageModel.getSurgePrice() > 1) {
                                bookACarModel.setSurgePriceApplied(messageModel.isSurgePriceApplied());
                                bookACarModel.setSurgePriceId(messageModel.getSurgePriceId());
                                bookACarModel.setSurgePrice(messageModel.getSurgePrice());

                                showActionDialog(messageModel.getMessages(), false,
                                        activity.getString(R.string.yes),
                                        activity.getString(R.string.no), new okListener(),
                                        new cancelDialogListener());
                            }
                        }
                    } else if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                        SocketHelper.getInstance(activity).dissconnectSocket();
                        // The pending-payment status code gets a non-cancelable dialog whose
                        // action opens the pending-payment lookup; other business errors get a
                        // plain cancelable dialog.
                        if (messageModel.getStatusCode() == AppConstants.PENDING_PAYMENT_STATUS_CODE) {
                            showDialog(messageModel.getMessages(),
                                    "pending payment", false);
                        } else {
                            showDialog(messageModel.getMessages(), "", true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the dialog in twoButtonActionDialog so dismissDialog and cancelDialogListener can
     * close it later.
     */
    private void showActionDialog(String message, boolean cancelable,
                                  String okMsg, String cancelMsg, View.OnClickListener ok_listener,
                                  View.OnClickListener cancel_listener) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, okMsg, cancelMsg, message,
                ok_listener, cancel_listener);

        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(cancelable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, so cancelled picker or credit screens change nothing.
        if (resultCode == -1) {
            switch (requestCode) {
                case AppConstants.RESULT_GET_DESTINATION: {
                    // Coordinates default to 0 when the extra is missing, which setDestination and
                    // the later checks treat as no destination.
                    setDestination(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0), data
                            .getStringExtra("ADDRESS"));
                    break;
                }
                case AppConstants.LOW_CREDIT_UPDATE: {
                    creditApiCall();
                    break;
                }
            }
        }
    }

    /**
     * Refreshes the passenger's credit after returning from the low-credit screen; the answer goes
     * to PassengerRatingApiResult.
     */
    private void creditApiCall() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity,
                new ConfirmRentalBookingActivity.PassengerRatingApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Handles the credit-balance answer. Parse errors are swallowed and a null model changes
     * nothing. On success the raw JSON and the balance rounded up (99.2 becomes 100) are stored,
     * the wallet label is updated and a credit-update broadcast is sent.
     */
    private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            CreditModel creditModel = null;
            try {
                creditModel = new Gson().fromJson(json, CreditModel.class);
            } catch (JsonParseException e) {
            }
            if (creditModel != null) {
                appPreferenceManager.setCreditDetailsData(json);
                int balTemp = (int)Math.ceil(creditModel.getCredit());
                appPreferenceManager.setCreditBalance("" + balTemp);
                txtWalletBalance.setText(getString(R.string.currency_name) + " " + balTemp);
                Intent intent = new Intent();
                intent.setAction("com.sampleapp.passengers" + ".CreditUpdateBrodcast");
                sendBroadcast(intent);
            }
        }
    }

    /**
     * A null or empty car-type list shows the retry/go-back dialog; otherwise the raw response is
     * stored in preferences and fareCalculator is called.
     */
    private class CarFareApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            ArrayList<FareDetailModel> carTypeList = responseParser.getCarTypeList(response);
            if (carTypeList == null || (carTypeList != null && carTypeList.size() == 0)) {
                showDialog();
            } else {
                appPreferenceManager.setCarTypeData(response);
                fareCalculator();
            }
        }
    }

    /**
     * The request shows a "please wait" progress message while it runs.
     */
    public void callCarFareApiTask() {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity,
                new ConfirmRentalBookingActivity.CarFareApiCallResult());
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.please_wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * Yes/no confirmation dialog: yes resends the stored booking through okListener, no finishes
     * the screen through cancelDialogListener.
     */
    private void showDialog(boolean cancelable) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity,
                activity.getResources().getString(R.string.yes), getString(R.string.no),
                getString(R.string.confirm_booking_msg), new ConfirmRentalBookingActivity.okListener(),
                new ConfirmRentalBookingActivity.cancelDialogListener());
        twoButtonActionDialog.setCancelable(cancelable);
        twoButtonActionDialog.show();
    }

    /**
     * Needs bookACarModel to have been built by bookCar, since callBookACarApi sends that stored
     * model.
     */
    private class okListener implements View.OnClickListener {
        public void onClick(View v) {
            dismissDialog();
            callBookACarApi();
        }
    }

    /**
     * The screen is finished only if the dialog was still showing, so a second tap after dismissal
     * does nothing.
     */
    private class cancelDialogListener implements View.OnClickListener {
        public void onClick(View v) {
            if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
                twoButtonActionDialog.dismiss();
                finish();
            }
        }
    }

    /**
     * Retry sends the estimate-fare request again after closing the dialog.
     */
    private class retryListener implements View.OnClickListener {
        public void onClick(View v) {
            dismissDialog();
            callEstimateFareApi();
        }
    }

    private class goBackListener implements View.OnClickListener {
        public void onClick(View v) {
            dismissDialog();
            onBackPressed();
        }
    }

    /**
     * Not cancelable, so the passenger must choose retry or go back to leave it.
     */
    private void showDialog() {
        twoButtonActionDialog = new TwoButtonActionDialog(activity,
                activity.getResources().getString(R.string.retry), getString(R.string.go_back),
                getString(R.string.fare_fetch_err_msg), new ConfirmRentalBookingActivity.retryListener(), new ConfirmRentalBookingActivity.goBackListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    private void dismissDialog() {
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
            twoButtonActionDialog.dismiss();
        }
    }

    /**
     * Maps the trimmed car id to an image and label. Id "5" also sets the header text and picks
     * one of two labels from transmission "1" or "2"; ids "2", "3" and "4" each get their own
     * image and label; any other id leaves the layout defaults.
     */
    private void setCarTypes(String carId) {
        if (carId.trim().equals("5")) {
            imgCarType.setImageResource(R.drawable.img_booking_vehicle_type_1);
            txtCarType.setText(activity.getString(R.string.service_type));
            if ("1".equalsIgnoreCase(transmissionType)) {
                txtCarTypeValue.setText(getString(R.string.cartype_1_auto_transmission));
            } else if ("2".equalsIgnoreCase(transmissionType)) {
                txtCarTypeValue.setText(getString(R.string.cartype_1_non_auto_transmission));
            }
        } else if (carId.trim().equals("2")) {
            imgCarType.setImageResource(R.drawable.img_booking_vehicle_type_2);
            txtCarTypeValue.setText(getString(R.string.cartype_2));
        } else if (carId.trim().equals("3")) {
            imgCarType.setImageResource(R.drawable.img_booking_vehicle_type_3);
            txtCarTypeValue.setText(getString(R.string.cartype_3));
        } else if (carId.trim().equals("4")) {
            imgCarType.setImageResource(R.drawable.img_booking_vehicle_type_4);
            txtCarTypeValue.setText(getString(R.string.cartype_4));
        }
    }

    /**
     * Reads the distance answer. A top-level status of ZERO_RESULTS or INVALID_REQUEST, or a first
     * element without a usable status, shows an error toast. Otherwise each pass takes
     * distanceInMts from the first element and adds element i's duration in minutes, 1800 s
     * becoming 30, before calculateFare runs. Any exception, such as null JSON or empty rows, is
     * swallowed without a message.
     */
    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {

            Gson gson = new Gson();
            try {
                DistanceResponseModel responseModel = gson.fromJson(json, DistanceResponseModel.class);

                if (responseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS")
                        || responseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    displayToastMessage(activity.getResources().getString(R.string.error_occured));
                } else if (responseModel.getRows().get(0).getElements().get(0).getStatus() != null
                        && !responseModel.getRows().get(0).getElements().get(0).getStatus()
                        .equalsIgnoreCase("ZERO_RESULTS")) {
                    for (int i = 0; i < responseModel.getRows().get(0).getElements().size(); i++) {
                        distanceInMts = responseModel.getRows().get(0).getElements().get(0).getDistance().getValue();
                        double durationInSeconds = responseModel.getRows().get(0).getElements().get(i).getDuration().getValue();
                        durationInMinute = durationInMinute + (durationInSeconds / 60);
                    }
                    calculateFare();
                } else {
                    displayToastMessage(activity.getResources().getString(R.string.error_occured));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows a promo that the estimate-fare answer already applied, using the server's code text
     * and discount. Mode "2" shows the currency symbol and amount; any other mode shows the amount
     * as a percentage, so a discount of 20 reads "20%". It needs estimateFareResponseModel to be
     * non-null, which the estimate handler checks before calling it.
     */
    private void applyPromocode() {
        rltApplyPromoCode.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.VISIBLE);
        txtPromoCodeValue.setText("" + promoCodeValue);

        final DecimalFormatSymbols otherSymbolsPromo = new DecimalFormatSymbols(Locale.US);
        otherSymbolsPromo.setDecimalSeparator('.');
        final DecimalFormat decimalFormatPromo = new DecimalFormat("0", otherSymbolsPromo);

        String amountPromo = decimalFormatPromo.format(discountAmount);
        if (estimateFareResponseModel.getMode().equalsIgnoreCase("2")) {
            txtPromoCodeDiscount.setText(estimateFareResponseModel.getCurrencySymbol() + " " + amountPromo + " "
                    + activity.getResources().getString(R.string.discount));
        } else {
            txtPromoCodeDiscount.setText(Integer.parseInt(amountPromo) + "% "
                    + activity.getResources().getString(R.string.discount));
        }
        setChargesToTextView();
    }

    /**
     * Opens pending payment only when the invoice has a non-empty tour id other than "-1";
     * otherwise nothing happens. An HTML body is treated as a server failure.
     */
    private class PendingPaymentApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            if (response.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(
                        R.string.something_went_wrong));
            } else {
                Gson gson = new Gson();
                TripInvoiceModel invoiceModel = gson.fromJson(response, TripInvoiceModel.class);
                if (invoiceModel != null && !TextUtils.isEmpty(invoiceModel.getTourId()) && !invoiceModel.getTourId().trim().equals("-1")) {
                    goToPendingPayment(response);
                }
            }
        }
    }

    /**
     * Confirm goes straight to bookCar, whose only checks are the rental ids.
     */
    private class BookingConfirmOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            bookCar();
        }
    }

    /**
     * Resets every promo field locally. The charge line falls back to the fare without discount.
     */
    private class RemovePromoCodeClickListener implements View.OnClickListener {

        /**
         * Clearing happens only on this device, with no request sent; the charge line is rewritten
         * from the server's undiscounted estimate.
         */
        @Override
        public void onClick(View v) {
            etPromoCode.setText("");
            txtPromoCodeValue.setText("");
            rltPromoCodeApplied.setVisibility(View.GONE);
            rltApplyPromoCode.setVisibility(View.VISIBLE);
            promoCodeResponseModel = null;
            promoCodeValue = null;
            promoCodeId = null;
            isPromoCodeApplied = false;
            discountAmount = 0.0;
            setChargesToTextViewWithoutDiscount();
        }
    }

    /**
     * A trimmed, non-empty code is sent to the promo request and the keyboard is hidden; an empty
     * field only shows a toast.
     */
    private class ApplyPromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (etPromoCode.getText() != null && !etPromoCode.getText().toString().trim().equals("")) {
                PromoCodeModel promoCodeModel = new PromoCodeModel();
                promoCodeModel.setPromoCode(etPromoCode.getText().toString().trim());
                callPromoCodeApi(promoCodeModel);
                hideKeyboard(rltApplyPromoCode);
            } else {
                displayToastMessage(getString(R.string.please_enter_promo_code));
            }
        }
    }

    /**
     * Builds the estimate request from the current promo field, car id, pickup and destination.
     * The promo is sent as an empty string when the field is blank, and the destination as null
     * coordinates when both are 0.
     */
    private void callEstimateFareApi() {
        EstimateFareRequestModel estimateFareRequestModel = new EstimateFareRequestModel();
        if (etPromoCode.getText() != null && !etPromoCode.getText().toString().trim().equals("")) {
            estimateFareRequestModel.setPromoCode(etPromoCode.getText().toString().trim());
        } else {
            estimateFareRequestModel.setPromoCode("");
        }
        estimateFareRequestModel.setCarTypeId(carId);
        estimateFareRequestModel.setsLatitude(String.valueOf(pickUpLatitude));
        estimateFareRequestModel.setsLongitude(String.valueOf(pickUpLongitude));
        if (destinationLat == 0 &&  destinationLong == 0){
            estimateFareRequestModel.setdLatitude(null);
            estimateFareRequestModel.setdLongitude(null);
        } else {
            estimateFareRequestModel.setdLatitude(String.valueOf(destinationLat));
            estimateFareRequestModel.setdLongitude(String.valueOf(destinationLong));
        }
        apiCallAsyncTaskEstimateFare = AsyncTaskForRequest.getEstimateFareApiTask(estimateFareRequestModel, activity, new ConfirmRentalBookingActivity.EstimateFareApiCallResult(), true);
        apiCallAsyncTaskEstimateFare.execute(apiCallAsyncTaskEstimateFare);
    }

    /**
     * Handles the estimate answer. A missing error model, or one of type SUCCESS, is treated as an
     * estimate: its promo, currency, distance and fare figures replace the shared fields. An
     * unpaid earlier trip sends the passenger to the pending-payment lookup before anything is
     * shown. An applied promo is displayed; a code that was sent but not applied is cleared with a
     * toast. ERROR-TECHNICAL shows the first server message; any other error shows a generic one.
     * Both error paths reset the destination.
     */
    private class EstimateFareApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            if (json != null) {
                if (json.contains("<!DOCTYPE html><html><head>")) {
                    // If response type is html that will means some api error is there.
                    if (activity != null)
                        displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                } else {
                    Logger.debug("response Json" + json);
                    MessageModel errorModel = responseParser.getErrorModel(json);
                    if (errorModel == null
                            || errorModel.getType().trim().equalsIgnoreCase("SUCCESS")) {
                        estimateFareResponseModel = responseParser.getEstimateFareResponseModel(json);
                        if(estimateFareResponseModel != null) {
                            txtEstimatedCharges.setVisibility(View.VISIBLE);
                            txtEstimatedChargesText.setVisibility(View.VISIBLE);
                            isPromoCodeApplied = estimateFareResponseModel.isPromoCodeApplied();
                            promoCodeId = estimateFareResponseModel.getPromoCodeId();
                            discountAmount = estimateFareResponseModel.getDiscount();
                            promoCodeValue = estimateFareResponseModel.getPromoCode();
                            currencyValue = estimateFareResponseModel.getCurrencySymbol();
                            distanceInMeters = estimateFareResponseModel.getDistanceInMeters();

                            estimateFareWithDiscount = estimateFareResponseModel.getEstimateFareWithDiscount();
                            estimateFareWithOutDiscount = estimateFareResponseModel.getEstimateFareWithoutDiscount();
                            isPaymentPaid = estimateFareResponseModel.isPaymentPaid();
                            if (!isPaymentPaid) {
                                callPendingPaymentApiTask();
                            } else if (isPromoCodeApplied) {
                                applyPromocode();
                            } else if (!isPromoCodeApplied && !TextUtils.isEmpty(promoCodeValue)) {
                                setChargesToTextView();
                                displayLongToastMessage(activity.getString(R.string.invalid_promo_code));
                                etPromoCode.setText("");
                            } else {
                                setChargesToTextView();
                            }
                        }
                    } else if (errorModel != null
                            && errorModel.getType() != null && errorModel.getType().equalsIgnoreCase("ERROR-TECHNICAL")) {
                        displayLongToastMessage(errorModel.getMessages()[0]);
                        invalidDestination();
                    } else {
                        if (activity != null) {
                            displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                            invalidDestination();
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the discounted server estimate to the charge line. A non-positive undiscounted fare
     * hides both charge lines instead. The surge label is hidden first and shown again only when
     * surge applies above 1, so a new estimate without surge clears the old label. The else branch
     * needs estimateFareResponseModel to be non-null.
     */
    private void setChargesToTextView() {
        if (estimateFareWithOutDiscount <= 0) {
            txtEstimatedCharges.setVisibility(View.GONE);
            txtEstimatedChargesText.setVisibility(View.GONE);
        } else {
            txtSurgePrice.setVisibility(View.GONE);
            if (estimateFareResponseModel.isSurgePriceApplied()
                    && estimateFareResponseModel.getSurgePrice() > 1) {
                txtSurgePrice.setVisibility(View.VISIBLE);
                txtSurgePrice.setText(String.format(activity.getString(R.string.x_surge_applied), estimateFareResponseModel.getSurgePrice()));
            }
            txtEstimatedCharges.setText(activity.getResources().getString(
                    R.string.estimated_charges)
                    + ": "
                    + currencyValue
                    + " "
                    + CommonUtils.formatFigureToTwoPlaces(estimateFareWithDiscount)
                    + "("
                    + getString(R.string.fare_calculator_approx) + ")");
        }
    }

    /**
     * Same layout as setChargesToTextView but prints the undiscounted fare and leaves the surge
     * label as it was; used after a promo is removed.
     */
    private void setChargesToTextViewWithoutDiscount() {
        if (estimateFareWithOutDiscount <= 0) {
            txtEstimatedCharges.setVisibility(View.GONE);
            txtEstimatedChargesText.setVisibility(View.GONE);
        } else {
            txtEstimatedCharges.setText(activity.getResources().getString(
                    R.string.estimated_charges)
                    + ": "
                    + currencyValue
                    + " "
                    + CommonUtils.formatFigureToTwoPlaces(estimateFareWithOutDiscount)
                    + "("
                    + getString(R.string.fare_calculator_approx) + ")");
        }
    }

    /**
     * Shows a progress indicator while the pending-payment invoice is fetched; nothing is sent
     * when activity is null.
     */
    @Override
    public void callPendingPaymentApiTask() {
        if (activity != null) {
            ApiCallAsyncTask pendingPaymentApiCallAsyncTask = AsyncTaskForRequest.getPendingPaymentApiTask(activity,
                    new ConfirmRentalBookingActivity.PendingPaymentApiCallResult());
            pendingPaymentApiCallAsyncTask.setProgressBarVisible(true);
            pendingPaymentApiCallAsyncTask.execute(pendingPaymentApiCallAsyncTask);
        }
    }

    /**
     * This screen is taken out of the app's activity stack and the stack is cleared before
     * switching, so the raw invoice JSON reaches the pending-payment screen under
     * TRIP_INVOICE_DATA.
     */
    private void goToPendingPayment(String data) {
        if (activity != null) {
            ApplicationController.activityStack.remove(activity);
            clearActivityStack();
        }
        Bundle bundle = new Bundle();
        bundle.putString("TRIP_INVOICE_DATA", data);
        switchToActivity(activity, PendingPaymentActivity.class, bundle);
    }

    /**
     * Called after a failed estimate: drops the estimate model, clears the promo and destination
     * texts, hides the charge lines and returns the promo row to its entry state.
     */
    private void invalidDestination() {
        estimateFareResponseModel = null;
        etPromoCode.setText("");
        txtPromoCodeValue.setText("");
        txtDestinationValue.setText("");
        destinationAddress = "";
        txtEstimatedCharges.setVisibility(View.GONE);
        txtEstimatedChargesText.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.GONE);
        rltApplyPromoCode.setVisibility(View.VISIBLE);
    }

    /**
     * A destination counts only if its text is non-empty, is not the "not defined" or "unknown
     * location" string (ignoring case) and both coordinates are non-zero. So 0 latitude with a
     * non-zero longitude fails here, even though callEstimateFareApi still sends it.
     */
    private boolean isValidDestination() {
        return (destinationAddress != null && !destinationAddress.equalsIgnoreCase("")
        && !destinationAddress.equalsIgnoreCase(getString(R.string.not_defined)) && !destinationAddress
                .equalsIgnoreCase(getString(R.string.unknown_location)) && destinationLat != 0 && destinationLong != 0);
    }

    /**
     * Opens the map picker centred on the passenger's last known position, with the pickup passed
     * along for display; the picked place returns under RESULT_GET_DESTINATION.
     */
    private class DestinationSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            currentLat = ApplicationController.PASSENGER_CURRENT_LAT;
            currentLong = ApplicationController.PASSENGER_CURRENT_LNG;
            // Only the latitude is checked for null, and both coordinates are then set to 0 so the
            // picker always receives numeric extras.
            if (currentLat == null) {
                currentLong = Double.valueOf(0);
                currentLat = Double.valueOf(0); // Keep some default value
            }
            i.putExtra("IS_DESTINATION", true);
            i.putExtra("latitude", currentLat);
            i.putExtra("longitude", currentLong);
            i.putExtra("pickup_latitude", pickUpLatitude);
            i.putExtra("pickup_longitude", pickUpLongitude);
            i.putExtra("pickup_place", pickUpPlace);

            activity.startActivityForResult(i, AppConstants.RESULT_GET_DESTINATION);
        }
    }

    /**
     * Fills the package rows from carWiseRentalFareModel. Time and distance are joined with a
     * space, for example "4 hrs" and "40 km" give "4 hrs 40 km", and only when both are non-empty.
     * The base, extra-distance and extra-time fares go through the formatted_fare string resource.
     * It runs from getIntentData, after initUI has bound these views.
     */
    public void setRentalPackageDetails() {
        String rentalHours = carWiseRentalFareModel.getPackageTime();
        String rentalKM = carWiseRentalFareModel.getPackageDistance();

        if (!TextUtils.isEmpty(rentalHours) && !TextUtils.isEmpty(rentalKM)) {
            txtPkgDes.setText(rentalHours + " " + rentalKM);
        }

        txtPkgDesVal.setText(String.format(activity.getString(R.string.formatted_fare), carWiseRentalFareModel.getBaseFare()));
        txtAddChargeVal.setText(String.format(activity.getString(R.string.formatted_fare), carWiseRentalFareModel.getAdditionalPerKmFare()));
        txtAddTimeVal.setText(String.format(activity.getString(R.string.formatted_fare), carWiseRentalFareModel.getAdditionalPerMinuteFare()));
    }
}
