/*
 * Shows a ride's pickup and drop points on a map with the driving route, asks the server for a
 * fare estimate, lets the passenger pick a payment mode and a promo code, and sends the booking
 * request. Trip data arrives as intent extras and is copied into shared fields that the map setup,
 * the estimate request and the booking request all read. Every estimate reply passes through
 * EstimateFareApiCallResult, which stores the fare, discount and surge values that bookCar later
 * packs into a BookACarModel. Changing the destination or the promo code text sends a new estimate
 * request, and the map is redrawn after each result returned with RESULT_OK. A successful booking
 * broadcasts the new trip, records its tour id and closes the screen, while business errors show
 * dialogs whose action strings lead back into DialogDelegate.
 */
package com.norvelia.passenger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.TwoButtonActionDialog;
import com.norvelia.fragment.passenger.FragmentApplyPromoCode;
import com.norvelia.model.BookACarModel;
import com.norvelia.model.BookingResponseModel;
import com.norvelia.model.DriverLocationModel;
import com.norvelia.model.FareDetailModel;
import com.norvelia.model.MessageModel;
import com.norvelia.model.PromoCodeResponseModel;
import com.norvelia.models.EstimateFareRequestModel;
import com.norvelia.models.EstimateFareResponseModel;
import com.norvelia.models.PathJSONParser;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.permissions.PermissionUtil;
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
 * Implements OnMapReadyCallback so that onMapReady runs once the map fragment looked up in initUI
 * has loaded its map; nothing can be drawn on the map before that call.
 */
public class ConfrimBookingActivityNew extends AbstractFragmentActivity implements OnMapReadyCallback {

    private static final String TAG = ConfrimBookingActivityNew.class.getSimpleName();
    /**
     * Request code for the location permission prompt raised in onMapReady;
     * onRequestPermissionsResult matches it to finish the map setup.
     */
    private static final int LOCATION_REQUEST = 500;
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 113;
    /**
     * Last parsed estimate reply. bookCar does nothing while it is null or lacks the region or
     * country id, and it reads the surge values from it.
     */
    private EstimateFareResponseModel estimateFareResponseModel;
    private boolean isAddressLoaded = false;
    /**
     * Null until onMapReady assigns it. mSetUpMap, the permission result and the route drawing all
     * use it, so they need that call to have happened first.
     */
    GoogleMap mMap;
    private SupportMapFragment supportMapFragment;
    /**
     * Latest camera update built by mSetUpMap. The map-loaded callback reads this field, so it
     * moves the camera to the newest bounds.
     */
    CameraUpdate cu;
    LatLngBounds.Builder builder;
    private Marker sMarker;
    Marker dMarker;
    ArrayList<LatLng> listPoints;
    private TextView txtSourceAddress, txtDestinationAddress, txtEstimatedCharges, txtSurgePrice;
    private TextView txtAddCard, txtCardNumber, txtEditCard, txtNoServiceAvailable, txtPickupValue, txtWalletBalance;
    private Spinner spnCarTypes;
    private Button btnConfirm, btnCalculateFare;
    private Activity activity;
    private RadioButton rbtnCard, rbtnCash, rbtnWallet;
    private EditText etPromoCode;
    private RelativeLayout rltApplyPromoCode, rltPromoCodeApplied, rltLayoutFareParametersMain;
    private TextView txtPromoCodeDiscount, txtPromoCodeValue, txtFare;
    private ImageView imgRemovePromoCode, ivCarType;
    private boolean isCurrentBooking = true;
    private Bundle b, bundle;
    private Double currentLatitude = 0.0, currentLongitude = 0.0;
    private String pickUpLocation = "", destination = "";
    private DialogDelegate dialogDelegate;
    private NumberFormat formatter;
    private AbstractFragmentActivity.DialogCommunicationDelegate dialogCommunicationDelegate;
    private ApiCallAsyncTask bookACarApiCallAsyncTask, apiCallAsyncTaskEstimateFare, apiCallAsyncTaskCalculateRoute;
    private BookACarModel bookACarModel;
    private PromoCodeResponseModel promoCodeResponseModel;
    /**
     * promoCodeId, promoCodeValue, currencyValue, airportBookingType and surgeMessage are
     * overwritten from each estimate reply. RemovePromoCodeClickListener clears the promo fields.
     */
    private String destinationAddress, destiAddress, promoCodeId, dropPlace, pickUpPlace, carId, promoCodeValue, currencyValue, destiAdd, transmissionType, airportBookingType, surgeMessage, carTypeName;
    /**
     * pickUpLatitude and pickUpLongitude are parsed from the extras, and setData copies them into
     * pickUpLat and pickUpLng. The estimate request, the promo screen and the route URL use the
     * copies; the markers, the booking and the broadcast use the originals. destinationLat and
     * destinationLng start as the drop point and are replaced by setDestination.
     */
    private Double destinationLat, destinationLng, pickUpLat, pickUpLng, destiLat, destiLng, pickUpLatitude, pickUpLongitude, dropLatitude, dropLongitude, driverLat, driverLng;
    private double destiLatitude, destiLongitude;
    private boolean isPromoCodeApplied, isAirportFixedFareApplied, isPaymentPaid;
    /**
     * paymentModeSelected holds one of the AppConstants payment codes and is sent as the booking's
     * payment type. initUI starts it as cash.
     */
    private int paymentModeSelected, walletBalance;
    /**
     * Gains two markers on each mSetUpMap call and is never emptied, so the camera bounds take in
     * every pickup and destination point placed so far.
     */
    private List<Marker> markersList = new ArrayList<>();
    /**
     * discountAmount holds the server's discount, which applyPromocode turns into a currency
     * amount when the promo is a percentage. estimateFareWithDiscount is the value bookCar sends
     * as the charges.
     */
    private double totalFare, discountAmount = 0, totalFareWithDiscount, estimateFareWithOutDiscount, estimateFareWithDiscount;
    private double mInitialFare, mPerKm, mPerMinute;
    private double mDiscount, mCancellationCharges;
    private double mFreeDistance, mBookingFee;
    private String PASSENGER_ENDED = "PASSENGER_ENDED";
    private String PASSENGER_STARTED = "PASSENGER_STARTED";
    private String PASSENGER_CANCELLED = "PASSENGER_CANCELLED";
    private PermissionUtil permissionUtil;
    private View viewEditCard;
    /**
     * Locale.US symbols keep the decimal separator a dot whatever the device locale.
     */
    private DecimalFormat decimalFormat;
    private double distanceInMeters;
    private String directionsUrl;

    private double durationInMinute;
    private double distanceInKM;
    private double distanceInMts;

    /**
     * The last two-button dialog shown. dismissDialog and CancelPopupDialogListener act on this
     * dialog only.
     */
    private TwoButtonActionDialog twoButtonActionDialog;
    private IntentFilter passengerCurrentBookingStatusIntentFilter;
    private float zoomLevel = 10;
    /**
     * response, routes, jsonData and jObject are written by DirectionApiCalling in doInBackground;
     * routes is then read in its onPostExecute.
     */
    private String response = null;
    List<List<HashMap<String, String>>> routes = null;
    private String jsonData;
    private JSONObject jObject;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_booking_new);
        // The same instance as this. The listeners and callbacks use it for contexts and string
        // lookups.
        activity = this;
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        // Pattern 0.00 with at most two fraction digits turns, for example, 3.14159 into 3.14 and
        // 2 into 2.00.
        decimalFormat = new DecimalFormat("0.00", otherSymbols);
        decimalFormat.setMaximumFractionDigits(2);
        formatter = ApplicationController.getNumberFormatter();
        dialogDelegate = new DialogDelegate();
        listPoints = new ArrayList<LatLng>();
        // Must run before setListeners and callEstimateFareApi, since it looks up the views they
        // use, including etPromoCode. It also starts the async map load.
        initUI();
        setListeners();
        // Overwrites the carId of 5 set in initUI with the carId extra; when that extra is absent
        // carId becomes null.
        getIntentData();
        // Needs the extras read first, since it copies them into the fields the estimate request
        // reads.
        setData();
        setStatusBar();
        // Estimate request built from the values read from the extras; its reply goes to
        // EstimateFareApiCallResult.
        callEstimateFareApi();
        // When a car id is present, setCarTypes replaces the header text set by setData.
        if (!TextUtils.isEmpty(carId)) {
            setCarTypes(carId);

        }
        // A second estimate request with the same inputs. Each reply is handled in full, so the
        // fare views show whichever reply is handled last.
        callEstimateFareApi();

    }

    /**
     * Picks the header text from the trimmed id: for 5, transmission type 1 or 2 chooses the auto
     * or non-auto text and a null type the plain one; 2, 3 and 4 each have their own text. Any
     * other id leaves the header unchanged. The id must not be null, since trim is called on it;
     * onCreate checks it first.
     */
    private void setCarTypes(String carId) {
      if (carId.trim().equals("5"))
        {
            // Set first, so that id 5 with a transmission value other than 1 or 2 still shows the
            // service type text.
            txtHeader.setText(activity.getString(R.string.service_type));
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

    @Override
    public void initUI() {
        // getMapAsync returns at once and onMapReady is called later, so mMap stays null until
        // then.
        super.initUI();
        supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
        supportMapFragment.getMapAsync(this);
        sMarker = null;
        txtSourceAddress = (TextView) findViewById(R.id.txt_add_source);
        txtDestinationAddress = (TextView) findViewById(R.id.txt_add_desti);
        ibtnLeft = (ImageButton) findViewById(R.id.ibtn_left);
        btnConfirm = (Button) findViewById(R.id.btn_confirm_booking);
        rbtnCard = (RadioButton) findViewById(R.id.rb_card);
        rbtnCash = (RadioButton) findViewById(R.id.rb_cash);
        imgRemovePromoCode = (ImageView) findViewById(R.id.img_remove_promo_code);
        txtPromoCodeDiscount = (TextView) findViewById(R.id.txt_promo_code_discount);
        etPromoCode = (EditText) findViewById(R.id.et_promo_code);
        rltPromoCodeApplied = (RelativeLayout) findViewById(R.id.rlt_promo_code);
        // The applied-promo panel stays hidden until applyPromocode shows it in place of the entry
        // panel.
        rltPromoCodeApplied.setVisibility(View.GONE);
        rltApplyPromoCode = (RelativeLayout) findViewById(R.id.rlt_apply_promo_code);
        txtPromoCodeValue = (TextView) findViewById(R.id.txt_promo_code_value);
        txtEstimatedCharges = (TextView) findViewById(R.id.txt_estimated_charges);
        txtEstimatedCharges.setTypeface(txtEstimatedCharges.getTypeface(), Typeface.BOLD);
        txtSurgePrice = (TextView) findViewById(R.id.txt_surge_price);
        // Default car type, which getIntentData in onCreate overwrites from the extras.
        carId = "5";
        rbtnCash.setChecked(true);
        rbtnCard.setChecked(false);
        // Cash is the starting payment mode, matching the checked cash button above.
        paymentModeSelected = AppConstants.PAYMENT_CASH;


    }

    /**
     * Pickup and drop coordinates arrive as strings and are parsed here, so a missing or
     * non-numeric extra throws and onCreate fails; the driver location arrives as doubles with a
     * default of 0. The extras bundle must not be null.
     */
    private void getIntentData() {

        bundle = getIntent().getExtras();
        pickUpPlace = bundle.getString("pickUpPlace");
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));
        driverLat = bundle.getDouble("driverLocationLat", 0);
        driverLng = bundle.getDouble("driverLocationLng", 0);
        dropPlace = bundle.getString("dropPlace");
        dropLatitude = Double.parseDouble(bundle.getString("DropLatitude"));
        dropLongitude = Double.parseDouble(bundle.getString("DropLongitude"));
        carId =bundle.getString("carId");
        carTypeName =bundle.getString("carTypeName");

    }

    /**
     * Concatenating with an empty string shows a missing place extra as the text null. The copies
     * made here are the values the estimate request reads and setDestination later changes.
     */
    private void setData() {
        txtHeader.setText(carTypeName);
        txtSourceAddress.setText("" + pickUpPlace);
        txtDestinationAddress.setText("" + dropPlace);
        destinationAddress = dropPlace;
        destinationLat = dropLatitude;
        destinationLng = dropLongitude;
        pickUpLat = pickUpLatitude;
        pickUpLng = pickUpLongitude;

    }

    /**
     * The text watcher attached here fires on every change to etPromoCode, including those made in
     * code by setPromocode, the estimate reply handler and RemovePromoCodeClickListener; each
     * change sends a new estimate request.
     */
    private void setListeners() {
        etPromoCode.setOnClickListener(new PromoCodeOnClickListener());
        txtDestinationAddress.setOnClickListener(new GetDestinationOnClickListener());
        ibtnLeft.setOnClickListener(new BackButtonOnClickListener());
        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
        rbtnCard.setOnClickListener(new rbtnCardOnClickListener());
        rbtnCash.setOnClickListener(new rbtnCashOnClickListener());
        etPromoCode.addTextChangedListener(new PromoCodeTextWatcher());
        imgRemovePromoCode.setOnClickListener(new RemovePromoCodeClickListener());
    }

    /**
     * If the new address equals the pickup text, the field and the stored address are blanked, so
     * the destination check fails, and no estimate is requested. The pickUpPlace.equals call
     * throws if the pickup extra was absent.
     */
    public void setDestination(Double lat, Double lng, String address) {
        // The coordinates are stored even when the address is rejected below, and onActivityResult
        // then redraws the map at them.
        destinationLat = lat;
        destinationLng = lng;
        destinationAddress = address;
        // Compared with the pickup extra, not the text on screen, and only an exact match is
        // rejected, so the same place written differently passes.
        if (pickUpPlace.equals(destinationAddress)) {
            showDialog(activity.getResources().getString(R.string.same_source_destination));
            txtDestinationAddress.setText("");
            destinationAddress = "";
        } else {
            txtDestinationAddress.setText(destinationAddress);
            callEstimateFareApi();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen is ignored entirely, and the map is not redrawn.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 1234 is the request code used by GetDestinationOnClickListener, and 4328 is the
                // one used by PromoCodeOnClickListener.
                case AppConstants.RESULT_GET_DESTINATION:

                    // Missing coordinate extras default to 0, which isValidDestination rejects, so
                    // such a destination cannot be booked.
                    setDestination(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0), data.getStringExtra("ADDRESS"));
                    break;
                // The promo screen's code arrives in the demo extra. Putting it into etPromoCode
                // fires the text watcher, which sends an estimate request with that code; the case
                // then falls into default, which does nothing more.
                case 4328:
                    setPromocode(data.getStringExtra("demo"));
                default:
                    break;
            }
            // Runs after every successful result, including the promo one, so the markers and
            // route are redrawn; mMap must already be set by onMapReady.
            mSetUpMap();
        }
    }

    private void setPromocode(String demo) {
        etPromoCode.setText(demo);
        // promoCodeValue is overwritten again by the reply to the estimate request this text
        // change starts.
        promoCodeValue = demo;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.clear();

        // mSetUpMap rebuilds this URL before it starts the download, so the route uses the
        // destination held at that moment.
        directionsUrl = AbstractApiModel.GOOGLE_API_BASE_URL + "directions/json?origin=" + pickUpLatitude + "," + pickUpLongitude + "&destination=" + destinationLat + "," + destinationLng + "&key=YOUR_GOOGLE_MAPS_API_KEY";
        // A request is made only when both fine and coarse location are denied. In that branch the
        // map is set up once the permission result arrives.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        } else {
            mSetUpMap();
        }
    }

    /**
     * Clears the map, adds the pickup and destination markers, fits the camera around every marker
     * in markersList and starts DirectionApiCalling to draw the route. The clear removes earlier
     * markers and polylines first.
     */
    private void mSetUpMap() {
        mMap.clear();
        // These local markers shadow the sMarker and dMarker fields, which stay as they were.
        Marker sMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(pickUpLatitude, pickUpLongitude)).title("")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup)));
        Marker dMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(destinationLat, destinationLng)).title("")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.destination)));
        // Rebuilt so that the download uses the current destination, for example the one
        // setDestination stored just before onActivityResult calls this method.
        directionsUrl = AbstractApiModel.GOOGLE_API_BASE_URL + "directions/json?origin=" + pickUpLat + "," + pickUpLng + "&destination=" + destinationLat + "," + destinationLng + "&key=YOUR_GOOGLE_MAPS_API_KEY";

        markersList.add(sMarker);
        markersList.add(dMarker);
        builder = new LatLngBounds.Builder();
        for (Marker m : markersList) {
            builder.include(m.getPosition());
        }
        int padding = 130; // offset from edges of the map in pixels
        // build throws when no point was included; the two markers just added always give it at
        // least two.
        LatLngBounds bounds = builder.build();
        cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        // The camera move waits until the map has loaded, since newLatLngBounds needs the map's
        // size; the callback reads the field cu, so it applies the latest bounds.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mMap.animateCamera(cu);
            }
        });
        // Each call starts a new download, and its onPostExecute draws the route.
        DirectionApiCalling first = new DirectionApiCalling();
        first.execute();



    }

    /**
     * The map is set up whether or not the permission was granted; only the my-location layer
     * depends on the grant. Other request codes are ignored.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Reached only after a grant in this result, which is why the lint check for
                    // the permission is suppressed on this method.
                    mMap.setMyLocationEnabled(true);
                }
                mSetUpMap();

                break;
        }

    }

    /**
     * Called from the cash button's listener; it leaves the card and wallet views as they were.
     */
    private void onCashFlowSelected() {
        paymentModeSelected = AppConstants.PAYMENT_CASH;
        rbtnCash.setChecked(true);
        rbtnCard.setChecked(false);
    }

    /**
     * Shows the saved card, passed through getFormattedCardNo, with its edit controls when the
     * preferences hold a non-empty card number, and otherwise shows only the add-card prompt.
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
     * Builds the estimate request from the current promo text, the car id and the pickUpLat and
     * destinationLat copies, always as an immediate ride, and runs it. Each call replaces the task
     * stored in apiCallAsyncTaskEstimateFare without touching earlier ones, so several replies may
     * arrive.
     */
    private void callEstimateFareApi() {

        EstimateFareRequestModel estimateFareRequestModel = new EstimateFareRequestModel();
        // Blank or spaces-only text is sent as an empty promo code and other text is sent trimmed;
        // for example " SAVE " is sent as "SAVE".
        if (etPromoCode.getText() != null && !etPromoCode.getText().toString().trim().equals(""))
            estimateFareRequestModel.setPromoCode(etPromoCode.getText().toString().trim());
        else estimateFareRequestModel.setPromoCode("");
        estimateFareRequestModel.setCarTypeId(carId);
        // String.valueOf on an unset Double gives the text null.
        estimateFareRequestModel.setsLatitude(String.valueOf(pickUpLat));
        estimateFareRequestModel.setsLongitude(String.valueOf(pickUpLng));
        estimateFareRequestModel.setdLatitude(String.valueOf(destinationLat));
        estimateFareRequestModel.setdLongitude(String.valueOf(destinationLng));
        estimateFareRequestModel.setRideLater(false);
        apiCallAsyncTaskEstimateFare = AsyncTaskForRequest.getEstimateFareApiTask(estimateFareRequestModel, activity, new EstimateFareApiCallResult(), true);
        apiCallAsyncTaskEstimateFare.execute(apiCallAsyncTaskEstimateFare);

    }

    /**
     * A null reply does nothing, an HTML page only shows a toast, and a technical error shows its
     * first message and closes the screen. Otherwise the reply is parsed and its values are copied
     * into the fields that bookCar and the promo views read.
     */
    private class EstimateFareApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            if (json != null) {
                // An HTML page in the body means the server sent a web page instead of JSON.
                if (json.contains("<!DOCTYPE html><html><head>")) {
                    if (activity != null) {
                        Toast.makeText(activity, "Something Went wrong", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MessageModel errorModel = responseParser.getErrorModel(json);
                    // Only ERROR-TECHNICAL closes the screen; an error model of any other type
                    // falls through to the estimate parser below.
                    if (errorModel != null && (errorModel != null) && errorModel.getType() != null && errorModel.getType().equalsIgnoreCase("ERROR-TECHNICAL")) {
                        // Reads index 0, so a technical error must carry at least one message.
                        displayToastMessage(errorModel.getMessages()[0]);
                        System.out.println("MEESSGG" + errorModel.getMessages());
                        activity.finish();
                    } else {


                        Logger.debug("response Json" + json);
                        estimateFareResponseModel = responseParser.getEstimateFareResponseModel(json);

                        // A null model leaves every field and view as it was.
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

                            // An unpaid earlier payment stops here and hands over to
                            // callPendingPaymentApiTask; none of the promo or fare views are
                            // updated.
                            if (!isPaymentPaid) {
                                callPendingPaymentApiTask();
                            } else {
                                // An applied code updates the promo panel, a code the server
                                // returned but did not apply is cleared from the field, and no
                                // code just shows the fare.
                                if (isPromoCodeApplied) {
                                    applyPromocode();
                                } else if (!isPromoCodeApplied && !TextUtils.isEmpty(promoCodeValue)) {
                                    setChargesToTextView(estimateFareResponseModel);
                                    // Clearing the field fires the text watcher, which sends
                                    // another estimate request with an empty code.
                                    etPromoCode.setText("");
                                } else {
                                    setChargesToTextView(estimateFareResponseModel);
                                }

                                // Stores the fare rates when the reply includes them; without them
                                // the rates from an earlier reply stay.
                                if (estimateFareResponseModel.getCarFareDetails() != null) {
                                    setFareParameters(estimateFareResponseModel.getCarFareDetails());

                                }
                                // Runs for every paid reply, so the fare text is rewritten from
                                // the model after the promo handling above.
                                setChargesToTextView(estimateFareResponseModel);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Swaps the no-service text with the fare parameters panel; on false it also replaces the
     * estimate text with the blank string resource.
     */
    private void checkServiceAvailability(boolean isServiceAvailable) {
        if (isServiceAvailable) {
            txtNoServiceAvailable.setVisibility(View.GONE);
            rltLayoutFareParametersMain.setVisibility(View.VISIBLE);
        } else {
            txtNoServiceAvailable.setVisibility(View.VISIBLE);
            rltLayoutFareParametersMain.setVisibility(View.GONE);
            txtEstimatedCharges.setText(activity.getString(R.string.blank_space));
        }
    }

    private class rbtnCashOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onCashFlowSelected();
        }
    }

    private class BackButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /**
     * Mode 2 treats the discount as a currency amount, and any other mode treats it as a
     * percentage of the fare without discount. Either way the entry panel is hidden and the
     * applied panel shown.
     */
    private void applyPromocode() {
        rltApplyPromoCode.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.VISIBLE);
        DecimalFormatSymbols otherSymbolsPromo = new DecimalFormatSymbols(Locale.US);
        otherSymbolsPromo.setDecimalSeparator('.');
        // Pattern 0 keeps no fraction digits, so the label shows a whole number; DecimalFormat
        // rounds half to even, so 12.5 shows as 12 and 13.5 as 14.
        DecimalFormat decimalFormatPromo = new DecimalFormat("0", otherSymbolsPromo);
        // Formatted before the percentage branch rewrites discountAmount, so the label shows the
        // percentage and not the computed amount.
        String amountPromo = decimalFormatPromo.format(discountAmount);
        // getMode must not be null, since equalsIgnoreCase is called on it.
        if (estimateFareResponseModel.getMode().equalsIgnoreCase("2")) {

            // For example, a fare of 200 with a discount of 10 gives 190, and the label reads the
            // currency symbol, 10 and the discount text.
            estimateFareWithDiscount = estimateFareWithOutDiscount - discountAmount;
            txtPromoCodeValue.setText(estimateFareResponseModel.getCurrencySymbol() + " " + amountPromo + " " + activity.getResources().getString(R.string.discount));
        } else {
            // For example, a fare of 200 with a discount of 10 sets discountAmount to 20 and the
            // fare to 180, and the label reads 10% with the discount text.
            discountAmount = (estimateFareWithOutDiscount * discountAmount) / 100;
            estimateFareWithDiscount = estimateFareWithOutDiscount - discountAmount;
            txtPromoCodeValue.setText(Integer.parseInt(amountPromo) + "% " + activity.getResources().getString(R.string.discount));
        }
        // The total text comes from the model's with-discount value, not from the
        // estimateFareWithDiscount computed above; the computed value is what bookCar sends as the
        // charges.
        setChargesToTextView(estimateFareResponseModel);
    }

    /**
     * Writes the symbol and the two-place fare, then hides the surge line unless the reply applies
     * a surge multiplier above 1, for example 1.5, in which case the surge message is shown.
     */
    private void setChargesToTextView(EstimateFareResponseModel estimateFareResponseModel) {

        txtEstimatedCharges.setText(estimateFareResponseModel.getCurrencySymbol() + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareResponseModel.getEstimateFareWithDiscount()));
        txtSurgePrice.setVisibility(View.GONE);
        if (estimateFareResponseModel.isAirportFixedFareApplied()) {

        }
        if (estimateFareResponseModel.isSurgePriceApplied() && estimateFareResponseModel.getSurgePrice() > 1) {
            txtSurgePrice.setVisibility(View.VISIBLE);
            txtSurgePrice.setText(estimateFareResponseModel.getSurgeMessage() + "");
        }
    }



    /**
     * Switches to card payment by setting only the mode and the two radio buttons; the card detail
     * views keep their current state.
     */
    private class rbtnCardOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            paymentModeSelected = AppConstants.PAYMENT_CARD;
            rbtnCash.setChecked(false);
            rbtnCard.setChecked(true);

        }
    }

    /**
     * Copies the fare rates from the reply into the m fields, replacing those from any earlier
     * reply.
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
     * Selects wallet payment, hides every card view and shows the wallet balance text.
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

    /**
     * Valid only with a non-empty address that is neither the not-defined nor the unknown-location
     * text and with both coordinates non-zero, so a point with a latitude or longitude of exactly
     * 0 is rejected too. The Double fields are unboxed here and must not be null.
     */
    private boolean isValidDestination() {
        return (destinationAddress != null && !destinationAddress.equalsIgnoreCase("") && !destinationAddress.equalsIgnoreCase(getString(R.string.not_defined)) &&
                !destinationAddress.equalsIgnoreCase(getString(R.string.unknown_location)) &&
                destinationLat != 0 && destinationLng != 0);
    }

    /**
     * Called after a promo is removed. A fare of 0 or less hides the charges text; an airport
     * fixed fare shows the fixed-fare label with estimateFareWithDiscount; otherwise the fare
     * without discount is shown with the approximate suffix.
     */
    private void setChargesToTextViewWithoutDiscount() {
        if (estimateFareWithOutDiscount <= 0) {
            txtEstimatedCharges.setVisibility(View.GONE);
        } else
            if (isAirportFixedFareApplied) {
                txtEstimatedCharges.setText(activity.getResources().getString(R.string.fixed_fare) + ": " + currencyValue + " "
                        + CommonUtils.formatFigureToTwoPlaces(estimateFareWithDiscount));
            } else {
                txtEstimatedCharges.setText(activity.getResources().getString(R.string.estimated_charges) + ": " + currencyValue + " "
                        + CommonUtils.formatFigureToTwoPlaces(estimateFareWithOutDiscount) + "(" + getString(R.string.fare_calculator_approx) + ")");
            }
    }

    private class BookingConfirmOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            bookCar();
        }
    }

    /**
     * Validates the destination, fills a BookACarModel from the fields and the last estimate
     * reply, and either books at once or first asks the passenger to accept a surge. A missing
     * reply, region id or country id makes the click do nothing and show nothing.
     */
    private void bookCar() {
        if (!isValidDestination()) {
            showDialog(getString(R.string.dest_enter_req), "", true);
        } else if (estimateFareResponseModel == null || TextUtils.isEmpty(estimateFareResponseModel.getMulticityCityRegionId()) || TextUtils.isEmpty(estimateFareResponseModel.getMulticityCountryId())) {

        } else {
            bookACarModel = new BookACarModel();
            bookACarModel.setCarTypeId(carId);
            bookACarModel.setSourceAddress(pickUpPlace);
            bookACarModel.setsLatitude(pickUpLatitude + "");
            bookACarModel.setsLongitude(pickUpLongitude + "");
            bookACarModel.setDestinationAddress(destinationAddress);
            bookACarModel.setdLatitude(destinationLat + "");
            bookACarModel.setdLongitude(destinationLng + "");
            bookACarModel.setPaymentType(paymentModeSelected);

            // Promo fields go into the booking only when the reply carried a promo id.
            if (estimateFareResponseModel != null && estimateFareResponseModel.getPromoCodeId() != null) {
                bookACarModel.setPromoCodeApplied(isPromoCodeApplied);
                bookACarModel.setPromoCodeId(promoCodeId);
                bookACarModel.setPromoDiscount(discountAmount);
            }

            // Surge details are copied whenever the reply has a surge id, even when the multiplier
            // is not above 1.
            if ((!TextUtils.isEmpty(estimateFareResponseModel.getSurgePriceId()))) {
                bookACarModel.setSurgePriceApplied(estimateFareResponseModel.isSurgePriceApplied());
                bookACarModel.setSurgePriceId(estimateFareResponseModel.getSurgePriceId());
                bookACarModel.setSurgePrice(estimateFareResponseModel.getSurgePrice());
            }

            String distance = "";
            // An exception here leaves the fields set before it in place and distance as an empty
            // string, and that empty value is still saved as the trip distance below.
            try {
                bookACarModel.setMulticityCityRegionId(estimateFareResponseModel.getMulticityCityRegionId());
                bookACarModel.setMulticityCountryId(estimateFareResponseModel.getMulticityCountryId());
                bookACarModel.setCharges(CommonUtils.formatFigureToTwoPlaces(estimateFareWithDiscount) + "");
                distance = CommonUtils.formatFigureToTwoPlaces(distanceInMeters);
                bookACarModel.setDistance(distance + "");
            } catch (Exception e) {
            }

            if (transmissionType != null && !transmissionType.isEmpty()) {
                bookACarModel.setTransmissionTypeId(transmissionType);
            }

            if (isAirportFixedFareApplied) {
                bookACarModel.setAirportFixedFareApplied(isAirportFixedFareApplied);
                bookACarModel.setAirportBookingType(airportBookingType);


            }
            // Saved before the booking request, so the stored distance changes even when booking
            // is declined or fails.
            appPreferenceManager.setTripDistance(distance + "");
            // A multiplier above 1 needs consent. The dialog uses the reply's surge message, or a
            // formatted text with the multiplier when that message is empty, and is not
            // cancelable, so the passenger must press yes or no.
            if ((estimateFareResponseModel.isSurgePriceApplied() && estimateFareResponseModel.getSurgePrice() > 1)) {

                if (!TextUtils.isEmpty(surgeMessage)) {
                    showActionDialog(surgeMessage + " " + activity.getString(R.string.msg_confirm_book), false,
                            activity.getString(R.string.yes), activity.getString(R.string.no), new okListener(), new CancelPopupDialogListener());
                } else {
                    showActionDialog(String.format(activity.getString(R.string.msg_x_surge_applied), estimateFareResponseModel.getSurgePrice() + ""), false,
                            activity.getString(R.string.yes), activity.getString(R.string.no), new okListener(), new CancelPopupDialogListener());
                }
            } else {
                callBookACarApi();
            }
        }
    }

    /**
     * Declining closes the dialog and the whole screen; a click while the dialog is not showing
     * does nothing.
     */
    private class CancelPopupDialogListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
                twoButtonActionDialog.dismiss();
                finish();
            }

        }
    }

    /**
     * Accepting sends the booking already built in bookACarModel, including any surge values
     * BookACarApiResult copied into it.
     */
    private class okListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            callBookACarApi();
        }
    }

    /**
     * The new dialog replaces the one held in twoButtonActionDialog, which dismissDialog and
     * CancelPopupDialogListener check; cancelable is applied after show.
     */
    private void showActionDialog(String message, boolean cancelable, String okMsg, String cancelMsg, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, okMsg, cancelMsg, message, okListener, cancelListener);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(cancelable);
    }

    /**
     * Handles the action strings passed to CommonInfoDialog: pending payment starts the pending
     * payment call and AIRPORT_FARE asks for a new estimate; other strings do nothing. The message
     * must not be null.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String message) {
            if (message.equals("pending payment")) {
                callPendingPaymentApiTask();
            } else if (message.equals("AIRPORT_FARE")) {
                callEstimateFareApi();
            }

        }
    }

    /**
     * Creates a new DialogDelegate each time; the action string is what that delegate receives to
     * choose a follow-up.
     */
    private void showDialog(String message, String action, boolean cancelable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    /**
     * Starts the booking request and initialises the socket at once, without waiting for the
     * reply; a business error reply disconnects it again.
     */
    private void callBookACarApi() {

        bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarApiTask(bookACarModel, activity, new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();

    }

    private void dismissDialog() {
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
            twoButtonActionDialog.dismiss();
        }
    }

    /**
     * SUCCESS with a tour id announces the trip and closes the screen; SUCCESS with a surge above
     * 1 and no tour id asks again for consent; ERROR-BUSSINESS disconnects the socket and shows a
     * dialog. A null reply and other types change nothing.
     */
    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            if (json != null) {
                if (json.contains("<!DOCTYPE html><html><head>")) {
                    displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                } else {
                    BookingResponseModel messageModel = responseParser.getBookingResponseModel(json);
                    // A failed request or an error answer has already shown its message and gives no model.
                    if (messageModel == null) {
                        return;
                    }
                    // getType must be set in every parsed model, since equalsIgnoreCase is called
                    // on it.
                    if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {

                        if (!TextUtils.isEmpty(messageModel.getTourId())) {
                            displayToastMessage(messageModel.getMessages());
                            SocketHelper.getInstance(activity).initSocketHelper();
                            // Announces the new trip with its pickup and destination points, then
                            // signals that a request is in progress.
                            sendPassengerBookingBroadcast();
                            sendPassengerRequestInProgressBroadcast();
                            // Resets the shared job flags for the new trip and stores its tour id
                            // both in memory and in the preferences.
                            ApplicationController.IS_JOB_ACCEPTED = false;
                            ApplicationController.IS_JOB_STARTED = false;
                            ApplicationController.CURRENT_TOUR_ID = messageModel.getTourId();
                            appPreferenceManager.setTourId(messageModel.getTourId());
                            finish();
                        } else if (messageModel.isSurgePriceApplied() && messageModel.getSurgePrice() > 1) {
                            // Updates the existing booking with this reply's surge values, so
                            // pressing yes resends it with them.
                            bookACarModel.setSurgePriceApplied(messageModel.isSurgePriceApplied());
                            bookACarModel.setSurgePriceId(messageModel.getSurgePriceId());
                            bookACarModel.setSurgePrice(messageModel.getSurgePrice());
                            showActionDialog(messageModel.getMessages(), false, activity.getString(R.string.yes),
                                    activity.getString(R.string.no), new okListener(), new CancelPopupDialogListener());
                        }
                    } else if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                        SocketHelper.getInstance(activity).dissconnectSocket();
                        // Pending payment and airport fare errors show a non-cancelable dialog
                        // whose action makes DialogDelegate start the matching follow-up; other
                        // business errors show a cancelable dialog with no action.
                        if (messageModel.getStatusCode() == AppConstants.PENDING_PAYMENT_STATUS_CODE) {
                            showDialog(messageModel.getMessages(), "pending payment", false);
                        } else if (messageModel.getStatusCode() == AppConstants.AIRPORT_FARE_STATUS_CODE) {
                            showDialog(messageModel.getMessages(), "AIRPORT_FARE", false);
                        } else {
                            showDialog(messageModel.getMessages(), "", true);
                        }
                    }

                }
            }


        }
    }

    /**
     * Clears the promo state and shows the fare without discount. Emptying etPromoCode also fires
     * the text watcher, so an estimate without a code follows and its reply rewrites the fare text
     * again.
     */
    private class RemovePromoCodeClickListener implements View.OnClickListener {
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
            discountAmount = 0;

            setChargesToTextViewWithoutDiscount();
        }
    }

    /**
     * Each finished edit, by typing or from code, sends one estimate request with the current
     * text, so typing a five-letter code sends five requests.
     */
    private class PromoCodeTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            callEstimateFareApi();
        }
    }

    /**
     * Sends the booking as Gson JSON in the PASSENGER_CURRENT_BOOKING_JSON extra, with the driver
     * latitude and longitude both -1 and the status new.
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


        Gson serGson = new Gson();
        String passengerBookingJSON = serGson.toJson(driverLocationModel);
        intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON", passengerBookingJSON);
        activity.sendBroadcast(intent);

    }

    /**
     * An action-only broadcast with no extras.
     */
    private void sendPassengerRequestInProgressBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.example.passengers.RequestProcessBroadcastReceiver");
        activity.sendBroadcast(intent);
    }

    /**
     * Opens the promo screen with the trip values as strings under request code 4328, which
     * onActivityResult matches to read the chosen code.
     */
    private class PromoCodeOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("pickUpPlace", String.valueOf(txtSourceAddress.getText()));
            bundle.putString("pickUpLat", String.valueOf(pickUpLat));
            bundle.putString("pickUpLng", String.valueOf(pickUpLng));
            bundle.putString("destinationLat", String.valueOf(destinationLat));
            bundle.putString("destinationLng", String.valueOf(destinationLng));
            bundle.putString("destinationAddress", String.valueOf(txtDestinationAddress.getText()));
            bundle.putString("carId", String.valueOf(carId));

            Intent intent = new Intent(activity, FragmentApplyPromoCode.class);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, 4328);
        }
    }

    /**
     * Downloads the Directions response for directionsUrl in the background and parses it into routes.
     * onPostExecute draws only the last route's polyline, and draws nothing when a failure left
     * routes null.
     */
    public class DirectionApiCalling extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void v) {

            super.onPostExecute(v);
            PolylineOptions lineOptions = null;

            // No routes when the directions request failed
            if (routes == null) {
                Log.d("onPostExecute", "without Polylines drawn");
                return;
            }

            // Each route builds fresh points and options, so after the loop lineOptions holds only
            // the last route.
            for (int i = 0; i < routes.size(); i++) {
                ArrayList<LatLng> points = new ArrayList<LatLng>();
                lineOptions = new PolylineOptions();

                // Fetching i-th route
                List<HashMap<String, String>> path = routes.get(i);

                // Fetching all the points in i-th route
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);

                    // Every point map must hold lat and lng; a missing one makes parseDouble
                    // throw.
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);
                }

                // Adding all the points in the route to LineOptions
                lineOptions.addAll(points);
                // Polyline width in screen pixels.
                lineOptions.width(15);
                lineOptions.color(activity.getResources().getColor(R.color.theme_purple));


                Log.d("onPostExecute", "onPostExecute lineoptions decoded");

            }

            // Drawing the polyline of the last route on the map
            if (lineOptions != null) {
                // mMap is set by onMapReady before mSetUpMap starts this task, so it is not null
                // here.
                mMap.addPolyline(lineOptions);

            } else {
                Log.d("onPostExecute", "without Polylines drawn");
            }
        }


        @Override
        protected Void doInBackground(Void... voids) {

            // Any caught failure leaves routes at its previous value, null on the first run, so
            // onPostExecute then draws nothing or the route parsed by an earlier run.
            try {
                URL url = new URL(directionsUrl);

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // getInputStream throws IOException for an error status, which the catch below
                // handles.
                httpURLConnection.connect();
                System.out.println("Working");
                System.out.println("Working" + httpURLConnection.getResponseCode());
                InputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
                // read the response body


                response = convertStreamToString(in);
                System.out.println(response);
                jsonData = response;
                // A body that is not a JSON object throws JSONException, caught below, and routes
                // stays unchanged.
                jObject = new JSONObject(jsonData);
                Log.d("ParserTask", jsonData.toString());
                PathJSONParser parser = new PathJSONParser();
                Log.d("ParserTask", parser.toString());

                // Starts parsing data
                routes = parser.parse(jObject);
                Log.d("ParserTask", "Executing routes");
                Log.d("ParserTask", routes.toString());


            } catch (final MalformedURLException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("response", String.valueOf(response));
            return null;
        }

        /**
         * Reads line by line and appends a newline after each line, so non-empty text always ends
         * with one; a read error returns what was read so far. The stream is closed in every case.
         */
        private String convertStreamToString(InputStream is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        }

    }

    /**
     * Closes the two-button dialog and asks for a new estimate.
     */
    private class retryListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            callEstimateFareApi();
        }
    }

    /**
     * Closes the two-button dialog and goes back as the back key would.
     */
    private class goBackListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            onBackPressed();
        }
    }

    /**
     * Unlike the three-argument form, it reuses the shared dialogDelegate and passes an empty
     * action, which DialogDelegate ignores.
     */
    private void showDialog(String message) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, "", dialogDelegate);
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(true);
    }

    /**
     * Hides the keyboard, clears the stored fare calculator preferences and opens the map picker
     * with the current destination and the pickup; the picked point returns through
     * onActivityResult to setDestination.
     */
    private class GetDestinationOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            hideKeyboard(txtDestinationAddress);
            appPreferenceManager.clearPreferencesFareCalculator();
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            i.putExtra("IS_DESTINATION", true);
            i.putExtra("IS_FROM_FARE_CALCULATOR", false);
            i.putExtra("latitude", destinationLat);
            i.putExtra("longitude", destinationLng);
            i.putExtra("pickup_latitude", pickUpLatitude);
            i.putExtra("pickup_longitude", pickUpLongitude);
            i.putExtra("pickup_place", pickUpPlace);
            activity.startActivityForResult(i, AppConstants.RESULT_GET_DESTINATION);
        }
    }

}
