/*
 * Drives an in-screen fare estimate panel for one car type, shown and hidden by changing the
 * visibility of a view the caller supplies. show() binds the child views, wires the click
 * listeners and at once requests an estimate for the current pickup, and the response fills the
 * rate labels. Pickup and destination come back through setLatLngDataToFareDialog from the map
 * picker. A new pickup requests the estimate again, while a new destination waits for the
 * calculate button. Rates, coordinates and totals live in fields shared by the listeners, the API
 * callbacks and the formatting helpers.
 */
package com.norvelia.dialogs;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.model.FareDetailModel;
import com.norvelia.model.MessageModel;
import com.norvelia.models.DistanceResponseModel;
import com.norvelia.models.ElementModel;
import com.norvelia.models.EstimateFareRequestModel;
import com.norvelia.models.EstimateFareResponseModel;
import com.norvelia.models.RowsModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.networking.ResponseParser;
import com.norvelia.passenger.FareDialogLocationFromMapActivity;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class FareCalculatorDialog {

    /**
     * Car type ids that choose the heading string; the constant names do not follow the numbers,
     * e.g. VEHICLE_TYPE_ONE is 5 and VEHICLE_TYPE_FIVE is 1.
     */
    public static final int VEHICLE_TYPE_ONE = 5;
    public static final int VEHICLE_TYPE_TWO = 2;
    public static final int VEHICLE_TYPE_THREE = 3;
    public static final int VEHICLE_TYPE_FOUR = 4;
    public static final int VEHICLE_TYPE_FIVE = 1;

    /**
     * activity supplies resources, fonts and result-returning launches; view is the panel that
     * show and dismiss make visible or hidden.
     */
    private SlidingFragmentActivity activity;
    private View view;
    private RelativeLayout rltLayoutRoot, rltLayoutFareParameters;
    private TextView txtHeading, txtInitialFareValue, txtMinimumFareValue, txtPerKmValue, txtPerMinuteValue,
            txtBookingFeeValue, txtCancellationChargesValue, txtFareDetails;
    private Button ibtnCancel, ibtnCalculateFare;

    /**
     * Rates of the selected car type, filled from the estimate response or the cached car type
     * list; calculateFare reads them to build a local total.
     */
    private double mInitialFare;
    private double mMinimumFare;
    private double mPerKm;
    private double mPerMinute;
    private double mBookingFee;
    private double mDiscount;
    private double mCancellationCharges;

    /**
     * decimalFormat renders totals and distances, decimalFormatForConstants renders rate labels;
     * both are rebuilt on each initLayout with US symbols.
     */
    private DecimalFormat decimalFormat, decimalFormatForConstants;
    /**
     * durationInMinute grows with each route element; the calculate button sets it back to zero
     * before a new request.
     */
    private double distanceInMts, durationInMinute;

    /**
     * totalFare is the raw formula result; totalFareWithDiscount is that value, raised to the
     * minimum fare when it falls below it.
     */
    private double totalFare;
    private TextView txtDestination, txtPickUp, txtTotalFare, txtTotalDistance, txtPickUpHead, txtDestinationHead;

    /**
     * The pick up latitude.
     */
    private Double pickUpLat;

    /**
     * The pick up longitude.
     */
    private Double pickUpLng;

    /**
     * The destination latitude.
     */
    private Double destinationLat;

    /**
     * The destination longitude.
     */
    private Double destinationLng;

    /**
     * The pick up location.
     */
    private String pickUpLocation;

    /**
     * The destination.
     */
    private String destination;

    /**
     * Sum of route element distances converted from meters, set back to zero by calculateRoute and
     * by the calculate button.
     */
    private double distanceInKM;
    private double baseFare;
    private ApiCallAsyncTask apiCallAsyncTaskCalculateRoute;
    /**
     * App-wide number formatter, used in place of the US-symbol formats when the device language
     * is Arabic.
     */
    private NumberFormat formatter = ApplicationController.getNumberFormatter();
    private Typeface typeFaceMyriad;
    /**
     * Car type id this panel estimates; it picks the heading string and is sent as the car type id
     * in each estimate request.
     */
    private int type;

    /**
     * Device position at construction; it is passed to the map picker as a start point and first
     * copied into the pickup coordinates.
     */
    private Double currentLatitude, currentLongitude;

    /**
     * Preferences hold the cached car type JSON, and the parser turns the error, car type and
     * estimate JSON into models.
     */
    private AppPreferenceManager appPreferenceManager;
    private ResponseParser responseParser;

    private TextView txtInitialKMValue;
    private TextView txtSurgePrice;
    private TextView txtNoServiceAvailable;

    /**
     * Free distance from the server fare details, displayed after conversion from meters to km.
     */
    private double mFreeDistance;
    private double totalFareWithDiscount;

    /**
     * Only stores references and builds helpers; no view is looked up until show(). Pickup starts
     * at the given position, so the first estimate request has a source before the user picks one.
     */
    public FareCalculatorDialog(SlidingFragmentActivity activity, View view, int type, Double currentLat, Double currentLng) {
        this.activity = activity;
        this.view = view;
        this.type = type;
        appPreferenceManager = new AppPreferenceManager(activity);
        responseParser = new ResponseParser(activity);
        this.currentLatitude = currentLat;
        this.currentLongitude = currentLng;
        pickUpLat = currentLat;
        pickUpLng = currentLng;
    }

    /**
     * Each call binds every view again, attaches listeners again and sends a new estimate request
     * without a progress bar, then makes the panel visible.
     */
    public void show() {
        initLayout(view);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the panel only; stored coordinates, rates and label texts remain for the next show().
     */
    public void dismiss() {
        view.setVisibility(View.GONE);
    }

    @SuppressWarnings("ResourceType")
    private void initLayout(View view) {
        // Forces '.' as the decimal separator whatever the device locale, so 7.5 formats as
        // "7.50".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        decimalFormat = new DecimalFormat("0.00", otherSymbols);
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormatForConstants = new DecimalFormat("#0.00", otherSymbols);

        // The root layout is looked up on the activity, not on the given view, and its whole
        // subtree gets the shared typeface.
        rltLayoutRoot = (RelativeLayout) activity.findViewById(R.id.rlt_layout_dialog_fare_calculator);
        setAllTypeface(rltLayoutRoot);
        txtHeading = (TextView) view.findViewById(R.id.txt_fare_calculator_heading);
        ibtnCancel = (Button) view.findViewById(R.id.ibtn_cancel);
        ibtnCalculateFare = (Button) view.findViewById(R.id.ibtn_calculate_fare);
        txtPickUpHead = (TextView) view.findViewById(R.id.txt_pickup);
        txtDestinationHead = (TextView) view.findViewById(R.id.txt_destination);
        txtInitialFareValue = (TextView) view.findViewById(R.id.txt_initial_fare_value);
        txtMinimumFareValue = (TextView) view.findViewById(R.id.txt_min_charges_value);
        txtPerKmValue = (TextView) view.findViewById(R.id.txt_per_km_fare_value);
        txtPerMinuteValue = (TextView) view.findViewById(R.id.txt_per_min_fare_value);
        txtBookingFeeValue = (TextView) view.findViewById(R.id.txt_booking_fare_value);
        txtCancellationChargesValue = (TextView) view.findViewById(R.id.txt_cancellation_charges_value);
        txtFareDetails = (TextView) view.findViewById(R.id.txt_fare_details);
        rltLayoutFareParameters = (RelativeLayout) view.findViewById(R.id.rlt_layout_fare_parameters);

        txtDestination = (TextView) view.findViewById(R.id.txt_destination_value);
        txtPickUp = (TextView) view.findViewById(R.id.txt_pickup_value);
        txtTotalFare = (TextView) view.findViewById(R.id.txt_charges_value);
        txtTotalDistance = (TextView) view.findViewById(R.id.txt_distance_value);
        txtSurgePrice = (TextView) view.findViewById(R.id.txt_surge_price);
        txtNoServiceAvailable = (TextView) view.findViewById(R.id.txt_no_service_available);
        txtInitialKMValue = (TextView) view.findViewById(R.id.txt_initial_km_value);

        // Total, surge and no-service labels start hidden; the estimate response decides which of
        // them appear.
        txtTotalFare.setVisibility(View.GONE);
        txtSurgePrice.setVisibility(View.GONE);
        txtNoServiceAvailable.setVisibility(View.GONE);
        setHeaderText();
        setListeners(view);
        setTypeFace();

        // Sent with only pickup coordinates unless a destination was already stored; the handler
        // fills the rate labels, and fills the total only when the estimate is above zero.
        callEstimateFareApi(false);
    }

    /**
     * The heading gets one font and the four location and result fields another, both loaded
     * through the activity's createTypeFace.
     */
    private void setTypeFace() {
        Typeface typeface = activity.createTypeFace("VarelaRound-Regular.ttf");
        Typeface typefaceGeosans = activity.createTypeFace("Varela-Regular.ttf");
        txtHeading.setTypeface(typefaceGeosans);
        txtDestination.setTypeface(typeface);
        txtPickUp.setTypeface(typeface);
        txtTotalFare.setTypeface(typeface);
        txtTotalDistance.setTypeface(typeface);
    }

    /**
     * Maps type to a heading: 5, 2, 3 and 4 match their constants, and any other value, such as 1
     * (VEHICLE_TYPE_FIVE), falls through to the cartype_5 string.
     */
    private void setHeaderText() {
        txtHeading.setText(type == VEHICLE_TYPE_ONE ? activity.getResources().getString(R.string.fare_calculator_for_cartype_1) :
                type == VEHICLE_TYPE_TWO ? activity.getResources().getString(R.string.fare_calculator_for_cartype_2) :
                        type == VEHICLE_TYPE_THREE ? activity.getResources().getString(R.string.fare_calculator_for_cartype_3) :
                                type == VEHICLE_TYPE_FOUR ? activity.getResources().getString(R.string.fare_calculator_for_cartype_4) :
                                        activity.getResources().getString(R.string.fare_calculator_for_cartype_5));
    }

    /**
     * Reads cached car type JSON from preferences and copies the rates of the entry whose id
     * matches type into the fields and the rate labels.
     */
    private void setViews() {
        txtHeading.setText(type == VEHICLE_TYPE_ONE ? activity.getResources().getString(R.string.fare_calculator_for_cartype_1) :
                type == VEHICLE_TYPE_TWO ? activity.getResources().getString(R.string.fare_calculator_for_cartype_2) :
                        type == VEHICLE_TYPE_THREE ? activity.getResources().getString(R.string.fare_calculator_for_cartype_3) :
                                type == VEHICLE_TYPE_FOUR ? activity.getResources().getString(R.string.fare_calculator_for_cartype_4) :
                                        activity.getResources().getString(R.string.fare_calculator_for_cartype_5));
        Logger.debug("Check data availability");
        String json = appPreferenceManager.getCarTypeData();
        Logger.debug(json);
        ArrayList<FareDetailModel> fareDetailModel = responseParser.getCarTypeList(json);
        // Goes on only with a non-null, non-empty list; each matching entry overwrites the rates,
        // so with duplicate ids the last one wins.
        if (fareDetailModel != null && (fareDetailModel == null || fareDetailModel.size() != 0)) {
            for (FareDetailModel carTypeModel : fareDetailModel) {
                // The id is compared as text and case is ignored, so type 3 matches an id of "3".
                if (carTypeModel.getCarTypeId().equalsIgnoreCase(type + "")) {
                    mInitialFare = carTypeModel.getInitialFare();
                    mMinimumFare = carTypeModel.getMinimumFare();
                    mPerKm = carTypeModel.getPerKmFare();
                    mPerMinute = carTypeModel.getPerMinuteFare();
                    mBookingFee = carTypeModel.getBookingFees();
                    mDiscount = carTypeModel.getDiscount();
                    mCancellationCharges = carTypeModel.getCancellationCharges();
                    // Non-Arabic locales use the '.'-separated #0.00 format, e.g. 0.5 as "0.50";
                    // Arabic uses the app-wide formatter.
                    if (!Locale.getDefault().getLanguage().equals("ar")) {
                        txtInitialFareValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormatForConstants.format(mInitialFare));
                        txtMinimumFareValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormatForConstants.format(mMinimumFare));
                        txtPerKmValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormatForConstants.format(mPerKm));
                        txtPerMinuteValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormatForConstants.format(mPerMinute));
                        txtBookingFeeValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormatForConstants.format(mBookingFee));
                        txtCancellationChargesValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormatForConstants.format(mCancellationCharges));
                    } else {
                        txtInitialFareValue.setText(activity.getResources().getString(R.string.currency_name) + " " + formatter.format(mInitialFare));
                        txtMinimumFareValue.setText(activity.getResources().getString(R.string.currency_name) + " " + formatter.format(mMinimumFare));
                        txtPerKmValue.setText(activity.getResources().getString(R.string.currency_name) + " " + formatter.format(mPerKm));
                        txtPerMinuteValue.setText(activity.getResources().getString(R.string.currency_name) + " " + formatter.format(mPerMinute));
                        txtBookingFeeValue.setText(activity.getResources().getString(R.string.currency_name) + " " + formatter.format(mBookingFee));
                        txtCancellationChargesValue.setText(activity.getResources().getString(R.string.currency_name) + " " + formatter.format(mCancellationCharges));
                    }
                    Logger.debug(carTypeModel.getInitialFare() + ":::" + carTypeModel.getCarTypeId() + ":::" + carTypeModel.getPerKmFare());

                }
            }

        }
    }

    /**
     * The value label and the heading of each location row open the same map picker; the root view
     * gets a listener that does nothing, so taps on the panel are consumed there.
     */
    private void setListeners(View view) {
        ibtnCancel.setOnClickListener(new CancelButtonOnClickListener());
        ibtnCalculateFare.setOnClickListener(new CalculateFareButtonOnClickListener());
        view.setOnClickListener(new DialogOnClickListener());
        txtDestination.setOnClickListener(new GetDestinationOnClickListener());
        txtDestinationHead.setOnClickListener(new GetDestinationOnClickListener());
        txtPickUp.setOnClickListener(new GetPickUpLocationOnClickListener());
        txtPickUpHead.setOnClickListener(new GetPickUpLocationOnClickListener());
        txtFareDetails.setOnClickListener(new FareDetailOnClickListener());
    }

    /**
     * Walks the view tree depth first: a ViewGroup with children recurses into each child, and a
     * leaf TextView, Buttons included, gets typeFaceMyriad; an empty ViewGroup is left as it is.
     */
    private void setAllTypeface(View view) {
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() != 0) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setAllTypeface(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeFaceMyriad);
        }

    }

    /**
     * Called with the map picker result; isDestination chooses which coordinate pair and label
     * change. Coordinates are stored even when the address matches the other end, and only the
     * label is cleared, so the calculate button then reports the empty field.
     */
    public void setLatLngDataToFareDialog(Double lat, Double lng, String address, boolean isDestination) {
        if (isDestination) {
            Logger.debug("destination...." + address);
            Logger.debug("destLat...." + lat);
            Logger.debug("destLng...." + lng);
            destination = address;
            destinationLat = lat;
            destinationLng = lng;
            txtDestination.setText(destination);
            if (!TextUtils.isEmpty(pickUpLocation)) {
                // Addresses are compared ignoring case, so "Main St" and "main st" count as the
                // same place.
                if (address.equalsIgnoreCase(pickUpLocation)) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.same_source_destination), Toast.LENGTH_SHORT).show();
                    txtDestination.setText("");
                }
            }
        } else {
            Logger.debug("pickup...." + address);
            pickUpLocation = address;
            pickUpLat = lat;
            pickUpLng = lng;
            txtPickUp.setText(pickUpLocation);
            // A distinct pickup requests the estimate at once; the destination branch never does
            // and waits for the calculate button.
            if (!TextUtils.isEmpty(destination) && address.equalsIgnoreCase(destination)) {
                Toast.makeText(activity, activity.getResources().getString(R.string.same_source_destination), Toast.LENGTH_SHORT).show();
                txtPickUp.setText("");
            } else {
                callEstimateFareApi(false);
            }
        }

    }

    /**
     * Zeroes the distance and totals, then runs the distance request with a progress bar;
     * RouteCalculateApiCallResult adds up the route and calls calculateFare.
     */
    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng, Double calcRouteDestLat,
                                Double calcRouteDestLng) {
        distanceInKM = 0;
        totalFare = 0;
        totalFareWithDiscount = 0;
        apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(calcRouteSrcLat, calcRouteSrcLng,
                calcRouteDestLat, calcRouteDestLng, activity,
                new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.setProgressBarVisible(true);
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);

    }

    private void calculateFare() {
        // Example: initial 3, booking 1, 10 km at 2 per km, 20 minutes at 0.5 per minute and no
        // discount give 3 + 1 + 20 + 20 × 0.5 × 0.1 = 25; with a minimum fare of 30 the shown
        // total is 30.
        totalFare = mInitialFare + +mBookingFee + (distanceInKM * mPerKm) + (durationInMinute * mPerMinute * 0.1) - mDiscount;

        if (totalFare < mMinimumFare)
            totalFareWithDiscount = mMinimumFare;
        else
            totalFareWithDiscount = totalFare;

        // The Arabic locale uses the app-wide formatter; other locales use the '.'-separated
        // two-decimal format.
        if (!Locale.getDefault().getLanguage().equals("ar")) {
            txtTotalFare.setText(activity.getResources().getString(R.string.total_fare) + " : "
                    + activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(totalFareWithDiscount)
                    + " (" + activity.getResources().getString(R.string.fare_calculator_approx) + ")");
        } else {
            txtTotalFare.setText(activity.getResources().getString(R.string.total_fare) + " : "
                    + activity.getResources().getString(R.string.currency_name) + " " + formatter.format(totalFareWithDiscount)
                    + " (" + activity.getResources().getString(R.string.fare_calculator_approx) + ")");
        }
        txtTotalFare.setVisibility(View.VISIBLE);
        // Distance is shown with two decimals, e.g. 12.5 km as "12.50" plus the km unit.
        txtTotalDistance.setText(decimalFormat.format(distanceInKM) + " " + activity.getString(R.string.unit_km));
    }

    // ---------------------------------------------- Handle different user
    // action on fare dialog------------------------------
    // Api result, Click action on different views

    /*-------------------------------- View Listeners ---------------------------------*/

    private class FareDetailOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // isShown() is true only when this view and all its ancestors are visible, so each tap
            // switches the parameter block between shown and gone.
            rltLayoutFareParameters.setVisibility(rltLayoutFareParameters.isShown() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Clears the pickup, destination and distance texts and hides the panel; stored coordinates
     * and rates stay, so the next estimate still uses the last pickup.
     */
    private class CancelButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            txtDestination.setText("");
            txtPickUp.setText("");
            txtTotalDistance.setText("");
            dismiss();
        }
    }

    /**
     * Checks the label texts, not the coordinates: an empty pickup or destination opens an info
     * dialog, equal trimmed addresses (ignoring case) show a toast, and otherwise the estimate
     * request runs with a progress bar.
     */
    private class CalculateFareButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            //If pick up location is empty or destination is empty then show some dialog to fill that fields first
            totalFare = 0;
            // Together with totalFare, the route accumulators are zeroed before the checks, so
            // even a rejected tap leaves them cleared.
            distanceInKM = 0;
            durationInMinute = 0;
            if (txtPickUp.getText().toString().equalsIgnoreCase("")) {
                showDialog(activity.getResources().getString(R.string.select_pickup));
                return;
            } else if (txtDestination.getText().toString().equalsIgnoreCase("")) {
                showDialog(activity.getResources().getString(R.string.select_destination));
                return;
            }
            //else request the fare estimate
            else {
                if (txtPickUp.getText().toString().trim().equalsIgnoreCase(txtDestination.getText().toString().trim())) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.same_source_destination), Toast.LENGTH_SHORT).show();
                    return;
                }
                callEstimateFareApi(true);

            }


        }
    }

    private class DialogOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // consumes clicks on the dialog's root view

        }
    }

    private class GetPickUpLocationOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Turns the calculate button back on, then opens the map picker at the device
            // position; both pickers use the same request code, and only the IS_DESTINATION extra
            // differs.
            ibtnCalculateFare.setClickable(true);
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            i.putExtra("IS_DESTINATION", false);
            i.putExtra("latitude", currentLatitude);
            i.putExtra("longitude", currentLongitude);
            activity.startActivityForResult(i, AppConstants.RESULT_GET_DESTINATION);
        }

    }

    private class GetDestinationOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Hides the old total, surge and no-service labels before picking, since they describe
            // the previous destination.
            ibtnCalculateFare.setClickable(true);
            // set fare text to blank when new destination is selected
            txtTotalFare.setVisibility(View.GONE);
            txtSurgePrice.setVisibility(View.GONE);
            txtNoServiceAvailable.setVisibility(View.GONE);

            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            i.putExtra("IS_DESTINATION", true);
            i.putExtra("latitude", currentLatitude);
            i.putExtra("longitude", currentLongitude);
            activity.startActivityForResult(i, AppConstants.RESULT_GET_DESTINATION);
        }

    }

    /*-------------------------------- View Listeners End --------------------------------*/

    /*-------------------------------- Api Call Results ---------------------------------*/

    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {

            Gson gson = new Gson();
            // Any exception while parsing the JSON or indexing rows and elements ends the callback
            // with no toast and no fare update.
            try {
                DistanceResponseModel responseModel = gson.fromJson(json,
                        DistanceResponseModel.class);

                // A top-level status of ZERO_RESULTS or INVALID_REQUEST, ignoring case, shows an
                // error toast and leaves the totals unchanged.
                if (responseModel.getStatus().equalsIgnoreCase(
                        "ZERO_RESULTS")
                        || responseModel.getStatus().equalsIgnoreCase(
                        "INVALID_REQUEST")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured),

                            Toast.LENGTH_LONG).show();

                } else {
                    // A first element whose status is missing or ZERO_RESULTS is treated as no
                    // route and shows the same error toast.
                    if (responseModel.getRows().get(0).getElements().get(0).getStatus() == null
                            || responseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_occured),

                                Toast.LENGTH_LONG).show();
                    } else {
                        for (int i = 0; i < responseModel.getRows().get(0).getElements().size(); i++) {
                            double distanceInMts = responseModel.getRows().get(0).getElements().get(0).getDistance().getValue();
                            // Meters become km, e.g. 4500 m adds 4.5 km.
                            distanceInKM = distanceInKM + (distanceInMts / 1000.0);

                            double durationInSeconds = responseModel.getRows().get(0)
                                    .getElements().get(i).getDuration()
                                    .getValue();
                            // Seconds become minutes, e.g. 900 s adds 15 minutes.
                            durationInMinute = durationInMinute + (durationInSeconds / 60.0);

                        }
                        // Runs only after the loop, so the fare uses the summed distance and
                        // duration.
                        calculateFare();
                    }
                }

            } catch (Exception e) {
            }
        }
    }

    private class EstimateFareApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            // A null result leaves every view untouched.
            if (result != null) {
                // An HTML page body counts as a failed call: the rate labels are blanked and a
                // generic toast is shown.
                if (result.contains("<!DOCTYPE html><html><head>") && activity != null) {
                    setDefaultFareParameters();
                    Toast.makeText(activity, activity.getResources().getString(R.string.something_went_wrong),
                            Toast.LENGTH_SHORT).show();
                } else {
                    MessageModel errorModel = responseParser.getErrorModel(result);
                    // A technical error type shows the server's first message in the no-service
                    // label and resets the panel; any other response takes the success path.
                    if (errorModel != null && errorModel != null && errorModel.getType() != null
                            && errorModel.getType().equalsIgnoreCase("ERROR-TECHNICAL")) {
                        txtNoServiceAvailable.setText(errorModel.getMessages()[0]);
                        setDefaultFareParameters();
                        checkServiceAvailability(false);
                    } else {
                        // Hides the no-service label before the success path fills the rates and,
                        // when above zero, the total.
                        checkServiceAvailability(true);
                        Logger.debug("response Json" + result);
                        EstimateFareResponseModel estimateFareResponseModel = responseParser.getEstimateFareResponseModel(result);
                        if (estimateFareResponseModel != null) {
                            if (estimateFareResponseModel.getCarFareDetails() != null) {
                                setFareParameters(estimateFareResponseModel.getCarFareDetails());
                            }
                            // A zero or negative estimate leaves the total label as it was.
                            if (estimateFareResponseModel.getEstimateFareWithoutDiscount() > 0) {
                                setChargesToTextView(estimateFareResponseModel);
                            }
                        }
                    }
                }
            }
        }
    }
    /*-------------------------------- Api Call Results End --------------------------------*/

    /*-------------------------------- Helper Methods --------------------------------*/

    private void showDialog(String message) {
        // Built with the OK string, the message, an empty string and a DialogDelegate that does
        // nothing; cancelable is set after show().
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getString(R.string.ok),
                message, "", new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(true);
    }

    /**
     * Builds the request from type and the stored coordinates; destination fields are set only
     * when both destination coordinates are non-null, and the promo code is always empty.
     * EstimateFareApiCallResult handles the reply.
     */
    private void callEstimateFareApi(boolean isProgressbarVisible) {

        EstimateFareRequestModel estimateFareRequestModel = new EstimateFareRequestModel();
        estimateFareRequestModel.setCarTypeId(String.valueOf(type));
        estimateFareRequestModel.setsLatitude(String.valueOf(pickUpLat));
        estimateFareRequestModel.setsLongitude(String.valueOf(pickUpLng));
        if (destinationLat != null && destinationLng != null) {
            estimateFareRequestModel.setdLatitude(String.valueOf(destinationLat));
            estimateFareRequestModel.setdLongitude(String.valueOf(destinationLng));
        }
        estimateFareRequestModel.setPromoCode("");
        ApiCallAsyncTask apiCallAsyncTaskEstimateFare = AsyncTaskForRequest.getEstimateFareApiTask(estimateFareRequestModel,
                activity, new EstimateFareApiCallResult(), isProgressbarVisible);
        apiCallAsyncTaskEstimateFare.execute(apiCallAsyncTaskEstimateFare);

    }

    /**
     * Uses the currency symbol from the response, not the currency_name resource, and shows the
     * fare without discount.
     */
    private void setChargesToTextView(EstimateFareResponseModel estimateFareResponseModel) {
        txtTotalFare.setVisibility(View.VISIBLE);
        txtTotalFare.setText(activity.getString(R.string.total_fare) + " : " + estimateFareResponseModel.getCurrencySymbol()
                + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareResponseModel.getEstimateFareWithoutDiscount())
                + "(" + activity.getResources().getString(R.string.fare_calculator_approx) + ")");

        txtSurgePrice.setVisibility(View.GONE);
        // The surge line appears only when the server flags surge and the multiplier is above 1.0,
        // e.g. 1.5 gives the x_surge_applied text with "1.5".
        if (estimateFareResponseModel.isSurgePriceApplied() && estimateFareResponseModel.getSurgePrice() > 1.0) {
            txtSurgePrice.setVisibility(View.VISIBLE);
            txtSurgePrice.setText(String.format(activity.getString(R.string.x_surge_applied), estimateFareResponseModel.getSurgePrice() + ""));

        }
    }

    /**
     * true only hides the no-service label. false resets the panel: totals are hidden, both
     * location labels cleared and the destination coordinates nulled, so the next request omits
     * them; pickup coordinates stay.
     */
    private void checkServiceAvailability(boolean isServiceAvailable) {
        if (isServiceAvailable) {
            txtNoServiceAvailable.setVisibility(View.GONE);
        } else {
            txtNoServiceAvailable.setVisibility(View.VISIBLE);
            txtTotalFare.setVisibility(View.GONE);
            txtSurgePrice.setVisibility(View.GONE);
            txtPickUp.setText("");
            txtDestination.setText("");
            destinationLat = null;
            destinationLng = null;
        }
    }

    /**
     * Copies server rates into the fields that calculateFare reads; mMinimumFare keeps its
     * previous value, and the minimum fare and booking fee labels are left untouched.
     */
    private void setFareParameters(FareDetailModel fareDetailModel) {
        mInitialFare = fareDetailModel.getInitialFare();
        mPerKm = fareDetailModel.getPerKmFare();
        mPerMinute = fareDetailModel.getPerMinuteFare();
        mDiscount = fareDetailModel.getDiscount();
        mCancellationCharges = fareDetailModel.getCancellationCharges();
        mFreeDistance = fareDetailModel.getFreeDistance();
        mBookingFee = fareDetailModel.getBookingFees();

        txtInitialFareValue.setText(activity.getResources().getString(R.string.currency_name) + " "
                + CommonUtils.formatFigureToTwoPlaces(mInitialFare));
        txtPerKmValue.setText(activity.getResources().getString(R.string.currency_name) + " "
                + CommonUtils.formatFigureToTwoPlaces(mPerKm));
        txtPerMinuteValue.setText(activity.getResources().getString(R.string.currency_name) + " "
                + CommonUtils.formatFigureToTwoPlaces(mPerMinute));
        // Free distance is converted with metersToKilometers and shown with two decimals and the
        // km unit.
        txtInitialKMValue.setText(CommonUtils.formatFigureToTwoPlaces(CommonUtils.metersToKilometers(mFreeDistance)) + " " + activity.getResources().getString(R.string.unit_km));
        txtCancellationChargesValue.setText(activity.getResources().getString(R.string.currency_name) + " "
                + CommonUtils.formatFigureToTwoPlaces(mCancellationCharges));
    }

    /**
     * Blanks the same five labels that setFareParameters fills, using the blank_space string.
     */
    private void setDefaultFareParameters() {
        txtInitialFareValue.setText(activity.getResources().getString(R.string.blank_space));
        txtPerKmValue.setText(activity.getResources().getString(R.string.blank_space));
        txtPerMinuteValue.setText(activity.getResources().getString(R.string.blank_space));
        txtInitialKMValue.setText(activity.getResources().getString(R.string.blank_space));
        txtCancellationChargesValue.setText(activity.getResources().getString(R.string.blank_space));
    }

    /*-------------------------------- Helper Methods Ends --------------------------------*/

    /*-------------------------------- Common Dialog --------------------------------*/

    public class DialogDelegate implements CommunicationInterface {

        /**
         * Callback for the info dialog; the message is not used.
         */
        @Override
        public void setCommunication(String message) {
        }
    }

    /*-------------------------------- Common Dialog End --------------------------------*/

}
