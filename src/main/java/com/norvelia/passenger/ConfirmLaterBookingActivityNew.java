/*
 * Confirms a ride-later booking. Pickup and drop points arrive as intent extras, the map shows
 * both markers and a Directions route, and the server's fare estimate, promo discount, surge
 * message and chosen pickup time are shown before a book-later request goes out. onCreate binds
 * views, reads extras, copies the drop point into destinationLat and destinationLng, then asks for
 * an estimate; EstimateFareApiCallResult copies the answer into fields that setChargesToTextView,
 * applyPromocode and bookCar read. A new destination or promo code comes back through
 * onActivityResult, refreshes the estimate and redraws the map.
 */
package com.norvelia.passenger;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.AddUpdateLocationDialog;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.DateTimeDialog;
import com.norvelia.dialogs.TwoButtonActionDialog;
import com.norvelia.fragment.passenger.FragmentApplyPromoCode;
import com.norvelia.model.AddLocationModel;
import com.norvelia.model.BookACarModel;
import com.norvelia.model.BookingResponseModel;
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
import com.norvelia.models.PathJSONParser;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.socket.SocketHelper;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.Logger;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * txtHeader, ibtnLeft, txtNotificationCount, appPreferenceManager, responseParser and the toast
 * helpers are used here without being declared, so they come from AbstractFragmentActivity.
 */
public class ConfirmLaterBookingActivityNew extends AbstractFragmentActivity implements OnMapReadyCallback {
    /**
     * Assigned in onMapReady; every marker, polyline and camera call below goes through it.
     */
    GoogleMap mMap;
    private Activity activity;
    private SupportMapFragment supportMapFragment;
    private TextView txtCarType,txtSurgePrice, txtCarTypeValue, txtEstimatedCharges, txtPickup, txtDestination, txtDestinationValue, txtPromoCode, txtPromoCodeValue, txtPromoCodeDiscount;
    private Marker cMarker;
    Marker dMarker;
    private TextView txtPickupValue;
    private ImageView imgCarType, calIcon;
    private RelativeLayout rltCarType;
    private View view;
    private int next;
    private int index;
    private double dropLatitude;
    private double dropLongitude;
    private String pickUpPlace;
    /**
     * Read from the extras with a default of 0 when the caller passes no driver position.
     */
    private Double driverLat = 0.0;
    private LinearLayout lnLayoutDestination;
    private Button btnConfirm;
    private String carId;
    private Bundle bundle;
    private Double pickUpLatitude;
    private Double pickUpLongitude;
    private Double driverLng = 0.0;
    private String dropPlace;
    private RelativeLayout rltApplyPromoCode;
    private EditText etDateTime;
    private RelativeLayout rltPromoCodeApplied;
    private TextView txtWalletBalance ;
    private ImageView imgRemovePromoCode;
    private RadioButton rbtnCash;
    private RadioButton rbtnWallet;
    private TextView txtAddCard;
    private TextView txtCardNumber;
    private double lng;
    private double lat;
    private String pickupLocationId;
    private String destinationAddress;
    private String destinationLocationId;
    /**
     * promoCodeValue, promoCodeId and surgeMessage are overwritten by each successful estimate
     * response; the promo remove button sets the first two back to null.
     */
    private String promoCodeValue, promoCodeId, surgeMessage;
    private ApiCallAsyncTask apiCallAsyncTaskdrawRoute;
    private Double receiverLat;
    private Double receiverLng;
    private Marker sMarker;
    private Marker carM;
    private DecimalFormat decimalFormat;
    private Double currentLat = 0.0, pickUpLat, pickUpLng;
    private Double currentLong = 0.0;
    private String currencyValue;
    private NumberFormat formatter;
    private String destinationPlace;
    /**
     * Comes from the estimate response as the server sends it; applyPromocode turns it from a
     * percentage into an amount when the mode is not "2", and the booking sends it as the promo
     * discount.
     */
    private double discountAmount = 0;
    private ApiCallAsyncTask apiCallAsyncTaskEstimateFare, apiCallAsyncTaskCalculateRoute;
    /**
     * Last successful estimate. It is null before the first answer and after invalidDestination,
     * and while it is null bookCar and the date picker do nothing.
     */
    private EstimateFareResponseModel estimateFareResponseModel;
    private boolean isPromoCodeApplied;
    /**
     * Locally computed fare from calculateFare: fixed fees plus distance and time charges, before
     * the minimum-fare rule.
     */
    private double totalFare;
    /**
     * Route distance reported by the estimate response; bookCar formats it and sends it as the
     * booking distance.
     */
    private double distanceInMeters;
    /**
     * Summed with += in RouteCalculateApiCallResult, so it must be zeroed before a new route
     * lookup, which calculateEstimatedCharges does.
     */
    private double durationInMinute;
    private double estimateFareWithOutDiscount;
    private double distanceInKM;
    private boolean isAirportFixedFareApplied;
    private String airportBookingType;
    private TwoButtonActionDialog twoButtonActionDialog;
    /**
     * mInitialFare through mFreeDistance are the fare parameters calculateFare combines;
     * mFreeDistance is in metres and is taken off the route length before pricing per kilometre.
     */
    private double mInitialFare;
    private double mBookingFee;
    private double mMinimumFare;
    private double mPerKm;
    private double mPerMinute;
    private double mFreeDistance;
    private double mCancellationCharges;
    /**
     * Charges sent with the booking, set from the server's discounted estimate on each estimate
     * response.
     */
    private double esticharges;
    private String transmissionType;
    /**
     * Holds AppConstants.PAYMENT_CASH, PAYMENT_CARD or PAYMENT_WALLET and is copied into the
     * booking as the payment type; initUI starts it at cash.
     */
    private int paymentModeSelected;
    private BookACarModel bookACarModel;
    private int walletBalance;
    private boolean isPaymentPaid;
    private ApiCallAsyncTask bookACarApiCallAsyncTask;
    private View lineBelow;
    private DialogDelegate dialogDelegate;
    private RadioButton rbtnCard;
    private TextView txtEditCard;
    private View viewEditCard;
    /**
     * Display text from setDateTime; bookCar sends it as the ride-later pickup time.
     */
    private String dateTimeVal;
    private View viewLineBelowCarType;
    private boolean isSource;
    private PromoCodeResponseModel promoCodeResponseModel;
    private double mDiscount;
    private Handler handler;
    private String mDate;
    private String directionsUrl;
    /**
     * Request code that onRequestPermissionsResult matches to finish map setup.
     */
    private static final int LOCATION_REQUEST = 500;
    /**
     * response, jObject, jsonData and routes are written on the background thread of
     * DirectionApiCalling and read in its onPostExecute on the main thread.
     */
    private String response = null;
    private JSONObject jObject;
    private List<List<HashMap<String, String>>> routes = null;
    private String jsonData;
    ArrayList<LatLng> points;
    private LatLng startPosition, endPosition;
    private ValueAnimator valueAnimator;
    private String pickLocationJson ;
    private String destLocationJson ;
    private AddLocationModel addLocationModel ;
    private AddUpdateLocationDialog addUpdateLocationDialog;
    /**
     * Markers whose positions mSetUpMap feeds into the camera bounds; each call adds the pickup
     * and destination markers it creates.
     */
    List<Marker> markersList =new ArrayList<>();
    /**
     * Camera move built in mSetUpMap and applied only once the map has loaded.
     */
    CameraUpdate cu;
    LatLngBounds.Builder builder;


    /**
     * Metres from the distance lookup, read by calculateFare.
     */
    private double distanceInMts;
    private static final int BRAIN_TREE_GATEWAY_REQUEST_CODE = 8976;
    /**
     * Created anew on each confirm tap to store the chosen destination.
     */
    DataBaseHelper databaseHelper;

    /**
     * The order matters: views are bound before listeners are set, the extras are read before
     * setData copies them, and setData runs before callEstimateFareApi because that method unboxes
     * destinationLat and destinationLng, which are null until setData fills them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_later_booking_new);

        activity = this;
        // US symbols keep '.' as the decimal separator on every device locale, so 12.5 formats as
        // "12.50" with the 0.00 pattern.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("0.00", otherSymbols);
        decimalFormat.setMaximumFractionDigits(2);
        formatter = ApplicationController.getNumberFormatter();
        dialogDelegate = new DialogDelegate();
        // initUI also starts the asynchronous map load, so onMapReady can run after the rest of
        // onCreate, once the coordinates are read.
        initUI();
        setListeners();
        getIntentData();

        setData();
        setStatusBar();
        // Each estimate request is answered separately, and every answer overwrites the shared
        // estimate fields, so the last response to arrive decides what is shown.
        callEstimateFareApi();

        // The header is set from the car type only when the caller sent an id.
        if (!TextUtils.isEmpty(carId)) {
            setCarTypes(carId);
        }


        // A second estimate request, sent after the header is set; its response overwrites the
        // same fields as the first.
        callEstimateFareApi();


    }

    /**
     * Maps the car type id to header text. "2", "3" and "4" get their own labels, and "5" is
     * refined by transmissionType, so "5" with transmission "1" shows the auto transmission label.
     * Any other id leaves the header unchanged.
     */
    private void setCarTypes(String carId){
        if (carId.trim().equals("5")) {

            txtHeader.setText(activity.getString(R.string.service_type));
            // With a transmission value other than "1" or "2", the header stays at the service
            // type text set just above.
            if (transmissionType != null) {

                if (transmissionType.equalsIgnoreCase("1")) {
                    txtHeader.setText(getString(R.string.cartype_1_auto_transmission));

                } else if (transmissionType.equalsIgnoreCase("2")) {
                    txtHeader.setText(getString(R.string.cartype_1_non_auto_transmission));

                }

            } else {
                txtHeader.setText(getString(R.string.cartype_1));
            }
        } else if (carId.trim().equals("2")) {
            txtHeader.setText(getString(R.string.cartype_2));
        } else if (carId.trim().equals("3")) {
            txtHeader.setText(getString(R.string.cartype_3));
        } else if (carId.trim().equals("4")) {
            txtHeader.setText(getString(R.string.cartype_4));
        }

    }


    /**
     * The promo field has two roles: a tap opens the promo screen, and every text change sends a
     * new estimate request through PromoCodeTextWatcher.
     */
    private void setListeners() {
        etPromoCode.setOnClickListener(new PromoCodeOnClickListener());
        etPromoCode.addTextChangedListener(new PromoCodeTextWatcher());
        ibtnLeft.setOnClickListener(new BackOFButtonOnClickListener());
        txtDestinationValue.setOnClickListener(new DestinationSelectListener());
        imgRemovePromoCode.setOnClickListener(new RemovePromoCodeClickListener());
        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
        rbtnCard.setOnClickListener(new rbtnCardOnClickListener());
        rbtnCash.setOnClickListener(new rbtnCashOnClickListener());
        // The date field and the calendar icon share one listener, so both open the same date-time
        // dialog.
        etDateTime.setOnClickListener(new dateTimeInputListener());
        calIcon.setOnClickListener(new dateTimeInputListener());
    }

    /**
     * When payment mode is cash-later this method set radio button
     */
    private void onCashFlowSelected() {
        paymentModeSelected = AppConstants.PAYMENT_CASH;
        rbtnCash.setChecked(true);
        rbtnCard.setChecked(false);

    }

    /**
     * Switches to card payment, shows the stored card number through getFormattedCardNo when one
     * is saved, and otherwise shows only the add-card link.
     */
    private void onCardFlowSelected() {
        paymentModeSelected = AppConstants.PAYMENT_CARD;
        rbtnCash.setChecked(false);
        rbtnCard.setChecked(true);

        rbtnWallet.setChecked(false);
        txtAddCard.setClickable(true);
        txtEditCard.setClickable(true);
        txtWalletBalance.setVisibility(View.GONE);

        // A null or empty stored card number counts as no card.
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
     * The drop and pickup coordinates must arrive as numeric strings, because parseDouble throws
     * on a missing or non-numeric value. Driver and current positions are read as doubles and fall
     * back to 0.
     */
    private void getIntentData() {
        bundle = getIntent().getExtras();
        dropPlace = bundle.getString("dropPlace");
        dropLatitude = Double.parseDouble(bundle.getString("DropLatitude"));
        dropLongitude = Double.parseDouble(bundle.getString("DropLongitude"));
        pickUpPlace = bundle.getString("pickUpPlace");
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));
        driverLat = bundle.getDouble("driverLocationLat", 0);
        driverLng = bundle.getDouble("driverLocationLng", 0);
        currentLat = bundle.getDouble("currentLatForDestScreen", 0);
        currentLong = bundle.getDouble("currentLngForDestScreen", 0);
        carId = bundle.getString("carId");


        // transmissionType stays null when the caller does not send it, which setCarTypes and
        // bookCar both handle.
        if (bundle.containsKey("transmissionType")) {
            transmissionType = bundle.getString("transmissionType");
        }
    }

    /**
     * Seeds the editable destination from the drop point passed in; setDestination replaces it
     * later. pickUpLat and pickUpLng are copies that the promo screen bundle reads.
     */
    private void setData() {
        destinationLat = dropLatitude;
        destinationLng = dropLongitude;
        pickUpLat = pickUpLatitude;
        pickUpLng = pickUpLongitude;
        txtPickupValue.setText(pickUpPlace);
        txtDestinationValue.setText(dropPlace);
        destinationAddress = dropPlace;


    }

    /**
     * super.initUI runs first so that the inherited header and notification views are bound before
     * this method changes them.
     */
    @Override
    public void initUI() {
        super.initUI();
        lineBelow = findViewById(R.id.view_line_below_promo_code);
        lineBelow.setVisibility(View.GONE);
        ibtnLeft = (ImageButton) findViewById(R.id.ibtn_left);
        supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
        // Returns at once; onMapReady is called later, when the map is ready.
        supportMapFragment.getMapAsync(this);
        sMarker = null;
        txtCarType = (TextView) findViewById(R.id.txt_car_type);
        txtCarTypeValue = (TextView) findViewById(R.id.txt_car_type_value);
        txtPickup = (TextView) findViewById(R.id.txt_pickup);
        txtPickupValue = (TextView) findViewById(R.id.txt_add_source);
        txtDestination = (TextView) findViewById(R.id.txt_destination);
        txtDestinationValue = (TextView) findViewById(R.id.txt_add_desti);
        txtEstimatedCharges = (TextView) findViewById(R.id.txt_estimated_charges);
        txtPromoCode = (TextView) findViewById(R.id.txt_promo_code);
        imgCarType = (ImageView) findViewById(R.id.img_car_type);
        lnLayoutDestination = (LinearLayout) findViewById(R.id.ln_layout_destination);
        rltApplyPromoCode = (RelativeLayout) findViewById(R.id.rlt_apply_promo_code);
        etPromoCode = (EditText) findViewById(R.id.et_promo_code);
        rltPromoCodeApplied = (RelativeLayout) findViewById(R.id.rlt_promo_code);
        rltPromoCodeApplied.setVisibility(View.GONE);
        txtPromoCodeValue = (TextView) findViewById(R.id.txt_promo_code_value);
        txtPromoCodeDiscount = (TextView) findViewById(R.id.txt_promo_code_discount);
        imgRemovePromoCode = (ImageView) findViewById(R.id.img_remove_promo_code);
        btnConfirm = (Button) findViewById(R.id.btn_confirm_booking);
        txtEditCard = (TextView) findViewById(R.id.txt_edit_card);
        rbtnCard = (RadioButton) findViewById(R.id.rb_card);
        rbtnCash = (RadioButton) findViewById(R.id.rb_cash);
        rltCarType = (RelativeLayout) findViewById(R.id.rlt_car_type);
        viewLineBelowCarType = findViewById(R.id.view_line_below_car_type);
        txtSurgePrice = (TextView) findViewById(R.id.txt_surge_price);
        etDateTime = (EditText) findViewById(R.id.et_date_time_value);
        etDateTime.setVisibility(View.VISIBLE);
        calIcon = (ImageView) findViewById(R.id.cal_icon);
        rbtnCash.setSelected(true);
        rbtnCash.setChecked(true);
        // Cash is the default payment mode until a radio button is tapped.
        paymentModeSelected = AppConstants.PAYMENT_CASH;
        onCashFlowSelected();

        txtNotificationCount.setVisibility(View.GONE);
        // The estimate label stays hidden until an estimate response succeeds.
        txtEstimatedCharges.setVisibility(View.GONE);


    }




    /**
     * Builds the Directions URL from the pickup and current destination. The map is set up only if
     * location permission is already granted. A grant in onRequestPermissionsResult turns on the
     * my-location layer and calls mSetUpMap.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        mMap.clear();

        // Pickup and destination are joined with Double.toString, so a pickup of 12.97, 77.59
        // becomes origin=12.97,77.59 in the query.
        directionsUrl = AbstractApiModel.GOOGLE_API_BASE_URL + "directions/json?origin=" + pickUpLatitude + "," + pickUpLongitude + "&destination=" + destinationLat + "," + destinationLng + "&key=YOUR_GOOGLE_MAPS_API_KEY";


        // draw route between pickup and drop location
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Map setup is deferred to onRequestPermissionsResult. When either fine or coarse
            // location is already granted, setup runs at once.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);

        } else {
            mSetUpMap();
        }


    }


    /**
     * Draws the pickup and destination markers, fits the camera to them and starts the Directions
     * fetch that adds the route polyline.
     */
    private void mSetUpMap() {

        // Removes the previous markers and route before drawing the current pickup and
        // destination.
        mMap.clear();

        // These locals hide the sMarker and dMarker fields, so the fields are not updated here.
        Marker sMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(pickUpLatitude, pickUpLongitude)).title("").icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup)));
        Marker dMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(destinationLat, destinationLng)).title("").icon(BitmapDescriptorFactory.fromResource(R.drawable.destination)));

        markersList.add(sMarker);
        markersList.add(dMarker);
        builder = new LatLngBounds.Builder();
        for (Marker m : markersList) {
            builder.include(m.getPosition());
        }
        // Padding in pixels kept clear between the two markers and the map edges.
        int padding = 130;
        LatLngBounds bounds = builder.build();
        cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        // newLatLngBounds with padding needs the map's size, so the camera move waits for the
        // loaded callback.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mMap.animateCamera(cu);
            }
        });


        //Calling Async Task for Direction Api

        new DirectionApiCalling().execute();

    }

    /**
     * Turns on the my-location layer only when the first requested permission was granted, and sets
     * up the map either way.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    mMap.setMyLocationEnabled(true);
                }
                mSetUpMap();
                break;
        }

    }




    /**
     * Called from CarFareApiCallResult after the car type data is saved.
     */
    private void fareCalculator() {
    }


    /**
     * Takes the destination picked on the map. A destination whose address text matches the pickup
     * is refused, and the address is cleared so that no destination can be booked.
     */
    public void setDestination(Double lat, Double lng, String address) {
        // Compares address text, not coordinates, so a different point with the same address
        // string is refused too.
        if (pickUpPlace.equals(address)) {

            showDialog(activity.getResources().getString(R.string.same_source_destination));
            txtDestinationValue.setText("");
            destinationAddress = "";
        } else {
            destinationLat = lat;
            destinationLng = lng;
            destinationAddress = address;

            // Rebuilt so that the next DirectionApiCalling run, started by mSetUpMap from
            // onActivityResult, fetches the route to the new point.
            directionsUrl = AbstractApiModel.GOOGLE_API_BASE_URL + "directions/json?origin=" + pickUpLatitude + "," + pickUpLongitude + "&destination=" + destinationLat + "," + destinationLng + "&key=YOUR_GOOGLE_MAPS_API_KEY";


            txtDestinationValue.setText(destinationAddress);

            // The estimate is refreshed so that charges, promo and surge match the new
            // destination.
            callEstimateFareApi();


        }
    }


    /**
     * Zeroes the totals and the summed duration before asking for a new distance, because the
     * result handler adds to durationInMinute.
     */
    private void calculateEstimatedCharges() {

        totalFare = 0;
        distanceInKM = 0;
        durationInMinute = 0;
        distanceInKM = 0;
        totalFare = 0;
        calculateRoute(pickUpLatitude, pickUpLongitude, destinationLat, destinationLng);
    }

    /**
     * Starts the distance lookup; RouteCalculateApiCallResult receives the answer and calls
     * calculateFare.
     */
    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng, Double calcRouteDestLat, Double calcRouteDestLng) {
        distanceInKM = 0;
        totalFare = 0;
        totalFareWithDiscount = 0;

        // The task object is also passed as the argument to its own execute.
        apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(calcRouteSrcLat, calcRouteSrcLng, calcRouteDestLat, calcRouteDestLng, activity, new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);
    }



    private double totalFareWithDiscount;

    /**
     * Prices the route from distanceInMts and durationInMinute, applies the minimum fare, then
     * either shows the charges or applies the stored promo code.
     */
    private void calculateFare() {

        double tempDistanceMeters = distanceInMts;
        distanceInKM = 0;
        // Free distance is taken off in metres and clamped at zero, so a 1500 m trip with 2000 m
        // free is priced as 0 km.
        if (mFreeDistance > 0) {
            tempDistanceMeters = tempDistanceMeters - mFreeDistance;
            if (tempDistanceMeters < 0) {
                tempDistanceMeters = 0;
            }
        }
        // Example: 12500 m with 2000 m free leaves 10500 m, which is 10.5 km.
        distanceInKM = distanceInKM + tempDistanceMeters / 1000.0;

        // Example: fees of 3 and 1, 10.5 km at 1.2 and 20 minutes at 0.3 give 3 + 1 + 12.6 + 6 =
        // 22.6.
        totalFare = mInitialFare + mBookingFee + (distanceInKM * mPerKm) + (durationInMinute * mPerMinute);

        // With a minimum fare of 25, the 22.6 from the example is raised to 25; a fare at or above
        // the minimum is kept as it is.
        if (totalFare < mMinimumFare) {
            // setting base fare as minimum fare
            totalFareWithDiscount = mMinimumFare;

        } else {
            totalFareWithDiscount = totalFare;
        }
        // Keeps the fare before any promo discount, since applyPromocode lowers
        // totalFareWithDiscount.
        estimateChargesWithoutPromo = totalFareWithDiscount;
        // When a promo model is stored, applyPromocode takes its discount off
        // totalFareWithDiscount and then updates the label.
        if (promoCodeResponseModel == null) {
            setChargesToTextView();
        } else {
            applyPromocode(promoCodeResponseModel);
        }
    }

    private double estimateChargesWithoutPromo;


    /**
     * The number formatter is read again from ApplicationController each time the screen comes
     * back.
     */
    @Override
    public void onResume() {
        super.onResume();
        formatter = ApplicationController.getNumberFormatter();
    }

    /**
     * Checks come first: destination, then pickup time, then an estimate that has both city region
     * and country ids. If either id is missing, nothing happens and no message is shown.
     */
    private void bookCar() {

        if (!isValidDestination()) {
            showDialog(getString(R.string.dest_enter_req),"",true);
            return;
        }
        // A blank or whitespace-only date text counts as no pickup time.
        if (etDateTime.getText().toString() != null && etDateTime.getText().toString().trim().equalsIgnoreCase("")) {
            showDialog(getString(R.string.enter_time),"",true);
            return;

        }
        if (estimateFareResponseModel != null) {

            if (!TextUtils.isEmpty(estimateFareResponseModel.getMulticityCityRegionId()) && !TextUtils.isEmpty(estimateFareResponseModel.getMulticityCountryId())) {

                bookACarModel = new BookACarModel();
                bookACarModel.setCarTypeId(carId);
                bookACarModel.setSourceAddress(pickUpPlace);
                bookACarModel.setsLatitude("" + pickUpLatitude);
                bookACarModel.setsLongitude("" + pickUpLongitude);
                bookACarModel.setDestinationAddress(destinationAddress);
                bookACarModel.setdLatitude("" + destinationLat);
                bookACarModel.setdLongitude("" + destinationLng);
                bookACarModel.setPaymentType(paymentModeSelected);
                // The display text from setDateTime is what is sent as the pickup time.
                bookACarModel.setRideLaterPickupTimeLogs(dateTimeVal);
                // The promo code the estimate accepted goes with the booking.
                if (estimateFareResponseModel.getPromoCodeId() != null) {
                    bookACarModel.setPromoCodeApplied(isPromoCodeApplied);
                    bookACarModel.setPromoCodeId(promoCodeId);
                    bookACarModel.setPromoDiscount(discountAmount);
                }

                // Stays empty when formatting below throws, and the empty string is then saved as
                // the trip distance.
                String distance = "";
                // Surge details go with the booking only when the estimate carries a surge price
                // id.
                if (!TextUtils.isEmpty(estimateFareResponseModel.getSurgePriceId())) {
                    bookACarModel.setSurgePriceApplied(estimateFareResponseModel.isSurgePriceApplied());
                    bookACarModel.setSurgePriceId(estimateFareResponseModel.getSurgePriceId());
                    bookACarModel.setSurgePrice(estimateFareResponseModel.getSurgePrice());
                }

                // An exception here skips the remaining setters in this block, and the booking
                // still goes ahead.
                try {
                    bookACarModel.setMulticityCityRegionId(estimateFareResponseModel.getMulticityCityRegionId());
                    bookACarModel.setMulticityCountryId(estimateFareResponseModel.getMulticityCountryId());
                    // esticharges holds the server's discounted estimate, formatted to two
                    // decimals.
                    bookACarModel.setCharges("" + CommonUtils.formatFigureToTwoPlaces(esticharges));
                    distance = CommonUtils.formatFigureToTwoPlaces(distanceInMeters);
                    bookACarModel.setDistance("" + distance);

                } catch (Exception e) {
                }
                if (transmissionType != null && !transmissionType.isEmpty()) {
                    bookACarModel.setTransmissionTypeId(transmissionType);
                }
                if (isAirportFixedFareApplied) {
                    bookACarModel.setAirportFixedFareApplied(isAirportFixedFareApplied);
                    bookACarModel.setAirportBookingType(airportBookingType);
                }

                appPreferenceManager.setTripDistance("" + distance);
                // A surge multiplier above 1 needs confirmation: Yes books through okListener and
                // No closes the screen through CancelPopupDialogListener. Example: surge 1.5 with
                // no surge message shows msg_x_surge_applied filled with "1.5".
                if (estimateFareResponseModel.isSurgePriceApplied() && estimateFareResponseModel.getSurgePrice() > 1) {
                    if (!TextUtils.isEmpty(surgeMessage)) {

                        showActionDialog(surgeMessage + " " + activity.getString(R.string.msg_confirm_book), false, activity.getString(R.string.yes), activity.getString(R.string.no), new okListener(), new CancelPopupDialogListener());

                    } else {
                        showActionDialog(String.format(activity.getString(R.string.msg_x_surge_applied), ("" + estimateFareResponseModel.getSurgePrice())), false, activity.getString(R.string.yes), activity.getString(R.string.no), new okListener(), new CancelPopupDialogListener());
                    }
                } else {
                    callBookACarApi();

                }

            }
        }
    }

    /**
     * The Yes action of the confirmation dialogs. It closes the dialog, then sends bookACarModel
     * as it stands, including surge values the server sent back.
     */
    private class okListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            callBookACarApi();


        }
    }


    /**
     * Shows an info dialog with the given message.
     *
     * @param msg- that need to display
     */
    private void showDialog(String msg) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), msg, "", dialogDelegate);
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(true);
    }

    /**
     * Sends the book-later request; BookACarApiResult handles the reply. bookACarApiCallAsyncTask
     * is shared with the promo code request.
     */
    private void callBookACarApi() {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarLaterApiTask(bookACarModel, activity, new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);

        // The socket helper is initialised right after the booking request is queued.
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * Handles the booking reply. A tour id means success, a surge price needs another
     * confirmation, and a business error shows a message.
     */
    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            if (result != null) {
                // A reply containing an HTML page header is treated as a server failure.
                if (result.contains("<!DOCTYPE html><html><head>")) {
                    displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                } else {
                     BookingResponseModel messageModel = responseParser.getBookingResponseModel(result);
                    // A failed request or an error answer has already shown its message and gives no model.
                    if (messageModel == null) {
                        return;
                    }
                    if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                        // Only a success that carries a tour id closes the screen. It sets the
                        // ride-later flag and returns RESULT_OK to the caller.
                        if (!TextUtils.isEmpty(messageModel.getTourId())) {
                            displayToastMessage(messageModel.getMessages());
                            System.out.println("MSSSGG"+messageModel.getMessages());

                            ApplicationController.IS_RIDE_LATER_BOOKING =true;
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else if (messageModel.isSurgePriceApplied() && (messageModel.getSurgePrice() > 1)) {
                            bookACarModel.setSurgePriceApplied(messageModel.isSurgePriceApplied());
                            bookACarModel.setSurgePriceId(messageModel.getSurgePriceId());
                            bookACarModel.setSurgePrice(messageModel.getSurgePrice());

                            showActionDialog(messageModel.getMessages(), false, ConfirmLaterBookingActivityNew.this.activity.getString(R.string.yes), ConfirmLaterBookingActivityNew.this.activity.getString(R.string.no), new okListener(), new CancelPopupDialogListener());
                        }
                    } else if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                        // Every business error disconnects the socket before its message is shown.
                        SocketHelper.getInstance(activity).dissconnectSocket();
                        // The "pending payment" screen type is the string DialogDelegate matches
                        // to start the pending payment check.
                        if (messageModel.getStatusCode() == AppConstants.PENDING_PAYMENT_STATUS_CODE) {
                            showDialog(messageModel.getMessages(), "pending payment", false);

                        } else {
                            showDialog(messageModel.getMessages(), "", true);
                        }
                    }
                }
            }
        }



    }


    /**
     * Sends the promo code check; PromoCodeAPIResult handles the reply.
     */
    private void callPromoCodeApi(PromoCodeModel promoCodeModel) {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getPromoCodeApiTask(promoCodeModel, activity, new PromoCodeAPIResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    private class PromoCodeAPIResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            if (result != null) {
                if (activity != null) {
                    if (result.contains("<!DOCTYPE html><html><head>")) {
                        displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                    } else {
                        // The reply is read straight into PromoCodeResponseModel with Gson, not
                        // through responseParser.
                        PromoCodeResponseModel promoCodeTempModel = new Gson().fromJson(result, PromoCodeResponseModel.class);

                        // A reply without a promo code counts as invalid. Clearing the field fires
                        // the text watcher, which sends a new estimate without a code.
                        if (promoCodeTempModel != null && promoCodeTempModel.getPromoCode() != null) {
                            applyPromocode(promoCodeTempModel);
                        } else {
                            displayLongToastMessage(activity.getString(R.string.invalid_promo_code));
                            etPromoCode.setText("");
                        }

                    }
                }
            }

        }

    }

    /**
     * Stores the promo model, switches the promo row to its applied state and takes the discount
     * off totalFareWithDiscount before refreshing the charges label.
     */
    private void applyPromocode(PromoCodeResponseModel promoCodeTempModel) {
        promoCodeResponseModel = promoCodeTempModel;
        rltApplyPromoCode.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.VISIBLE);
        lineBelow.setVisibility(View.VISIBLE);
        txtPromoCodeValue.setText("" + promoCodeResponseModel.getPromoCodeId());

        DecimalFormatSymbols otherSymbolsPromo = new DecimalFormatSymbols(Locale.US);
        otherSymbolsPromo.setDecimalSeparator('.');

        // The "0" pattern rounds the discount to a whole number for the label, so 12.6 is shown as
        // 13.
        DecimalFormat decimalFormatPromo = new DecimalFormat("0", otherSymbolsPromo);
        String amountPromo = decimalFormatPromo.format(promoCodeTempModel.getDiscount());

        // Mode 2 is a fixed amount: a fare of 25 with discount 5 becomes 20. Any other mode is a
        // percentage: discount 10 on 25 takes off 2.5, leaving 22.5 and the label "10% discount".
        if (promoCodeTempModel.getMode() == 2) {
            discountAmount = promoCodeTempModel.getDiscount();
            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
            txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name) + " " + amountPromo + " " + activity.getResources().getString(R.string.discount));
        } else {
            discountAmount = (totalFareWithDiscount * promoCodeTempModel.getDiscount()) / 100;
            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
            txtPromoCodeDiscount.setText(Integer.parseInt(amountPromo) + "% " + activity.getResources().getString(R.string.discount));
        }
        // The label is filled from the estimate fields, not from totalFareWithDiscount.
        setChargesToTextView();
    }


    /**
     * Broadcasts the new booking as JSON under PASSENGER_CURRENT_BOOKING_JSON, with the real
     * pickup and destination and a driver position of -1, -1.
     */
    private void sendPassengerBookingBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.example.passengers.PassengerCurrentBookingBrodcast");
        DriverLocationModel driverLocationModel = new DriverLocationModel();

        driverLocationModel.setLatitude(-1);
        driverLocationModel.setLongitude(-1);
        driverLocationModel.setSlatitude(pickUpLatitude);
        driverLocationModel.setSlongitude(pickUpLongitude);
        driverLocationModel.setDlatitude(destinationLat);
        driverLocationModel.setDlongitude(destinationLng);
        driverLocationModel.setStatus("new");
        intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON", new Gson().toJson(driverLocationModel));
        activity.sendBroadcast(intent);


    }

    private void sendPassengerRequestInProgressBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.example.passengers.RequestProcessBroadcastReceiver");
        activity.sendBroadcast(intent);

    }


    /**
     * Info dialog with a screen type that is handed to a new DialogDelegate; canceble controls
     * whether the dialog can be dismissed without pressing OK.
     */
    private void showDialog(String msg, String screenType, boolean canceble) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), msg, screenType, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(canceble);
    }

    /**
     * Keeps the dialog in twoButtonActionDialog so that dismissDialog and
     * CancelPopupDialogListener can close it; a newer dialog replaces the reference to an older
     * one.
     */
    private void showActionDialog(String msg, boolean canceble, String okMsg, String cancelMag, View.OnClickListener okClickLIsner, View.OnClickListener cancelListener) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, okMsg, cancelMag, msg, okClickLIsner, cancelListener);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(canceble);
    }


    /**
     * Results are handled only when RESULT_OK comes back; a cancelled picker leaves the
     * destination, the promo code and the map as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case AppConstants.RESULT_GET_DESTINATION:
                    setDestination(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0), data.getStringExtra("ADDRESS"));
                    break;
                // The promo screen is started with request code 4328 and returns the code under
                // the "demo" extra.
                case 4328:
                    setPromocode(data.getStringExtra("demo"));
                    break;


            }
            // Redraws markers and route after any OK result, the promo one included; mMap must
            // already be set by onMapReady.
            mSetUpMap();
        }
    }

    /**
     * Setting the text fires PromoCodeTextWatcher, so the estimate is requested again with the new
     * code.
     */
    private void setPromocode(String demo) {
        etPromoCode.setText(demo);
        promoCodeValue = demo;
    }

    /**
     * Fetches the credit balance; PassengerRatingApiResult stores and shows it.
     */
    private void creditApiCall() {

        ApiCallAsyncTask apiCallAsyncTask = null;
        apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, new PassengerRatingApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Handles the credit balance reply: it saves the raw JSON and the rounded balance, updates the
     * wallet label and broadcasts the change.
     */
    private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            CreditModel creditModel = new Gson().fromJson(result, CreditModel.class);
            if (creditModel != null) {
                appPreferenceManager.setCreditDetailsData(result);
                // The balance is rounded up to a whole unit, so 12.3 is stored and shown as 13.
                int balTemp = (int) Math.ceil(creditModel.getCredit());
                appPreferenceManager.setCreditBalance("" + balTemp);
                txtWalletBalance.setText(getString(R.string.currency_name) + " " + balTemp);
                Intent intent = new Intent();
                intent.setAction("com.example.passengers.CreditUpdateBrodcast");
                sendBroadcast(intent);
            }
        }


    }

    /**
     * Opens the date-time dialog, which needs the estimate model, so taps before the first
     * successful estimate do nothing.
     */
    private class dateTimeInputListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (estimateFareResponseModel != null) {
                DateTimeDialog dateTimeDialog = new DateTimeDialog(ConfirmLaterBookingActivityNew.this.activity, estimateFareResponseModel);
                dateTimeDialog.show();
            }

        }
    }

    /**
     * Called with the chosen pickup time; the display text goes into the field and into
     * dateTimeVal for bookCar.
     */
    public void setDateTime(String dateTime, String dateTimeServer) {
        etDateTime.setText(dateTime);
        dateTimeVal = dateTime;
    }

    /**
     * Fetches the car fare list with a please-wait message; CarFareApiCallResult handles the
     * reply.
     */
    public void callCarFareApiTask() {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity, new CarFareApiCallResult());
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.please_wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    private class CarFareApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            ArrayList<FareDetailModel> carTypeList = responseParser.getCarTypeList(result);
            // A null or empty list opens the non-cancelable retry or go-back dialog.
            if (carTypeList == null || (carTypeList != null && carTypeList.size() == 0)) {

                showDialog();
            } else {
                appPreferenceManager.setCarTypeData(result);
                fareCalculator();
            }
        }
    }

    /**
     * Booking confirmation dialog: Yes books through okListener, and No closes the screen through
     * CancelPopupDialogListener.
     */
    private void showDialog(boolean canceble) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.yes), getString(R.string.no), getString(R.string.confirm_booking_msg), new okListener(), new CancelPopupDialogListener());
        twoButtonActionDialog.setCancelable(canceble);
        twoButtonActionDialog.show();
    }

    /**
     * Fare error dialog. It cannot be cancelled, so the user must retry or go back.
     */
    private void showDialog() {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.retry), getString(R.string.go_back), getString(R.string.fare_fetch_err_msg), new retryListener(), new goBackListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }


    /**
     * Retry asks for the fare estimate again.
     */
    private class retryListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            callEstimateFareApi();

        }
    }

    private class goBackListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();

            onBackPressed();

        }
    }

    /**
     * Closes the current two-button dialog only if one exists and is showing.
     */
    private void dismissDialog() {
        if (twoButtonActionDialog != null)
            if (twoButtonActionDialog.isShowing()) {
                twoButtonActionDialog.dismiss();
            }
    }


    /**
     * Builds the estimate request from the promo field, car type, pickup and current destination
     * and sends it as a ride-later request; EstimateFareApiCallResult handles the reply.
     */
    private void callEstimateFareApi() {
        EstimateFareRequestModel estimateFareRequestModel = new EstimateFareRequestModel();

        // A blank or whitespace-only promo field is sent as an empty code.
        if (etPromoCode.getText() != null && !etPromoCode.getText().toString().trim().equals("")) {
            estimateFareRequestModel.setPromoCode(etPromoCode.getText().toString().trim());
        } else {
            estimateFareRequestModel.setPromoCode("");
        }
        estimateFareRequestModel.setCarTypeId(carId);
        estimateFareRequestModel.setsLatitude(String.valueOf(pickUpLatitude));
        estimateFareRequestModel.setsLongitude(String.valueOf(pickUpLongitude));
        // A destination of exactly 0, 0 is sent as null coordinates, so the estimate is asked for
        // without a drop point.
        if (destinationLat.doubleValue() == 0.0 && destinationLng.doubleValue() == 0.0) {
            estimateFareRequestModel.setdLatitude(null);
            estimateFareRequestModel.setdLongitude(null);
        } else {
            estimateFareRequestModel.setdLatitude(String.valueOf(destinationLat));
            estimateFareRequestModel.setdLongitude(String.valueOf(destinationLng));
        }

        estimateFareRequestModel.setRideLater(true);
        apiCallAsyncTaskEstimateFare = AsyncTaskForRequest.getEstimateFareApiTask(estimateFareRequestModel, activity, new EstimateFareApiCallResult(), true);
        apiCallAsyncTaskEstimateFare.execute(apiCallAsyncTaskEstimateFare);

    }

    /**
     * Copies a successful estimate into the fields that display and booking use. A technical error
     * closes the screen, and any other error resets the destination and promo state.
     */
    private class EstimateFareApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            if (result != null) {
                // A reply containing an HTML page header counts as a server failure and only shows
                // a toast.
                if (result.contains("<!DOCTYPE html><html><head>")) {
                    if (activity != null) {
                        displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                    }
                } else {
                    Logger.debug("response Json" + result);
                    MessageModel messageModel = responseParser.getErrorModel(result);
                    // A reply with no error model, or with type SUCCESS, is read as an estimate.
                    if (messageModel == null || messageModel.getType().trim().equalsIgnoreCase("SUCCESS")) {
                        estimateFareResponseModel = responseParser.getEstimateFareResponseModel(result);
                        if (estimateFareResponseModel != null) {
                            txtEstimatedCharges.setVisibility(View.VISIBLE);
                            isPromoCodeApplied = estimateFareResponseModel.isPromoCodeApplied();
                            promoCodeId = estimateFareResponseModel.getPromoCodeId();
                            discountAmount = estimateFareResponseModel.getDiscount();
                            promoCodeValue = estimateFareResponseModel.getPromoCode();
                            currencyValue = estimateFareResponseModel.getCurrencySymbol();
                            distanceInMeters = estimateFareResponseModel.getDistanceInMeters();
                            estimateFareWithDiscount = estimateFareResponseModel.getEstimateFareWithDiscount();
                            estimateFareWithOutDiscount = estimateFareResponseModel.getEstimateFareWithoutDiscount();
                            isPaymentPaid = estimateFareResponseModel.isPaymentPaid();
                            isAirportFixedFareApplied = estimateFareResponseModel.isAirportFixedFareApplied();
                            airportBookingType = estimateFareResponseModel.getAirportBookingType();
                            surgeMessage = estimateFareResponseModel.getSurgeMessage();
                            // The booking charges start as the server's discounted estimate.
                            esticharges = estimateFareWithDiscount;
                            // When the server says payment is not done, the pending payment check
                            // runs and the charges and promo labels are not updated.
                            if (!isPaymentPaid) {
                                callPendingPaymentApiTask(); //check if payment pending
                            } else {
                                // A promo the server accepted is shown through applyPromocode.
                                if (isPromoCodeApplied) {
                                    applyPromocode();
                                } else {
                                    // When a code was typed but the server did not apply it, the
                                    // field is cleared, and that sends one more estimate request
                                    // without a code.
                                    if (!isPromoCodeApplied && !TextUtils.isEmpty(promoCodeValue)) {
                                        setChargesToTextView();
                                        etPromoCode.setText("");
                                    } else {
                                        setChargesToTextView();
                                    }


                                }
                            }

                        }

                    } else {

                        // A technical error shows the first message and closes the screen.
                        if (messageModel != null && messageModel.getType() != null && messageModel.getType().equalsIgnoreCase("ERROR-TECHNICAL")) {
                            displayToastMessage(messageModel.getMessages()[0]);
                            System.out.println("MEESSGG"+messageModel.getMessages());
                            txtDestinationValue.setText("");

                            activity.finish();



                        } else {
                            // Any other error shows a generic toast and resets the destination and
                            // promo state.
                            if (activity != null) {
                                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                                invalidDestination();
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Shows the promo the server accepted and recomputes estimateFareWithDiscount from the
     * undiscounted estimate and discountAmount.
     */
    private void applyPromocode() {
        rltApplyPromoCode.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.VISIBLE);
        // esticharges takes the server figure before the lines below recompute
        // estimateFareWithDiscount, so the booking sends the server's discounted fare.
        esticharges = estimateFareWithDiscount;

        DecimalFormatSymbols otherSymbolsPromo = new DecimalFormatSymbols(Locale.US);
        otherSymbolsPromo.setDecimalSeparator('.');

        // amountPromo is formatted before the percentage branch turns discountAmount into money,
        // so the label shows the rate, such as "10%".
        DecimalFormat decimalFormatPromo = new DecimalFormat("0", otherSymbolsPromo);
        String amountPromo = decimalFormatPromo.format(discountAmount);


        // Here the mode is compared as the text "2", which means a fixed amount. Otherwise
        // discountAmount is a percentage: 10 on a 40 fare becomes 4, leaving 36.
        if (estimateFareResponseModel.getMode().equalsIgnoreCase("2")) {
            estimateFareWithDiscount = estimateFareWithOutDiscount - discountAmount;
            txtPromoCodeValue.setText(estimateFareResponseModel.getCurrencySymbol() + " " + amountPromo + " " + activity.getResources().getString(R.string.discount));
        } else {
            discountAmount = (estimateFareWithOutDiscount * discountAmount) / 100;
            estimateFareWithDiscount = estimateFareWithOutDiscount - discountAmount;
            txtPromoCodeValue.setText(Integer.parseInt(amountPromo) + "% " + activity.getResources().getString(R.string.discount));

        }
        setChargesToTextView();
    }

    /**
     * Fills the charges label from the estimate. The label is hidden when there is no positive
     * undiscounted fare, an airport fixed fare uses its own prefix, and a surge message appears
     * only for a multiplier above 1.
     */
    private void setChargesToTextView() {
        // An undiscounted estimate of zero or less hides the label.
        if (estimateFareWithOutDiscount <= 0) {
            txtEstimatedCharges.setVisibility(View.GONE);
        } else {
            txtSurgePrice.setVisibility(View.GONE);
            // The fixed fare shows the local estimateFareWithDiscount, which applyPromocode may
            // have recomputed.
            if (isAirportFixedFareApplied ) {

                txtEstimatedCharges.setText(activity.getResources().getString(R.string.fixed_fare) + ": " + currencyValue + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareWithDiscount));

            } else {
                // The non-airport path reads estimateFareResponseModel, so it needs a stored
                // estimate.
                if (estimateFareResponseModel.isSurgePriceApplied() && estimateFareResponseModel.getSurgePrice() > 1) {
                    if (!TextUtils.isEmpty(surgeMessage)) {
                        txtSurgePrice.setVisibility(View.VISIBLE);
                        txtSurgePrice.setText("" + surgeMessage);
                    } else {
                        txtSurgePrice.setVisibility(View.GONE);
                    }

                }
                // The figure comes from the response model itself, formatted to two decimals.
                txtEstimatedCharges.setText(currencyValue + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareResponseModel.getEstimateFareWithDiscount()));
            }
        }
    }

    /**
     * Shows the undiscounted estimate after the promo is removed, with the same airport prefix and
     * zero check as setChargesToTextView.
     */
    private void setChargesToTextViewWithoutDiscount() {
        if (estimateFareWithOutDiscount <= 0) {
            txtEstimatedCharges.setVisibility(View.GONE);
        } else {
            if (isAirportFixedFareApplied) {
                txtEstimatedCharges.setText(activity.getResources().getString(R.string.fixed_fare) + ": " + currencyValue + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareWithOutDiscount));
            } else {

                txtEstimatedCharges.setText(currencyValue + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareWithOutDiscount));
            }
        }
    }


    /**
     * Overrides the superclass method. The check runs with the progress bar shown, and
     * PendingPaymentApiCallResult handles the reply.
     */
    @Override
    public void callPendingPaymentApiTask() {
        if (activity != null) {
            ApiCallAsyncTask pendingPaymentApiCallAsyncTask = AsyncTaskForRequest.getPendingPaymentApiTask(activity, new PendingPaymentApiCallResult());
            pendingPaymentApiCallAsyncTask.setProgressBarVisible(true);
            pendingPaymentApiCallAsyncTask.execute(pendingPaymentApiCallAsyncTask);
        }
    }

    /**
     * Opens the pending payment screen when the invoice reply names a tour.
     */
    private class PendingPaymentApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {

            if (result.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
            } else {
                Gson gson = new Gson();
                TripInvoiceModel invoiceModel = gson.fromJson(result, TripInvoiceModel.class);
                if (invoiceModel != null) {
                    // An empty tour id or "-1" leaves the user on this screen.
                    if (!TextUtils.isEmpty(invoiceModel.getTourId()) && !invoiceModel.getTourId().trim().equals("-1")) {
                        goToPendingPayment(result);
                    }
                }
            }
        }
    }

    /**
     * This activity is taken off ApplicationController.activityStack before clearActivityStack
     * runs, and the invoice JSON is passed on as TRIP_INVOICE_DATA.
     */
    private void goToPendingPayment(String invoiceModelJson) {
        if (activity != null) {
            ApplicationController.activityStack.remove(activity);
            clearActivityStack();

        }
        Bundle bundle = new Bundle();
        bundle.putString("TRIP_INVOICE_DATA", invoiceModelJson);
        switchToActivity(activity, PendingPaymentActivity.class, bundle);

    }

    /**
     * Resets the estimate and promo state after a failed estimate. Clearing a non-empty promo text
     * sends one more estimate request through the TextWatcher.
     */
    private void invalidDestination() {
        estimateFareResponseModel = null;
        if (etPromoCode.getText().length() > 0) {
            etPromoCode.setText("");
        }
        txtPromoCodeValue.setText("");
        destinationAddress = "";
        txtEstimatedCharges.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.GONE);
        rltApplyPromoCode.setVisibility(View.VISIBLE);
    }

    /**
     * Rejects a null or empty address, the not-defined and unknown-location texts in any letter
     * case, and a latitude or longitude of exactly 0, so a point at latitude 0.0 fails even with a
     * valid longitude.
     */
    private boolean isValidDestination() {
        return !(destinationAddress == null || destinationAddress.equalsIgnoreCase("") || destinationAddress.equalsIgnoreCase(getString(R.string.not_defined)) || destinationAddress.equalsIgnoreCase(getString(R.string.unknown_location)) || destinationLat == 0.0 || destinationLng == 0.0);

    }

    /**
     * Current destination as boxed doubles: null until setData, then replaced by setDestination.
     * callEstimateFareApi unboxes them.
     */
    private Double destinationLat;
    private Double destinationLng;
    private EditText etPromoCode;

    /**
     * Starts as the server's discounted estimate; applyPromocode() recomputes it from the
     * undiscounted estimate.
     */
    private double estimateFareWithDiscount;

    /**
     * Each edit of the promo field sends an estimate request, so typing "SAVE10" sends six, and
     * each setText on the field counts as an edit.
     */
    private class PromoCodeTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            callEstimateFareApi();
        }
    }

    /**
     * Removes the promo code and shows the undiscounted fare.
     */
    private class RemovePromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clearing the text fires the watcher before the fields below are reset, and the
            // estimate that comes back later overwrites the promo fields again.
            etPromoCode.setText("");
            txtPromoCodeValue.setText("");
            rltPromoCodeApplied.setVisibility(View.GONE);
            rltApplyPromoCode.setVisibility(View.VISIBLE);
            promoCodeResponseModel = null;
            promoCodeValue = null;
            promoCodeId = null;

            isPromoCodeApplied = false;
            discountAmount = 0;
            // The undiscounted fare is shown at once, before the new estimate answers.
            setChargesToTextViewWithoutDiscount();//set estimated charges

        }
    }


    /**
     * The destination is written to the local database before bookCar validates it, so it is
     * stored even when the booking is refused.
     */
    private class BookingConfirmOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            String str_lat=""+destinationLat;
            String str_lng=""+destinationLng;

              databaseHelper = new DataBaseHelper(activity);
              databaseHelper.insert(destinationAddress,str_lat,str_lng);
              boolean vr=true;
              bookCar();



        }
    }

    /**
     * Cash mode through onCashFlowSelected.
     */
    private class rbtnCashOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            onCashFlowSelected();

        }
    }

    /**
     * Sets card mode and the radio buttons only; the card number and add-card views stay as they
     * were.
     */
    private class rbtnCardOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            paymentModeSelected = AppConstants.PAYMENT_CARD;
            rbtnCash.setChecked(false);
            rbtnCard.setChecked(true);


        }
    }

    /**
     * Wallet mode shows the wallet balance and hides all card views.
     */
    private class rbtnWalletOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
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

    /**
     * Opens the map picker for a new destination; the result comes back in onActivityResult under
     * RESULT_GET_DESTINATION.
     */
    private class DestinationSelectListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            // The map is cleared before the picker opens, and mSetUpMap redraws it on an OK
            // result.
            mMap.clear();
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            currentLat = ApplicationController.PASSENGER_CURRENT_LAT;
            currentLong = ApplicationController.PASSENGER_CURRENT_LNG;

            // Only the latitude is checked; when it is null, both coordinates are sent as 0.
            if (currentLat == null) {
                currentLong = 0.0;
                currentLat = 0.0;
            }
            i.putExtra("IS_DESTINATION", true);
            i.putExtra("IS_FROM_FARE_CALCULATOR", false);
            i.putExtra("latitude", currentLat);
            i.putExtra("longitude", currentLong);
            i.putExtra("pickup_latitude", pickUpLatitude);
            i.putExtra("pickup_longitude", pickUpLongitude);
            i.putExtra("pickup_place", pickUpPlace);
            activity.startActivityForResult(i, AppConstants.RESULT_GET_DESTINATION);

        }
    }

    private class BackOFButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            onBackPressed();
        }
    }

    /**
     * Opens the promo code screen with the trip details as strings; its result comes back in
     * onActivityResult under code 4328.
     */
    private class PromoCodeOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            bundle.putString("pickUpPlace", String.valueOf(txtPickupValue.getText()));
            // String.valueOf on a null Double gives the text "null".
            bundle.putString("pickUpLat", String.valueOf(pickUpLat));
            bundle.putString("pickUpLng", String.valueOf(pickUpLng));
            bundle.putString("destinationLat", String.valueOf(destinationLat));
            bundle.putString("destinationLng", String.valueOf(destinationLng));
            bundle.putString("destinationAddress", String.valueOf(txtDestinationValue.getText()));

            bundle.putString("carId", String.valueOf(carId));
            Intent intent = new Intent(activity, FragmentApplyPromoCode.class);
            intent.putExtras(bundle);



            activity.startActivityForResult(intent, 4328);


        }
    }


    /**
     * Reads the distance lookup reply, takes the distance and summed duration, and prices the trip
     * with calculateFare.
     */
    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            Gson gson = new Gson();


            // Any exception while reading the reply, such as a missing status or an empty row
            // list, is caught, and no fare is computed and no message is shown.
            try {
                DistanceResponseModel responseModel = gson.fromJson(result, DistanceResponseModel.class);


                // These two top-level statuses show an error and skip pricing.
                if (responseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") || responseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    displayToastMessage(activity.getResources().getString(R.string.error_occured));
                } else {
                    // The first element of the first row must have a status other than
                    // ZERO_RESULTS.
                    if (responseModel.getRows().get(0).getElements().get(0).getStatus() != null && !responseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                        for (int i = 0; i < responseModel.getRows().get(0).getElements().size(); i++) {
                            // The distance always comes from element 0, while the duration below
                            // is summed over every element.
                            distanceInMts = responseModel.getRows().get(0).getElements().get(0).getDistance().getValue();
                            double durationInSeconds = responseModel.getRows().get(0).getElements().get(i).getDuration().getValue();
                            // Seconds become minutes and are added up: two elements of 600 s and
                            // 900 s add 10 and 15, for 25.
                            durationInMinute += durationInSeconds / 60;

                        }
                        calculateFare();
                    } else {
                        displayToastMessage(activity.getResources().getString(R.string.error_occured));
                    }


                }
            } catch (Exception e) {

            }

        }

    }


    /**
     * Callback from the info dialogs; only the "pending payment" screen type starts the pending
     * payment check, and any other string is ignored.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String isEnable) {
            if (isEnable.equals("pending payment")) {
                callPendingPaymentApiTask();
            }
        }
    }

    /**
     * The No action of the two-button dialogs. It closes the dialog and the screen, but only while
     * the dialog is still showing.
     */
    private class CancelPopupDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (twoButtonActionDialog != null)
                if (twoButtonActionDialog.isShowing()) {
                    twoButtonActionDialog.dismiss();
                    finish();
                }
        }
    }


    /**
     * Fetches the Directions JSON from directionsUrl off the main thread, then draws the parsed routes as a
     * polyline on the main thread. The result goes through the outer fields response, jObject and
     * routes, so two overlapping runs share those fields.
     */
    public class DirectionApiCalling extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // no route could be fetched or parsed
            if (routes == null) {
                return;
            }
            // Traversing through all the routes
            PolylineOptions lineOptions = null;
            // A new PolylineOptions is made for each route, so only the last route's options
            // survive the loop and are drawn.
            for (int i = 0; i < routes.size(); i++) {

                // Fetching i-th route
                points = new ArrayList<>();
                List<HashMap<String, String>> path = routes.get(i);
                lineOptions = new PolylineOptions();

                // Fetching all the points in i-th route
                for (int j = 0; j < path.size(); j++) {

                    HashMap<String, String> point = path.get(j);

                    // Each point map carries "lat" and "lng" as text, and parseDouble turns them
                    // into coordinates.
                    double Latitude = Double.parseDouble(point.get("lat"));
                    double Longitude = Double.parseDouble(point.get("lng"));

                    LatLng position = new LatLng(Latitude, Longitude);

                    points.add(position);

                }
                // Adding all the points in the route to LineOptions
                lineOptions.addAll(points);
                // Width is in pixels.
                lineOptions.width(15);
                lineOptions.color(activity.getResources().getColor(R.color.theme_purple));
                Log.d("onPostExecute", "onPostExecute lineoptions decoded");
            }
            // Draw polyline in the Google Map for the i-th route
            if (lineOptions != null) {
                // Adds the route on top of the markers from mSetUpMap.
                mMap.addPolyline(lineOptions);
            } else {
                Log.d("onPostExecute", "without Polylines drawn");
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // directionsUrl holds the pickup and destination read when onMapReady or setDestination last
                // built it. A destination change that does not rebuild directionsUrl draws the old route.
                URL url = new URL(directionsUrl);
                // A GET request with no body, to the URL in directionsUrl.
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");

                httpURLConnection.connect();
                System.out.println("Working");
                System.out.println("Working" + httpURLConnection.getResponseCode());

                // HttpURLConnection throws IOException here for an error status, which the catch
                // below prints.
                InputStream in = new BufferedInputStream(httpURLConnection.getInputStream());

                response = convertStreamToString(in);

                System.out.println(response);

                jsonData = response;
                // On a caught exception, routes keeps its earlier value, null on the first run,
                // and onPostExecute draws that.
                jObject = new JSONObject(jsonData);

                Log.d("ParserTask", jsonData.toString());
                PathJSONParser parser = new PathJSONParser();

                Log.d("ParserTask", parser.toString());

                // Starts parsing data
                routes = parser.parse(jObject);
                Log.d("ParserTask", "Executing routes");
                Log.d("ParserTask", routes.toString());

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // response stays null only when no reply has been read in this or an earlier run.
            if (response != null) {
                Log.d("response", response);
            }
            return null;
        }


        // Converting InputStream to String
        private String convertStreamToString(java.io.InputStream is) {
            // Reads with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    // Every line gets a '\n', so the result ends with a newline when the body is
                    // not empty.
                    sb.append(line).append('\n');
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The stream is closed even after a read error.
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // After a read error, the text read so far is returned.
            return sb.toString();
        }
    }
}
