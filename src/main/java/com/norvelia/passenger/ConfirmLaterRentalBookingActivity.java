/*
 * Runs the screen where a passenger confirms a scheduled rental booking. It reads the pickup
 * point, car type and rental package from the launching intent. It then lets the passenger pick a
 * destination, a pickup date and time, a payment mode and a promo code, and finally posts the
 * booking. Choosing a destination goes out to a picker screen and comes back through
 * onActivityResult into setDestination, which asks the server for a fare estimate.
 * EstimateFareApiCallResult then fills the shared fare and promo fields that the display methods
 * and bookCar read. Promo state can come from either the estimate answer or a separate promo-code
 * request, and bookCar prefers the promo-code request's model. A booking answer that reports surge
 * pricing asks for confirmation and resends the same bookACarModel.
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
import com.norvelia.dialogs.RentalDateTimeDialog;
import com.norvelia.dialogs.TwoButtonActionDialog;
import com.norvelia.model.BookACarModel;
import com.norvelia.model.BookingResponseModel;
import com.norvelia.model.CarWiseRentalFareModel;
import com.norvelia.model.CreditModel;
import com.norvelia.model.DriverLocationModel;
import com.norvelia.model.FareDetailModel;
import com.norvelia.model.MessageModel;
import com.norvelia.model.MinMaxTimeModel;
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
 * Every network call made here completes in a nested ApiCallAsyncTaskDelegate class, and those
 * callbacks change the fields below, so the fields' values depend on which answers have already
 * arrived.
 */
public class ConfirmLaterRentalBookingActivity extends AbstractFragmentActivity {

    private static final int BRAIN_TREE_GATEWAY_REQUEST_CODE = 8976;
    private Activity activity;
    private TextView txtCarType, txtCarTypeHeader, txtPickup, txtDestination, txtPickupValue, txtDestinationValue, txtEstimatedCharges, txtPromoCode, txtEstimatedChargesText, txtSurgePrice;
    /**
     * Set only by applyPromocode(PromoCodeResponseModel) and cleared by the remove-promo click.
     * While it is non-null, calculateFare recomputes the discount through it, and bookCar sends
     * its id and discount in preference to the estimate's promo data.
     */
    private PromoCodeResponseModel promoCodeResponseModel;
    private RadioButton rbtnCard, rbtnCash, rbtnWallet;
    private EditText etPromoCode, etDateTime;
    private Button btnApplyPromoCode, btnConfirm;
    private RelativeLayout rltApplyPromoCode, rltPromoCodeApplied, rltCarType;
    private LinearLayout lnLayoutDestination;
    /**
     * Null until a successful estimate answer arrives, and reset to null by invalidDestination.
     * applyPromocode() and the surge check in setChargesToTextView read it without a null check,
     * so they must only run after an estimate has been parsed.
     */
    private EstimateFareResponseModel estimateFareResponseModel;
    /**
     * The booking-task field is also reused by callPromoCodeApi, so it holds whichever of those
     * two requests was started last.
     */
    private ApiCallAsyncTask bookACarApiCallAsyncTask, apiCallAsyncTaskCalculateRoute, apiCallAsyncTaskEstimateFare;
    private Double pickUpLatitude, pickUpLongitude;
    private ImageView imgRemovePromoCode, imgCarType;
    private String pickUpPlace, carId, destinationAddress, promoCodeId, promoCodeValue, dateTimeVal;
    private Double driverLat = 0.0, driverLng = 0.0;
    private Double currentLat = 0.0, currentLong = 0.0;
    /**
     * A destination of 0.0/0.0 means none has been chosen; callEstimateFareApi then sends null
     * destination coordinates.
     */
    private Double destinationLat = 0.0, destinationLong = 0.0;
    /**
     * paymentModeSelected holds one of the AppConstants PAYMENT_ values and is sent with the
     * booking. walletBalance is a whole number because the stored credit string is cast to int.
     */
    private int paymentModeSelected, walletBalance;
    private Bundle bundle;
    private BookACarModel bookACarModel;
    /**
     * isPromoCodeApplied and isPaymentPaid are copied from the estimate answer. A false
     * isPaymentPaid sends the passenger to the pending-payment lookup instead of showing charges.
     */
    private boolean isPromoCodeApplied, isPaymentPaid;
    private TextView txtAddCard, txtCardNumber, txtEditCard, txtCarTypeValue, txtWalletBalance, txtPromoCodeValue, txtPromoCodeDiscount;
    private View view, viewEditCard, viewLineBelowCarType;
    private TwoButtonActionDialog twoButtonActionDialog;
    private NumberFormat formatter;
    private String currencyValue;
    private DecimalFormat decimalFormat;
    /**
     * What this holds depends on the path that set it last. It is the raw discount from the
     * estimate answer, an amount computed in applyPromocode(PromoCodeResponseModel) (a fixed value
     * or a percentage of totalFareWithDiscount), or 0 after the promo is removed.
     */
    private double discountAmount = 0;
    private double distanceInMts;
    private double durationInMinute;
    private double totalFare;
    private double distanceInKM;
    private double totalFareWithDiscount;
    private double mInitialFare, mPerMinute, mPerKm, mFreeDistance, mMinimumFare, mBookingFee, mDiscount, mCancellationCharges;
    private double distanceInMeters;
    /**
     * Both figures come straight from the estimate answer. A no-discount figure of zero or less
     * hides the estimated-charges lines entirely.
     */
    private double estimateFareWithDiscount;
    private double estimateFareWithOutDiscount;
    private double estimateChargesWithoutPromo;
    private TextView txtPkgDes, txtAddTimeVal, txtAddChargeVal, txtPkgDesVal, txtRentalOutstationMsg;
    private String rentalPackageId;
    /**
     * bookCar needs all three rental ids to be non-empty. If any one is missing, confirming does
     * nothing and shows no message.
     */
    private String rentalMultiCityRegionId, rentalMulticityCountryId;
    private Double receiverLat, receiverLng;
    private CarWiseRentalFareModel carWiseRentalFareModel;
    /**
     * Stays null until MinMaxTimeApiCallResult stores a parsed model; until then tapping the date
     * field opens no picker.
     */
    private MinMaxTimeModel minMaxTimeModel;
    /**
     * Sent with the booking only when non-empty. For car id "5", the values "1" and "2" choose the
     * transmission label in setCarTypes.
     */
    private String transmissionType;
    private DialogDelegate dialogDelegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_later_rental_booking);

        activity = this;
        // US symbols keep the decimal separator a dot whatever the device locale, so for example
        // 12.5 formats as "12.50".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("0.00", otherSymbols);
        decimalFormat.setMaximumFractionDigits(2);
        // Taken again in onResume so a formatter changed while this screen was in the background
        // is picked up.
        formatter = ApplicationController.getNumberFormatter();
        dialogDelegate = new DialogDelegate();
        initUI();
        setListeners();
        getIntentData();
        setData();
        setStatusBar();

        // With no car id, the car icon and label keep their layout defaults, but the min/max time
        // request below is still sent with that id.
        if (!TextUtils.isEmpty(carId)) {
            setCarTypes(carId);
        }
        callMinMaxTimeApiTask();
    }

    private void setListeners() {
        // All three destination views open the same picker, each through its own listener
        // instance.
        lnLayoutDestination.setOnClickListener(new DestinationSelectListener());
        txtDestination.setOnClickListener(new DestinationSelectListener());
        txtDestinationValue.setOnClickListener(new DestinationSelectListener());

        btnApplyPromoCode.setOnClickListener(new ApplyPromoCodeClickListener());
        imgRemovePromoCode.setOnClickListener(new RemovePromoCodeClickListener());
        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
        rbtnCard.setOnClickListener(new rbtnCardOnClickListener());
        rbtnCash.setOnClickListener(new rbtnCashOnClickListener());
        rbtnWallet.setOnClickListener(new rbtnWalletOnClickListener());
        etDateTime.setOnClickListener(new dateTimeInputListener());
    }


    /**
     * The pickup text is shown as given. The destination text starts empty and is filled only
     * through setDestination.
     */
    private void setData() {
        txtPickupValue.setText(pickUpPlace);
        txtDestinationValue.setText("");

        // The stored credit is parsed as a double and then cast to int, which truncates toward
        // zero: "57.9" shows as 57. A null or empty value shows 0, and a non-numeric value makes
        // parseDouble throw.
        if (appPreferenceManager.getCreditBalance() != null && !appPreferenceManager.getCreditBalance().equalsIgnoreCase("")) {
            int tempBal = (int) Double.parseDouble(appPreferenceManager.getCreditBalance());
            walletBalance = tempBal;
        } else {
            walletBalance = 0;
        }
        txtWalletBalance.setText(getString(R.string.currency_name) + " " + walletBalance);
    }

    /**
     * Shows the cash choice by checking only the cash button and hiding every card and wallet
     * view. initUI also calls this to set cash as the starting mode.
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
     * With a stored card number, the formatted number and the edit link are shown and add-card is
     * hidden; without one, only add-card is shown. INVISIBLE rather than GONE keeps the hidden
     * views' space in the layout.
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
     * The launching intent must carry extras, with pickUpLatitude and pickUpLongitude stored as
     * numeric strings. A missing bundle or coordinate makes this method throw before the screen is
     * usable.
     */
    private void getIntentData() {
        bundle = getIntent().getExtras();
        pickUpPlace = bundle.getString("pickUpPlace");
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));
        // Driver and current positions default to 0.0 when absent. The destination listener later
        // overwrites the current position from ApplicationController.
        driverLat = bundle.getDouble("driverLocationLat", 0.0);
        driverLng = bundle.getDouble("driverLocationLng", 0.0);
        currentLat = bundle.getDouble("currentLatForDestScreen", 0.0);
        currentLong = bundle.getDouble("currentLngForDestScreen", 0.0);
        carId = bundle.getString("carId");
        rentalMulticityCountryId = bundle.getString("rentalMulticityCountryId");
        rentalMultiCityRegionId = bundle.getString("rentalMultiCityRegionId");
        rentalPackageId = bundle.getString("rentalPackageId");
        String rentalPackageType = bundle.getString("rentalPackageType");

        // The rental package arrives as JSON text and is parsed with Gson. The package views are
        // filled only when parsing yields a model.
        String packageJson = bundle.getString("carWiseRentalFareModel");
        if(bundle.containsKey("transmissionType")){
            transmissionType = bundle.getString("transmissionType");
        }
        carWiseRentalFareModel = new Gson().fromJson(packageJson, CarWiseRentalFareModel.class);
        if(carWiseRentalFareModel != null){
            setRentalPackageDetails();
        }

        // Only a package type of "1" (trimmed, case-insensitive) reveals the outstation message;
        // any other value leaves it as the layout sets it.
        if(! TextUtils.isEmpty(rentalPackageType) && rentalPackageType.trim().equalsIgnoreCase("1")){
            txtRentalOutstationMsg.setVisibility(View.VISIBLE);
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

        txtSurgePrice = (TextView) findViewById(R.id.txt_surge_price);
        etDateTime = (EditText) findViewById(R.id.et_date_time_value);

        txtPkgDes = (TextView) findViewById(R.id.txt_pkg_desc);
        txtAddTimeVal = (TextView) findViewById(R.id.txt_add_time_value);
        txtAddChargeVal = (TextView) findViewById(R.id.txt_add_dis_value);
        txtPkgDesVal = (TextView) findViewById(R.id.txt_pkg_desc_value);
        txtRentalOutstationMsg = (TextView) findViewById(R.id.txt_rental_outstation_msg);

        // Cash is made the default both here and inside onCashFlowSelected, so every cash-related
        // view state matches before any listener can fire.
        rbtnCash.setSelected(true);
        rbtnCash.setChecked(true);
        paymentModeSelected = AppConstants.PAYMENT_CASH;
        onCashFlowSelected();
        txtHeader.setText(activity.getResources().getString(R.string.confirm_booking));
        txtNotificationCount.setVisibility(View.GONE);
        txtEstimatedCharges.setVisibility(View.GONE);
        txtEstimatedChargesText.setVisibility(View.GONE);
    }

    private void fareCalculator() {
    }

    /**
     * Called with the picker's result. The same-place check compares address text, not
     * coordinates, so two different spellings of the same place both pass. A different address is
     * shown and triggers a new fare estimate.
     */
    public void setDestination(Double lat, Double lng, String address) {
        destinationLat = lat;
        destinationLong = lng;
        destinationAddress = address;
        // Choosing the pickup address as the destination is rejected and cleared, and no estimate
        // is requested.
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

    private void calculateEstimatedCharges() {
        totalFare = 0;
        distanceInKM = 0;
        durationInMinute = 0;
        distanceInKM = 0;
        totalFare = 0;
        calculateRoute(pickUpLatitude, pickUpLongitude, destinationLat, destinationLong);
    }

    /**
     * Resets the totals before starting the asynchronous distance request. The answer arrives in
     * RouteCalculateApiCallResult, which fills distanceInMts and durationInMinute and then calls
     * calculateFare.
     */
    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng, Double calcRouteDestLat, Double calcRouteDestLng) {
        distanceInKM = 0;
        totalFare = 0;
        totalFareWithDiscount = 0;
        apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(calcRouteSrcLat, calcRouteSrcLng, calcRouteDestLat, calcRouteDestLng, activity, new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);
    }

    /**
     * Free distance is taken off the route in meters and clamped at zero, then converted to km.
     * For example, 8000 m with 2000 m free gives 6 km. With initial 50, booking fee 10, 12 per km
     * and 2 per minute over 15 minutes, that is 50 + 10 + 72 + 30 = 162. A minimum fare of 100
     * leaves 162, while a minimum of 200 would raise it to 200.
     */
    private void calculateFare() {
        double tempDistanceMeters = distanceInMts;
        distanceInKM = 0.0;
        if (mFreeDistance > 0.0) {
            tempDistanceMeters = tempDistanceMeters - mFreeDistance;
            if (tempDistanceMeters < 0.0) {
                tempDistanceMeters = 0.0;
            }
        }
        distanceInKM += (tempDistanceMeters / 1000.0);
        totalFare = mInitialFare + mBookingFee + (distanceInKM * mPerKm) + (durationInMinute * mPerMinute);
        if (totalFare < mMinimumFare) {
            totalFareWithDiscount = mMinimumFare;
        } else {
            totalFareWithDiscount = totalFare;
        }
        estimateChargesWithoutPromo = totalFareWithDiscount;
        // With a promo model from the promo-code request, the discount is recomputed against the
        // new total instead of only refreshing the charges text.
        if (promoCodeResponseModel == null)
            setChargesToTextView();
        else
            applyPromocode(promoCodeResponseModel);
    }

    @Override
    public void onResume() {
        super.onResume();
        formatter = ApplicationController.getNumberFormatter();
    }

    /**
     * Checks the date first, then the three rental ids, and only then builds a new BookACarModel
     * from the current screen state. A blank date shows a dialog whose empty action makes the
     * delegate do nothing.
     */
    private void bookCar() {

        if(etDateTime.getText().toString() != null && etDateTime.getText().toString().trim().equalsIgnoreCase("")){
            showDialog(getString(R.string.enter_time), "", true);
        }else if(! TextUtils.isEmpty(rentalPackageId) && ! TextUtils.isEmpty(rentalMultiCityRegionId) && ! TextUtils.isEmpty(rentalMulticityCountryId)){
            bookACarModel = new BookACarModel();
            bookACarModel.setCarTypeId(carId);
            bookACarModel.setSourceAddress(pickUpPlace);
            bookACarModel.setsLatitude("" + pickUpLatitude);
            bookACarModel.setsLongitude("" + pickUpLongitude);
            bookACarModel.setDestinationAddress(destinationAddress);
            bookACarModel.setdLatitude("" + destinationLat);
            bookACarModel.setdLongitude("" + destinationLong);
            bookACarModel.setPaymentType(paymentModeSelected);
            bookACarModel.setRideLaterPickupTimeLogs(dateTimeVal);
            // Promo data from the promo-code request wins. The estimate answer's promo is used
            // only when the server marked it applied and returned a non-empty id.
            if (promoCodeResponseModel != null && promoCodeResponseModel.getPromoCodeId() != null) {
                bookACarModel.setPromoCodeApplied(true);
                bookACarModel.setPromoCodeId(promoCodeResponseModel.getPromoCodeId());
                bookACarModel.setPromoDiscount(promoCodeResponseModel.getDiscount());
            } else if (isPromoCodeApplied && estimateFareResponseModel != null && !TextUtils.isEmpty(promoCodeId)) {
                bookACarModel.setPromoCodeApplied(true);
                bookACarModel.setPromoCodeId(promoCodeId);
                bookACarModel.setPromoDiscount(discountAmount);
            }
            String distance = "";
            // The charge sent is the package base fare rather than any estimate, and the distance
            // is always the formatted value of zero. Any exception thrown here is swallowed, so
            // distance can stay empty and the request still goes out.
            try {
                bookACarModel.setMulticityCityRegionId(rentalMultiCityRegionId);
                bookACarModel.setMulticityCountryId(rentalMulticityCountryId);
                if (carWiseRentalFareModel != null) {
                    bookACarModel.setCharges("" + carWiseRentalFareModel.getBaseFare());
                }
                bookACarModel.setRentalBooking(true);
                bookACarModel.setRentalPackageId(rentalPackageId);
                distance = CommonUtils.formatFigureToTwoPlaces(0.0);
                bookACarModel.setDistance("" + distance);
            } catch (Exception e) {
            }

            if(transmissionType != null && ! transmissionType.isEmpty()){
                bookACarModel.setTransmissionTypeId(transmissionType);
            }

            // Stores the same distance string locally before the request is sent.
            appPreferenceManager.setTripDistance("" + distance);
            callBookACarApi();
        }
    }

    /**
     * Uses the shared dialogDelegate and an empty action, so closing the dialog triggers nothing.
     * Cancelable is set after show and applies to the open dialog.
     */
    private void showDialog(String message) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, "", dialogDelegate);
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(true);
    }

    /**
     * Used both by bookCar and by the surge confirmation, which resends whatever bookACarModel was
     * last built. The socket is initialised right after the task is started, before its answer
     * arrives.
     */
    private void callBookACarApi() {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarLaterApiTask(bookACarModel, activity, new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * Stores the task in the booking-task field and also initialises the socket, the same way
     * callBookACarApi does.
     */
    private void callPromoCodeApi(PromoCodeModel promoCodeModel) {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getPromoCodeApiTask(promoCodeModel, activity, new PromoCodeAPIResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * Mode 2 treats the discount as a fixed amount; any other mode treats it as a percentage of
     * totalFareWithDiscount, so 10 on a 200 fare gives 20. The label rounds the discount to a
     * whole number with half-even rounding, so 12.5 shows as 12. This method updates only the
     * promo panel and discountAmount, not the estimated-charges text.
     */
    private void applyPromocode(PromoCodeResponseModel promoCodeTempModel) {
        promoCodeResponseModel = promoCodeTempModel;
        rltApplyPromoCode.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.VISIBLE);
        txtPromoCodeValue.setText("" + promoCodeResponseModel.getPromoCode());
        DecimalFormatSymbols otherSymbolsPromo = new DecimalFormatSymbols(Locale.US);
        otherSymbolsPromo.setDecimalSeparator('.');
        DecimalFormat decimalFormatPromo = new DecimalFormat("0", otherSymbolsPromo);
        String amountPromo = decimalFormatPromo.format(promoCodeTempModel.getDiscount());

        if (promoCodeTempModel.getMode() == 2) {
            discountAmount = promoCodeTempModel.getDiscount();
            txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name) + " " + amountPromo + " " + activity.getResources().getString(R.string.discount));
        } else {
            discountAmount = totalFareWithDiscount * promoCodeTempModel.getDiscount() / 100.0;
            txtPromoCodeDiscount.setText(Integer.parseInt(amountPromo) + "% " + activity.getResources().getString(R.string.discount));
        }
    }

    /**
     * Broadcasts a booking payload whose driver position is -1.0/-1.0, whose source is the pickup
     * point and whose status is "new", serialized to JSON under PASSENGER_CURRENT_BOOKING_JSON.
     */
    private void sendPassengerBookingBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.samplecabs.passengers.PassengerCurrentBookingBrodcast");
        DriverLocationModel driverLocationModel = new DriverLocationModel();
        driverLocationModel.setLatitude(-1.0);
        driverLocationModel.setLongitude(-1.0);
        driverLocationModel.setSlatitude(pickUpLatitude);
        driverLocationModel.setSlongitude(pickUpLongitude);
        driverLocationModel.setStatus("new");
        intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON", new Gson().toJson(driverLocationModel));
        activity.sendBroadcast(intent);
    }

    /**
     * Broadcasts the action alone, with no extras.
     */
    private void sendPassengerRequestInProgressBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.samplecabs.passengers.RequestProcessBroadcastReceiver");
        activity.sendBroadcast(intent);
    }

    /**
     * The action string goes to the dialog together with a new DialogDelegate, whose
     * setCommunication reacts only to "pending payment".
     */
    private void showDialog(String message, String action, boolean cancelable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    /**
     * Each new two-button dialog replaces twoButtonActionDialog, which dismissDialog and
     * cancelDialogListener act on.
     */
    private void showActionDialog(String message, boolean cancelable, String okMsg, String cancelMsg, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, okMsg, cancelMsg, message, okListener, cancelListener);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(cancelable);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case AppConstants.RESULT_GET_DESTINATION:
                    setDestination(data.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0),
                            data.getStringExtra("ADDRESS"));
                    break;
                case AppConstants.LOW_CREDIT_UPDATE:
                    creditApiCall();
                    break;
            }
        }
    }


    /**
     * The answer is parsed as a CreditModel by PassengerRatingApiResult, despite that class's
     * name.
     */
    private void creditApiCall() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, new PassengerRatingApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * A non-empty car type list is saved to preferences. An empty or unparseable list opens the
     * retry dialog, whose retry button requests a fare estimate.
     */
    public void callCarFareApiTask() {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity, new CarFareApiCallResult());
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.please_wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * Yes resends the current bookACarModel through okListener; no closes this screen through
     * cancelDialogListener.
     */
    private void showDialog(boolean cancelable) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.yes), getString(R.string.no), getString(R.string.confirm_booking_msg), new okListener(), new cancelDialogListener());
        twoButtonActionDialog.setCancelable(cancelable);
        twoButtonActionDialog.show();
    }


    /**
     * Not cancelable, so the passenger must choose between retrying the fare estimate and going
     * back.
     */
    private void showDialog() {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.retry), getString(R.string.go_back), getString(R.string.fare_fetch_err_msg), new retryListener(), new goBackListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    /**
     * Only the most recently created two-button dialog can be dismissed here, because each new one
     * overwrites the field.
     */
    private void dismissDialog() {
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing())
            twoButtonActionDialog.dismiss();
    }

    /**
     * The trimmed id picks the icon and label. For "5" the header becomes the service-type text,
     * and the label is set only for transmission "1" or "2". Any other id leaves the icon and
     * label as the layout sets them.
     */
    private void setCarTypes(String carId) {

        if (carId.trim().equals("5")) {
            imgCarType.setImageResource(R.drawable.img_booking_vehicle_type_1);
            txtCarType.setText(activity.getString(R.string.service_type));
            if("1".equalsIgnoreCase(transmissionType)){
                txtCarTypeValue.setText(getString(R.string.cartype_1_auto_transmission));
            }else if("2".equalsIgnoreCase(transmissionType)){
                txtCarTypeValue.setText(getString(R.string.cartype_1_non_auto_transmission));
            }
        } else if (carId.trim().equals("2")) {
            imgCarType.setImageResource(R.drawable.img_booking_vehicle_type_2);
            txtCarTypeValue.setText(getString(R.string.cartype_2));
        } else if (carId.trim().equals("3")) {
            imgCarType.setImageResource(R.drawable.img_booking_vehicle_type_3);
            txtCarTypeValue.setText(getString(R.string.cartype_3));
        }else if (carId.trim().equals("4")) {
            imgCarType.setImageResource(R.drawable.img_booking_vehicle_type_4);
            txtCarTypeValue.setText(getString(R.string.cartype_4));
        }
    }

    /**
     * A trimmed, non-empty promo code from the edit field goes with the request so the server can
     * apply it; otherwise an empty code is sent. With no destination chosen, null coordinates are
     * sent.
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
        if (destinationLat == 0.0 && destinationLong == 0.0) {
            estimateFareRequestModel.setdLatitude(null);
            estimateFareRequestModel.setdLongitude(null);
        } else {
            estimateFareRequestModel.setdLatitude(String.valueOf(destinationLat));
            estimateFareRequestModel.setdLongitude(String.valueOf(destinationLong));
        }
        apiCallAsyncTaskEstimateFare = AsyncTaskForRequest.getEstimateFareApiTask(estimateFareRequestModel, activity, new EstimateFareApiCallResult(), true);
        apiCallAsyncTaskEstimateFare.execute(apiCallAsyncTaskEstimateFare);
    }

    /**
     * Shows the promo returned by the estimate answer and then refreshes the charges. A string
     * mode of "2" gets the currency symbol from the answer; for a percentage, the whole-number
     * text is parsed back into an int for the label.
     */
    private void applyPromocode() {
        rltApplyPromoCode.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.VISIBLE);
        txtPromoCodeValue.setText("" + promoCodeValue);
        DecimalFormatSymbols otherSymbolsPromo = new DecimalFormatSymbols(Locale.US);
        otherSymbolsPromo.setDecimalSeparator('.');
        DecimalFormat decimalFormatPromo = new DecimalFormat("0", otherSymbolsPromo);
        String amountPromo = decimalFormatPromo.format(discountAmount);
        // mode "2" is a fixed amount, anything else a percentage
        if (estimateFareResponseModel.getMode().equalsIgnoreCase("2")) {
            txtPromoCodeDiscount.setText(estimateFareResponseModel.getCurrencySymbol() + " " + amountPromo + " " + activity.getResources().getString(R.string.discount));
        } else {
            txtPromoCodeDiscount.setText(Integer.parseInt(amountPromo) + "% " + activity.getResources().getString(R.string.discount));
        }
        setChargesToTextView();
    }

    /**
     * The no-discount figure decides whether any charge is shown, but the discounted figure is
     * what gets displayed. The surge label appears only when surge is applied and above 1, for
     * example 1.5, and otherwise stays hidden. This method never sets the charge lines visible;
     * the estimate answer does that first.
     */
    private void setChargesToTextView() {
        if (estimateFareWithOutDiscount <= 0) {
            txtEstimatedCharges.setVisibility(View.GONE);
            txtEstimatedChargesText.setVisibility(View.GONE);
        } else {
            txtSurgePrice.setVisibility(View.GONE);
            if (estimateFareResponseModel.isSurgePriceApplied() && estimateFareResponseModel.getSurgePrice() > 1) {
                txtSurgePrice.setVisibility(View.VISIBLE);
                txtSurgePrice.setText(String.format(activity.getString(R.string.x_surge_applied), "" + estimateFareResponseModel.getSurgePrice()));
            }
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.estimated_charges) + ": " + currencyValue + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareWithDiscount) + "(" + getString(R.string.fare_calculator_approx) + ")");
        }
    }

    /**
     * Used after the promo is removed. It shows the undiscounted estimate and leaves the surge
     * label as it was.
     */
    private void setChargesToTextViewWithoutDiscount() {
        if (estimateFareWithOutDiscount <= 0) {
            txtEstimatedCharges.setVisibility(View.GONE);
            txtEstimatedChargesText.setVisibility(View.GONE);
        } else {
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.estimated_charges) + ": " + currencyValue + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareWithOutDiscount) + "(" + getString(R.string.fare_calculator_approx) + ")");
        }
    }

    @Override
    public void callPendingPaymentApiTask() {
        if (activity != null) {
            ApiCallAsyncTask pendingPaymentApiCallAsyncTask = AsyncTaskForRequest.getPendingPaymentApiTask(activity, new PendingPaymentApiCallResult());
            pendingPaymentApiCallAsyncTask.setProgressBarVisible(true);
            pendingPaymentApiCallAsyncTask.execute(pendingPaymentApiCallAsyncTask);
        }
    }

    /**
     * Removes this screen from the application's activity list and clears the stack, then opens
     * the pending-payment screen with the invoice JSON under TRIP_INVOICE_DATA.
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


    private class PendingPaymentApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            if (json.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
            } else {
                Gson gson = new Gson();
                TripInvoiceModel invoiceModel = gson.fromJson(json, TripInvoiceModel.class);
                if (invoiceModel != null && !TextUtils.isEmpty(invoiceModel.getTourId()) && !invoiceModel.getTourId().trim().equals("-1")){
                    goToPendingPayment(json);
                }
            }

        }
    }


    private class CarFareApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            ArrayList<FareDetailModel> carTypeList = responseParser.getCarTypeList(json);
            if (carTypeList == null || carTypeList.size() == 0)
                showDialog();
            else {
                appPreferenceManager.setCarTypeData(json);
                fareCalculator();
            }
        }
    }


    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {

            Gson gson = new Gson();
            try {
                DistanceResponseModel responseModel = gson.fromJson(json, DistanceResponseModel.class);

                if (responseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") || responseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    displayToastMessage(activity.getResources().getString(R.string.error_occured));
                } else {
                    if (responseModel.getRows().get(0).getElements().get(0).getStatus() == null || responseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                        displayToastMessage(activity.getResources().getString(R.string.error_occured));
                    } else {
                        // Each element's duration is added to durationInMinute, so 1260 seconds
                        // adds 21 minutes. The distance is read from the first element on every
                        // pass.
                        for (int i = 0; i < responseModel.getRows().get(0).getElements().size(); i++) {
                            distanceInMts = responseModel.getRows().get(0).getElements().get(0).getDistance().getValue();
                            double durationInSeconds = responseModel.getRows().get(0).getElements().get(i).getDuration().getValue();
                            double minutes = durationInSeconds / 60;
                            durationInMinute = durationInMinute + minutes;
                        }
                        calculateFare();
                    }
                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * Resets the estimate and promo display after the server rejects a destination. destinationLat
     * and destinationLong keep the values that were set.
     */
    private void invalidDestination(){
        estimateFareResponseModel = null;
        etPromoCode.setText("");
        txtPromoCodeValue.setText("");
        txtDestinationValue.setText("");
        destinationAddress ="";
        txtEstimatedCharges.setVisibility(View.GONE);
        txtEstimatedChargesText.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.GONE);
        rltApplyPromoCode.setVisibility(View.VISIBLE);
    }

    private class EstimateFareApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            if (json != null) {
                if (json.contains("<!DOCTYPE html><html><head>")) {
                    if (activity != null) {
                        displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                    }
                } else {

                    Logger.debug("response Json" + json);
                    MessageModel errorModel = responseParser.getErrorModel(json);

                    if (errorModel != null && !errorModel.getType().trim().equalsIgnoreCase("SUCCESS")) {

                        if (errorModel != null && errorModel.getType() != null && errorModel.getType().equalsIgnoreCase("ERROR-TECHNICAL")) {
                            displayLongToastMessage(errorModel.getMessages()[0]);
                            invalidDestination();
                        } else if (activity != null) {
                            displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                            invalidDestination();
                        }

                    } else {
                        // Every promo and fare field is overwritten from the answer, replacing
                        // state left by earlier estimates.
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

                            // An unpaid earlier trip starts the pending-payment lookup and skips
                            // the charge and promo display, even though the charge lines were just
                            // made visible.
                            if (!isPaymentPaid) {
                                callPendingPaymentApiTask();
                            } else {
                                if (isPromoCodeApplied) {
                                    applyPromocode();
                                } else {
                                    // A code that was sent but not applied by the server shows the
                                    // charges, reports the code as invalid and clears the field.
                                    if (!isPromoCodeApplied && !TextUtils.isEmpty(promoCodeValue)){
                                        setChargesToTextView();
                                        displayLongToastMessage(activity.getString(R.string.invalid_promo_code));
                                        etPromoCode.setText("");
                                    }else {
                                        setChargesToTextView();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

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
                        // Leaves the screen open and unchanged.
                        return;
                    }
                    if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                        if (!TextUtils.isEmpty(messageModel.getTourId())) {
                            displayToastMessage(messageModel.getMessages());
                            ApplicationController.IS_RIDE_LATER_BOOKING = true;
                            setResult(RESULT_OK);
                            finish();
                        }else if (messageModel.isSurgePriceApplied() && messageModel.getSurgePrice() > 1) {
                            bookACarModel.setSurgePriceApplied(messageModel.isSurgePriceApplied());
                            bookACarModel.setSurgePriceId(messageModel.getSurgePriceId());
                            bookACarModel.setSurgePrice(messageModel.getSurgePrice());
                            showActionDialog(messageModel.getMessages(), false, activity.getString(R.string.yes), activity.getString(R.string.no), new okListener(), new cancelDialogListener());
                        }
                    } else if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                        SocketHelper.getInstance(activity).dissconnectSocket();
                        // The pending-payment status uses a non-cancelable dialog whose "pending
                        // payment" action leads, through DialogDelegate, to the pending-payment
                        // lookup.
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

    private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            CreditModel creditModel = new Gson().fromJson(json, CreditModel.class);
            if (creditModel != null) {
                appPreferenceManager.setCreditDetailsData(json);
                int balTemp = (int) Math.ceil(creditModel.getCredit());
                appPreferenceManager.setCreditBalance("" + balTemp);
                txtWalletBalance.setText(getString(R.string.currency_name) + " " + balTemp);
                Intent intent = new Intent();
                intent.setAction("com.samplecabs.passengers.CreditUpdateBrodcast");
                sendBroadcast(intent);
            }
        }
    }

    private class rbtnCashOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Resets paymentModeSelected to cash and hides all card and wallet views.
            onCashFlowSelected();
        }
    }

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


    private class BookingConfirmOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            bookCar();
        }
    }

    private class DestinationSelectListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            currentLat = ApplicationController.PASSENGER_CURRENT_LAT;
            currentLong = ApplicationController.PASSENGER_CURRENT_LNG;
            if(currentLat ==null)
            {
                currentLong = 0.0;
                currentLat = 0.0;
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
            ConfirmLaterRentalBookingActivity.this.onBackPressed();
        }
    }

    private class okListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismissDialog();
            callBookACarApi();
        }
    }

    private class cancelDialogListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
                twoButtonActionDialog.dismiss();
                finish();
            }
        }
    }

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

    private class dateTimeInputListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if(minMaxTimeModel !=null){
                RentalDateTimeDialog dateTimeDialog = new RentalDateTimeDialog(activity, minMaxTimeModel);
                dateTimeDialog.show();
            }
        }
    }

    /**
     * The displayed text is also what bookCar sends as the pickup time; the server-format argument
     * is not stored.
     */
    public void setDateTime(String dateTime, String dateTimeServer){
        etDateTime.setText(dateTime);
        dateTimeVal = dateTime;
    }

    /**
     * Package time and distance are shown, joined by a space, only when both are non-empty. The
     * three fares are always formatted with the formatted_fare string resource, which throws if
     * the package model is null.
     */
    public void setRentalPackageDetails(){
        String rentalHours = carWiseRentalFareModel.getPackageTime();
        String rentalKM = carWiseRentalFareModel.getPackageDistance();
        if(!TextUtils.isEmpty(rentalHours) && !TextUtils.isEmpty(rentalKM)) {
            txtPkgDes.setText(rentalHours + " " + rentalKM);
        }
        txtPkgDesVal.setText(String.format(activity.getString(R.string.formatted_fare),carWiseRentalFareModel.getBaseFare()));
        txtAddChargeVal.setText(String.format(activity.getString(R.string.formatted_fare),carWiseRentalFareModel.getAdditionalPerKmFare()));
        txtAddTimeVal.setText(String.format(activity.getString(R.string.formatted_fare),carWiseRentalFareModel.getAdditionalPerMinuteFare()));
    }

    /**
     * Sent with the current carId, and its answer fills minMaxTimeModel through
     * MinMaxTimeApiCallResult.
     */
    public void callMinMaxTimeApiTask() {
        ApiCallAsyncTask minMaxTimeApiCallAsyncTask = AsyncTaskForRequest.getRentalMinMaxTimeApiTask(activity, new MinMaxTimeApiCallResult(),carId);
        minMaxTimeApiCallAsyncTask.execute(minMaxTimeApiCallAsyncTask);
    }

    private class MinMaxTimeApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            if (json.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
            } else {
                MinMaxTimeModel tempModel = responseParser.getTimeModel(json);
                if(tempModel == null){
                    displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                }else{
                    minMaxTimeModel = tempModel;
                }
            }
        }
    }

    /**
     * Receives the action string of dialogs built with it; only "pending payment" leads to the
     * pending-payment lookup, and every other message is ignored.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String message) {
            if (message.equals("pending payment")) {
                callPendingPaymentApiTask();
            }
        }
    }

}
