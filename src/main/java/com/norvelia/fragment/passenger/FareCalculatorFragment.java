/*
 * Fare estimate screen for a passenger: the user picks a pickup and a destination on a map screen
 * and chooses a car type, and the server returns the rates and an estimated fare. On creation it
 * fetches the fare table for all car types and caches the raw JSON in preferences; setViews later
 * reads that cache to show the rates of the selected carId. Picked locations arrive through
 * setLatLngDataToFareDialog, and a new pickup triggers a service availability request at that
 * point. The calculate button and later car type changes send an estimate request whose callback
 * shows the charges. Either callback can hide the fare panel when the server reports a technical
 * error. carId, the pickup and destination coordinates and the m-prefixed rate fields are shared
 * by all of these paths.
 */
package com.norvelia.fragment.passenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.adapter.CarTypeAdapter;
import com.norvelia.model.FareDetailModel;
import com.norvelia.model.MessageModel;
import com.norvelia.models.DistanceResponseModel;
import com.norvelia.models.EstimateFareRequestModel;
import com.norvelia.models.EstimateFareResponseModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.passenger.FareDialogLocationFromMapActivity;
import com.norvelia.ui.AbstractFragment;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.GPSTracker;
import com.norvelia.utils.Logger;
import com.norvelia.utils.NetworkUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

public class FareCalculatorFragment extends AbstractFragment {

    /**
     * Host activity, taken in onCreateView; every resource lookup, toast and picker launch goes
     * through it.
     */
    private Activity activity;
    private View view;
    private Button btnCalculateFare;
    /**
     * Reset to zero by calculateRoute and by the calculate button; no shown path reads it.
     */
    private double totalFare;
    private Spinner spnCarTypes;
    private ImageView ivCarType;
    /**
     * Server id of the selected car type, kept as a string because it is compared with ids in the
     * fare table and sent in requests.
     */
    private String carId;

    /**
     * Rates of the selected car type, copied from the cached fare table by setViews or from an
     * estimate response by setFareParameters, whichever ran last.
     */
    private double mInitialFare;
    private double mPerKm;//fare per KM
    private double mPerMinute;
    private double mBookingFee;
    private double mCancellationCharges;
    private double mDiscount;
    /**
     * Kept in meters; it is converted with metersToKilometers only when it is displayed.
     */
    private double mFreeDistance;

    private RelativeLayout rltLayoutFareParametersMain;

    private TextView txtInitialFareValue;
    private TextView txtInitialKMValue;
    private TextView txtPerKmValue;
    private TextView txtPerMinuteValue;
    private TextView txtCancellationChargesValue;
    private TextView txtEstimatedCharges;
    private TextView txtEstimatedChargesText;
    private TextView txtBookingFareValue;
    private TextView txtSourceAddress;
    private TextView txtDestinationAddress;
    private TextView txtNoServiceAvailable;
    private TextView txtSurgePrice;


    /**
     * 0.0 means no destination picked yet; the car type listener re-estimates only when both
     * values are non-zero.
     */
    private Double destinationLat = 0.0;
    private Double destinationLng = 0.0;
    /**
     * Device position, used only as the starting point of the map picker; it stays 0.0 when no GPS
     * fix was available at creation.
     */
    private Double currentLatitude = 0.0;
    private Double currentLongitude = 0.0;
    /**
     * Address texts used for the same-place checks in setLatLngDataToFareDialog; the empty value
     * means not chosen.
     */
    private String pickUpLocation = "";
    private String destination = "";

    private double distanceInKM;
    private double distanceInMts;
    private double durationInMinute;
    private double totalFareWithDiscount;
    private ApiCallAsyncTask apiCallAsyncTaskCalculateRoute;
    /**
     * Null until a pickup has been accepted; the destination listener will not open the picker
     * while either one is null.
     */
    private Double pickUpLat;
    private Double pickUpLng;
    /**
     * Holds the latest request sent by either callEstimateFareApi or
     * callCheckServiceAvailabilityApi, since both assign it.
     */
    private ApiCallAsyncTask apiCallAsyncTaskEstimateFare;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated with no parent, so the container's layout parameters are not
        // applied to its root.
        view = inflater.inflate(R.layout.fragment_fare_calculator, null);
        activity = getActivity();
        initView(view);
        // Read once here, before the listeners exist, so the picker always starts from the
        // position found at creation.
        setCurrentLocation();

        setListeners();
        // The adapter takes its entries from a string resource, and the list position decides
        // carId in CarTypeItemOnClickListener.
        setCarTypesToSpinner();
        // The rates of the car types come from the server's fare table.
        callCarFareApiTask();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Function to initialize the Views.
     */
    public void initView(View view) {
        // initUI from the base class sets up shared views such as txtHeader, which is used two
        // lines below, so it must run first.
        super.initUI(view);
        btnCalculateFare = (Button) view.findViewById(R.id.btn_calculate_fare);
        spnCarTypes = (Spinner) view.findViewById(R.id.spn_car_types);
        txtHeader.setText(getResources().getString(R.string.menu_fare_estimate));

        txtSourceAddress = (TextView) view.findViewById(R.id.txt_source_address);
        txtDestinationAddress = (TextView) view.findViewById(R.id.txt_destination_address);
        txtInitialFareValue = (TextView) view.findViewById(R.id.txt_initial_fare_value);
        txtInitialKMValue = (TextView) view.findViewById(R.id.txt_initial_km_value);
        txtPerKmValue = (TextView) view.findViewById(R.id.txt_per_km_fare_value);
        txtPerMinuteValue = (TextView) view.findViewById(R.id.txt_per_min_fare_value);
        txtCancellationChargesValue = (TextView) view.findViewById(R.id.txt_cancellation_charges_value);
        txtEstimatedCharges = (TextView) view.findViewById(R.id.txt_estimated_charges);
        txtBookingFareValue = (TextView) view.findViewById(R.id.txt_booking_fare_value);
        // Keeps the current typeface and only adds bold, so the estimate stands out from the rate
        // values.
        txtEstimatedCharges.setTypeface(txtEstimatedCharges.getTypeface(), Typeface.BOLD);
        ivCarType = (ImageView) view.findViewById(R.id.iv_car_type);
        rltLayoutFareParametersMain = (RelativeLayout) view.findViewById(R.id.rlt_layout_fare_parameters_main);
        txtNoServiceAvailable = (TextView) view.findViewById(R.id.txt_no_service_available);
        txtSurgePrice = (TextView) view.findViewById(R.id.txt_surge_price);
        txtEstimatedChargesText = (TextView) view.findViewById(R.id.txt_estimated_charges_text);
        // Default car type before any spinner selection; it matches the fallback branch of
        // setCarTypes.
        carId = "5";
    }//end of initView()

    /**
     * to set car types to spinner
     */
    private void setCarTypesToSpinner() {
        // Entries come from resources only; the actual ids are derived from positions, not from
        // these strings.
        String[] carTypesList = getResources().getStringArray(R.array.array_car_types);
        CarTypeAdapter carTypeAdapter = new CarTypeAdapter(activity,
                carTypesList);
        spnCarTypes.setAdapter(carTypeAdapter);
    }

    /**
     * to set required listeners to button click events
     */
    private void setListeners() {
        txtDestinationAddress.setOnClickListener(new GetDestinationOnClickListener());
        txtSourceAddress.setOnClickListener(new GetPickUpLocationOnClickListener());
        btnCalculateFare.setOnClickListener(new CalculateFareButtonOnClickListener());
        spnCarTypes.setOnItemSelectedListener(new CarTypeItemOnClickListener());
    }

    /**
     * to set view values
     */
    private void setViews() {
        // Reads whatever fare table the last successful fetch stored, so until
        // CarFareApiCallResult returns, the rates may come from an earlier session or be absent.
        String json = appPreferenceManager.getCarTypeData();
        Logger.debug(json);
        ArrayList<FareDetailModel> fareDetailModel = responseParser.getCarTypeList(json);
        // With no cached table or an empty list, nothing changes and the rate fields keep their
        // previous values.
        if (fareDetailModel != null && fareDetailModel.size() != 0) {

            for (FareDetailModel carTypeModel : fareDetailModel) {

                // Only the entry whose id matches carId is applied; if the table had two entries
                // with that id, the later one would win because each match overwrites the fields.
                if (carTypeModel.getCarTypeId().equalsIgnoreCase("" + carId)) {
                    mInitialFare = carTypeModel.getInitialFare();
                    mPerKm = carTypeModel.getPerKmFare();
                    mPerMinute = carTypeModel.getPerMinuteFare();
                    mDiscount = carTypeModel.getDiscount();
                    mCancellationCharges = carTypeModel.getCancellationCharges();
                    mFreeDistance = carTypeModel.getFreeDistance();
                    mBookingFee = carTypeModel.getBookingFees();

                    // Each value is shown as the currency name, a space and the figure formatted
                    // to two places.
                    txtInitialFareValue.setText(activity.getResources().getString(R.string.currency_name)
                            + " " + CommonUtils.formatFigureToTwoPlaces(mInitialFare));
                    txtPerKmValue.setText(activity.getResources().getString(R.string.currency_name)
                            + " " + CommonUtils.formatFigureToTwoPlaces(mPerKm));
                    txtPerMinuteValue.setText(activity.getResources().getString(R.string.currency_name)
                            + " " + CommonUtils.formatFigureToTwoPlaces(mPerMinute));
                    txtBookingFareValue.setText(activity.getResources().getString(R.string.currency_name)
                            + " " + CommonUtils.formatFigureToTwoPlaces(mBookingFee));
                    // Free distance is the only value shown in kilometers with a unit suffix and
                    // no currency.
                    txtInitialKMValue.setText(CommonUtils.formatFigureToTwoPlaces(CommonUtils.metersToKilometers(mFreeDistance))
                            + " " + activity.getResources().getString(R.string.unit_km));
                    txtCancellationChargesValue.setText(activity.getResources().getString(R.string.currency_name)
                            + " " + CommonUtils.formatFigureToTwoPlaces(mCancellationCharges));
                    Logger.debug(carTypeModel.getInitialFare() + ":::" + carTypeModel.getCarTypeId() + ":::" +
                            carTypeModel.getPerKmFare());
                }
            }
        }
    }

    /**
     * to update views according to selected car type
     */
    private void setFareParameters(FareDetailModel fareDetailModel) {

        // Applies rates sent with an estimate or availability response, overwriting those setViews
        // took from the cached table for the same car type.
        mInitialFare = fareDetailModel.getInitialFare();
        mPerKm = fareDetailModel.getPerKmFare();
        mPerMinute = fareDetailModel.getPerMinuteFare();
        mDiscount = fareDetailModel.getDiscount();
        mCancellationCharges = fareDetailModel.getCancellationCharges();
        mFreeDistance = fareDetailModel.getFreeDistance();
        mBookingFee = fareDetailModel.getBookingFees();

        txtInitialFareValue.setText(activity.getResources().getString(R.string.currency_name)
                + " " + CommonUtils.formatFigureToTwoPlaces(mInitialFare));
        txtPerKmValue.setText(activity.getResources().getString(R.string.currency_name)
                + " " + CommonUtils.formatFigureToTwoPlaces(mPerKm));
        txtPerMinuteValue.setText(activity.getResources().getString(R.string.currency_name)
                + " " + CommonUtils.formatFigureToTwoPlaces(mPerMinute));
        txtBookingFareValue.setText(activity.getResources().getString(R.string.currency_name)
                + " " + CommonUtils.formatFigureToTwoPlaces(mBookingFee));
        txtInitialKMValue.setText(CommonUtils.formatFigureToTwoPlaces(CommonUtils.metersToKilometers(mFreeDistance))
                + " " + activity.getResources().getString(R.string.unit_km));
        txtCancellationChargesValue.setText(activity.getResources().getString(R.string.currency_name)
                + " " + CommonUtils.formatFigureToTwoPlaces(mCancellationCharges));

    }

    /**
     * Fetches the fare table for all car types; the result is handled by CarFareApiCallResult,
     * which caches it and refreshes the rate views.
     */
    public void callCarFareApiTask() {

        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity, new CarFareApiCallResult());
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.please_wait));
        // The task is passed to its own execute call as the single parameter.
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * to set locations to fare Dialog
     */
    public void setLatLngDataToFareDialog(Double lat, Double lng, String address, boolean isDestination) {
        // The caller states which picker produced the location; the two branches update separate
        // fields and only the pickup branch contacts the server.
        if (isDestination) {
            Logger.debug("destination...." + address);
            Logger.debug("destLat...." + lat);
            Logger.debug("destLng...." + lng);

            //checking for same source destination
            if (address.equalsIgnoreCase(pickUpLocation)) {
                displayToastMessage(activity.getResources().getString(R.string.same_source_destination));
                txtDestinationAddress.setText("");
            } else {

                destination = address;
                // destination was just set to address, so this comparison always succeeds and the
                // previous estimate is blanked whenever a new destination is accepted.
                if (destination.trim().equalsIgnoreCase(address.trim())) {
                    txtEstimatedCharges.setText(activity.getResources().getString(R.string.blank_space));
                }
                destinationLat = lat;
                destinationLng = lng;

                txtDestinationAddress.setText(destination);
            }
        } else {
            // The same rejection for a pickup that matches the current destination text; no
            // availability request is sent in this case.
            if (address.equalsIgnoreCase(destination)) {
                displayToastMessage(activity.getResources().getString(R.string.same_source_destination));
                txtSourceAddress.setText("");

            } else {
                Logger.debug("pickup...." + address);
                // Values stored in preferences by the fare calculator take priority over the
                // arguments; the arguments are used only when a stored value is empty.
                if (!TextUtils.isEmpty(appPreferenceManager.getPickUpAddress())) {
                    pickUpLocation = appPreferenceManager.getPickUpAddress();
                } else {
                    pickUpLocation = address;
                }

                txtSourceAddress.setText(pickUpLocation);
                if (!TextUtils.isEmpty(appPreferenceManager.getPickUpLatitudeFareCalculator())) {
                    // parseDouble throws NumberFormatException if the stored text is not a number,
                    // which would stop this method before the availability request.
                    pickUpLat = Double.parseDouble(appPreferenceManager.getPickUpLatitudeFareCalculator());
                } else {
                    pickUpLat = lat;
                }
                if (!TextUtils.isEmpty(appPreferenceManager.getPickUpLongitudeFareCalculator())) {
                    pickUpLng = Double.parseDouble(appPreferenceManager.getPickUpLongitudeFareCalculator());
                } else {
                    pickUpLng = lng;
                }
                // Each accepted pickup is checked against the server straight away, before any
                // destination is required.
                callCheckServiceAvailabilityApi();
            }
        }

    }

    /**
     * to call estimate fare api
     */
    private void callEstimateFareApi() {
        // Builds the estimate request from the selected carId and both coordinate pairs, with no
        // promo code and as an immediate ride.
        EstimateFareRequestModel estimateFareRequestModel = new EstimateFareRequestModel();
        estimateFareRequestModel.setCarTypeId(carId);
        // String.valueOf on a Double gives its decimal text, such as 12.5 becoming "12.5", and
        // gives "null" for a null value.
        estimateFareRequestModel.setsLatitude(String.valueOf(pickUpLat));
        estimateFareRequestModel.setsLongitude(String.valueOf(pickUpLng));
        estimateFareRequestModel.setdLatitude(String.valueOf(destinationLat));
        estimateFareRequestModel.setdLongitude(String.valueOf(destinationLng));
        estimateFareRequestModel.setPromoCode("");
        estimateFareRequestModel.setRideLater(false);

        apiCallAsyncTaskEstimateFare = AsyncTaskForRequest.getEstimateFareApiTask(estimateFareRequestModel, activity,
                new EstimateFareApiCallResult(), true);

        // The boolean passed when building the task is set to true; the result goes to
        // EstimateFareApiCallResult.
        apiCallAsyncTaskEstimateFare.execute(apiCallAsyncTaskEstimateFare);
    }


    /**
     * to set estimated charges to text view
     */
    private void setChargesToTextView(EstimateFareResponseModel estimateFareResponseModel) {
        // The charge shown is the server's estimate without discount, prefixed by the currency
        // symbol the server sent rather than the local currency resource.
        txtEstimatedCharges.setText(estimateFareResponseModel.getCurrencySymbol() + " "
                + CommonUtils.formatFigureToTwoPlaces(estimateFareResponseModel.getEstimateFareWithoutDiscount()));
        // The surge line is hidden first so a surge shown for an earlier estimate does not remain
        // when the new one has none.
        txtSurgePrice.setVisibility(View.GONE);

        // The label under the charge says whether an airport fixed fare was used instead of the
        // normal estimate text.
        if (estimateFareResponseModel.isAirportFixedFareApplied()) {
            txtEstimatedChargesText.setText("(" + activity.getString(R.string.msg_airport_fixed_fare) + ")");
        } else {
            txtEstimatedChargesText.setText(activity.getString(R.string.estimated_charges_enclosed));
        }

        if (estimateFareResponseModel.isSurgePriceApplied()) {
            // Both the surge flag and a multiplier above 1 are needed; for example a flagged
            // response with surge price 1.0 keeps the line hidden.
            if (estimateFareResponseModel.getSurgePrice() > 1) {
                txtSurgePrice.setVisibility(View.VISIBLE);
                txtSurgePrice.setText("" + estimateFareResponseModel.getSurgeMessage());
            }
        }

    }

    /**
     * to calculate distance and duration of the route between two points
     */
    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng, Double calcRouteDestLat, Double calcRouteDestLng) {
        // Totals are reset before the request so results of an earlier route do not carry over;
        // the route result is handled by RouteCalculateApiCallResult.
        distanceInKM = 0;
        totalFare = 0;
        totalFareWithDiscount = 0;

        apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(calcRouteSrcLat, calcRouteSrcLng,
                calcRouteDestLat, calcRouteDestLng, activity, new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.setProgressBarVisible(true);
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);

    }

    /**
     * To allocate images to car type images according to car type id
     */
    private void setCarTypes() {
        // Maps carId to its image and writes back a normalized id; any value other than 2, 3 or 4,
        // including "1", becomes 5 with the first image.
        if (carId.trim().equals("2")) {
            ivCarType.setImageResource(R.drawable.img_fare_car_2);
            carId = "2";
        } else if (carId.trim().equals("3")) {
            ivCarType.setImageResource(R.drawable.img_fare_car_3);
            carId = "3";
        } else if (carId.trim().equals("4")) {
            ivCarType.setImageResource(R.drawable.img_fare_car_4);
            carId = "4";
        } else {
            ivCarType.setImageResource(R.drawable.img_fare_car_1);
            carId = "5";
        }
    }

    /**
     * to get current location of user
     */
    private void setCurrentLocation() {
        // A fresh tracker is built here; if it returns no location the coordinates keep their 0.0
        // defaults.
        GPSTracker gps = new GPSTracker(activity);
        Location location = gps.getLocation();

        if (location != null) {
            currentLatitude = location.getLatitude();
            currentLongitude = location.getLongitude();
        }
    }


    /**
     * call back function to handle the car fare Api result
     */
    private class CarFareApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResult) {
            if (apiResult != null) {
                // A response holding an HTML document header is taken as a server error page and
                // is not parsed; the user gets a generic error toast.
                if (apiResult.contains("<!DOCTYPE html><html><head>")) {
                    if (null != activity) {
                        displayToastMessage(activity.getResources().getString(
                                R.string.something_went_wrong));
                    }
                } else {

                    // The raw JSON is stored first because setViews reads the table back from
                    // preferences rather than from this string.
                    appPreferenceManager.setCarTypeData(apiResult);

                    // Refreshes the rate views for the carId selected at the time the response
                    // arrives.
                    setViews();
                }
            }
        }
    }


    private class RouteCalculateApiCallResult implements
            ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String parserType) {

            // Parses the distance response JSON with Gson into DistanceResponseModel, reading only
            // the first row of elements.
            Gson gson = new Gson();
            try {
                DistanceResponseModel modelDuDis = gson.fromJson(parserType,
                        DistanceResponseModel.class);

                //the route is found unless the status is ZERO_RESULTS or INVALID_REQUEST
                if ((!modelDuDis.getStatus().equalsIgnoreCase("ZERO_RESULTS") && (!modelDuDis.getStatus().equalsIgnoreCase("INVALID_REQUEST")))) {

                    //check if there is no error in extracting the distance and duration of the route
                    if (modelDuDis.getRows().get(0).getElements().get(0).getStatus() != null && !modelDuDis.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                        // Loops over every element of the first row; the distance is always taken
                        // from element 0, while each element's duration is added to the running
                        // total.
                        for (int i = 0; i < modelDuDis.getRows().get(0).getElements().size(); i++) {

                            //distance is saved in meter
                            distanceInMts = modelDuDis.getRows().get(0).getElements().get(0).getDistance().getValue();

                            //duration of each element is added up in minutes
                            double durationLegValue = modelDuDis.getRows().get(0).getElements().get(i).getDuration().getValue();
                            // Durations arrive in seconds and are added as minutes; for example
                            // two elements of 900 and 300 seconds raise durationInMinute by 15 and
                            // then 5.
                            durationInMinute = (durationInMinute + (durationLegValue / 60));

                        }

                    } else {

                        // An element with a null status or ZERO_RESULTS means the route had no
                        // usable distance, so only an error toast is shown.
                        displayToastMessage(activity.getResources().getString(R.string.error_occured));

                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * call back function to handle the estimate fare Api result
     */
    private class EstimateFareApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResult) {

            if (apiResult != null) {

                if (apiResult.contains("<!DOCTYPE html><html><head>")) {
                    if (null != activity) {
                        displayToastMessage(activity.getResources().getString(
                                R.string.something_went_wrong));
                    }
                } else {

                    // The response is first read as a message model; its type decides whether an
                    // estimate is parsed at all.
                    MessageModel errorModel = responseParser.getErrorModel(apiResult);
                    if (errorModel != null && errorModel.getType() != null
                            && errorModel.getType().equalsIgnoreCase("ERROR-TECHNICAL")) {
                        // On a technical error the first server message is shown in the no-service
                        // text and the fare panel is hidden.
                        txtNoServiceAvailable.setText(errorModel.getMessages()[0]);
                        checkServiceAvailability(false);
                    } else {
                        // Any other type, including a missing model or type, is treated as
                        // success, and the fare panel is shown before the estimate is parsed.
                        checkServiceAvailability(true);
                        Logger.debug("response Json" + apiResult);
                        EstimateFareResponseModel estimateFareResponseModel = responseParser.getEstimateFareResponseModel(apiResult);
                        if (estimateFareResponseModel != null) {
                            if (estimateFareResponseModel.getCarFareDetails() != null) {
                                // Server rates sent with the estimate replace the displayed rates;
                                // without them the cached rates stay on screen.
                                setFareParameters(estimateFareResponseModel.getCarFareDetails());
                            }
                            setChargesToTextView(estimateFareResponseModel);
                        }

                    }
                }
            }
        }
    }

    /**
     * Show/hide the views according to availability of service
     */
    private void checkServiceAvailability(boolean isServiceAvailable) {
        // The no-service message and the fare panel are shown exclusively, one hidden whenever the
        // other is visible.
        if (isServiceAvailable) {
            txtNoServiceAvailable.setVisibility(View.GONE);
            rltLayoutFareParametersMain.setVisibility(View.VISIBLE);
        } else {
            txtNoServiceAvailable.setVisibility(View.VISIBLE);
            rltLayoutFareParametersMain.setVisibility(View.GONE);
            // Clearing both address texts means validateInputs fails until new locations are
            // picked, although the stored coordinates are kept.
            txtEstimatedCharges.setText(activity.getString(R.string.blank_space));
            txtSourceAddress.setText("");
            txtDestinationAddress.setText("");
        }

    }

    /**
     * norvelia API to check service availability
     */
    private void callCheckServiceAvailabilityApi() {
        // Sends an estimate request with only the car type and pickup coordinates; its result is
        // read as a service availability answer.
        EstimateFareRequestModel estimateFareRequestModel = new EstimateFareRequestModel();
        estimateFareRequestModel.setCarTypeId(carId);
        estimateFareRequestModel.setsLatitude(String.valueOf(pickUpLat));
        estimateFareRequestModel.setsLongitude(String.valueOf(pickUpLng));
        estimateFareRequestModel.setPromoCode("");

        apiCallAsyncTaskEstimateFare = AsyncTaskForRequest.getEstimateFareApiTask(estimateFareRequestModel, activity,
                new CheckServiceAvailabilityApiCallResult(), true);

        // Reuses the field that callEstimateFareApi also assigns, so afterwards it refers to this
        // request.
        apiCallAsyncTaskEstimateFare.execute(apiCallAsyncTaskEstimateFare);
    }

    /**
     * click listener for spinner of car items
     */
    public class CarTypeItemOnClickListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Spinner positions start at 0, so position 0 gives "1" and position 1 gives "2";
            // setCarTypes then turns "1" into "5", so the first and fifth entries both select car
            // type 5.
            carId = "" + (position + 1);
            // Any estimate shown was for the previous car type, so it is blanked before the new
            // rates are loaded.
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.blank_space));
            setCarTypes();
            // setCarTypes must run first so setViews looks up the normalized id in the cached
            // table.
            setViews();
            // A new estimate is requested only once a destination has been picked, signalled by
            // non-zero coordinates.
            if (destinationLat != 0.0 && destinationLng != 0.0) {
                callEstimateFareApi();
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * click listener to get pickup location
     */
    private class GetPickUpLocationOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Stored pickup values take priority in setLatLngDataToFareDialog, so this call runs
            // before the picker opens.
            appPreferenceManager.clearPreferencesFareCalculator();
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            i.putExtra("IS_DESTINATION", false);
            i.putExtra("latitude", currentLatitude);
            i.putExtra("longitude", currentLongitude);
            i.putExtra("IS_FROM_FARE_CALCULATOR", true);
            // Both pickers use the same request code; the IS_DESTINATION extra is what tells them
            // apart.
            activity.startActivityForResult(i, AppConstants.RESULT_GET_DESTINATION_FARE_CALCULATOR);

        }
    }

    /**
     * click listener to select destination from map
     */
    private class GetDestinationOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A destination can only be picked after a pickup has both coordinates and an address,
            // so every estimate request has a starting point.
            if (pickUpLat != null && pickUpLng != null && !TextUtils.isEmpty(pickUpLocation)) {
                Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
                i.putExtra("IS_DESTINATION", true);
                i.putExtra("latitude", currentLatitude);
                i.putExtra("longitude", currentLongitude);
                i.putExtra("IS_FROM_FARE_CALCULATOR", true);
                activity.startActivityForResult(i, AppConstants.RESULT_GET_DESTINATION_FARE_CALCULATOR);

            } else {
                displayToastMessage(activity.getString(R.string.please_select_pickup_location));
            }
        }
    }

    /**
     * click listener of button
     */
    private class CalculateFareButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Without a network connection the request is not sent and only a toast is shown.
            if (!NetworkUtils.getInstance().isNetworkAvailable(activity)) {
                displayToastMessage(activity.getString(R.string.internet_connection_slow));
            } else {
                if (validateInputs()) {
                    // Totals and route figures are reset before each request so later callbacks
                    // start from zero.
                    totalFare = 0;
                    distanceInKM = 0.0;
                    durationInMinute = 0.0;
                    callEstimateFareApi();

                }
            }
        }
    }

    /**
     * Function to validate inputs
     *
     * @return validity of inputs
     */
    private boolean validateInputs() {
        // Checks the displayed address texts in order: source present, destination present, and
        // the two not equal when case is ignored; only the first failing check shows its message.
        boolean isValid = false;

        String sourceAddress = txtSourceAddress.getText().toString().trim();
        String destinationAddress = txtDestinationAddress.getText().toString().trim();

        if (TextUtils.isEmpty(sourceAddress)) {
            displayToastMessage(activity.getResources().getString(R.string.select_source_address));
        } else if (TextUtils.isEmpty(destinationAddress)) {
            displayToastMessage(activity.getResources().getString(R.string.select_destination_address));
        } else if (sourceAddress.equalsIgnoreCase(destinationAddress)) {
            displayToastMessage(activity.getResources().getString(R.string.same_source_destination));
            // When both texts match, both fields are cleared so the user must choose each location
            // again.
            txtSourceAddress.setText("");
            txtDestinationAddress.setText("");
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * call back function to handle the service availability Api result
     */
    private class CheckServiceAvailabilityApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResult) {

            if (apiResult != null) {

                if (apiResult.contains("<!DOCTYPE html><html><head>")) {
                    if (null != activity) {
                        displayToastMessage(activity.getResources().getString(
                                R.string.something_went_wrong));
                    }
                } else {

                    MessageModel errorModel = responseParser.getErrorModel(apiResult);
                    // getType is checked for null before it is trimmed, so a missing type falls
                    // through to the success branch. The ERROR-TECHNICAL condition alone decides the
                    // outcome, because that value can never equal SUCCESS.
                    if (errorModel != null && errorModel.getType() != null
                            && !errorModel.getType().trim().equalsIgnoreCase("SUCCESS")
                            && errorModel.getType().equalsIgnoreCase("ERROR-TECHNICAL")) {
                        // The first server message is shown twice, in the no-service text and in a
                        // long toast, and the fare panel is hidden.
                        txtNoServiceAvailable.setText(errorModel.getMessages()[0]);
                        displayLongToastMessage(errorModel.getMessages()[0]);
                        checkServiceAvailability(false);
                    } else {
                        Logger.debug("response Json" + apiResult);
                        EstimateFareResponseModel estimateFareResponseModel = responseParser.getEstimateFareResponseModel(apiResult);
                        // Rates are applied only when the response carries car fare details; the
                        // panel is shown either way.
                        if (estimateFareResponseModel != null && estimateFareResponseModel.getCarFareDetails() != null) {
                            setFareParameters(estimateFareResponseModel.getCarFareDetails());
                        }
                        checkServiceAvailability(true);
                    }
                }
            }
        }
    }
}
