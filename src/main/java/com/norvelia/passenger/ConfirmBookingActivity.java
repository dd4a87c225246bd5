/*
 * Runs the ride-booking confirmation screen. It takes the pickup and car type from the launching
 * intent, lets the passenger choose a destination, promo code and payment mode, and books the ride
 * through asynchronous API tasks whose delegate classes update the screen. The server fare
 * estimate drives the screen: callEstimateFareApi sends pickup, destination and promo code,
 * EstimateFareApiCallResult copies the answer into fields, and the setCharges methods draw those
 * fields. Booking reads the same fields, so it needs a successful estimate first, and a surge
 * price adds a yes/no confirmation before the request goes out. Destinations come back through
 * onActivityResult from a map picker or a favourites list, and the current destination can be
 * saved as a favourite or removed from the favourites.
 */
package com.norvelia.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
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
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Nearly all state sits in fields shared by click listeners and API delegates. A delegate reads
 * those fields when its answer arrives, not when its request was made, so a field changed in
 * between changes how the answer is applied.
 */
public class ConfirmBookingActivity extends AbstractFragmentActivity {

    /**
     * pickUpPlace comes from the intent and is compared with each chosen destination address, so a
     * destination equal to the pickup is refused.
     */
    private String pickUpPlace, destinationAddress;

    /**
     * A non-empty destinationLocationId marks the current destination as a saved favourite.
     * Tapping the destination label then offers removal instead of adding; an empty string or null
     * means not a favourite.
     */
    private String destinationLocationId;
    private String destinationPlace;

    /**
     * Parsed from string extras in getIntentData and sent as text in both the estimate and the
     * booking requests.
     */
    private Double pickUpLatitude, pickUpLongitude;

    private Double receiverLat, receiverLng;

    /**
     * carId picks the vehicle image and label in setCarTypes; transmissionType is read only when
     * carId is "5".
     */
    private String carId, transmissionType;

    private Bundle bundle;

    private EditText etPromoCode;

    /**
     * Working values for the local route-based fare: distanceInMts comes from the route answer in
     * metres, distanceInKM is derived from it, and durationInMinute is summed from the route
     * elements.
     */
    private double totalFareWithDiscount, totalFare, distanceInKM, durationInMinute, distanceInMts;

    private DecimalFormat decimalFormat;

    /**
     * Tariff inputs to calculateFare. mFreeDistance is in metres and is subtracted before the
     * per-kilometre charge is applied.
     */
    private double mInitialFare, mCancellationCharges, mPerKm, mPerMinute, mMinimumFare,
            mBookingFee, mDiscount, mFreeDistance;

    /**
     * Unset coordinates stay at 0.0. DestinationSelectListener overwrites currentLat and
     * currentLong before it opens the map picker.
     */
    private Double driverLat = 0.0d, driverLng = 0.0d, currentLat = 0.0d, currentLong = 0.0d;

    private Activity activity;
    private TextView txtCarType, txtPickup,
            txtDestination, txtPromoCodeValue, txtWalletBalance, txtCarTypeValue, txtPickupValue, txtDestinationValue, txtEstimatedCharges, txtEstimatedChargesText, txtPromoCode, txtEditCard,
            txtCardNumber, txtAddCard, txtPromoCodeDiscount, txtSurgePrice;

    private Button btnApplyPromoCode, btnConfirm;

    private RelativeLayout rltApplyPromoCode, rltPromoCodeApplied, rltCarType;

    private View viewEditCard, viewLineBelowCarType;

    private LinearLayout lnLayoutDestination;
    private ImageView imgRemovePromoCode, imgCarType;

    private View view;
    /**
     * Chooses which row AddLocationApiCallResult updates: true means the pickup row, false the
     * destination row. It is set to false just before the add-favourite dialog opens.
     */
    private boolean isSource;
    /**
     * A destination coordinate of exactly 0.0 means no destination. isValidDestination rejects it,
     * and callEstimateFareApi sends null when both are 0.0.
     */
    private Double destinationLat = 0.0d, destinationLong = 0.0d;
    /**
     * Set either from the server estimate or by applyPromocode(model); bookCar sends it as the
     * promo discount.
     */
    private double discountAmount = 0.0d;
    private String promoCodeId;
    private boolean isPromoCodeApplied;
    private String currencyValue;

    private RadioButton rbtnCard, rbtnCash, rbtnWallet;

    /**
     * Holds one of the AppConstants PAYMENT_ values and is sent as the booking's payment type. It
     * starts as cash in initUI.
     */
    private int paymentModeSelected;
    private String promoCodeValue;
    /**
     * One field is shared by every two-button dialog. Each new dialog replaces the reference, so
     * dismissDialog and dismissTwoButtonDialog only ever close the most recent one.
     */
    private TwoButtonActionDialog twoButtonActionDialog;
    private ApiCallAsyncTask apiCallAsyncTaskEstimateFare;
    /**
     * The last successful estimate. It is null before the first success and after
     * invalidDestination, and bookCar stops quietly unless it is non-null and carries region and
     * country ids.
     */
    private EstimateFareResponseModel estimateFareResponseModel;
    private DialogDelegate dialogDelegate;
    private ApiCallAsyncTask bookACarApiCallAsyncTask;
    private ApiCallAsyncTask apiCallAsyncTaskCalculateRoute;
    private BookACarModel bookACarModel;
    /**
     * When non-null, calculateFare applies this promo to its local total.
     * RemovePromoCodeClickListener clears it.
     */
    private PromoCodeResponseModel promoCodeResponseModel;
    private double estimateChargesWithoutPromo;
    /**
     * The server estimate's distance, sent with the booking. It is separate from distanceInMts,
     * which comes from the route answer.
     */
    private double distanceInMeters;
    private NumberFormat formatter;
    /**
     * estimateFareWithDiscount is the figure shown and booked. An estimateFareWithOutDiscount of
     * zero or less hides the charge views.
     */
    private double estimateFareWithDiscount;
    private double estimateFareWithOutDiscount;
    /**
     * Stored in whole currency units; setData truncates the saved balance and
     * PassengerRatingApiResult rounds it up.
     */
    private int walletBalance;

    /**
     * When true, the charge text becomes a fixed airport fare and bookCar adds the airport fields
     * to the booking.
     */
    private boolean isAirportFixedFareApplied;
    private String airportBookingType;
    private String pickupLocationId;
    private final static int BRAIN_TREE_GATEWAY_REQUEST_CODE = 8976;

    private AddUpdateLocationDialog addUpdateLocationDialog;
    private AddLocationModel addLocationModel;
    private String pickLocationJson;
    private String destLocationJson;
    private boolean isPaymentPaid;
    /**
     * Surge text from the estimate. When non-empty it replaces the generic surge sentence in the
     * booking confirmation and is shown under the charges.
     */
    private String surgeMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_booking);
        activity = ConfirmBookingActivity.this;
        // US symbols fix the decimal separator to a dot on every device locale, so 12.5 formats as
        // "12.50" and not "12,50".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("0.00", otherSymbols);

        decimalFormat.setMaximumFractionDigits(2);
        formatter = ApplicationController.getNumberFormatter();
        dialogDelegate = new DialogDelegate();
        // Order matters here: views must be bound before listeners attach to them, and the intent
        // must be read before setData shows pickUpPlace and before setCarTypes reads
        // transmissionType.
        initUI();
        setListeners();
        getIntentData();

        setData();
        setStatusBar();
        // setCarTypes runs only for a non-empty carId; an empty id leaves the layout's default
        // image and label.
        if (!TextUtils.isEmpty(carId)) {
            setCarTypes(carId);
        }
        // The first estimate goes out before any destination is chosen, so its destination
        // coordinates are sent as null.
        callEstimateFareApi();
    }

    private void setListeners() {
        lnLayoutDestination.setOnClickListener(new DestinationSelectListener());
        txtDestination.setOnClickListener(new DestinationSelectListener());
        txtDestinationValue.setOnClickListener(new DestinationSelectListener());
        btnApplyPromoCode.setOnClickListener(new ApplyPromoCodeClickListener());
        imgRemovePromoCode.setOnClickListener(new RemovePromoCodeClickListener());
        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
        rbtnCard.setOnClickListener(new rbtnCardOnClickListener());
        rbtnCash.setOnClickListener(new rbtnCashOnClickListener());
        rbtnWallet.setOnClickListener(new rbtnWalletOnClickListener());
        // txtDestination already received a DestinationSelectListener above, and a view holds one
        // click listener, so tapping this label runs the favourite add or remove flow while the
        // layout and value text open the map picker.
        txtDestination.setOnClickListener(new addDestinationLocationListener());
        // ibtnLocation, made visible in initUI, opens the favourites list, whose pick returns
        // under FAV_LOCATION_REQUEST_CODE.
        ibtnLocation.setOnClickListener(new favLocationIconClick());
    }

    private void setData() {

        txtPickupValue.setText(pickUpPlace);
        txtDestinationValue.setText("");

        // The saved balance is a string parsed as a double and cast to int, which drops the
        // fraction: "37.8" becomes 37. A null or empty value gives 0, and a non-numeric value
        // makes parseDouble throw NumberFormatException.
        if (appPreferenceManager.getCreditBalance() != null && !appPreferenceManager.getCreditBalance().equalsIgnoreCase("")) {
            int tempBal = (int) (Double.parseDouble(appPreferenceManager.getCreditBalance()));
            walletBalance = tempBal;
        } else {
            walletBalance = 0;
        }

        txtWalletBalance.setText(getString(R.string.currency_name) + " " + walletBalance);
    }

    /**
     * Also runs from initUI to set the default payment mode. It hides every card and wallet view,
     * because cash needs neither.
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
     * Card mode shows either the saved card with an edit link or only an add link. INVISIBLE keeps
     * the hidden views' layout space, unlike GONE.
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

    private void getIntentData() {
        // The launching intent must carry extras; getExtras returning null would make the first
        // getString throw NullPointerException.
        bundle = getIntent().getExtras();
        pickUpPlace = bundle.getString("pickUpPlace");
        // Pickup coordinates arrive as strings. A missing key gives null, and
        // Double.parseDouble(null) throws NullPointerException, so both keys are required.
        pickUpLatitude = Double.parseDouble(bundle.getString(
                "pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(
                bundle.getString("pickUpLongitude"));
        // Driver and current coordinates arrive as doubles and default to 0.0 when absent.
        driverLat = bundle.getDouble("driverLocationLat", 0.0);
        driverLng = bundle.getDouble("driverLocationLng", 0.0);
        currentLat = bundle.getDouble("currentLatForDestScreen", 0.0);
        currentLong = bundle.getDouble("currentLngForDestScreen", 0.0);

        carId = bundle.getString("carId");
        // Without this key transmissionType stays null, and setCarTypes would then fail for carId
        // "5".
        if (bundle.containsKey("transmissionType")) {
            transmissionType = bundle.getString(
                    "transmissionType");
        }

    }

    @Override
    public void initUI() {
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
        viewLineBelowCarType = (View) findViewById(R.id.view_line_below_car_type);

        txtSurgePrice = (TextView) findViewById(R.id.txt_surge_price);

        // Cash is the default payment mode, and onCashFlowSelected hides the card and wallet views
        // to match.
        rbtnCash.setSelected(true);
        rbtnCash.setChecked(true);
        paymentModeSelected = AppConstants.PAYMENT_CASH;
        onCashFlowSelected();

        txtHeader.setText(activity.getResources().getString(R.string.confirm_booking));

        txtNotificationCount.setVisibility(View.GONE);
        // The charge views stay hidden until EstimateFareApiCallResult gets a parsed estimate and
        // makes them visible.
        txtEstimatedCharges.setVisibility(View.GONE);
        txtEstimatedChargesText.setVisibility(View.GONE);

        ibtnLocation.setVisibility(View.VISIBLE);
    }

    private void fareCalculator() {
    }

    /**
     * Receives the map picker's result through onActivityResult. pickUpPlace must be non-null,
     * because equals is called on it.
     */
    public void setDestination(Double lat, Double lng, String address) {
        destinationLat = lat;
        destinationLong = lng;
        destinationAddress = address;
        // A destination whose address equals the pickup is rejected, and its address and
        // coordinates are cleared. An accepted destination clears any favourite id, because it is
        // a new place.
        if (pickUpPlace.equals(destinationAddress)) {
            showDialog(activity.getResources().getString(R.string.same_source_destination));
            txtDestinationValue.setText("");
            destinationAddress = "";
            destinationLat = 0.0d;
            destinationLong = 0.0d;
        } else {
            txtDestinationValue.setText(destinationAddress);

            resetFavouriteLocation();

            // The new estimate also resends whatever promo code is still in the text field.
            callEstimateFareApi();
        }
    }

    /*
    * Reset fare values and start route calculation
    */
    private void calculateEstimatedCharges() {
        totalFare = 0.0d;
        distanceInKM = 0.0d;
        // durationInMinute has to start at zero, because RouteCalculateApiCallResult adds each
        // element's minutes to it rather than assigning them.
        durationInMinute = 0.0d;
        distanceInKM = 0.0;
        totalFare = 0;

        calculateRoute(pickUpLatitude, pickUpLongitude, destinationLat, destinationLong);
    }

    /*
     * Call route distance api, with passing source and destination Lat, Lng
     */
    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng, Double calcRouteDestLat, Double calcRouteDestLng) {
        distanceInKM = 0.0d;
        totalFare = 0.0d;
        totalFareWithDiscount = 0.0d;
        // The answer goes to RouteCalculateApiCallResult, which reads the distance and duration
        // and then calls calculateFare.
        apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(calcRouteSrcLat, calcRouteSrcLng,
                calcRouteDestLat, calcRouteDestLng, activity, new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);
    }

    /*
     * Calculate fare basing car data,
     * uses minimum fare if fare is lesser than minimum fare.
     */
    private void calculateFare() {

        double tempDistanceMeters = distanceInMts;
        distanceInKM = 0.0d;

        // Worked example: 5500 m with 1000 m free leaves 4500 m, or 4.5 km. Free distance larger
        // than the trip clamps to 0 instead of going negative.
        if (mFreeDistance > 0) {
            tempDistanceMeters = tempDistanceMeters - mFreeDistance;
            if (tempDistanceMeters < 0)
                tempDistanceMeters = 0;
        }
        distanceInKM = distanceInKM + (tempDistanceMeters / 1000);


        // Worked example: initial 3 + booking 1 + 4.5 km × 2 + 10 min × 0.5 gives 3 + 1 + 9 + 5 =
        // 18. A minimum fare of 20 would raise the total to 20.
        totalFare = mInitialFare + mBookingFee
                + (distanceInKM * mPerKm)
                + (durationInMinute * mPerMinute);

        if (totalFare < mMinimumFare) {
            totalFareWithDiscount = mMinimumFare;

        } else totalFareWithDiscount = totalFare;


        // Keeps the fare before any promo, since applyPromocode(model) then reduces
        // totalFareWithDiscount in place.
        estimateChargesWithoutPromo = totalFareWithDiscount;

        if (promoCodeResponseModel == null) {
            setChargesToTextView();
        } else {
            applyPromocode(promoCodeResponseModel);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the shared number formatter each time the screen returns to the foreground.
        formatter = ApplicationController.getNumberFormatter();
    }

    private void bookCar() {
        // A missing or unusable destination stops booking with a cancelable info dialog.
        if (!isValidDestination()) {
            showDialog(getString(R.string.dest_enter_req), "", true);
        } else if (estimateFareResponseModel == null || TextUtils.isEmpty(estimateFareResponseModel.getMulticityCityRegionId())
                || TextUtils.isEmpty(estimateFareResponseModel.getMulticityCountryId())) {
            //estimate fare failed.
            return;
        } else {
            // A fresh model is built on every confirm, so nothing from an earlier attempt carries
            // over except what the fields still hold.
            bookACarModel = new BookACarModel();
            bookACarModel.setCarTypeId(carId);
            bookACarModel.setSourceAddress(pickUpPlace);
            bookACarModel.setsLatitude("" + pickUpLatitude);
            bookACarModel.setsLongitude("" + pickUpLongitude);
            bookACarModel.setDestinationAddress(destinationAddress);
            bookACarModel.setdLatitude("" + destinationLat);
            bookACarModel.setdLongitude("" + destinationLong);
            bookACarModel.setPaymentType(paymentModeSelected);
            if (estimateFareResponseModel != null) {
                // Promo fields are attached only when the estimate returned a promo id, and they
                // use the values EstimateFareApiCallResult copied from it.
                if (estimateFareResponseModel.getPromoCodeId() != null) {
                    bookACarModel.setPromoCodeApplied(isPromoCodeApplied);
                    bookACarModel.setPromoCodeId(promoCodeId);
                    bookACarModel.setPromoDiscount(discountAmount);
                }
            }

            // Surge data from the estimate is attached only when it has a surge id.
            if (!TextUtils.isEmpty(estimateFareResponseModel.getSurgePriceId())) {
                bookACarModel.setSurgePriceApplied(estimateFareResponseModel.isSurgePriceApplied());
                bookACarModel.setSurgePriceId(estimateFareResponseModel.getSurgePriceId());
                bookACarModel.setSurgePrice(estimateFareResponseModel.getSurgePrice());
            }

            String distance = "";
            // If any step here throws, the rest of the block is skipped, distance stays "", and
            // the trip distance saved below is empty.
            try {
                bookACarModel.setMulticityCityRegionId(estimateFareResponseModel.getMulticityCityRegionId());
                bookACarModel.setMulticityCountryId(estimateFareResponseModel.getMulticityCountryId());
                bookACarModel.setCharges("" + CommonUtils.formatFigureToTwoPlaces(estimateFareWithDiscount));
                distance = CommonUtils.formatFigureToTwoPlaces(distanceInMeters);
                bookACarModel.setDistance("" + distance);
            } catch (Exception ex) {

            }

            if (transmissionType != null && !transmissionType.isEmpty()) {
                bookACarModel.setTransmissionTypeId(transmissionType);
            }

            if (isAirportFixedFareApplied) {
                bookACarModel.setAirportFixedFareApplied(isAirportFixedFareApplied);
                bookACarModel.setAirportBookingType(airportBookingType);
            }
            // The trip distance is saved before the request is sent, whether or not the booking
            // later succeeds.
            appPreferenceManager.setTripDistance("" + distance);

            // A surge multiplier above 1 needs the passenger's yes before sending: okListener
            // sends the booking, and CancelPopupDialogListener closes the screen. The server's
            // surge message is preferred; otherwise the multiplier goes into a formatted string.
            if (estimateFareResponseModel.isSurgePriceApplied() && estimateFareResponseModel.getSurgePrice() > 1) {
                if(!TextUtils.isEmpty(surgeMessage)){
                    showActionDialog(surgeMessage + " " + activity.getString(R.string.msg_confirm_book), false, activity.getString(R.string.yes),
                            activity.getString(R.string.no), new okListener(), new CancelPopupDialogListener());
                }else{
                    showActionDialog(String.format(activity.getString(R.string.msg_x_surge_applied), "" + estimateFareResponseModel.getSurgePrice()),
                            false, activity.getString(R.string.yes), activity.getString(R.string.no), new okListener(),
                            new CancelPopupDialogListener());
                }
            } else {
                callBookACarApi();
            }
        }
    }

    /**
     * Uses the shared dialogDelegate with an empty action string, which matches neither case
     * handled by DialogDelegate.
     */
    private void showDialog(String message) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(
                activity, activity.getResources().getString(R.string.ok), message, "", dialogDelegate);
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(true);
    }

    private void callBookACarApi() {
        // Sends the bookACarModel built by bookCar, or updated by a surge reply in
        // BookACarApiResult, so bookCar must have run at least once first.
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarApiTask(
                bookACarModel,
                activity, new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    private void callPromoCodeApi(PromoCodeModel promoCodeModel) {
        // The promo task is stored in bookACarApiCallAsyncTask, replacing any booking task
        // reference held there. Its answer goes to PromoCodeAPIResult.
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getPromoCodeApiTask(promoCodeModel,
                activity, new PromoCodeAPIResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * Applies a promo from its model to the local fare. Mode 2 subtracts a fixed amount and any
     * other mode a percentage, and the label text is built from the discount rounded to a whole
     * number.
     */
    private void applyPromocode(PromoCodeResponseModel promoCodeTempModel) {
        promoCodeResponseModel = promoCodeTempModel;
        rltApplyPromoCode.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.VISIBLE);

        txtPromoCodeValue.setText("" + promoCodeResponseModel.getPromoCode());

        DecimalFormatSymbols otherSymbolsPromo = new DecimalFormatSymbols(Locale.US);
        otherSymbolsPromo.setDecimalSeparator('.');
        // Pattern "0" rounds to a whole number using DecimalFormat's default half-even rounding:
        // 12.5 becomes "12" and 13.5 becomes "14".
        DecimalFormat decimalFormatPromo = new DecimalFormat("0", otherSymbolsPromo);
        String amountPromo = decimalFormatPromo.format(promoCodeTempModel.getDiscount());

        if (promoCodeTempModel.getMode() == 2) {
            discountAmount = promoCodeTempModel.getDiscount();
            // Fixed amount: a fare of 20 with a discount of 5 leaves 15, and the label reads
            // currency, 5, discount.
            totalFareWithDiscount = totalFareWithDiscount - (discountAmount);
            txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name) + " "
                    + amountPromo + " " + activity.getResources().getString(R.string.discount));
        } else {
            // Percentage: a fare of 20 at 10 gives discountAmount 2 and leaves 18. parseInt below
            // works because the rounded string has no fraction.
            discountAmount = (totalFareWithDiscount * promoCodeTempModel.getDiscount()) / 100;
            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
            txtPromoCodeDiscount.setText((Integer.parseInt(amountPromo)) + "% " + activity.getResources().getString(R.string.discount));
        }

        setChargesToTextView();
    }

    private void sendPassengerBookingBroadcast() {
        // Sends an implicit broadcast carrying a Gson-serialised DriverLocationModel with status
        // "new", driver coordinates -1.0 and the pickup as the source.
        Intent intent = new Intent();
        intent.setAction("com.samplefleet.passengers.PassengerCurrentBookingBrodcast");
        DriverLocationModel driverLocationModel = new DriverLocationModel();
        driverLocationModel.setLatitude(-1.0);
        driverLocationModel.setLongitude(-1.0);
        driverLocationModel.setSlatitude(pickUpLatitude);
        driverLocationModel.setSlongitude(pickUpLongitude);

        driverLocationModel.setStatus("new");
        intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON", new Gson().toJson(driverLocationModel));
        activity.sendBroadcast(intent);
    }

    private void sendPassengerRequestInProgressBroadcast() {
        // The broadcast carries only its action, with no extras.
        Intent intent = new Intent();
        intent.setAction("com.samplefleet.passengers.RequestProcessBroadcastReceiver");
        activity.sendBroadcast(intent);
    }

    /**
     * Each call makes a new DialogDelegate. The action strings used by BookACarApiResult, "pending
     * payment" and "AIRPORT_FARE", are the ones DialogDelegate matches.
     */
    private void showDialog(String message, String action, boolean cancelable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    /**
     * Maps a dialog action string to follow-up work: "pending payment" checks for an unpaid trip,
     * and "AIRPORT_FARE" requests a fresh estimate. Any other string does nothing, and a null
     * message throws on equals.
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

    private void showActionDialog(String message, boolean cancelable, String okMsg, String cancelMsg,
                                  View.OnClickListener okListener, View.OnClickListener cancelListener) {
        // The new dialog replaces the shared twoButtonActionDialog reference, which the dismiss
        // helpers then act on.
        twoButtonActionDialog = new TwoButtonActionDialog(activity, okMsg, cancelMsg, message, okListener, cancelListener);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(cancelable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled picker or list leaves the screen as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case AppConstants.LOW_CREDIT_UPDATE:
                    creditApiCall();
                    break;
                case AppConstants.RESULT_GET_DESTINATION:
                    // Missing coordinates default to 0.0, which isValidDestination treats as no
                    // destination.
                    setDestination(data.getDoubleExtra("latitude", 0.0d),
                            data.getDoubleExtra("longitude", 0.0d), data.getStringExtra("ADDRESS"));
                    break;
                case AppConstants.FAV_LOCATION_REQUEST_CODE:
                    favLocationProcessing(data);
                    break;
                default:
                    break;
            }
        }
    }

    private void creditApiCall() {
        // The credit answer is handled by PassengerRatingApiResult, which stores and shows the new
        // balance.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(
                activity, new PassengerRatingApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    public void callCarFareApiTask() {
        // A non-empty car type list in the answer is stored; an empty or unparsed one opens the
        // retry/go back dialog.
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity, new CarFareApiCallResult());
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.please_wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * A yes/no booking confirmation that shares okListener and CancelPopupDialogListener with the
     * surge prompt.
     */
    private void showDialog(boolean cancelable) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity,
                activity.getResources().getString(R.string.yes), getString(R.string.no),
                getString(R.string.confirm_booking_msg),
                new okListener(), new CancelPopupDialogListener());
        twoButtonActionDialog.setCancelable(cancelable);
        twoButtonActionDialog.show();
    }

    /**
     * A retry/go back dialog the passenger can't cancel, shown when the car fare list comes back
     * empty.
     */
    private void showDialog() {
        twoButtonActionDialog = new TwoButtonActionDialog(activity,
                activity.getResources().getString(R.string.retry), getString(R.string.go_back),
                getString(R.string.fare_fetch_err_msg),
                new retryListener(), new goBackListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    private void dismissDialog() {
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
            twoButtonActionDialog.dismiss();
        }
    }

    /**
     * Closes the current two-button dialog and books with the current bookACarModel. It serves the
     * surge prompt and the booking confirmation alike.
     */
    private class okListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            callBookACarApi();
        }
    }

    /**
     * Retry requests the estimate again with the current destination and promo field.
     */
    private class retryListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            callEstimateFareApi();
        }
    }

    /**
     * Go back leaves through onBackPressed after closing the dialog.
     */
    private class goBackListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            onBackPressed();
        }
    }

    private class CarFareApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            ArrayList<FareDetailModel> carTypeList = responseParser.getCarTypeList(json);
            // Taken together, the condition holds only for a non-null list with at least one
            // entry.
            if (carTypeList != null && (carTypeList == null || carTypeList.size() != 0)) {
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
            // A null parse result changes nothing. Otherwise the raw JSON and the rounded balance
            // are both saved.
            CreditModel creditModel = new Gson().fromJson(json, CreditModel.class);
            if (creditModel != null) {
                appPreferenceManager.setCreditDetailsData(json);
                // Rounds the credit up, so 12.1 shows as 13. setData truncates the saved string,
                // which keeps 13 once it is already whole.
                int balTemp = (int) Math.ceil(creditModel.getCredit());
                appPreferenceManager.setCreditBalance("" + balTemp);
                txtWalletBalance.setText(getString(R.string.currency_name) + " " + balTemp);

                Intent intent = new Intent();
                intent.setAction("com.samplefleet.passengers.CreditUpdateBrodcast");
                // The broadcast goes out after the new balance is saved.
                sendBroadcast(intent);
            }
        }
    }

    private void setCarTypes(String carId) {
        // The id is trimmed before comparing, so " 5" matches "5". An id other than 2 to 5 leaves
        // the image and label unchanged.
        if (carId.trim().equals("5")) {
            imgCarType.setImageResource(R.drawable.img_booking_vehicle_type_1);
            txtCarType.setText(activity.getString(R.string.service_type));
            // Only "1" and "2" set a label; any other transmission value keeps the previous text,
            // and a null transmissionType throws here.
            if (transmissionType.equalsIgnoreCase("1")) {
                txtCarTypeValue.setText(getString(R.string.cartype_1_auto_transmission));
            } else if (transmissionType.equalsIgnoreCase("2")) {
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

    //Call this api for getting details of estimate fare
    private void callEstimateFareApi() {
        EstimateFareRequestModel estimateFareRequestModel = new EstimateFareRequestModel();
        // The code is trimmed; an empty field sends "", so the server estimates without a promo.
        if (etPromoCode.getText() != null && !etPromoCode.getText().toString().trim().equals("")) {
            estimateFareRequestModel.setPromoCode(etPromoCode.getText().toString().trim());
        } else {
            estimateFareRequestModel.setPromoCode("");
        }
        estimateFareRequestModel.setCarTypeId(carId);
        estimateFareRequestModel.setsLatitude("" + pickUpLatitude);
        estimateFareRequestModel.setsLongitude("" + pickUpLongitude);
        // Both coordinates at 0.0 means no destination yet, sent as null. A destination with only
        // one zero coordinate is still sent.
        if (destinationLat == 0d && destinationLong == 0d) {
            estimateFareRequestModel.setdLatitude(null);
            estimateFareRequestModel.setdLongitude(null);
        } else {
            estimateFareRequestModel.setdLatitude("" + destinationLat);
            estimateFareRequestModel.setdLongitude("" + destinationLong);
        }
        estimateFareRequestModel.setRideLater(false);

        // The answer goes to EstimateFareApiCallResult, which fills the fare and promo fields.
        apiCallAsyncTaskEstimateFare = AsyncTaskForRequest.getEstimateFareApiTask(estimateFareRequestModel, activity,
                new EstimateFareApiCallResult(), true);
        apiCallAsyncTaskEstimateFare.execute(apiCallAsyncTaskEstimateFare);
    }

    /**
     * Draws a promo the server already applied, using discountAmount and the mode from the
     * estimate. Mode "2" shows a currency amount and any other mode a percentage, and the charges
     * shown come from the estimate fields.
     */
    private void applyPromocode() {
        rltApplyPromoCode.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.VISIBLE);

        txtPromoCodeValue.setText("" + promoCodeValue);

        DecimalFormatSymbols otherSymbolsPromo = new DecimalFormatSymbols(Locale.US);
        otherSymbolsPromo.setDecimalSeparator('.');
        DecimalFormat decimalFormatPromo = new DecimalFormat("0", otherSymbolsPromo);
        String amountPromo = decimalFormatPromo.format(discountAmount);

        // Here the mode is a string compared with "2", while the model-based overload compares an
        // int with 2.
        if (estimateFareResponseModel.getMode().equalsIgnoreCase("2")) {
            txtPromoCodeDiscount.setText(estimateFareResponseModel.getCurrencySymbol() + " "
                    + amountPromo + " " + activity.getResources().getString(R.string.discount));
        } else {
            txtPromoCodeDiscount.setText((Integer.parseInt(amountPromo)) + "% " + activity.getResources().getString(R.string.discount));
        }

        setChargesToTextView();
    }

    private void setChargesToTextView() {
        // No positive fare before discount means there is nothing to show, so both charge views
        // are hidden.
        if (estimateFareWithOutDiscount <= 0) {
            txtEstimatedCharges.setVisibility(View.GONE);
            txtEstimatedChargesText.setVisibility(View.GONE);
        } else {
            // Surge text is hidden first and shown again only when surge applies above 1 with a
            // non-empty message, so it never outlives an earlier estimate.
            txtSurgePrice.setVisibility(View.GONE);
            if (isAirportFixedFareApplied) {
                txtEstimatedChargesText.setText(activity.getString(R.string.msg_airport_fixed_fare));
                txtEstimatedCharges.setText(
                        (activity.getResources().getString(R.string.fixed_fare) + ": "
                                + currencyValue + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareWithDiscount)));
            } else {

                // This branch reads estimateFareResponseModel, which must be non-null whenever a
                // fare is drawn without the airport fixed fare.
                if (estimateFareResponseModel.isSurgePriceApplied() && estimateFareResponseModel.getSurgePrice() > 1) {
                    if (!TextUtils.isEmpty(surgeMessage)) {
                        txtSurgePrice.setVisibility(View.VISIBLE);
                        txtSurgePrice.setText("" + surgeMessage);
                    } else {
                        txtSurgePrice.setVisibility(View.GONE);
                    }
                }


                txtEstimatedChargesText.setText(activity.getString(R.string.charges_warning));
                txtEstimatedCharges
                        .setText((activity.getResources().getString(R.string.estimated_charges) + ": "
                                + currencyValue + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareWithDiscount)
                                + "(" + getString(R.string.fare_calculator_approx) + ")"));
            }
        }
    }

    /**
     * The promo-free version of setChargesToTextView, used after a promo is removed. It leaves the
     * surge line as it is, and in the non-airport case shows the fare before discount.
     */
    private void setChargesToTextViewWithoutDiscount() {
        if (estimateFareWithOutDiscount <= 0) {
            txtEstimatedCharges.setVisibility(View.GONE);
            txtEstimatedChargesText.setVisibility(View.GONE);
        } else {
            if (isAirportFixedFareApplied) {
                txtEstimatedChargesText.setText(activity.getString(R.string.msg_airport_fixed_fare));
                txtEstimatedCharges.setText(
                        (activity.getResources().getString(R.string.fixed_fare) + ": "
                                + currencyValue + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareWithDiscount)));
            } else {
                txtEstimatedChargesText.setText(activity.getString(R.string.charges_warning));
                txtEstimatedCharges.setText(
                        (activity.getResources().getString(R.string.estimated_charges) + ": "
                                + currencyValue + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareWithOutDiscount)
                                + "(" + getString(R.string.fare_calculator_approx) + ")"));
            }
        }
    }

    @Override
    public void callPendingPaymentApiTask() {
        if (activity != null) {
            ApiCallAsyncTask pendingPaymentApiCallAsyncTask = AsyncTaskForRequest.getPendingPaymentApiTask(activity,
                    new PendingPaymentApiCallResult());
            pendingPaymentApiCallAsyncTask.setProgressBarVisible(true);
            pendingPaymentApiCallAsyncTask.execute(pendingPaymentApiCallAsyncTask);
        }
    }

    private class PendingPaymentApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            // An HTML page in place of JSON is treated as a server error and only shows a toast.
            if (json.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
            } else {
                Gson gson = new Gson();
                TripInvoiceModel invoiceModel = (gson.fromJson(json, TripInvoiceModel.class));
                // Only an invoice whose tour id is non-empty and not "-1" moves the passenger to
                // pending payment; anything else stays on this screen.
                if (invoiceModel != null && !TextUtils.isEmpty(invoiceModel.getTourId())
                        && !invoiceModel.getTourId().trim().equals("-1")) {
                    goToPendingPayment(json);
                }
            }
        }
    }

    private void goToPendingPayment(String json) {
        // Clear the activity stack before going to pending payment
        if (activity != null) {
            // This screen is taken out of ApplicationController.activityStack before
            // clearActivityStack runs.
            ApplicationController.activityStack.remove(activity);
            clearActivityStack();
        }

        Bundle bundle = new Bundle();
        // The raw invoice JSON is handed on under TRIP_INVOICE_DATA.
        bundle.putString("TRIP_INVOICE_DATA", json);
        switchToActivity(activity, PendingPaymentActivity.class, bundle);
    }

    private class ApplyPromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A promo needs a valid destination first, then a non-blank code.
            if (!isValidDestination()) {
                displayToastMessage(getString(R.string.select_destination_promocode));
            } else if (etPromoCode.getText() == null
                    || etPromoCode.getText().toString().trim().equals("")) {
                displayToastMessage(getString(R.string.please_enter_promo_code));
            } else {
                // No separate promo call is made: the estimate is requested again with the code in
                // the field, and EstimateFareApiCallResult decides whether it applied.
                callEstimateFareApi();
                hideKeyboard(rltApplyPromoCode);
            }
        }
    }

    private class RemovePromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Clears every piece of promo state, the local model and the server values alike, so
            // neither booking nor local fare keeps a discount.
            etPromoCode.setText("");
            txtPromoCodeValue.setText("");
            rltPromoCodeApplied.setVisibility(View.GONE);
            rltApplyPromoCode.setVisibility(View.VISIBLE);
            promoCodeResponseModel = null;
            promoCodeValue = null;
            promoCodeId = null;
            isPromoCodeApplied = false;
            discountAmount = 0;
            // With no promo, the booked fare equals the fare before discount.
            estimateFareWithDiscount = estimateFareWithOutDiscount;
            setChargesToTextViewWithoutDiscount();
        }
    }

    private class BookingConfirmOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Every confirm tap re-runs the full validation and model build in bookCar.
            bookCar();
        }
    }

    private class PromoCodeAPIResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            // Nothing happens for a null answer or a missing activity.
            if (json != null && activity != null) {
                if (json.contains("<!DOCTYPE html><html><head>")) {

                    displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                } else {
                    PromoCodeResponseModel promoCodeTempModel = new Gson().fromJson(json, PromoCodeResponseModel.class);
                    // A parsed answer without a promo code counts as an invalid code: a long toast
                    // is shown and the field is cleared.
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

    private class CancelPopupDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Declining closes the dialog and the whole screen. Nothing happens if the dialog is
            // no longer showing.
            if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
                twoButtonActionDialog.dismiss();
                finish();
            }
        }
    }

    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            if (json != null) {
                // An HTML page in place of JSON is treated as a server error.
                if (json.contains("<!DOCTYPE html><html><head>")) {
                    displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                } else {
                    BookingResponseModel messageModel = responseParser.getBookingResponseModel(json);
                    // A failed request or an error answer has already shown its message and gives no model.
                    if (messageModel == null) {
                        return;
                    }

                    // Success with a tour id means the ride was booked: the socket is started,
                    // broadcasts go out, the job flags are reset, the tour id is saved in both
                    // places, and the screen closes.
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
                        } else if (messageModel.isSurgePriceApplied() && messageModel.getSurgePrice() > 1) {
                            bookACarModel.setSurgePriceApplied(messageModel.isSurgePriceApplied());
                            bookACarModel.setSurgePriceId(messageModel.getSurgePriceId());
                            bookACarModel.setSurgePrice(messageModel.getSurgePrice());
                            showActionDialog(messageModel.getMessages(), false,
                                    activity.getString(R.string.yes),
                                    activity.getString(R.string.no), new okListener(), new CancelPopupDialogListener());
                        }

                    } else if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                        // A business error disconnects the socket. The pending-payment and
                        // airport-fare status codes open non-cancelable dialogs whose actions
                        // DialogDelegate turns into a pending payment check or a fresh estimate;
                        // any other code shows a cancelable dialog.
                        SocketHelper.getInstance(activity).dissconnectSocket();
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


    private class EstimateFareApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            if (json != null) {
                // An HTML page in place of JSON shows a generic toast and leaves all fields
                // unchanged.
                if (json.contains("<!DOCTYPE html><html><head>")) {
                    if (activity != null) {
                        displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                    }
                } else {
                    Logger.debug("response Json" + json);
                    MessageModel errorModel = responseParser.getErrorModel(json);

                    // A missing error model or a SUCCESS type counts as success. Only then is the
                    // estimate parsed and copied into fields, and a null parse leaves the screen
                    // unchanged.
                    if (errorModel == null || errorModel.getType().trim().equalsIgnoreCase("SUCCESS")) {
                        estimateFareResponseModel = responseParser.getEstimateFareResponseModel(json);

                        if (estimateFareResponseModel != null) {
                            txtEstimatedCharges.setVisibility(View.VISIBLE);
                            txtEstimatedChargesText.setVisibility(View.VISIBLE);
                            // Every later step reads these copies, so they must be set before any
                            // charge or promo method runs.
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

                            // An unpaid earlier trip sends the passenger to pending payment, and
                            // the new charges are not drawn.
                            if (!isPaymentPaid) {
                                callPendingPaymentApiTask();
                            } else {
                                if (isPromoCodeApplied) {
                                    applyPromocode();
                                } else {
                                    // The server echoed a promo code but did not apply it, so the
                                    // code was invalid: charges are drawn without it and the field
                                    // is cleared.
                                    if (!isPromoCodeApplied && !TextUtils.isEmpty(promoCodeValue)) {
                                        setChargesToTextView();
                                        displayLongToastMessage(activity.getString(R.string.invalid_promo_code));
                                        etPromoCode.setText("");
                                    } else {
                                        setChargesToTextView();
                                    }
                                }
                            }
                        }
                    } else {
                        // For ERROR-TECHNICAL the first server message is shown; any other error
                        // shows a generic toast. Both clear the destination through
                        // invalidDestination.
                        if (errorModel != null && errorModel.getType() != null &&
                                errorModel.getType().equalsIgnoreCase("ERROR-TECHNICAL")) {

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
    }

    private void invalidDestination() {
        // Nulling the estimate makes bookCar stop early until a new estimate succeeds.
        estimateFareResponseModel = null;
        etPromoCode.setText("");
        txtPromoCodeValue.setText("");
        txtDestinationValue.setText("");

        // An empty address makes isValidDestination false even though the coordinates keep their
        // old values.
        destinationAddress = "";

        txtEstimatedCharges.setVisibility(View.GONE);
        txtEstimatedChargesText.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.GONE);
        rltApplyPromoCode.setVisibility(View.VISIBLE);
    }

    private boolean isValidDestination() {
        // Valid means a non-null address that is neither empty nor one of the not-defined or
        // unknown-location strings, with both coordinates non-zero. A place exactly on the equator
        // or the prime meridian therefore counts as invalid.
        return destinationAddress != null && !destinationAddress.equalsIgnoreCase("")
                && !destinationAddress.equalsIgnoreCase(getString(R.string.not_defined))
                && !destinationAddress.equalsIgnoreCase(getString(R.string.unknown_location))
                && destinationLat != 0d && destinationLong != 0d;
    }

    private class DestinationSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the map picker for a destination; its answer returns as RESULT_GET_DESTINATION
            // and reaches setDestination.
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);

            currentLat = ApplicationController.PASSENGER_CURRENT_LAT;
            currentLong = ApplicationController.PASSENGER_CURRENT_LNG;

            // Only the latitude is checked for null; when it is null, both coordinates start at
            // 0.0.
            if (currentLat == null) {

                currentLong = 0.0d;
                currentLat = 0.0d;
            }
            i.putExtra("IS_DESTINATION", true);
            i.putExtra("IS_FROM_FARE_CALCULATOR", false);
            i.putExtra("latitude", currentLat);
            i.putExtra("longitude", currentLong);
            // The pickup is passed along as well as the current position.
            i.putExtra("pickup_latitude", pickUpLatitude);
            i.putExtra("pickup_longitude", pickUpLongitude);
            i.putExtra("pickup_place", pickUpPlace);
            activity.startActivityForResult(i, AppConstants.RESULT_GET_DESTINATION);
        }
    }

    private class rbtnCardOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Sets the same mode and checks that onCardFlowSelected sets again, then shows the
            // card views.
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
            // Cash needs no extra views, so this only switches the mode and hides them.
            onCashFlowSelected();
        }
    }

    private class rbtnWalletOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Wallet mode hides the card views and shows the balance that setData or
            // PassengerRatingApiResult wrote.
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

    private class addDestinationLocationListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Only a valid destination can be saved or removed as a favourite.
            if (!isValidDestination()) {
                displayToastMessage(getString(R.string.please_select_destination_location));
                return;
            }

            // An id from the favourites list or from an earlier add means the place is already
            // saved, so the tap offers removal.
            if (destinationLocationId != null && destinationLocationId.length() > 0) {
                showUnfavouriteConfirmDialog();
            } else {

                // A new favourite starts from the current destination with an empty place id.
                // isSource = false sends the result to the destination row.
                addLocationModel = new AddLocationModel();
                addLocationModel.setFavouriteAddress(destinationAddress);
                addLocationModel.setFavouriteLatitude(destinationLat);
                addLocationModel.setFavouriteLongitude(destinationLong);
                addLocationModel.setFavouritePlaceId("");
                isSource = false;

                addUpdateLocationDialog = new AddUpdateLocationDialog(activity, "ADD", addLocationModel);
                addUpdateLocationDialog.show();
            }
        }
    }

    public void addLocation(AddLocationModel addLocationModel) {
        // Forwards a filled AddLocationModel to the add-location API task.
        AddLocationApiTask(addLocationModel);

    }

    private void AddLocationApiTask(AddLocationModel addLocationModel) {
        ApiCallAsyncTask addLocationApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(
                activity, new ConfirmBookingActivity.AddLocationApiCallResult(),
                addLocationModel);
        // A progress message is shown while the save runs, and the answer goes to
        // AddLocationApiCallResult.
        addLocationApiCallAsyncTask.setProgressBarMessage(getString(R.string.please_wait));
        addLocationApiCallAsyncTask.execute(addLocationApiCallAsyncTask);
    }

    private void deleteLocationsApiCall(String locationId, String action) {
        // The action string decides which row deleteLocationsApiResult resets: "source" for
        // pickup, anything else for destination.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, locationId, new deleteLocationsApiResult(action));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            // A null parse result changes nothing. The nickname shown is read from the same
            // addLocationModel field that was handed to the dialog.
            AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(json);
            if (addLocationResponseModel != null) {
                if (isSource) {
                    txtPickup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav, 0, 0, 0);
                    // The row shows the nickname in bold above the address, and the saved id marks
                    // the pickup as a favourite.
                    txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    pickupLocationId = addLocationResponseModel.getFavouriteLocationsId();
                } else {
                    txtDestination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav, 0, 0, 0);
                    txtDestinationValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    // Storing the id makes the next tap on the destination label offer removal.
                    destinationLocationId = addLocationResponseModel.getFavouriteLocationsId();
                }
            }
        }
    }


    private class favLocationIconClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The pick comes back as FAV_LOCATION_REQUEST_CODE and is handled by
            // favLocationProcessing.
            Intent intent = new Intent(activity, LocationListActivity.class);
            activity.startActivityForResult(intent, AppConstants.FAV_LOCATION_REQUEST_CODE);
        }
    }

    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
        /**
         * action holds the string passed to deleteLocationsApiCall.
         */
        String action;

        deleteLocationsApiResult(String action) {
            this.action = action;
        }

        @Override
        public void apiCallResult(String json) {
            MessageModel messageModel = responseParser.getSuccessModel(json);

            if (messageModel != null) {
                // The first server message is shown in a long toast.
                Toast.makeText(activity, messageModel.getMessages()[0], Toast.LENGTH_LONG).show();
                if (action.equalsIgnoreCase("source")) {
                    pickupLocationId = "";
                    txtPickup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav_top, 0, 0, 0);
                } else {
                    destinationLocationId = "";
                    txtDestination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav_top, 0, 0, 0);
                    // The plain address replaces the bold nickname text that the favourite showed.
                    txtDestinationValue.setText(destinationAddress);
                }
            }
        }
    }

    private void favLocationProcessing(Intent intent) {
        if (activity != null) {
            // Without a LocationJson extra nothing changes.
            if (intent.hasExtra("LocationJson")) {
                String locationJson = intent.getStringExtra("LocationJson");
                // The picked favourite is parsed with Gson, and its coordinates, id and address
                // become the destination.
                FavouriteLocationModel addLocationModel = new Gson().fromJson(locationJson, FavouriteLocationModel.class);

                txtDestinationValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + addLocationModel.getFavouriteAddress()));
                txtDestination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav, 0, 0, 0);

                destinationLat = addLocationModel.getFavouriteLatitude();
                destinationLong = addLocationModel.getFavouriteLongitude();
                // A set id marks this destination as a favourite, so the destination label offers
                // removal.
                destinationLocationId = addLocationModel.getFavouriteLocationsId();
                destinationAddress = addLocationModel.getFavouriteAddress();

                //calculate fare.
                callEstimateFareApi();

            }
        }
    }

    private void resetFavouriteLocation() {
        // An empty id and the plain icon mark the destination as not a favourite.
        destinationLocationId = "";
        txtDestination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav_top, 0, 0, 0);
    }

    private void showUnfavouriteConfirmDialog() {
        // A yes/no removal prompt the passenger can't cancel; yes deletes the current destination
        // favourite.
        twoButtonActionDialog = new TwoButtonActionDialog(
                activity, activity.getResources().getString(R.string.yes),
                getString(R.string.no), getString(R.string.confirm_unfav_location_msg),
                new ConfirmBookingActivity.OkDialogListener(), new ConfirmBookingActivity.CancelDialogListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    private class OkDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            dismissTwoButtonDialog();
            // The dialog is closed first, then the current destinationLocationId is deleted with
            // action "destination".
            deleteLocationsApiCall(destinationLocationId, "destination");
        }
    }

    private class CancelDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissTwoButtonDialog();
        }
    }

    private void dismissTwoButtonDialog() {
        // Closes only the latest two-button dialog, and only if it is still showing.
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
            twoButtonActionDialog.dismiss();
        }
    }

    /*CalculateRoute api call*/
    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            Gson gson = new Gson();
            // Any parse error, null field or empty list throws and is swallowed, so a bad route
            // answer just leaves the fare unchanged.
            try {
                DistanceResponseModel responseModel = gson.fromJson(json
                        , DistanceResponseModel.class);
                // A ZERO_RESULTS or INVALID_REQUEST status, or an empty or ZERO_RESULTS status on
                // the first element, shows an error toast and skips the fare.
                if (responseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS")
                        || responseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    displayToastMessage(activity.getResources().getString(R.string.error_occured));
                } else if (responseModel.getRows().get(0).getElements().get(0).getStatus() == null
                        || responseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                    displayToastMessage(activity.getResources().getString(R.string.error_occured));
                } else {

                    // Every pass reads the distance from the first element and adds that element's
                    // duration: elements of 600 s and 300 s add 10 + 5 = 15 minutes.
                    for (int i = 0; i < responseModel.getRows().get(0).getElements().size(); i++) {
                        distanceInMts = responseModel.getRows().get(0).getElements().get(0).getDistance().getValue();
                        double durationInSeconds = responseModel.getRows().get(0).getElements().get(i).getDuration().getValue();
                        durationInMinute = durationInMinute + (durationInSeconds / 60);
                    }
                    // Runs only after distance and duration are set, since calculateFare reads
                    // both.
                    calculateFare();
                }

            } catch (Exception ex) {
                //do nothing.
            }
        }
    }
}
