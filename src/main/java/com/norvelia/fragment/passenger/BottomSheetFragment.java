/*
 * Shows a bottom sheet where a passenger confirms a ride. It reads pickup, drop, car type and
 * optional transmission type from the fragment arguments, then fetches the wallet credit and a
 * server fare estimate. The passenger picks cash, card or wallet and can apply or remove a promo
 * code, then books. onViewCreated runs a fixed chain (view lookup, argument parsing, listeners,
 * data copy, then two asynchronous calls), and the estimate callback fills the shared fields that
 * bookCar reads later, so booking depends on that answer having arrived. Server replies are routed
 * through dialogs whose action strings DialogDelegate turns into a pending-payment fetch or a new
 * estimate. A successful booking is recorded in ApplicationController statics and preferences.
 */
package com.norvelia.fragment.passenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.dao.DbHelper;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.CommonMessageDialog;
import com.norvelia.dialogs.TwoButtonActionDialog;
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
import com.norvelia.models.ElementModel;
import com.norvelia.models.EstimateFareRequestModel;
import com.norvelia.models.EstimateFareResponseModel;
import com.norvelia.models.RowsModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.networking.ResponseParser;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.passenger.PendingPaymentActivity;
import com.norvelia.socket.SocketHelper;
import com.norvelia.utils.AlertDialogMessage;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Bottom sheet that holds all booking state in its own fields, shared between the click listeners
 * and the asynchronous result callbacks declared as inner classes below.
 */
public class BottomSheetFragment extends BottomSheetDialogFragment {

    private Bundle bundle;
    private Activity activity;
    private Button btnConfirm;
    private Spinner spnCarTypes;
    protected ResponseParser responseParser;
    protected AppPreferenceManager appPreferenceManager;
    /**
     * Boxed copies of the drop coordinates, filled by setData from the primitive destiLatitude and
     * destiLongitude, so they are not null once setData has run; isValidDestination unboxes them
     * to compare with 0.
     */
    private Double destinationLat, destinationLng;
    private TextView txtFare;
    private String txtSourceAddress;
    private String txtDestinationAddress;
    private BookACarModel bookACarModel;
    /**
     * Card widgets are hidden and made unclickable by initID, and kept hidden by the cash and
     * wallet listeners.
     */
    private TextView txtAddCard,txtEditCard;
    private TextView txtCardNumber;
    private TextView txtWalletBalance;

    public AppPreferenceManager getAppPreferenceManager() {
        return appPreferenceManager;
    }

    /**
     * The three payment radio buttons are checked and unchecked by hand in each click listener, so
     * exactly one stays checked after any click.
     */
    private RadioButton rbtnCash,rbtnCard,rbtnWallet;
    private ApiCallAsyncTask bookACarApiCallAsyncTask;
    private CommonMessageDialog commonMessageDialog;
    /**
     * Pickup coordinates parsed from the string arguments; setData copies them into pickUpLat and
     * pickUpLng, which the estimate and booking requests send.
     */
    private Double pickUpLatitude,pickUpLongitude;
    private double destiLatitude,destiLongitude;
    /**
     * Fare parameters for the chosen car type, written by setFareParameters from an estimate reply
     * or by setViews from cached car type data.
     */
    private double mBookingFee, mInitialFare, mPerKm, mPerMinute, mDiscount, mCancellationCharges,mFreeDistance;
    private Double driverLat, driverLng,pickUpLat,pickUpLng;
    private ImageView ivCarType;
    private String carId;
    private double distanceInMeters;
    private double distanceInKM;
    /**
     * Receiver for trip status broadcasts; it is created and registered only by
     * registerBroadcastreceiversTripStatus.
     */
    private PassengerCurrentBookingStatusBroadcastReceiver passengerCurrentBookingStatusBroadcastReceiver;
    private IntentFilter passengerCurrentBookingStatusIntentFilter;
    private DialogDelegate dialogDelegate;
    private DialogCommunicationDelegate dialogCommunicationDelegate;
    private String pickUpPlace, dropPlace;
    private String surgeMessage;
    /**
     * Holds one of the AppConstants PAYMENT_ values; it starts as cash in initID and is sent as
     * the payment type with the booking.
     */
    private int paymentModeSelected;
    private TwoButtonActionDialog twoButtonActionDialog;
    /**
     * Whole-number wallet balance shown in txtWalletBalance; setData truncates the stored credit
     * to get it.
     */
    private int walletBalance;
    private Button btnApplyPromoCode;
    private EditText etPromoCode;
    /**
     * Copied from the estimate reply; true means the server accepted the promo code typed in
     * etPromoCode.
     */
    private boolean isPromoCodeApplied;
    private RelativeLayout rltPromoCodeApplied;
    private RelativeLayout rltApplyPromoCode;
    private Button btnCalculateFare;
    private TextView txtPromoCodeDiscount;
    private TextView txtPromoCodeValue;
    private boolean isPaymentPaid;
    private String promoCodeId;
    private String promoCodeValue;
    /**
     * Promo discount from the estimate reply, or one computed in
     * applyPromocode(PromoCodeResponseModel); it is reset to 0 when the promo is removed.
     */
    private double discountAmount = 0.00;
    private View viewEditCard;
    private String destination = "";
    private ImageView imgRemovePromoCode;
    /**
     * Client-side fare totals: calculateRoute sets them to 0, and
     * applyPromocode(PromoCodeResponseModel) subtracts its discount from totalFareWithDiscount.
     */
    private double totalFare,totalFareWithDiscount;
    /**
     * Server estimates: the discounted value is sent as the booking charges, the undiscounted one
     * is shown; removing a promo copies the undiscounted value into the discounted one.
     */
    private double estimateFareWithOutDiscount,estimateFareWithDiscount;
    private String currencyValue;
    private PromoCodeResponseModel promoCodeResponseModel;
    private Double currentLatitude = 0.0;
    private Double currentLongitude = 0.0;
    private String pickUpLocation = "";
    /**
     * These three action strings are given to CommonMessageDialog by the status receiver and
     * compared again in DialogCommunicationDelegate, so the two sides must use the same values.
     */
    private String PASSENGER_ENDED = "PASSENGER_ENDED";
    private String PASSENGER_STARTED = "PASSENGER_STARTED";
    private String PASSENGER_CANCELLED = "PASSENGER_CANCELLED";
    private TextView txtNoServiceAvailable;
    private RelativeLayout rltLayoutFareParametersMain;
    private double durationInMinute;
    private double distanceInMts;
    private String transmissionType;
    /**
     * Last parsed estimate reply; bookCar refuses to book while it is still null.
     */
    private EstimateFareResponseModel estimateFareResponseModel;
    private TextView txtEstimatedCharges;
    private TextView txtSurgePrice;
    private TextView txtEstimatedChargesText;
    /**
     * Shared by the estimate, promo code and service check calls, so it always points at the one
     * started most recently.
     */
    private ApiCallAsyncTask apiCallAsyncTaskEstimateFare;
    /**
     * Set from the estimate reply; when true, the booking carries the airport flag and the airport
     * booking type.
     */
    private boolean isAirportFixedFareApplied;
    private String airportBookingType;
    private ApiCallAsyncTask apiCallAsyncTaskCalculateRoute;


    /**
     * The fragment receives all its input through the arguments bundle read in getIntentData, not
     * through constructor parameters.
     */
    public BottomSheetFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates with attachToRoot false because the dialog host adds the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_bottom_sheet_dialog, container, false);

        return v;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The order of calls matters: initID must find the views first, getIntentData then replaces
     * the default carId, setData needs both the views and the parsed arguments, and
     * callEstimateFareApi reads etPromoCode and the coordinates that setData copied.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        appPreferenceManager = new AppPreferenceManager(getActivity());
        responseParser = new ResponseParser(getActivity());
        DbHelper.init(getActivity().getApplicationContext());
        dialogDelegate = new DialogDelegate();
        initID();
        getIntentData();
        setListeners();
        setStatusBar();
        setData();
        creditApiCall();
        callEstimateFareApi();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Looks views up through getView(), so it works only after onCreateView has returned. It also
     * sets the starting state: cash checked, card and wallet widgets hidden, promo-applied panel
     * hidden.
     */
    private void initID() {
        btnConfirm = (Button) getView().findViewById(R.id.btn_confirm_booking);
        txtWalletBalance = (TextView) getView().findViewById(R.id.txt_wallet_balance);
        txtWalletBalance.setVisibility(View.GONE);
        viewEditCard = (View) getView().findViewById(R.id.view_line_below_edit);
        viewEditCard.setVisibility(View.GONE);
        txtAddCard = (TextView) getView().findViewById(R.id.txt_add_card);
        txtCardNumber = (TextView) getView().findViewById(R.id.txt_card_number);
        txtCardNumber.setVisibility(View.GONE);
        rbtnCard = (RadioButton) getView().findViewById(R.id.rb_card);
        rbtnCash = (RadioButton) getView().findViewById(R.id.rb_cash);
        rbtnWallet = (RadioButton) getView().findViewById(R.id.rb_wallet);
        imgRemovePromoCode = (ImageView) getView().findViewById(R.id.img_remove_promo_code);
        txtPromoCodeDiscount = (TextView) getView().findViewById(R.id.txt_promo_code_discount);
        etPromoCode = (EditText) getView().findViewById(R.id.et_promo_code);
        btnApplyPromoCode = (Button) getView().findViewById(R.id.btn_apply);
        rltPromoCodeApplied = (RelativeLayout) getView().findViewById(R.id.rlt_promo_code);
        rltPromoCodeApplied.setVisibility(View.GONE);
        rltApplyPromoCode = (RelativeLayout) getView().findViewById(R.id.rlt_apply_promo_code);
        txtPromoCodeValue = (TextView) getView().findViewById(R.id.txt_promo_code_value);
        txtEstimatedCharges = (TextView) getView().findViewById(R.id.txt_estimated_charges);
        txtEstimatedCharges.setTypeface(txtEstimatedCharges.getTypeface(), Typeface.BOLD);
        txtSurgePrice = (TextView) getView().findViewById(R.id.txt_surge_price);
        txtEstimatedChargesText = (TextView) getView().findViewById(R.id.txt_estimated_charges_text);
        txtNoServiceAvailable = (TextView) getView().findViewById(R.id.txt_no_service_available);
        rltLayoutFareParametersMain = (RelativeLayout) getView().findViewById(R.id.rlt_layout_fare_parameters_main);
        // This default of "5" is replaced in getIntentData by the "carId" argument, which is null
        // when that key is absent.
        carId = "5";
        rbtnCash.setChecked(true);
        rbtnCard.setChecked(false);
        txtEditCard = (TextView) getView().findViewById(R.id.txt_edit_card);
        paymentModeSelected = AppConstants.PAYMENT_CASH;
        txtAddCard.setClickable(false);
        txtEditCard.setClickable(false);
        txtAddCard.setVisibility(View.GONE);
        txtEditCard.setVisibility(View.GONE);
    }

    private void setStatusBar() {

    }

    /**
     * Pickup and drop coordinates must arrive as numeric strings: Double.parseDouble throws
     * NumberFormatException on text such as "abc" and NullPointerException when the key is absent.
     * Driver coordinates arrive as doubles and fall back to 0.0.
     */
    private void getIntentData(){
        bundle = getArguments();
        pickUpPlace = bundle.getString("pickUpPlace");
        dropPlace = bundle.getString("dropPlace");
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));
        driverLat = bundle.getDouble("driverLocationLat",0.0);
        driverLng = bundle.getDouble("driverLocationLng",0.0);
        destiLatitude = Double.parseDouble(bundle.getString("DropLatitude"));
        destiLongitude = Double.parseDouble(bundle.getString("DropLongitude"));
        carId = bundle.getString("carId");
        // Read only when the key is present; otherwise transmissionType stays null and bookCar
        // leaves it out of the booking.
        if(bundle.containsKey("transmissionType")) {
            transmissionType = bundle.getString("transmissionType");
        }
    }

    /**
     * Copies the parsed arguments into the fields the estimate and booking requests read, and
     * shows the cached wallet balance until PassengerRatingApiResult replaces it.
     */
    private void setData(){
        txtSourceAddress = pickUpPlace;
        txtDestinationAddress = dropPlace;
        destinationLat = destiLatitude;
        destinationLng = destiLongitude;
        pickUpLat = pickUpLatitude;
        pickUpLng = pickUpLongitude;

        int tempBal;
        // A stored credit of "125.75" is cast to 125, dropping the fraction; a null or empty value
        // gives 0. A non-numeric value would throw from parseDouble.
        if(appPreferenceManager.getCreditBalance() != null && !appPreferenceManager.getCreditBalance().equalsIgnoreCase("")) {
            tempBal = (int) Double.parseDouble(appPreferenceManager.getCreditBalance());
            walletBalance = tempBal;
        }else {
            walletBalance = 0;
        }
        txtWalletBalance.setText(getString(R.string.currency_name)+" "+walletBalance);
    }

    /**
     * Resets to cash payment and hides every card and wallet widget, matching the starting state
     * set in initID.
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

    private void setListeners() {
        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
        rbtnCard.setOnClickListener(new rbtnCardOnClickListener());
        rbtnCash.setOnClickListener(new rbtnCashOnClickListener());
        rbtnWallet.setOnClickListener(new rbtnWalletOnClickListener());
        btnApplyPromoCode.setOnClickListener(new ApplyPromoCodeClickListener());
        imgRemovePromoCode.setOnClickListener(new RemovePromoCodeClickListener());
    }

    /**
     * Checks three gates in turn: a usable destination, an estimate reply, and a region id plus
     * country id in that reply. When the ids are empty, the method does nothing and shows no
     * message. Otherwise it fills a new BookACarModel from the sheet's fields, then either asks
     * the passenger to confirm a surge or posts the booking at once.
     */
    private void bookCar() {
            if(!isValidDestination()) {
                showDialog(getString(R.string.dest_enter_req), "", true);
            }else if (estimateFareResponseModel == null){
                Toast.makeText(activity, "Empty", Toast.LENGTH_SHORT).show();
            } else if (!TextUtils.isEmpty(estimateFareResponseModel.getMulticityCityRegionId()) && !TextUtils.isEmpty(estimateFareResponseModel.getMulticityCountryId())) {
               bookACarModel = new BookACarModel();
               bookACarModel.setCarTypeId(carId);
               bookACarModel.setSourceAddress(txtSourceAddress);
               // The coordinates are sent as strings built by concatenation; for example 12.5
               // becomes "12.5".
               bookACarModel.setsLatitude("" + pickUpLat);
               bookACarModel.setsLongitude("" + pickUpLng);
               bookACarModel.setDestinationAddress(txtDestinationAddress);
               bookACarModel.setdLatitude("" + destinationLat);
               bookACarModel.setdLongitude("" + destinationLng);
               bookACarModel.setPaymentType(paymentModeSelected);


               // Promo fields are attached only when the stored estimate carries a promo code id;
               // their values are the fields copied by EstimateFareApiCallResult or cleared by
               // RemovePromoCodeClickListener.
               if (estimateFareResponseModel!=null && estimateFareResponseModel.getPromoCodeId() != null) {
                   bookACarModel.setPromoCodeApplied(isPromoCodeApplied);
                   bookACarModel.setPromoCodeId(promoCodeId);
                   bookACarModel.setPromoDiscount(discountAmount);
               }


               // Surge data is attached whenever the estimate names a surge id, whatever the
               // multiplier value is.
               if(!TextUtils.isEmpty(estimateFareResponseModel.getSurgePriceId())){
                   bookACarModel.setSurgePriceApplied(estimateFareResponseModel.isSurgePriceApplied());
                   bookACarModel.setSurgePriceId(estimateFareResponseModel.getSurgePriceId());
                   bookACarModel.setSurgePrice(estimateFareResponseModel.getSurgePrice());
               }

               String distance = "";
               // If any call in this block throws, the rest of its setters are skipped and
               // distance stays "", which is then stored as the trip distance below.
               try {
                   bookACarModel.setMulticityCityRegionId(estimateFareResponseModel.getMulticityCityRegionId())  ;
                   bookACarModel.setMulticityCountryId(estimateFareResponseModel.getMulticityCountryId());
                   // The discounted server estimate is sent as the charges, rounded to two places;
                   // for example 152.456 becomes "152.46".
                   bookACarModel.setCharges("" + CommonUtils.formatFigureToTwoPlaces(estimateFareWithDiscount));
                   distance = CommonUtils.formatFigureToTwoPlaces(distanceInMeters);
                   bookACarModel.setDistance("" + distance);
               } catch (Exception e) {
               }
               if(transmissionType != null && !transmissionType.isEmpty()){
                   bookACarModel.setTransmissionTypeId(transmissionType);
               }
               if (isAirportFixedFareApplied) {
                   bookACarModel.setAirportFixedFareApplied(isAirportFixedFareApplied);
                   bookACarModel.setAirportBookingType(airportBookingType);
               }
               appPreferenceManager.setTripDistance("" + distance);
               // A multiplier above 1, such as 1.5, needs confirmation: Yes runs okListener, which
               // books, and No runs CancelPopupDialogListener. A multiplier of exactly 1 books
               // directly.
               if (estimateFareResponseModel.isSurgePriceApplied() && estimateFareResponseModel.getSurgePrice() > 1) {
                   if (!TextUtils.isEmpty(surgeMessage)) {
                       // The server's surge message is preferred; without one, a fallback text is
                       // built from the multiplier, for example "1.5".
                       showActionDialog(surgeMessage + " " + activity.getString(R.string.msg_confirm_book), false, activity.getString(R.string.yes), activity.getString(R.string.no), new okListener(), new CancelPopupDialogListener());
                   } else {
                       showActionDialog(String.format(activity.getString(R.string.msg_x_surge_applied), "" + estimateFareResponseModel.getSurgePrice()), false, activity.getString(R.string.yes), activity.getString(R.string.no), new okListener(), new CancelPopupDialogListener());
                   }
               } else {
                   callBookACarApi();
               }

           }
    }

    /**
     * The action string is handed to the dialog together with a new DialogDelegate, whose
     * setCommunication reacts to "pending payment" and "AIRPORT_FARE"; an empty action leads to no
     * follow-up call.
     */
    private void showDialog(String message, String action, boolean cancelable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    /**
     * Stores the dialog in twoButtonActionDialog so that dismissDialog and
     * CancelPopupDialogListener can close it; each call replaces the reference held before.
     */
    private void showActionDialog(String message, boolean cancelable, String okMsg, String cancelMsg, View.OnClickListener positiveClickListener, View.OnClickListener negitiveClickListener) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, okMsg, cancelMsg,message, positiveClickListener, negitiveClickListener);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(cancelable);
    }

    /**
     * Same as the three-argument version but always cancelable, with no action, and using the
     * DialogDelegate created in onViewCreated.
     */
    private void showDialog(String message) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, "", dialogDelegate);
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(true);
    }

    /**
     * Retry / go back prompt for a failed fare fetch; it is not cancelable, so the passenger must
     * press one of the two buttons, handled by retryListener and goBackListener.
     */
    private void showDialog() {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.retry), getString(R.string.go_back), getString(R.string.fare_fetch_err_msg), new retryListener(), new goBackListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    /**
     * Safe to call when no two-button dialog was ever shown or it is already closed.
     */
    private void dismissDialog() {
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing())
            twoButtonActionDialog.dismiss();
    }

    /**
     * Sends the bookACarModel built by bookCar; okListener also reuses it after BookACarApiResult
     * has updated its surge fields. The socket is started at the same time as the request.
     */
    private void callBookACarApi() {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarApiTask(bookACarModel, getActivity(), new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(getActivity()).initSocketHelper();

    }

    /**
     * Announces a new booking: status "new", pickup coordinates as given, and driver latitude and
     * longitude set to -1. The status receiver in this class listens on the same action, but "new"
     * matches none of its branches.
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
        getActivity().sendBroadcast(intent);
    }

    /**
     * Carries no extras; listeners learn only that a request is in progress.
     */
    private void sendPassengerRequestInProgressBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.example.passengers.RequestProcessBroadcastReceiver");
        getActivity().sendBroadcast(intent);
    }

    /**
     * Hides both charge labels when the undiscounted estimate is 0 or less. For an airport fixed
     * fare it shows the discounted value; otherwise it shows the undiscounted value marked as
     * approximate. It is called after a promo removal has made both values equal.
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
                txtEstimatedCharges.setText(activity.getResources().getString(R.string.estimated_charges) + ": " + currencyValue + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareWithOutDiscount)+ "("+getString(R.string.fare_calculator_approx)+")");
            }
        }
    }

    /**
     * The credit reply is handled by PassengerRatingApiResult, which stores the balance and
     * updates the wallet label.
     */
    private void creditApiCall(){
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, new PassengerRatingApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Parses the cached car type JSON and copies the fare parameters of each entry whose id
     * matches carId case-insensitively; if several entries match, the last one wins.
     */
    private void setViews() {
        String json = appPreferenceManager.getCarTypeData();
        Logger.debug(json);
        ArrayList<FareDetailModel> fareDetailModel = responseParser.getCarTypeList(json);

        // True exactly when the list is non-null and not empty.
        if(fareDetailModel != null && (fareDetailModel == null || fareDetailModel.size() != 0)){
            for (FareDetailModel carTypeModel : fareDetailModel) {
                if (carTypeModel.getCarTypeId().equalsIgnoreCase("" + carId)) {
                    mInitialFare = carTypeModel.getInitialFare();
                    mPerKm = carTypeModel.getPerKmFare();
                    mPerMinute = carTypeModel.getPerMinuteFare();
                    mDiscount = carTypeModel.getDiscount();
                    mCancellationCharges = carTypeModel.getCancellationCharges();
                    mFreeDistance = carTypeModel.getFreeDistance();
                    mBookingFee = carTypeModel.getBookingFees();
                    Logger.debug(carTypeModel.getInitialFare() + ":::" + carTypeModel.getCarTypeId() + ":::" + carTypeModel.getPerKmFare());
                }
            }
        }
    }

    /**
     * Copies fare parameters from a server estimate into the m fields, overwriting any values that
     * setViews had set.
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
     * A destination counts as usable only if its address is non-empty, is neither of the two
     * placeholder strings, and both coordinates differ from 0. For example, latitude 0.0 with any
     * longitude fails.
     */
    private boolean isValidDestination() {

        return  txtDestinationAddress != null
                && !txtDestinationAddress.equalsIgnoreCase("")
                && !txtDestinationAddress.equalsIgnoreCase(getString(R.string.not_defined))
                && !txtDestinationAddress.equalsIgnoreCase(getString(R.string.unknown_location))
                && destinationLat != 0
                && destinationLng != 0;

    }

    /**
     * Asks the server for a fare estimate for the current route, ride-now only. A typed promo code
     * is trimmed and sent; a blank one is sent as "". The reply goes to EstimateFareApiCallResult.
     * It is called at start-up, when applying a promo, on Retry, and for the airport fare action.
     */
    private void callEstimateFareApi() {
        EstimateFareRequestModel estimateFareRequestModel = new EstimateFareRequestModel();
        if(etPromoCode.getText() != null && !etPromoCode.getText().toString().trim().equals("")) {
            estimateFareRequestModel.setPromoCode(etPromoCode.getText().toString().trim());
        }else {
            estimateFareRequestModel.setPromoCode("");
        }
        estimateFareRequestModel.setCarTypeId(carId);
        estimateFareRequestModel.setsLatitude(String.valueOf(pickUpLat));
        estimateFareRequestModel.setsLongitude(String.valueOf(pickUpLng));
        estimateFareRequestModel.setdLatitude(String.valueOf(destinationLat));
        estimateFareRequestModel.setdLongitude(String.valueOf(destinationLng));
        estimateFareRequestModel.setRideLater(false);
        apiCallAsyncTaskEstimateFare = AsyncTaskForRequest.getEstimateFareApiTask(estimateFareRequestModel, activity, new EstimateFareApiCallResult(), true);
        apiCallAsyncTaskEstimateFare.execute(apiCallAsyncTaskEstimateFare);
    }

    /**
     * Shows the promo that the server reported in its estimate. The "0" pattern with US symbols
     * rounds the discount to a whole number with no grouping: 12.6 becomes "13", and 12.5 becomes
     * "12" under the default half-even rounding.
     */
    private void applyPromocode(){
        rltApplyPromoCode.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.VISIBLE);
        txtPromoCodeValue.setText(""+promoCodeValue);
        DecimalFormatSymbols otherSymbolsp = new DecimalFormatSymbols(Locale.US);
        otherSymbolsp.setDecimalSeparator('.');
        DecimalFormat decimalFormatp= new DecimalFormat("0",otherSymbolsp);
        String amountp = decimalFormatp.format(discountAmount);

        // Mode "2" shows a currency amount such as "$ 25 discount"; any other mode shows a
        // percentage such as "10% discount".
        if(estimateFareResponseModel.getMode().equalsIgnoreCase("2")) {
            txtPromoCodeDiscount.setText(estimateFareResponseModel.getCurrencySymbol()+" "+ amountp+ " " + activity.getResources().getString(R.string.discount));
        } else {
            // parseInt cannot fail on this text, because the "0" pattern produces only digits and
            // an optional minus sign.
            txtPromoCodeDiscount.setText(Integer.parseInt(amountp) + "% " + activity.getResources().getString(R.string.discount));
        }
        setChargesToTextView(estimateFareResponseModel);
    }

    /**
     * Validates a promo code through its own endpoint; the reply goes to PromoCodeAPIResult. It
     * reuses the estimate task field, so that field then points at this call.
     */
    private void callPromoCodeApi(PromoCodeModel promoCodeModel){
        apiCallAsyncTaskEstimateFare = AsyncTaskForRequest.getPromoCodeApiTask(promoCodeModel, activity, new PromoCodeAPIResult());
        apiCallAsyncTaskEstimateFare.execute(apiCallAsyncTaskEstimateFare);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * Applies a promo on the client from a promo reply; here the mode is an int, unlike the string
     * mode in the estimate reply. It ends by calling setChargesToTextView with the stored
     * estimate, so an estimate must already have arrived.
     */
    private void applyPromocode(PromoCodeResponseModel promoCodeTempModel) {
        promoCodeResponseModel  = promoCodeTempModel;
        rltApplyPromoCode.setVisibility(View.GONE);
        rltPromoCodeApplied.setVisibility(View.VISIBLE);
        txtPromoCodeValue.setText(""+promoCodeResponseModel.getPromoCode());
        DecimalFormatSymbols otherSymbolsp = new DecimalFormatSymbols(Locale.US);
        otherSymbolsp.setDecimalSeparator('.');
        DecimalFormat decimalFormatp= new DecimalFormat("0",otherSymbolsp);
        String amountp = decimalFormatp.format(promoCodeTempModel.getDiscount());

        // Fixed mode: with totalFareWithDiscount at 200 and a discount of 25, the total becomes
        // 175 and the label shows the currency name.
        if(promoCodeTempModel.getMode() == 2) {
            discountAmount = promoCodeTempModel.getDiscount();
            totalFareWithDiscount -= discountAmount;
            txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name)+" "+ amountp+ " " + activity.getResources().getString(R.string.discount));
        } else {
            // Percent mode: a 10 percent discount on 200 gives discountAmount 20, which leaves
            // 180.
            discountAmount =  (totalFareWithDiscount*promoCodeTempModel.getDiscount())/100;
            totalFareWithDiscount -= discountAmount;
            txtPromoCodeDiscount.setText(Integer.parseInt(amountp) + "% " + activity.getResources().getString(R.string.discount));
        }
        setChargesToTextView(estimateFareResponseModel);
    }




    /**
     * Yes button of a surge confirmation: it closes the prompt, then sends the current
     * bookACarModel.
     */
    private class okListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            callBookACarApi();
        }
    }

    /**
     * No button of a surge confirmation, both before the first request and after a surge reply.
     */
    private class CancelPopupDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(twoButtonActionDialog != null && twoButtonActionDialog.isShowing()){
                // The sheet is closed only when the dialog was still showing; the booking screen
                // under it stays.
                twoButtonActionDialog.dismiss();
                dismiss();
            }
        }
    }

    /**
     * Handles the booking reply. A null body is ignored, and a body that starts as an HTML page is
     * treated as a server failure and only shown as a toast.
     */
    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            if (json != null) {
                if (json.contains("<!DOCTYPE html><html><head>")) {
                    Toast.makeText(activity, "OOPs Something went wrong try after some time", Toast.LENGTH_SHORT).show();
                } else {
                    BookingResponseModel messageModel = responseParser.getBookingResponseModel(json);
                    // A failed request or an error answer has already shown its message and gives no model.
                    if (messageModel == null) {
                        return;
                    }
                    // SUCCESS with a tour id means the ride is booked. SUCCESS without a tour id
                    // but with a surge above 1 means the server wants a surge confirmation. Any
                    // other SUCCESS reply does nothing.
                    if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                        if(!TextUtils.isEmpty(messageModel.getTourId())) {
                            Toast.makeText(activity, "" + messageModel.getMessages(), Toast.LENGTH_SHORT).show();

                            SocketHelper.getInstance(activity).initSocketHelper();

                            sendPassengerBookingBroadcast();
                            sendPassengerRequestInProgressBroadcast();
                            // Trip flags are cleared before the new tour id is stored, so status
                            // handling for this trip starts from a clean state; the id is kept
                            // both in memory and in preferences.
                            ApplicationController.IS_JOB_ACCEPTED = false;
                            ApplicationController.IS_JOB_STARTED = false;
                            ApplicationController.CURRENT_TOUR_ID = messageModel.getTourId();
                            appPreferenceManager.setTourId(messageModel.getTourId());

                            // The sheet is closed only after both broadcasts have been sent; the
                            // booking screen under it follows the trip.
                            dismiss();
                        } else if(messageModel.isSurgePriceApplied() && messageModel.getSurgePrice() > 1){
                            // The server's surge values replace those in bookACarModel, so a later
                            // Yes in the dialog resends the booking with them.
                            bookACarModel.setSurgePriceApplied(messageModel.isSurgePriceApplied());
                            bookACarModel.setSurgePriceId(messageModel.getSurgePriceId());
                            bookACarModel.setSurgePrice(messageModel.getSurgePrice());

                            showActionDialog(messageModel.getMessages(), false, activity.getString(R.string.yes), activity.getString(R.string.no), new okListener(), new CancelPopupDialogListener());
                        }
                    } else if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                        SocketHelper.getInstance(activity).dissconnectSocket();
                        if (messageModel.getStatusCode() == AppConstants.PENDING_PAYMENT_STATUS_CODE) {
                            showDialog(messageModel.getMessages(), "pending payment", false);
                        } else if (messageModel.getStatusCode() == AppConstants.AIRPORT_FARE_STATUS_CODE){
                            showDialog(messageModel.getMessages(), "AIRPORT_FARE", false);
                        } else {
                            showDialog(messageModel.getMessages(), "", true);
                        }
                    }
                }
            }
        }
    }

    private class rbtnCashOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onCashFlowSelected();
        }
    }

    /**
     * Switches the payment mode to card and checks only the card button; it does not change the
     * visibility of any card or wallet widget.
     */
    private class rbtnCardOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            paymentModeSelected = AppConstants.PAYMENT_CARD;
            rbtnCash.setChecked(false);
            rbtnCard.setChecked(true);
            rbtnWallet.setChecked(false);
        }
    }

    /**
     * Switches the payment mode to wallet and shows the balance label filled by setData or by
     * PassengerRatingApiResult, while the card widgets stay hidden.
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

    private class BookingConfirmOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            bookCar();
        }
    }

    /**
     * Follows the trip status sent as JSON. The flags are static in ApplicationController, so
     * other screens share them; statuses are compared case-insensitively, and unknown statuses
     * such as "new" are ignored.
     */
    private class PassengerCurrentBookingStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String currentBookingJson = intent.getStringExtra("PASSENGER_CURRENT_BOOKING_JSON");
            DriverLocationModel driverLocationModel = responseParser.getDriverLocationModel(currentBookingJson);
            if (driverLocationModel != null && driverLocationModel.getStatus() != null) {
                String status = driverLocationModel.getStatus();
                if (status.equalsIgnoreCase("accepted")) {
                    ApplicationController.IS_JOB_STARTED = false;
                    if (!ApplicationController.IS_JOB_ACCEPTED) {
                        ApplicationController.IS_JOB_ACCEPTED = true;
                    }
                } else if (status.equalsIgnoreCase("arrived & waiting")) {
                    if (!ApplicationController.IS_JOB_WAITING) {
                        ApplicationController.IS_JOB_ACCEPTED = false;
                        AlertDialogMessage alertDialogMessage = new AlertDialogMessage();
                        // The literal word "passengerName" in the string resource is replaced by
                        // the stored first name.
                        alertDialogMessage.showAlert(activity,activity.getResources().getString(R.string.arrived_waiting_msg).replace("passengerName",appPreferenceManager.getFirstName()),true);
                        ApplicationController.IS_JOB_WAITING = true;
                        ApplicationController.IS_WAITING_ALERT_SHOWED = true;
                    }
                } else if (status.equalsIgnoreCase("started")) {
                    ApplicationController.IS_JOB_WAITING = false;
                    if (!ApplicationController.IS_JOB_STARTED) {
                        CommonMessageDialog commonMessageDialog = new CommonMessageDialog(getActivity(), getResources().getString(R.string.no), getResources().getString(R.string.yes), getResources().getString(R.string.passenger_trip_started_msg), PASSENGER_STARTED, dialogCommunicationDelegate);
                        commonMessageDialog.show();
                        ApplicationController.IS_JOB_STARTED = true;
                    }
                } else if (status.equalsIgnoreCase("ended")) {
                    if (ApplicationController.IS_JOB_STARTED) {
                        ApplicationController.IS_JOB_ACCEPTED = false;
                        ApplicationController.IS_JOB_STARTED = false;
                        callPendingPaymentApiTask();
                    }
                } else if (status.equalsIgnoreCase("cancelled by driver")) {
                    ApplicationController.IS_JOB_ACCEPTED = false;
                    ApplicationController.IS_JOB_STARTED = false;
                    ApplicationController.IS_JOB_WAITING = false;
                    CommonMessageDialog commonMessageDialog = new CommonMessageDialog(getActivity(), getResources().getString(R.string.no), getResources().getString(R.string.yes), getResources().getString(R.string.passenger_trip_cancelled_by_driver_msg), PASSENGER_CANCELLED, dialogCommunicationDelegate);
                    commonMessageDialog.show();
                }
            }
        }
    }

    /**
     * Maps the receiver's action strings to an Intent for PassengerMenuActivity: cancelled and
     * ended set MY_BOOKING_HISTORY, started sets CURRENT_BOOKING. Unknown strings build nothing.
     */
    public class DialogCommunicationDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String message) {
            if (message.equalsIgnoreCase(PASSENGER_CANCELLED)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("MY_BOOKING_HISTORY", true);
                Intent intent = new Intent(activity, PassengerMenuActivity.class);
                intent.putExtras(bundle);
            } else if (message.equalsIgnoreCase(PASSENGER_ENDED)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("MY_BOOKING_HISTORY", true);
                Intent intent = new Intent(activity, PassengerMenuActivity.class);
                intent.putExtras(bundle);
            } else if (message.equalsIgnoreCase(PASSENGER_STARTED)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("CURRENT_BOOKING", true);
                Intent intent = new Intent(activity, PassengerMenuActivity.class);
                intent.putExtras(bundle);
            }
        }
    }

    /**
     * Matches action strings case-sensitively, unlike the other delegate; any other string,
     * including "", leads to no call.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String message) {

            if (message.equals("pending payment")) {
                callPendingPaymentApiTask();
            } else if(message.equals("AIRPORT_FARE")){
                callEstimateFareApi();
            }
        }
    }


    /**
     * Retry closes the prompt and requests a new estimate with the promo text currently typed.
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
        }
    }

    /**
     * Registers on the application context, so unregistering must use the same context; Android
     * throws IllegalArgumentException when unregistering a receiver that is not registered.
     */
    private void registerBroadcastreceiversTripStatus() {
        passengerCurrentBookingStatusBroadcastReceiver = new PassengerCurrentBookingStatusBroadcastReceiver();
        passengerCurrentBookingStatusIntentFilter = new IntentFilter("com.example.passengers.PassengerCurrentBookingBrodcast");
        getActivity().getApplicationContext().registerReceiver(passengerCurrentBookingStatusBroadcastReceiver, passengerCurrentBookingStatusIntentFilter);
    }

    private void unregisterBroadcastReceiversTripStatus() {
        getActivity().getApplicationContext().unregisterReceiver(passengerCurrentBookingStatusBroadcastReceiver);
    }

    /**
     * Handles the credit balance reply. Gson returns null for a null or empty body, and nothing
     * changes then. Otherwise the raw JSON is stored and the balance is rounded up: 125.2 becomes
     * 126, whereas setData truncates the same value to 125.
     */
    private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            CreditModel creditModel = new Gson().fromJson(json, CreditModel.class);
            if (creditModel != null) {
                appPreferenceManager.setCreditDetailsData(json);
                int balTemp = (int)Math.ceil(creditModel.getCredit());
                appPreferenceManager.setCreditBalance(balTemp+"");
                txtWalletBalance.setText(activity.getString(R.string.currency_name)+" "+balTemp);

                // Announces the credit update with a broadcast that carries no extras.
                Intent intent = new Intent();
                intent.setAction("com.example.passengers.CreditUpdateBrodcast");
                activity.sendBroadcast(intent);
            }
        }
    }

    /**
     * Reads a route reply with rows of elements. Any parse problem, such as a null status or empty
     * rows, is swallowed and changes nothing.
     */
    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            Gson gson = new Gson();
            try {
                DistanceResponseModel responseModel = gson.fromJson(json, DistanceResponseModel.class);
                if (responseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") || responseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                } else {
                    // Each element's duration in seconds is added to durationInMinute: elements of
                    // 600 s and 300 s add 10 + 5 = 15. calculateRoute does not reset this sum, so
                    // it grows across calls, while distanceInMts is always taken from element 0.
                    if (responseModel.getRows().get(0).getElements().get(0).getStatus() != null && !responseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                        for (int i = 0; i < responseModel.getRows().get(0).getElements().size(); i++) {
                            distanceInMts = responseModel.getRows().get(0).getElements().get(0).getDistance().getValue();
                            double durationInSeconds = responseModel.getRows().get(0).getElements().get(i).getDuration().getValue();
                            durationInMinute += durationInSeconds/60;
                        }
                    } else {
                        Toast.makeText(activity, "Error Occured", Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * A reply counts as a valid promo only when it parses and names a promo code; otherwise the
     * passenger sees a toast and the field is cleared.
     */
    private class PromoCodeAPIResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            if(json != null && activity != null){
                if (json.contains("<!DOCTYPE html><html><head>")) {
                    Toast.makeText(activity, "Somthing Went wrong", Toast.LENGTH_SHORT).show();
                } else {
                    Gson gson = new Gson();
                    PromoCodeResponseModel promoCodeTempModel = gson.fromJson(json, PromoCodeResponseModel.class);
                    if(promoCodeTempModel != null && promoCodeTempModel.getPromoCode() != null) {
                        applyPromocode(promoCodeTempModel);
                    } else {
                        Toast.makeText(activity, "Invalid Promo Code", Toast.LENGTH_SHORT).show();
                        etPromoCode.setText("");
                    }
                }
            }
        }
    }

    /**
     * Does nothing once the fragment has no activity; the progress bar is shown while the request
     * runs.
     */
    public void callPendingPaymentApiTask() {
        if (activity != null) {
            ApiCallAsyncTask pendingPaymentApiCallAsyncTask = AsyncTaskForRequest.getPendingPaymentApiTask(activity, new PendingPaymentApiCallResult());
            pendingPaymentApiCallAsyncTask.setProgressBarVisible(true);
            pendingPaymentApiCallAsyncTask.execute(pendingPaymentApiCallAsyncTask);
        }
    }

    /**
     * A tour id that is empty or "-1" means nothing is pending; any other id opens the pending
     * payment screen with the raw JSON.
     */
    private class PendingPaymentApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            if (json.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(activity, "Something Went Wrong", Toast.LENGTH_SHORT).show();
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
     * The current activity is removed from the shared stack first, so the loop that finishes every
     * stacked activity leaves it open and it can still start PendingPaymentActivity.
     */
    private void goToPendingPayment(String json){
        if (activity != null) {
            ApplicationController.activityStack.remove(activity);
            clearActivityStack();
        }

        Bundle bundle = new Bundle();
        bundle.putString("TRIP_INVOICE_DATA", json);
        Intent intent = new Intent(activity, PendingPaymentActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }


    /**
     * The loop variable hides the activity field; it finishes every Activity in
     * ApplicationController.activityStack.
     */
    public void clearActivityStack() {
        for (Activity activity : ApplicationController.activityStack) {
            activity.finish();
        }
    }

    /**
     * Requires a usable destination and a non-blank code, then sends a new estimate request; the
     * server decides whether the code applies.
     */
    private class ApplyPromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(!isValidDestination()) {
                Toast.makeText(activity, "Please select destination and then apply promocode.", Toast.LENGTH_SHORT).show();
            }else if (etPromoCode.getText() == null || etPromoCode.getText().toString().trim().equals("")){
                Toast.makeText(activity, "Please enter Promo Code", Toast.LENGTH_SHORT).show();
            } else {
               callEstimateFareApi();
            }
        }
    }

    /**
     * Clears all promo state and sets the discounted estimate to the undiscounted one, so a later
     * booking is charged the full estimate. bookCar still checks the stored reply's promo id, so
     * it then sends applied false, a null id and a zero discount.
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
            discountAmount = 0.0;
            estimateFareWithDiscount = estimateFareWithOutDiscount;
            setChargesToTextViewWithoutDiscount();
        }
    }

    /**
     * Shows either the "no service" label or the fare panel; when there is no service, the charge
     * text is also blanked.
     */
    private void checkServiceAvailability(boolean isServiceAvailable){
        if (isServiceAvailable) {
            txtNoServiceAvailable.setVisibility(View.GONE);
            rltLayoutFareParametersMain.setVisibility(View.VISIBLE);
        } else {
            txtNoServiceAvailable.setVisibility(View.VISIBLE);
            rltLayoutFareParametersMain.setVisibility(View.GONE);
            txtEstimatedCharges.setText(activity.getString(R.string.blank_space));
        }
    }

    /**
     * Handles a service check reply. ERROR-TECHNICAL shows the first server message and marks the
     * area as unserved; any other reply is parsed as an estimate, loads its fare parameters and
     * marks the area as served.
     */
    private class CheckServiceAvailabilityApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            if (json != null) {
                if (json.contains("<!DOCTYPE html><html><head>")) {
                    if(activity != null) {
                        Toast.makeText(activity, "Somethng went wrong", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MessageModel errorModel = responseParser.getErrorModel(json);
                    // The SUCCESS test adds nothing here: a type equal to ERROR-TECHNICAL is never
                    // SUCCESS.
                    if (errorModel != null && errorModel.getType() != null && !errorModel.getType().trim().equalsIgnoreCase("SUCCESS") && errorModel.getType().equalsIgnoreCase("ERROR-TECHNICAL")) {
                        txtNoServiceAvailable.setText(errorModel.getMessages()[0]);
                        Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
                        checkServiceAvailability(false);
                    } else {
                        Logger.debug("response Json" + json);
                        estimateFareResponseModel = responseParser.getEstimateFareResponseModel(json);
                        if (estimateFareResponseModel != null && estimateFareResponseModel.getCarFareDetails() != null) {
                            setFareParameters(estimateFareResponseModel.getCarFareDetails());
                        }
                        checkServiceAvailability(true);
                    }
                }
            }
        }
    }

    /**
     * Sends only the pickup point and car type with a blank promo, so the reply tells whether the
     * area is served.
     */
    private void callCheckServiceAvailabilityApi(){
        EstimateFareRequestModel estimateFareRequestModel = new EstimateFareRequestModel();
        estimateFareRequestModel.setCarTypeId(carId);
        estimateFareRequestModel.setsLatitude(String.valueOf(pickUpLat));
        estimateFareRequestModel.setsLongitude(String.valueOf(pickUpLng));
        estimateFareRequestModel.setPromoCode("");

        apiCallAsyncTaskEstimateFare = AsyncTaskForRequest.getEstimateFareApiTask(estimateFareRequestModel, activity, new CheckServiceAvailabilityApiCallResult(), true);
        apiCallAsyncTaskEstimateFare.execute(apiCallAsyncTaskEstimateFare);
    }

    /**
     * Handles the main estimate reply. It copies every field that bookCar and the promo code need,
     * then either fetches a pending payment or shows the charges.
     */
    private class EstimateFareApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            if (json != null) {
                if (json.contains("<!DOCTYPE html><html><head>")) {
                    if(activity != null) {
                        Toast.makeText(activity, "Something Went wrong", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MessageModel errorModel = responseParser.getErrorModel(json);
                    // ERROR-TECHNICAL shows the first server message as the reason there is no
                    // service.
                    if (errorModel != null && errorModel != null && errorModel.getType() != null && errorModel.getType().equalsIgnoreCase("ERROR-TECHNICAL")) {
                        txtNoServiceAvailable.setText(errorModel.getMessages()[0]);

                        checkServiceAvailability(false);
                    } else {
                        Logger.debug("response Json" + json);
                        estimateFareResponseModel = responseParser.getEstimateFareResponseModel(json);
                        if (estimateFareResponseModel != null) {
                            txtEstimatedCharges.setVisibility(View.VISIBLE);
                            txtEstimatedChargesText.setVisibility(View.VISIBLE);
                            isPromoCodeApplied = estimateFareResponseModel.isPromoCodeApplied();
                            promoCodeId = estimateFareResponseModel .getPromoCodeId();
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
                            // An unpaid earlier trip takes priority: no charges are shown and the
                            // pending payment fetch runs instead.
                            if (!isPaymentPaid) {
                                callPendingPaymentApiTask();
                            } else {
                                if( isPromoCodeApplied ) {
                                    applyPromocode();
                                } else if (!isPromoCodeApplied && !TextUtils.isEmpty(promoCodeValue)){
                                    setChargesToTextView(estimateFareResponseModel);
                                    Toast.makeText(activity, "Invalid Promo code", Toast.LENGTH_SHORT).show();
                                    etPromoCode.setText("");
                                } else {
                                    setChargesToTextView(estimateFareResponseModel);
                                }
                                if (estimateFareResponseModel.getCarFareDetails() != null) {
                                    setFareParameters(estimateFareResponseModel.getCarFareDetails());
                                }
                                // Runs in every paid branch, after any promo labels have been set,
                                // so the charges always come from this reply.
                                setChargesToTextView(estimateFareResponseModel);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the undiscounted estimate with the reply's currency symbol. The surge label is hidden
     * first, then shown only for a multiplier above 1: a surge of 1.0 stays hidden, 1.5 shows the
     * server message.
     */
    private void setChargesToTextView(EstimateFareResponseModel estimateFareResponseModel) {
        txtEstimatedCharges.setText(estimateFareResponseModel.getCurrencySymbol() + " " + CommonUtils.formatFigureToTwoPlaces(estimateFareResponseModel.getEstimateFareWithoutDiscount()));
        txtSurgePrice.setVisibility(View.GONE);
        if (estimateFareResponseModel.isAirportFixedFareApplied()) {
            txtEstimatedChargesText.setText("("+activity.getString(R.string.msg_airport_fixed_fare)+")");
        }  else {
            txtEstimatedChargesText.setText(activity.getString(R.string.estimated_charges_enclosed));
        }
        if(estimateFareResponseModel.isSurgePriceApplied() && estimateFareResponseModel.getSurgePrice() > 1){
            txtSurgePrice.setVisibility(View.VISIBLE);
            txtSurgePrice.setText(""+estimateFareResponseModel.getSurgeMessage());
        }
    }

    /**
     * Resets the distance and fare totals, but not durationInMinute, before the route request;
     * RouteCalculateApiCallResult fills the results.
     */
    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng, Double calcRouteDestLat, Double calcRouteDestLng){
        distanceInKM = 0;
        totalFare = 0;
        totalFareWithDiscount = 0;
        apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(calcRouteSrcLat, calcRouteSrcLng, calcRouteDestLat, calcRouteDestLng, activity, new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.setProgressBarVisible(true);
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);
    }

    /**
     * Ids "2", "3" and "4", after trimming, select their own images and are stored without spaces,
     * so " 3 " becomes "3". Any other value uses the first image and sets carId to "5".
     */
    private void setCarTypes() {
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
     * Returns true only when both addresses are non-empty and differ ignoring case; otherwise it
     * shows a toast naming the first failed check.
     */
    private boolean validateInputs() {
        boolean isValid = false;
        String sourceAddress = txtSourceAddress;
        String destinationAddress = txtDestinationAddress;
        if (TextUtils.isEmpty(sourceAddress)) {
            Toast.makeText(activity,
                    "Select Source address", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(destinationAddress)) {
            Toast.makeText(activity,
                    "Select Source destination", Toast.LENGTH_SHORT).show();
        } else if (sourceAddress.equalsIgnoreCase(destinationAddress)) {
            Toast.makeText(activity,
                    "Select different destination address", Toast.LENGTH_SHORT).show();
        } else {
            isValid = true;
        }
        return isValid;
    }

}
