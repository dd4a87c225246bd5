/*
 * Confirms a ride booked for a later time. It reads pickup, drop, time and car type from the
 * launching intent, shows both points on a map, and asks the server for a fare estimate; the
 * passenger can then pick cash, card or wallet, change the destination or enter a promo code. Each
 * estimate answer (EstimateFareApiCallResult) fills shared fields such as discount, currency,
 * fares with and without discount, and the surge and airport flags, which setChargesToTextView and
 * bookCar later read. bookCar sends a booking only once an estimate carrying region and country
 * ids is held. The booking answer either finishes the screen with RESULT_OK, asks again for surge
 * consent, or shows a business-error dialog that can lead into the pending-payment flow.
 */
package com.norvelia.passenger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.AddUpdateLocationDialog;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.TwoButtonActionDialog;
import com.norvelia.fragment.passenger.FragmentApplyPromoCode;
import com.norvelia.model.AddLocationModel;
import com.norvelia.model.AddLocationResponseModel;
import com.norvelia.model.BookACarModel;
import com.norvelia.model.BookingResponseModel;
import com.norvelia.model.CreditModel;
import com.norvelia.model.DriverLocationModel;
import com.norvelia.model.FareDetailModel;
import com.norvelia.model.FavouriteLocationModel;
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnMapReadyCallback so that the map fragment looked up in initUI hands its GoogleMap
 * to onMapReady once it is available.
 */
public class ConfirmLaterBookingActivity extends AbstractFragmentActivity implements OnMapReadyCallback {

    /**
     * Request code for the location permission asked for in onMapReady; onRequestPermissionsResult
     * only acts when the result carries this same code.
     */
    private static final int LOCATION_REQUEST = 500;
    private static final int BRAIN_TREE_GATEWAY_REQUEST_CODE =8976;
    private Activity activity;
    private EditText etPromoCode, etDateTime;
    private LinearLayout lnLayoutDestination;
    private ImageView imgRemovePromoCode,imgCarType;
    private RelativeLayout rltApplyPromoCode,rltCarType, rltPromoCodeApplied;
    private View viewLineBelowCarType, viewEditCard;
    private View view;
    private TextView txtDestination, txtAddCard, txtEditCard, txtCardNumber, txtPromoCodeValue,txtWalletBalance;
    private TextView txtCarType, txtPickup, txtDestinationValue, txtPromoCodeDiscount, txtEstimatedCharges,txtEstimatedChargesText,txtPickupValue,
            txtCarTypeValue, txtPromoCode,txtSurgePrice;
    private Button btnApplyPromoCode, btnConfirm;
    /**
     * Total computed on the device by calculateFare and then reduced by
     * applyPromocode(PromoCodeResponseModel). The charge shown and sent with a booking comes from
     * estimateFareWithDiscount instead.
     */
    private double totalFareWithDiscount;
    private double totalFare;
    private DecimalFormat decimalFormat;
    /**
     * Copied from each estimate answer and sent with the booking together with promoCodeId and
     * discountAmount.
     */
    private boolean isPromoCodeApplied;
    private String promoCodeId;
    /**
     * Set from the estimate answer, or computed in applyPromocode(PromoCodeResponseModel); the
     * remove-promo listener puts it back to 0.
     */
    private double discountAmount = 0.0;
    /**
     * While non-null, calculateFare re-applies this promo to its local total rather than only
     * refreshing the text.
     */
    private PromoCodeResponseModel promoCodeResponseModel;
    private ApiCallAsyncTask apiCallAsyncTaskEstimateFare;
    private ApiCallAsyncTask bookACarApiCallAsyncTask;
    /**
     * Shared handler for info dialogs; it reacts only to the "pending payment" action.
     */
    private DialogDelegate dialogDelegate;
    private NumberFormat formatter;
    private Bundle bundle;

    /**
     * Read from the intent with a default of 0.0 when the extra is missing.
     */
    private Double driverLat = 0.0;
    private Double driverLng = 0.0;
    GoogleMap mMap;
    private Marker sMarker;
    Marker dMarker;
    LatLngBounds.Builder builder;
    CameraUpdate cu;
    private SupportMapFragment supportMapFragment;
    //set radio button
    private RadioButton rbtnCard, rbtnCash, rbtnWallet;

    private Double receiverLat;
    private Double receiverLng;
    private String carId;
    private String dropPlace;
    private double dropLatitude;
    private double dropLongitude;
    private String pickUpPlace;
    private Double pickUpLatitude;
    private Double pickUpLongitude;

    /**
     * Latest successful estimate. invalidDestination sets it to null, and bookCar then skips the
     * booking branch until a new estimate arrives.
     */
    private EstimateFareResponseModel estimateFareResponseModel;
    private String destinationAddress;
    /**
     * Server amount after any discount. setChargesToTextView shows it, and bookCar sends it as the
     * booking charge.
     */
    private double estimateFareWithDiscount;
    /**
     * Working destination. Both coordinates at 0.0 means no destination: callEstimateFareApi then
     * sends null coordinates and isValidDestination fails.
     */
    private Double destinationLat;
    private Double destinationLng;
    /**
     * Copies of the pickup point made in setData; only the promo-code screen launcher reads them.
     */
    private Double pickUpLat;
    private Double pickUpLng;
    private AddLocationModel addLocationModel;
    private AddUpdateLocationDialog addUpdateLocationDialog;
    /**
     * Ids of saved favourite locations; null or empty means the row is not a favourite, and
     * addDestinationLocationListener offers saving only then.
     */
    private String pickupLocationId,destinationLocationId;
    private String pickLocationJson,destLocationJson;
    private boolean isSource;
    /**
     * One reference shared by every two-button dialog this screen opens. Each new dialog replaces
     * it, so dismissDialog and dismissTwoButtonDialog reach only the latest one.
     */
    private TwoButtonActionDialog twoButtonActionDialog;
    /**
     * A value of zero or less hides the charges text in both setChargesToTextView variants.
     */
    private double estimateFareWithOutDiscount;
    private boolean isPaymentPaid;
    private String dateTimeVal,mDate;
    private String currencyValue;
    /**
     * One of AppConstants.PAYMENT_CASH, PAYMENT_CARD or PAYMENT_WALLET. initUI starts it on cash,
     * and bookCar sends it as the payment type.
     */
    private int paymentModeSelected;
    private boolean isAirportFixedFareApplied;
    private double estimateChargesWithoutPromo;
    private String transmissionType, surgeMessage;
    private ApiCallAsyncTask apiCallAsyncTaskCalculateRoute;
    private Double currentLat = 0.0,currentLong = 0.0;
    /**
     * distanceInMeters comes from the estimate and is sent with the booking. distanceInMts and
     * durationInMinute come from the route answer and feed calculateFare.
     */
    private double distanceInKM;
    private double distanceInMeters;
    private double distanceInMts;
    private double durationInMinute;
    private BookACarModel bookACarModel;
    private String destinationPlace;
    private String promoCodeValue;
    private String airportBookingType;
    /**
     * Whole currency units. setData truncates the stored balance, while PassengerRatingApiResult
     * rounds the fresh value up.
     */
    private int walletBalance;
    /**
     * Rate inputs read by calculateFare: base fare, free distance in metres, per-km and per-minute
     * rates, minimum fare and booking fee.
     */
    private double mInitialFare;
    private double mFreeDistance;
    private double mPerKm;
    private double mPerMinute;
    private double mMinimumFare;
    private double mBookingFee;
    private double mCancellationCharges;
    private double mDiscount;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. initUI finds the views before setListeners attaches to them, and
        // getIntentData fills the fields that setData copies. setData must run before the first
        // estimate request, because callEstimateFareApi unboxes destinationLat, which is null
        // until setData assigns it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_later_booking);
        this.activity = this;
        // US symbols keep '.' as the decimal separator whatever the device locale is.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("0.00", otherSymbols);
        decimalFormat.setMaximumFractionDigits(2);
        formatter = ApplicationController.getNumberFormatter();
        dialogDelegate=new DialogDelegate();
        initUI();
        setListeners();
        getIntentData();
        setData();
        setStatusBar();
        callEstimateFareApi();
        // The header is chosen only when the intent supplied a car id; otherwise the base class's
        // header text stays.
        if(!TextUtils.isEmpty(carId)) {
            setCarTypes(carId);
        }
        callEstimateFareApi();

    }


    /**
     * Picks the header text by comparing the trimmed id with "2" to "5"; any other id leaves the
     * header unchanged. For "5" the transmission type refines it: "1" or "2" selects a variant,
     * another non-null value keeps the service-type text, and null selects the plain cartype_1
     * text. Example: carId " 5 " with transmissionType null trims to "5" and shows cartype_1.
     */
    private void setCarTypes(String carId) {


        if(carId.trim().equals("5"))
        {
            txtHeader.setText(activity.getString(R.string.service_type));
            if(transmissionType!=null){
                if(transmissionType.equalsIgnoreCase("1")){
                    txtHeader.setText(getString(R.string.cartype_1_auto_transmission));
                }else if(transmissionType.equalsIgnoreCase("2")){
                    txtHeader.setText(getString(R.string.cartype_1_non_auto_transmission));
                }

            }else {
                txtHeader.setText(getString(R.string.cartype_1));
            }


        }
        else if(carId.trim().equals("2"))
        {
            txtHeader.setText(getString(R.string.cartype_2));

        }
        else if(carId.trim().equals("3"))
        {
            txtHeader.setText(getString(R.string.cartype_3));

        }
        else if(carId.trim().equals("4"))
        {
            txtHeader.setText(getString(R.string.cartype_4));

        }





    }

    /**
     * The promo field is both clickable, which opens the promo screen, and watched. Every text
     * change, including setText("") made by the code itself, sends a new estimate request through
     * PromoCodeTextWatcher.
     */
    private void setListeners() {
        etPromoCode.setOnClickListener(new PromoCodeOnClickListener());
        etPromoCode.addTextChangedListener(new PromoCodeTextWatcher());

        txtDestinationValue.setOnClickListener(new DestinationSelectListener());

        imgRemovePromoCode.setOnClickListener(new RemovePromoCodeClickListener());

        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());

        //set click listener on radio button
        rbtnCard.setOnClickListener(new rbtnCardOnClickListener());
        rbtnCash.setOnClickListener(new rbtnCashOnClickListener());
        rbtnWallet.setOnClickListener(new rbtnWalletOnClickListener());

    }

    /**
     * Copies the intent values into the working fields that later edits replace, so the drop point
     * given at launch becomes the first destination.
     */
    private void setData(){
       etDateTime.setText(mDate);
       dateTimeVal = mDate;
       destinationLat = dropLatitude;
       destinationLng = dropLongitude;
       destinationAddress = dropPlace;
       pickUpLat = pickUpLatitude;
       pickUpLng = pickUpLongitude;
       txtPickupValue.setText(pickUpPlace);
       txtDestinationValue.setText(dropPlace);
        // A stored balance of "12.75" is parsed and truncated to 12; a null or empty value gives
        // 0.
        if (appPreferenceManager.getCreditBalance() != null && !appPreferenceManager.getCreditBalance().equalsIgnoreCase("")) {
            int tempBal = (int) Double.parseDouble(appPreferenceManager.getCreditBalance());
            walletBalance=tempBal;
        } else {
            walletBalance=0;
        }
        txtWalletBalance.setText(getString(R.string.currency_name)+" "+walletBalance);
    }

    /**
     * Cash needs no card or wallet details, so their rows are hidden and the card links stop
     * taking clicks.
     */
    private void onCashFlowSelected() {
        paymentModeSelected = AppConstants.PAYMENT_CASH;
        this.rbtnCash.setChecked(true);
        this.rbtnCard.setChecked(false);
        this.rbtnWallet.setChecked(false);
        txtAddCard.setClickable(false);
        txtEditCard.setClickable(false);
        txtAddCard.setVisibility(View.GONE);
        txtEditCard.setVisibility(View.GONE);
        viewEditCard.setVisibility(View.GONE);
        txtCardNumber.setVisibility(View.GONE);
        txtWalletBalance.setVisibility(View.GONE);

    }

    /**
     * The card row depends on the stored card number. When one exists it is shown through
     * getFormattedCardNo with the edit link, and the add link goes INVISIBLE so it keeps its
     * space. Without one, only the add link shows.
     */
    private void onCardFlowSelected() {
        paymentModeSelected = AppConstants.PAYMENT_CARD;
        this.rbtnCash.setChecked(false);
        this.rbtnCard.setChecked(true);
        this.rbtnWallet.setChecked(false);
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
     * Precondition: the launching intent must carry the four coordinates as strings that parse as
     * doubles. Bundle.getString returns null for a missing key, and Double.parseDouble throws on
     * null or bad text. Driver and current positions are double extras that fall back to 0.0.
     */
    private void getIntentData() {
        bundle = getIntent().getExtras();
        mDate = bundle.getString("mDate");
        dropPlace = bundle.getString("dropPlace");
        dropLatitude = Double.parseDouble(bundle.getString("DropLatitude"));
        dropLongitude = Double.parseDouble(bundle.getString("DropLongitude"));
        pickUpPlace = bundle.getString("pickUpPlace");
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));
        driverLat = bundle.getDouble("driverLocationLat", 0.0);
        driverLng = bundle.getDouble("driverLocationLng", 0.0);
        currentLat = bundle.getDouble("currentLatForDestScreen",0.0);
        currentLong = bundle.getDouble("currentLngForDestScreen",0.0);

        carId = bundle.getString("carId");
        // Without this key transmissionType stays null, and setCarTypes then uses the default text
        // for id "5".
        if (bundle.containsKey("transmissionType")) {
            transmissionType = bundle.getString("transmissionType");
        }

    }


    @Override
    public void initUI() {
        // The base class is set up first; txtHeader, txtNotificationCount and ibtnLocation used on
        // this screen come from it.
        super.initUI();

        //add map

        supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_view);
        // The map arrives asynchronously in onMapReady, so nothing here may touch mMap.
        supportMapFragment.getMapAsync(this);

        // mSetUpMap keeps its markers in local variables, so this field stays null.
        sMarker = null;

        txtCarType = (TextView) findViewById(R.id.txt_car_type);
        txtCarTypeValue = (TextView) findViewById(R.id.txt_car_type_value);
        txtPickup = (TextView) findViewById(R.id.txt_pickup);
        txtPickupValue = (TextView) findViewById(R.id.txt_add_source);
        txtDestination = (TextView) findViewById(R.id.txt_destination);
        txtDestinationValue = (TextView) findViewById(R.id.txt_add_desti);
        txtEstimatedCharges = (TextView) findViewById(R.id.txt_estimated_charges);
        txtEstimatedChargesText = (TextView) findViewById(R.id.txt_approx_fare_msg);
        txtPromoCode = (TextView) findViewById(R.id.txt_promo_code);
        imgCarType= (ImageView) findViewById(R.id.img_car_type);

        txtWalletBalance= (TextView)findViewById(R.id.txt_wallet_balance);
        txtWalletBalance.setVisibility(View.GONE);


        viewEditCard = (View) findViewById(R.id.view_line_below_edit);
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
        viewLineBelowCarType = (View) findViewById(R.id.view_line_below_car_type);

        txtSurgePrice=(TextView) findViewById(R.id.txt_surge_price);

        etDateTime=(EditText)findViewById(R.id.et_date_time_value);
        etDateTime.setVisibility(View.VISIBLE);


        // Cash is the starting mode; onCashFlowSelected also hides the card and wallet rows that
        // the other modes show.
        rbtnCash.setSelected(true);
        rbtnCash.setChecked(true);
        paymentModeSelected = AppConstants.PAYMENT_CASH;
        onCashFlowSelected();

        txtNotificationCount.setVisibility(View.GONE);
        // The charges stay hidden until EstimateFareApiCallResult receives a usable estimate and
        // makes them visible.
        txtEstimatedCharges.setVisibility(View.GONE);
        txtEstimatedChargesText.setVisibility(View.GONE);
        ibtnLocation.setVisibility(View.VISIBLE);

    }

    /**
     * Markers are placed here only when fine or coarse location is already granted. Otherwise only
     * fine location is requested, and a later grant in onRequestPermissionsResult turns on the
     * my-location layer.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_REQUEST);

        }
        else
            mSetUpMap();
    }

    /**
     * Adds markers at the launch pickup and drop coordinates, not at a destination changed later,
     * and fits the camera to both with a 70 px margin.
     */
    private void mSetUpMap() {
        // work on marker
        List<Marker> markersList = new ArrayList<>();
        Marker sMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(pickUpLatitude, pickUpLongitude)).title(""));
        Marker dMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(dropLatitude, dropLongitude)).title(""));
        markersList.add(sMarker);
        markersList.add(dMarker);
        //--Fixed Zoom to Markers--/
        builder = new LatLngBounds.Builder();
        for (Marker m : markersList) {
            builder.include(m.getPosition());
        }
        int padding = 70; // offset from edges of the map in pixels
        LatLngBounds bounds = builder.build();
        cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        // The camera move waits for the map-loaded callback because a bounds update needs the
        // map's laid-out size, and the Maps library rejects it before layout.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Map is ready
                mMap.animateCamera(cu);
            }
        });
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,
                                           @NonNull  int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST: {
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before index 0 is read.
                if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    mMap.setMyLocationEnabled(true);
                }
                }
            }


    }



    private void fareCalculator(){

    }

    /**
     * Rejects a destination whose address text equals the pickup text and clears the field. The
     * stored address and coordinates are cleared as well.
     */
    public void setDestination(Double latitude, Double longitude, String address) {
        destinationLat = latitude;
        destinationLng = longitude;
        destinationAddress = address;
        // This is exact string equality with the pickup text, so a point with different wording at
        // the same place is accepted.
        if(pickUpPlace.equals(destinationAddress)){
            showDialog(activity.getResources().getString(R.string.same_source_destination));
            txtDestinationValue.setText("");
            destinationAddress = "";
            destinationLat = 0.0;
            destinationLng = 0.0;
        }
        else {
            txtDestinationValue.setText(destinationAddress);
            // A valid new destination changes the fare, so a fresh estimate is requested for it.
            callEstimateFareApi();
        }
    }

    /**
     * Resets the local totals and asks the route service for distance and time.
     * RouteCalculateApiCallResult then calls calculateFare once the answer is in.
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
     * Zeroes the totals so that a previous route's values are not mixed in while the asynchronous
     * distance request is pending.
     */
    private void calculateRoute(final Double calcRouteSrcLat, final Double calcRouteSrcLng, final Double calcRouteDestLat, final Double calcRouteDestLng) {
        distanceInKM = 0;
        totalFare = 0;
        totalFareWithDiscount=0;
        apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(calcRouteSrcLat,calcRouteSrcLng,calcRouteDestLat,calcRouteDestLng,activity,new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);

    }

    /**
     * Example: a route of 12,500 m with 2,000 m free leaves 10,500 m, which is 10.5 km. With base
     * 3, booking fee 1, 2 per km and 20 minutes at 0.5, the total is 3 + 1 + 21 + 10 = 35; a
     * minimum fare of 40 would raise it to 40. A free distance longer than the trip clamps the
     * charged distance to 0.
     */
    private void calculateFare() {
        double tempDistanceMeters=distanceInMts;
        distanceInKM = 0;
        if(mFreeDistance>0) {
            tempDistanceMeters = tempDistanceMeters - mFreeDistance;
            if (tempDistanceMeters < 0) {
                tempDistanceMeters = 0;
            }
        }
        distanceInKM = distanceInKM + ( tempDistanceMeters / 1000);
        totalFare = mInitialFare + mBookingFee + (distanceInKM *mPerKm)+(durationInMinute*mPerMinute);
        if(totalFare<mMinimumFare){
            totalFareWithDiscount=mMinimumFare;
        }else {
            totalFareWithDiscount = (totalFare);
        }
        estimateChargesWithoutPromo = totalFareWithDiscount;
        if (promoCodeResponseModel == null) {
            setChargesToTextView();
        } else {
            // With a promo kept from PromoCodeAPIResult, the new local total is discounted again
            // instead of being shown undiscounted.
            applyPromocode(promoCodeResponseModel);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // The formatter is fetched again on every resume, so a change made while the screen was in
        // the background is picked up.
        formatter = ApplicationController.getNumberFormatter();
    }

    /**
     * The checks run in order: a valid destination, then a non-blank time, then an estimate
     * holding region and country ids. If no such estimate is held yet, nothing happens and no
     * message is shown. Otherwise the booking model is built from the current fields and sent,
     * either straight away or after surge consent.
     */
    private void bookCar() {
        if (!isValidDestination()) {
            showDialog(getString(R.string.dest_enter_req), "", true);
        }
        else if(etDateTime.getText().toString()!=null && etDateTime.getText().toString().trim().equalsIgnoreCase("")){
            showDialog(getString(R.string.enter_time), "", true);
        }
        else if (estimateFareResponseModel != null && !TextUtils.isEmpty(estimateFareResponseModel.getMulticityCityRegionId()) &&
                !TextUtils.isEmpty(estimateFareResponseModel.getMulticityCountryId())) {

            bookACarModel = new BookACarModel();
            bookACarModel.setCarTypeId(carId);
            bookACarModel.setSourceAddress(pickUpPlace);
            bookACarModel.setsLatitude("" + pickUpLatitude);
            bookACarModel.setsLongitude("" + pickUpLongitude);
            bookACarModel.setDestinationAddress(destinationAddress);
            bookACarModel.setdLatitude("" + destinationLat);
            bookACarModel.setdLongitude("" + destinationLng);
            bookACarModel.setPaymentType(paymentModeSelected);
            bookACarModel.setRideLaterPickupTimeLogs(dateTimeVal);
            // Promo fields go into the booking only when the estimate carried a promo code id.
            if (estimateFareResponseModel != null && estimateFareResponseModel.getPromoCodeId() != null) {
                bookACarModel.setPromoCodeApplied(isPromoCodeApplied);
                bookACarModel.setPromoCodeId(promoCodeId);
                bookACarModel.setPromoDiscount(discountAmount);

            }
            if (!TextUtils.isEmpty(estimateFareResponseModel.getSurgePriceId())) {
                bookACarModel.setSurgePriceApplied(estimateFareResponseModel.isSurgePriceApplied());
                bookACarModel.setSurgePriceId(estimateFareResponseModel.getSurgePriceId());
                bookACarModel.setSurgePrice(estimateFareResponseModel.getSurgePrice());
            }

            // If formatting throws, distance stays "" and that empty value is still saved to
            // preferences below.
            String distance = "";
            try {
                bookACarModel.setMulticityCityRegionId(estimateFareResponseModel.getMulticityCityRegionId());
                bookACarModel.setMulticityCountryId(estimateFareResponseModel.getMulticityCountryId());
                bookACarModel.setCharges("" + CommonUtils.formatFigureToTwoPlaces(estimateFareWithDiscount));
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

            // A surge multiplier above 1 needs the passenger's consent. Example: 1.5 opens a
            // yes/no dialog, while 1.0 books directly. Yes resends through okListener; no closes
            // the screen through CancelPopupDialogListener.
            if (estimateFareResponseModel.isSurgePriceApplied() && estimateFareResponseModel.getSurgePrice() > 1) {
                if (!TextUtils.isEmpty(surgeMessage)) {
                    showActionDialog(surgeMessage + " " + activity.getString(R.string.msg_confirm_book), false, activity.getString(R.string.yes), activity.getString(R.string.no),
                            new okListener(), new CancelPopupDialogListener());
                } else {
                    showActionDialog(String.format(activity.getString(R.string.msg_x_surge_applied), ("" + estimateFareResponseModel.getSurgePrice())), false, activity.getString(R.string.yes), activity.getString(R.string.no),
                            new okListener(), new CancelPopupDialogListener());
                }
            } else {
                callBookACarApi();
            }
        }
    }


    /**
     * An info dialog with an empty action, so DialogDelegate does nothing when it closes.
     */
    private void showDialog(String message) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, "",dialogDelegate);
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(true);
    }

    /**
     * Sends whatever bookACarModel holds at this moment, whether bookCar built it or
     * BookACarApiResult added server surge values to it. It also starts the shared socket helper.
     */
    private void callBookACarApi() {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarLaterApiTask(bookACarModel, activity, new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    private void callPromoCodeApi(PromoCodeModel promoCodeModel) {
        // Reuses the booking task field, so after this call bookACarApiCallAsyncTask points to the
        // promo request.
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getPromoCodeApiTask(promoCodeModel, activity, new PromoCodeAPIResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }


    /**
     * Keeps the model so that calculateFare can reapply it. Mode 2 subtracts a flat amount; any
     * other mode takes a percentage of the current local total. Example with a total of 40 and a
     * discount of 10: mode 2 gives 30, and other modes take 4 off to give 36. The label rounds the
     * discount to a whole number with DecimalFormat's default half-even rule, so 12.5 shows as 12.
     * The text refreshed afterwards displays estimateFareWithDiscount.
     */
    private void applyPromocode(PromoCodeResponseModel promoCodeTempModel) {

        promoCodeResponseModel = promoCodeTempModel;
        rltApplyPromoCode.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.VISIBLE);
        txtPromoCodeValue.setText("" + promoCodeResponseModel.getPromoCode());
        final DecimalFormatSymbols otherSymbolsPromo = new DecimalFormatSymbols(Locale.US);
        otherSymbolsPromo.setDecimalSeparator('.');
        DecimalFormat decimalFormatPromo = new DecimalFormat("0", otherSymbolsPromo);
        String amountPromo = decimalFormatPromo.format(promoCodeTempModel.getDiscount());

        if (promoCodeTempModel.getMode() == 2) {
            discountAmount = promoCodeTempModel.getDiscount();
            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
            txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name) + " " + amountPromo + " " + (activity.getResources().getString(R.string.discount)));
        } else {
            discountAmount = (totalFareWithDiscount * (promoCodeTempModel.getDiscount())) / 100;
            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
            txtPromoCodeDiscount.setText(Integer.parseInt(amountPromo) + "% " + (activity.getResources().getString(R.string.discount)));

        }

        setChargesToTextView();
    }

    /**
     * Packs the pickup point, driver coordinates of -1 and the status "new" into a
     * DriverLocationModel, serialises it with Gson into an extra, and broadcasts it.
     */
    private void sendPassengerBookingBroadcast() {

        Intent intent = new Intent();
        intent.setAction("com.example.passengers.PassengerCurrentBookingBrodcast");
        DriverLocationModel driverLocationModel = new DriverLocationModel();
        driverLocationModel.setLatitude((double) -1);
        driverLocationModel.setLongitude((double) -1);
        driverLocationModel.setSlatitude(pickUpLatitude);
        driverLocationModel.setSlongitude(pickUpLongitude);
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
     * The action string travels with the dialog to DialogDelegate; "pending payment" there starts
     * the pending-payment request.
     */
    private void showDialog(String message, final String action, boolean cancleable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action,new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancleable);
    }

    /**
     * Stores the dialog in the shared field so that the button listeners can dismiss it.
     */
    private void showActionDialog(String message, boolean cancleable, String okMsg, String cancelMsg, View.OnClickListener listenerOk, View.OnClickListener cancelListener) {

        twoButtonActionDialog = new TwoButtonActionDialog(activity, okMsg, cancelMsg, message, listenerOk, cancelListener);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(cancleable);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a destination pick with RESULT_OK is handled. Missing coordinate extras default to
        // 0, which setDestination accepts and isValidDestination later rejects.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case AppConstants.RESULT_GET_DESTINATION:
                    setDestination(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0), data.getStringExtra("ADDRESS"));
                    break;
            }
        }
    }


    /**
     * The answer goes to PassengerRatingApiResult, which stores and shows the new wallet balance.
     */
    private void creditApiCall() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, new PassengerRatingApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * A non-empty car-type list is stored in preferences; an empty or unreadable one opens the
     * retry/go-back dialog.
     */
    public void callCarFareApiTask() {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity, new ConfirmLaterBookingActivity.CarFareApiCallResult());
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.please_wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);

    }

    /**
     * A non-configurable yes/no confirmation. Yes books through okListener; no dismisses the
     * dialog and closes the screen.
     */
    private void showDialog(boolean cancleable) {

        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.yes), getString(R.string.no), getString(R.string.confirm_booking_msg), new ConfirmLaterBookingActivity.okListener(), new ConfirmLaterBookingActivity.CancelPopupDialogListener());
        twoButtonActionDialog.setCancelable(cancleable);
        twoButtonActionDialog.show();

    }

    /**
     * Cannot be cancelled, so the passenger must either retry the estimate or leave the screen.
     */
    private void showDialog(){
        twoButtonActionDialog=new TwoButtonActionDialog(activity,activity.getResources().getString(R.string.retry),getString(R.string.go_back), getString(R.string.fare_fetch_err_msg), new ConfirmLaterBookingActivity.retryListener(), new ConfirmLaterBookingActivity.goBackListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    private void dismissDialog() {
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
            twoButtonActionDialog.dismiss();
        }
    }

    /**
     * Builds the estimate request from the current fields: the trimmed promo text or "", the car
     * id, the pickup point and the destination. The answer is handled by
     * EstimateFareApiCallResult, and each call replaces the stored task.
     */
    private void callEstimateFareApi() {


        EstimateFareRequestModel estimateFareRequestModel = new EstimateFareRequestModel();
        if (this.etPromoCode.getText() != null && !this.etPromoCode.getText().toString().trim().equals("")) {
            estimateFareRequestModel.setPromoCode(this.etPromoCode.getText().toString().trim());
        } else {
            estimateFareRequestModel.setPromoCode("");
        }
        estimateFareRequestModel.setCarTypeId(carId);
        estimateFareRequestModel.setsLatitude(String.valueOf(pickUpLatitude));
        estimateFareRequestModel.setsLongitude(String.valueOf(pickUpLongitude));
        // Destination coordinates are sent as null only when both are exactly 0.0. Example: (0.0,
        // 0.0) sends nulls, but (0.0, 12.3) sends both values.
        if (!(this.destinationLat == 0.0 && this.destinationLng == 0.0)) {
            estimateFareRequestModel.setdLatitude(String.valueOf(this.destinationLat));
            estimateFareRequestModel.setdLongitude(String.valueOf(this.destinationLng));

        } else {
            estimateFareRequestModel.setdLatitude(null);
            estimateFareRequestModel.setdLongitude(null);
        }
        // Flags the request as a later ride, which sets it apart from an immediate booking
        // estimate.
        estimateFareRequestModel.setRideLater(true);
        this.apiCallAsyncTaskEstimateFare = AsyncTaskForRequest.getEstimateFareApiTask(estimateFareRequestModel, this.activity, new EstimateFareApiCallResult(), true);
        this.apiCallAsyncTaskEstimateFare.execute(apiCallAsyncTaskEstimateFare);
    }

    /**
     * Shows the promo returned inside the estimate. The server mode "2" is shown as a currency
     * amount, and any other mode as a percentage; discountAmount is rounded to a whole number for
     * the label.
     */
    private void applyPromocode() {
        rltApplyPromoCode.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.VISIBLE);
        txtPromoCodeValue.setText("" + promoCodeValue);

        final DecimalFormatSymbols otherSymbolsPromo = new DecimalFormatSymbols(Locale.US);
        otherSymbolsPromo.setDecimalSeparator('.');
        DecimalFormat decimalFormatPromo = new DecimalFormat("0", otherSymbolsPromo);
        String amountPromo = decimalFormatPromo.format(discountAmount);


        if (estimateFareResponseModel.getMode().equalsIgnoreCase("2")) {
            txtPromoCodeDiscount.setText(estimateFareResponseModel.getCurrencySymbol() + " " + amountPromo + " " + (activity.getResources().getString(R.string.discount)));
        } else {

            txtPromoCodeDiscount.setText(Integer.parseInt(amountPromo) + "% " + (activity.getResources().getString(R.string.discount)));


        }
        setChargesToTextView();
    }

    /**
     * Shows the server charge after discount. With an airport fixed fare the fixed-fare text is
     * used; otherwise the approximate-estimate text is used, and the surge line appears when the
     * multiplier is above 1 and a surge message exists. The surge line is hidden first so a stale
     * one does not stay. Visibility of the charge rows is set by the estimate callback, not here.
     */
    private void setChargesToTextView() {
        if (estimateFareWithOutDiscount <= 0) {
            txtEstimatedCharges.setVisibility(View.GONE);
            txtEstimatedChargesText.setVisibility(View.GONE);
        } else {
            txtSurgePrice.setVisibility(View.GONE);

            if (isAirportFixedFareApplied) {
                txtEstimatedChargesText.setText(activity.getString(R.string.msg_airport_fixed_fare));
                txtEstimatedCharges.setText(activity.getResources().getString(R.string.fixed_fare) + ": " + currencyValue + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareWithDiscount));
            } else {
                if (estimateFareResponseModel.isSurgePriceApplied() && estimateFareResponseModel.getSurgePrice() > 1) {
                    if (!TextUtils.isEmpty(surgeMessage)) {
                        txtSurgePrice.setVisibility(View.VISIBLE);
                        txtSurgePrice.setText("" + surgeMessage);
                    } else {
                        txtSurgePrice.setVisibility(View.GONE);
                    }
                }
                txtEstimatedChargesText.setText(activity.getString(R.string.charges_warning));
                txtEstimatedCharges.setText(activity.getResources().getString(R.string.estimated_charges) + ": " + currencyValue + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareWithDiscount) + "(" + getString(R.string.fare_calculator_approx) + ")");

            }
        }

    }

    /**
     * Used after a promo is removed. Outside the airport case it shows the fare without discount;
     * the airport case still shows estimateFareWithDiscount. The surge line is left as it is.
     */
    private void setChargesToTextViewWithoutDiscount() {
        if (estimateFareWithOutDiscount <= 0) {
            txtEstimatedCharges.setVisibility(View.GONE);
            txtEstimatedChargesText.setVisibility(View.GONE);
        } else {
            if (isAirportFixedFareApplied) {
                txtEstimatedChargesText.setText(activity.getString(R.string.msg_airport_fixed_fare));
                txtEstimatedCharges.setText(activity.getResources().getString(R.string.fixed_fare) + ": " + currencyValue + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareWithDiscount));
            } else {
                txtEstimatedChargesText.setText(activity.getString(R.string.charges_warning));

                txtEstimatedCharges.setText(activity.getResources().getString(R.string.estimated_charges) + ": " + currencyValue + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareWithOutDiscount) + "(" + getString(R.string.fare_calculator_approx) + ")");

            }
        }
    }

    /**
     * Runs only while the activity reference is set, and shows a progress bar during the request.
     */
    @Override
    public void callPendingPaymentApiTask() {
        if (activity != null) {
            ApiCallAsyncTask pendingPaymentApiCallAsyncTask = AsyncTaskForRequest.getPendingPaymentApiTask(activity, new ConfirmLaterBookingActivity.PendingPaymentApiCallResult());
            pendingPaymentApiCallAsyncTask.setProgressBarVisible(true);
            pendingPaymentApiCallAsyncTask.execute(pendingPaymentApiCallAsyncTask);
        }
    }

    /**
     * Removes this screen from the app's activity stack and clears the stack before opening the
     * invoice screen, so going back does not return to this booking.
     */
    private void goToPendingPayment(String json) {
        if (activity != null) {
            ApplicationController.activityStack.remove(activity);
            clearActivityStack();
        }
        Bundle bundle = new Bundle();
        bundle.putString("TRIP_INVOICE_DATA", json);
        switchToActivity(activity, PendingPaymentActivity.class, bundle);
    }

    /**
     * Drops the estimate so that bookCar cannot book, and clears the destination text. Clearing a
     * non-empty promo field fires the watcher and sends a fresh estimate request. destinationLat
     * and destinationLng are left as they are.
     */
    private void invalidDestination(){
        estimateFareResponseModel=null;
        if (etPromoCode.getText().length() > 0) {
            etPromoCode.setText("");
        }
        txtPromoCodeValue.setText("");
        txtDestinationValue.setText("");
        destinationAddress="";
        txtEstimatedCharges.setVisibility(View.GONE);
        txtEstimatedChargesText.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.GONE);
        rltApplyPromoCode.setVisibility(View.VISIBLE);
    }

    /**
     * All must hold: the address is non-empty and not one of the two placeholder texts (compared
     * ignoring case), and both coordinates are non-zero. A coordinate of exactly 0.0 is therefore
     * rejected even though it is a real position.
     */
    private boolean isValidDestination() {
        return destinationAddress != null && !destinationAddress.equalsIgnoreCase("")
                && !destinationAddress.equalsIgnoreCase(getString(R.string.not_defined)) && !destinationAddress.equalsIgnoreCase(getString(R.string.unknown_location))
                && destinationLat != 0.0 && destinationLng != 0.0;
    }


    /**
     * Entry point for saving a favourite. The answer lands in AddLocationApiCallResult, which also
     * reads the addLocationModel and isSource fields.
     */
    public void addLocation(AddLocationModel addLocationModel){
        AddLocationApiTask(addLocationModel);
    }

    private void AddLocationApiTask(AddLocationModel addLocationModel){
        ApiCallAsyncTask addLocationApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity, new AddLocationApiCallResult(),addLocationModel);
        addLocationApiCallAsyncTask.setProgressBarMessage(getString(R.string.please_wait));
        addLocationApiCallAsyncTask.execute(addLocationApiCallAsyncTask);
    }

    /**
     * The action chooses which row deleteLocationsApiResult resets: "source" resets pickup, and
     * any other value resets destination.
     */
    private void deleteLocationsApiCall(String locationId,String action) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, locationId, new deleteLocationsApiResult(action));
        apiCallAsyncTask.execute(apiCallAsyncTask);

    }

    /**
     * Reads the chosen favourite from the "LocationJson" extra and makes it the destination,
     * showing the bold nickname above the address through Html.fromHtml, then asks for a new
     * estimate. An intent without that extra is ignored.
     */
    private void favLocationProcessing(Intent intent){
        if (activity != null && intent.hasExtra("LocationJson")) {
            String locationJson = intent.getStringExtra("LocationJson");
            FavouriteLocationModel addLocationModel = new Gson().fromJson(locationJson, FavouriteLocationModel.class);
            txtDestinationValue.setText(Html.fromHtml("<B>" +
                    addLocationModel.getFavouriteNickname() + "</B><br>" +
                    addLocationModel.getFavouriteAddress()));
            txtDestination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav, 0, 0, 0);
            destinationLat = addLocationModel.getFavouriteLatitude();
            destinationLng = addLocationModel.getFavouriteLongitude();
            destinationLocationId = addLocationModel.getFavouriteLocationsId();
            destinationAddress = addLocationModel.getFavouriteAddress();
            callEstimateFareApi();
        }
    }

    /**
     * Clears the favourite id and switches the icon back, so the destination counts as not saved.
     */
    private void resetFavouriteLocation(){
        destinationLocationId="";
        txtDestination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav_top, 0, 0, 0);

    }

    /**
     * Cannot be cancelled. Yes deletes the destination favourite, and no only closes the dialog.
     */
    private void showUnfavouriteConfirmDialog() {
        twoButtonActionDialog=new TwoButtonActionDialog(activity,activity.getResources().getString(R.string.yes),getString(R.string.no), getString(R.string.confirm_unfav_location_msg), new ConfirmLaterBookingActivity.OkDialogListener(), new ConfirmLaterBookingActivity.CancelDialogListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    private void dismissTwoButtonDialog() {
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
            twoButtonActionDialog.dismiss();
        }
    }

    private class OkDialogListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The dialog is dismissed in deleteLocationsApiResult, and only when the delete
            // succeeds.
            deleteLocationsApiCall(destinationLocationId,"destination");
        }
    }

    private class CancelDialogListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dismissTwoButtonDialog();
        }
    }

    /**
     * Opens the saved-locations list and waits for a result under FAV_LOCATION_REQUEST_CODE.
     */
    private class favLocationIconClick implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, LocationListActivity.class);
            activity.startActivityForResult(intent, AppConstants.FAV_LOCATION_REQUEST_CODE);
        }
    }

    /**
     * On a success model, shows its first message, closes the dialog and resets the chosen row to
     * plain text with the non-favourite icon. A null model changes nothing and leaves the dialog
     * open.
     */
    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
        String action;

        deleteLocationsApiResult(String action){
            this.action=action;
        }
        @Override
        public void apiCallResult(String json) {
            MessageModel messageModel = responseParser.getSuccessModel(json);
            if (messageModel != null) {
                displayToastMessage(messageModel.getMessages()[0]);
                dismissTwoButtonDialog();
                if(action.equalsIgnoreCase("source")) {
                    pickupLocationId = "";
                    txtPickup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav_top, 0, 0, 0);
                    txtPickupValue.setText(pickUpPlace);

                }
                else
                {
                    destinationLocationId="";
                    txtDestination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav_top, 0, 0, 0);
                    txtDestinationValue.setText(destinationAddress);

                }
            }
        }

    }

    /**
     * isSource, set by the listener that opened the add dialog, picks the row. The label uses the
     * nickname and address held in addLocationModel, and the returned id is stored so that the row
     * counts as a favourite.
     */
    private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate{

        public void apiCallResult(String json) {
            AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(json);
            if (addLocationResponseModel != null) {
                if(isSource){
                    txtPickup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav, 0, 0, 0);
                    txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    pickupLocationId=addLocationResponseModel.getFavouriteLocationsId();

                }
                else {
                    txtDestination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav, 0, 0, 0);
                    txtDestinationValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    destinationLocationId=addLocationResponseModel.getFavouriteLocationsId();
                }
            }

        }
    }
    /**
     * Offers saving only for a valid destination that is not yet a favourite. isSource is set to
     * false so that the answer updates the destination row.
     */
    private class addDestinationLocationListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if(!isValidDestination()){
                displayToastMessage(getString(R.string.please_select_destination_location));
            }else {
                if(destinationLocationId==null || destinationLocationId.length()<=0) {
                    addLocationModel = new AddLocationModel();
                    addLocationModel.setFavouriteAddress(destinationAddress);
                    addLocationModel.setFavouriteLatitude(destinationLat);
                    addLocationModel.setFavouriteLongitude(destinationLng);
                    addLocationModel.setFavouritePlaceId("");
                    isSource = false;
                    addUpdateLocationDialog = new AddUpdateLocationDialog(activity, "ADD", addLocationModel);
                    addUpdateLocationDialog.show();
                }
            }

        }
    }

    /**
     * An HTML page in place of JSON shows a generic error. An invoice whose tour id is non-empty
     * and not "-1" opens the pending-payment screen; any other answer changes nothing.
     */
    private class PendingPaymentApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            if (json.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
            } else {
                Gson gson = new Gson();
                TripInvoiceModel invoiceModel = gson.fromJson(json, TripInvoiceModel.class);
                if (invoiceModel != null && !TextUtils.isEmpty(invoiceModel.getTourId()) && !invoiceModel.getTourId().trim().equals("-1")) {
                    goToPendingPayment(json);
                }

            }
        }
    }

    /**
     * Handles the estimate answer. An error type other than SUCCESS shows the server's message for
     * ERROR-TECHNICAL or a generic one otherwise, and both cases clear the destination. On success
     * the response fields are copied into the shared state and one outcome is chosen: an unpaid
     * earlier trip triggers the pending-payment check without refreshing charges, an applied promo
     * shows its discount, a promo the server rejected shows charges and a warning and clears the
     * field, and otherwise charges are simply shown.
     */
    private class EstimateFareApiCallResult implements ApiCallAsyncTaskDelegate{

        @Override
        public void apiCallResult(String json) {


            if (json != null) {
                if (json.contains("<!DOCTYPE html><html><head>")) {
                    if(activity!=null){
                        displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                    }
                } else {
                    Logger.debug("response Json" + json);
                    MessageModel errorModel = responseParser.getErrorModel(json);
                    // A null error model is treated as success, and the answer is parsed as an
                    // estimate below.
                    if (errorModel != null && !errorModel.getType().trim().equalsIgnoreCase("SUCCESS")) {
                        if (errorModel != null && errorModel.getType() != null &&errorModel.getType().equalsIgnoreCase("ERROR-TECHNICAL")) {
                            displayLongToastMessage(errorModel.getMessages()[0]);
                            invalidDestination();
                        }
                        else{
                            if(activity != null){
                                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                                invalidDestination();
                            }
                        }
                    }
                    else{
                        estimateFareResponseModel = responseParser.getEstimateFareResponseModel(json);

                        if (estimateFareResponseModel != null) {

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
                            isAirportFixedFareApplied = estimateFareResponseModel.isAirportFixedFareApplied();
                            airportBookingType = estimateFareResponseModel.getAirportBookingType();
                            surgeMessage = estimateFareResponseModel.getSurgeMessage();
                            if (!isPaymentPaid) {
                                callPendingPaymentApiTask();
                            }
                            else if (isPromoCodeApplied) {
                                applyPromocode();
                            }
                            else if(!isPromoCodeApplied && !TextUtils.isEmpty(promoCodeValue)){
                                setChargesToTextView();
                                displayLongToastMessage(activity.getString(R.string.invalid_promo_code));
                                // Clearing the field fires PromoCodeTextWatcher, which sends
                                // another estimate request without a promo.
                                etPromoCode.setText("");
                            }
                            else {
                                setChargesToTextView();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Any action other than "pending payment" does nothing.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String action) {
            if(action.equals("pending payment")) {
                callPendingPaymentApiTask();
            }

        }
    }


    /**
     * Closes the fare-error dialog and sends the estimate request again.
     */
    private class retryListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            callEstimateFareApi();
        }
    }

    /**
     * Closes the fare-error dialog and leaves the screen through the normal back handling.
     */
    private class goBackListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            onBackPressed();
        }
    }

    /**
     * Serves both surge confirmations, the one from bookCar and the one from the server's answer,
     * and resends the current bookACarModel.
     */
    private class okListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            callBookACarApi();
        }
    }


    private class CarFareApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            ArrayList<FareDetailModel> carTypeList = responseParser.getCarTypeList(json);
            if (carTypeList != null && (carTypeList != null && carTypeList.size() != 0)) {
                appPreferenceManager.setCarTypeData(json);
                fareCalculator();
            } else {
                showDialog();
            }
        }
    }

    private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {


            // Credit is rounded up here: 12.1 becomes 13, whereas setData truncates a stored 12.75
            // to 12. The raw JSON and the rounded balance are both saved, and the label and other
            // listeners are updated through a broadcast.
            CreditModel creditModel = new Gson().fromJson(json, CreditModel.class);
            if (creditModel != null) {
                appPreferenceManager.setCreditDetailsData(json);
                int balTemp = (int) Math.ceil(creditModel.getCredit());
                appPreferenceManager.setCreditBalance("" + balTemp);
                txtWalletBalance.setText(getString(R.string.currency_name)+" "+balTemp);
                Intent intent = new Intent();
                intent.setAction("com.example.passengers.CreditUpdateBrodcast");
                sendBroadcast(intent);
            }
        }
    }

    /**
     * A model that carries a promo code is applied locally and kept for later recalculation.
     * Otherwise the code is reported invalid and the field is cleared, which fires a new estimate
     * request without a promo.
     */
    private class PromoCodeAPIResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            if (json != null && activity != null) {
                if (json.contains("<!DOCTYPE html><html><head>")) {
                    displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                } else {
                    PromoCodeResponseModel promoCodeTempModel = new Gson().fromJson(json, PromoCodeResponseModel.class);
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

    /**
     * A success with a tour id shows the message, sets the app-wide IS_RIDE_LATER_BOOKING flag,
     * returns RESULT_OK and closes the screen. A success without a tour id but with a surge above
     * 1 copies the server's surge values into bookACarModel and asks again. "ERROR-BUSSINESS"
     * disconnects the socket; its pending-payment status code opens a non-cancellable dialog whose
     * action DialogDelegate turns into the pending-payment request, and other codes show a plain
     * message.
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

                    if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {

                        if (!TextUtils.isEmpty(messageModel.getTourId())) {
                            displayToastMessage(messageModel.getMessages());

                            ApplicationController.IS_RIDE_LATER_BOOKING=true;
                            setResult(RESULT_OK);
                            finish();

                        } else if (messageModel.isSurgePriceApplied() && messageModel.getSurgePrice() > 1) {
                            bookACarModel.setSurgePriceApplied(messageModel.isSurgePriceApplied());
                            bookACarModel.setSurgePriceId(messageModel.getSurgePriceId());
                            bookACarModel.setSurgePrice(messageModel.getSurgePrice());
                            showActionDialog(messageModel.getMessages(), false, activity.getString(R.string.yes), activity.getString(R.string.no),
                                    new ConfirmLaterBookingActivity.okListener(), new CancelPopupDialogListener());

                        }
                    } else if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                        SocketHelper.getInstance(activity).dissconnectSocket();
                        if (messageModel.getStatusCode() == AppConstants.PENDING_PAYMENT_STATUS_CODE) {
                            showDialog(messageModel.getMessages(), "pending payment",false);

                        } else {
                            showDialog(messageModel.getMessages(), "", true);
                        }
                    }

                }
            }
        }
    }


    /**
     * Dismisses and closes the screen only when the dialog is still showing. Declining a surge
     * therefore leaves this screen.
     */
    private class CancelPopupDialogListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
                twoButtonActionDialog.dismiss();
                finish();
            }
        }
    }

    /**
     * Continues only when the overall status and the first element's status are usable, then takes
     * the distance from element 0 and adds every element's duration to durationInMinute. Example:
     * 900 s adds 15 minutes. calculateRoute does not reset durationInMinute;
     * calculateEstimatedCharges does. Parsing or indexing errors, such as empty rows, are caught
     * and ignored.
     */
    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate{

        @Override
        public void apiCallResult(String json) {

            Gson gson = new Gson();

            try {


                DistanceResponseModel responseModel = gson.fromJson(json, DistanceResponseModel.class);
                if (!responseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") && !(responseModel).getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    if ((responseModel.getRows().get(0).getElements().get(0)).getStatus() != null
                            && !(responseModel.getRows().get(0).getElements().get(0)).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {

                        for (int i = 0; i < responseModel.getRows().get(0).getElements().size(); i++) {
                            distanceInMts = responseModel.getRows().get(0).getElements().get(0).getDistance().getValue();
                            double durationInSeconds = responseModel.getRows().get(0).getElements().get(i).getDuration().getValue();
                            double durationInMinTemp = durationInSeconds / 60;
                            durationInMinute = durationInMinute + durationInMinTemp;
                        }

                        calculateFare();
                    } else {
                        displayToastMessage(activity.getResources().getString(R.string.error_occured));
                    }
                } else {
                    displayToastMessage(activity.getResources().getString(R.string.error_occured));
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Opens the map picker centred on the passenger's current position stored in
     * ApplicationController, passing the pickup so it stays on the map. The chosen point comes
     * back through onActivityResult under RESULT_GET_DESTINATION.
     */
    private class DestinationSelectListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            currentLat = ApplicationController.PASSENGER_CURRENT_LAT;
            currentLong = ApplicationController.PASSENGER_CURRENT_LNG;
            // Only a null latitude is checked, and both values are then set to 0.0 so that
            // putExtra receives real numbers.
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

    /**
     * Wallet hides the card rows and shows the balance. The card links are made clickable even
     * though they stay hidden.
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
     * Changes the mode and the radio state, then updates the card-row layout through
     * onCardFlowSelected.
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

    private class rbtnCashOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onCashFlowSelected();
        }
    }


    /**
     * Only afterTextChanged acts: every edit, each keystroke or a setText made by the code, sends
     * a full estimate request with the trimmed text.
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

    private class PromoCodeOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Values go through String.valueOf, so a null coordinate or car id arrives as the text
            // "null". The pickup and destination come from the labels, which may hold the
            // favourite nickname markup text.
            Bundle bundle = new Bundle();
            bundle.putString("pickUpPlace", String.valueOf( txtPickupValue.getText()));
            bundle.putString("pickUpLat", String.valueOf( pickUpLat));
            bundle.putString("pickUpLng", String.valueOf( pickUpLng));
            bundle.putString("destinationLat", String.valueOf( destinationLat));
            bundle.putString("destinationLng", String.valueOf( destinationLng));
            bundle.putString("destinationAddress", String.valueOf( txtDestinationValue.getText()));
            bundle.putString("carId", String.valueOf( carId));
            Intent intent = new Intent( activity, FragmentApplyPromoCode.class);
            intent.putExtras(bundle);
            // The result is expected under request code 4328.
            activity.startActivityForResult(intent, 4328);

        }
    }

    private class RemovePromoCodeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // setText("") fires the watcher at once and sends an estimate request without a promo;
            // its later answer overwrites the fields reset below.
            etPromoCode.setText("");
            txtPromoCodeValue.setText("");
            rltPromoCodeApplied.setVisibility(View.GONE);
            rltApplyPromoCode.setVisibility(View.VISIBLE);
            promoCodeResponseModel = null;
            promoCodeValue = null;
            promoCodeId = null;
            isPromoCodeApplied = false;
            discountAmount = 0;
            // The fare without discount is shown at once, without waiting for the new estimate.
            setChargesToTextViewWithoutDiscount();

        }
    }

    private class BookingConfirmOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // All validation and the surge confirmation happen inside bookCar.
            bookCar();
        }

    }
}
