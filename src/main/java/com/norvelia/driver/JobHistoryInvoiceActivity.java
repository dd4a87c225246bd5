/*
 * Shows the driver a finished or cancelled trip's invoice, with the passenger's details, fare
 * breakdown, payment status and static route map. onCreate binds the views, reads the trip keys
 * and passenger names from the launching intent, then requests the invoice by tourId. The response
 * delegate parses the JSON into tripInvoiceModel, keeps any rental package details, and hands the
 * model to setDataInFields, which fills in the text and shows or hides rows by car type, booking
 * type, status and payment method. The rate button opens the passenger rating screen for a result,
 * and a successful result fetches and renders the invoice again over the same views.
 */
package com.norvelia.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.dialogs.RentalPackageInfoDialog;
import com.norvelia.model.CarWiseRentalFareModel;
import com.norvelia.model.TripInvoiceModel;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.DateUtils;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
public class JobHistoryInvoiceActivity extends AbstractFragmentActivity {
    // Holds this activity; it is assigned before initUI runs because initUI already reads
    // resources through it.
    private Activity activity;
    private TextView txtTripId,
            txtDriverName;
    private TextView txtTripDate,
            txtTripSource,
            txtTripDestination,
            txtTripDistanceValue,
            txtTripDurationValue,
            txtWaitingTimeValue,
            txtTripTotalFareValue;
    private TextView txtCashStatus;
    private TextView txtPromoCode,
            txtPromoCodeValue;
    private TextView txtCredits,
            txtCreditsValue;
    private TextView txtTotal,
            txtTotalValue;
    private TextView txtDriverAmount,
            txtDriverAmountValue,
            txtCancellationFine,
            txtCancellationFineValue;
    private TextView txtTripStats;
    private TextView txtCarTypeValue;
    private TextView txtCarType;

    private ScrollView scrInvoiceScreen;
    private LinearLayout lnLayoutCancellationCharges,
            lnLayoutTripFareStats;
    private RelativeLayout rltLayoutBilledToCard,
            rltLayoutCompleteFareBreakdown,
            rltFareBreakdown;
    private TextView txtBaseFareValue,
            txtdistanceFareValue,
            txttimeFareValue,
            txtAmountCollectedValue,
            txtMinusSymbol,
            txtSurgeFare,
            txtSurgeFareValue,
            txtUsedCreditsValue,
            txtUsedCreditMinusSymbol,
            txtCancellationTaxValue,
            txtCancellationTripDriverAmountValue,
            txtTotalTax,
            txtTotalTaxValue,
            txtDriverVendorMarkupValue,
            txtWaitingTimeFare,
            txtWaitingTime,
            txtTimeFare,
            txtBaseFare,
            txtAirportFare,
            txtAirportFareValue;

    private ImageView imgPassenger,
            imgStaticMap;
    private TextView txtMinimumFareValue,
            minimumFareText,
            txtWaitingTimeFareValue,
            txtDistanceFare,
            txtDefaultMap;
    // tourId keys the invoice request and the rating intent, and userTourId is shown in the trip
    // id line. tripStatus starts from the intent but is replaced by the server status once the
    // invoice arrives.
    private String tourId,
            userTourId,
            tripStatus;
    private String passengerFirstName,
            passengerLastName;
    // Null until the first parsed response; the rate button checks it and does nothing while it is
    // null.
    private TripInvoiceModel tripInvoiceModel;
    // Locale-aware formatter for distance text, fetched again on every onResume.
    private NumberFormat formatter;
    // Built at the start of setDataInFields, so it is null before the first response is rendered.
    private DecimalFormat decimalFormat;
    private Long tripDateTime;
    private LinearLayout lnLayoutUsedCredits,
            lnLayoutFreeDistance,
            lnLayoutSurgePrice,
            lnLayoutCancellationTripDriverAmount,
            lnLayoutCancellationTax,
            lnLayoutCancellationAmountCollected,
            lnLayoutDriverVendorMarkup,
            lnLayoutRentalPackage,
            lnLayoutBookingType,
            lnLayoutCarType;

    // Set only for rental bookings whose response carries package details, and only ever replaced,
    // never cleared. Both the package row text and the package dialog read it.
    private CarWiseRentalFareModel carWiseRentalFareModel;

    private TextView txtRentalPackageValue,
            txtBookingTypeValue,
            txtCancellationAmountCollectedValue,
            txtFreeDistanceValue,
            txtSurgePriceValue;

    private HashMap<Marker, String> markerHasMap;
    private ApiCallAsyncTask apiCallAsyncTask;
    private double dLat, dLng, sLat, sLng;
    private double totalFare;
    private double discount;
    private double minimumFare;
    // Updated by setDataInFields from the car type id and left at "5" until then.
    private String carId = "5";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initUI, whose findViewById calls would otherwise return
        // null.
        setContentView(R.layout.activity_my_booking_invoice);
        activity = this;
        formatter = ApplicationController.getNumberFormatter();
        // Views are bound before the intent is read, and the request is sent last, because the
        // request needs tourId and its result writes into the bound views.
        initUI();
        getValueFromBundle();
        setHeaderTypeface();
        setStatusBar();
        callTripInvoiceApi();
    }

    // Reads the launching intent's extras. tripDateTime must be a numeric string: Long.parseLong
    // throws NumberFormatException on a missing or non-numeric extra, ending onCreate. A missing
    // trip_status becomes "" so it is never null. The four coordinates default to 0 when absent.
    private void getValueFromBundle() {
        tourId = getIntent().getStringExtra("tourId");
        userTourId = getIntent().getStringExtra("userTourId");
        tripDateTime = Long.parseLong(getIntent().getStringExtra("tripDateTime"));
        tripStatus = getIntent().getStringExtra("trip_status");
        if (tripStatus == null)
            tripStatus = "";
        passengerFirstName = getIntent().getStringExtra("PASSENGER_FIRST_NAME");
        passengerLastName = getIntent().getStringExtra("PASSENGER_LAST_NAME");
        sLat = getIntent().getDoubleExtra("S_LAT", 0);
        sLng = getIntent().getDoubleExtra("S_LNG", 0);
        dLat = getIntent().getDoubleExtra("D_LAT", 0);
        dLng = getIntent().getDoubleExtra("D_LNG", 0);
    }

    @Override
    public void initUI() {
        super.initUI();
        // Header, notification count and right button are inherited fields. The star button stays
        // INVISIBLE rather than GONE, so it still takes up its space in the header.
        txtHeader.setText(getResources().getString(R.string.menu_job_history));
        txtNotificationCount.setVisibility(View.GONE);
        ibtnRight.setImageResource(R.drawable.icon_star);
        ibtnRight.setVisibility(View.INVISIBLE);
        txtTripId = (TextView) findViewById(R.id.txt_trip_id);
        txtDriverName = (TextView) findViewById(R.id.txt_driver_name);
        txtTripDate = (TextView) findViewById(R.id.txt_trip_date);
        txtTripSource = (TextView) findViewById(R.id.txt_pickup_address);
        txtTripDestination = (TextView) findViewById(R.id.txt_destination_address);
        txtTripDistanceValue = (TextView) findViewById(R.id.txt_distance_value);
        txtTripDurationValue = (TextView) findViewById(R.id.txt_duration_value);
        txtWaitingTimeValue = (TextView) findViewById(R.id.txt_waitingTime_value);
        txtTripTotalFareValue = (TextView) findViewById(R.id.txt_total_fare_value);
        txtTripTotalFareValue.setTypeface(typefaceRegularRound, Typeface.BOLD);

        txtPromoCode = (TextView) findViewById(R.id.txt_promo_code);
        txtPromoCodeValue = (TextView) findViewById(R.id.txt_promo_code_value);

        txtCredits = (TextView) findViewById(R.id.txt_credits);
        txtCreditsValue = (TextView) findViewById(R.id.txt_credits_value);

        txtTotal = (TextView) findViewById(R.id.txt_pay);
        txtTotalValue = (TextView) findViewById(R.id.txt_pay_value);
        // These rows are forced visible here; setDataInFields later hides the promo pair when
        // there is no positive promo discount.
        txtPromoCode.setVisibility(View.VISIBLE);
        txtPromoCodeValue.setVisibility(View.VISIBLE);
        txtCredits.setVisibility(View.VISIBLE);
        txtCreditsValue.setVisibility(View.VISIBLE);
        txtTotal.setVisibility(View.VISIBLE);
        txtTotalValue.setVisibility(View.VISIBLE);
        txtTotalValue.setTypeface(typefaceRegularRound, Typeface.BOLD);
        txtDriverAmount = (TextView) findViewById(R.id.txt_driver_amount);
        txtDriverAmountValue = (TextView) findViewById(R.id.txt_driver_amount_value);
        txtDriverAmount.setVisibility(View.VISIBLE);
        txtDriverAmountValue.setVisibility(View.VISIBLE);
        lnLayoutCancellationCharges = (LinearLayout) findViewById(R.id.ln_layout_cancellation_fine);
        txtCancellationFineValue = (TextView) findViewById(R.id.txt_cancellation_fine_value);
        txtCancellationFine = (TextView) findViewById(R.id.txt_cancellation_fine);
        txtTripStats = (TextView) findViewById(R.id.txt_trip_stats);
        txtCarTypeValue = (TextView) findViewById(R.id.txt_car_type_value);
        imgPassenger = (ImageView) findViewById(R.id.img_driver_image);
        scrInvoiceScreen = (ScrollView) findViewById(R.id.scr_booking_invoice);
        TextView txtDriver = (TextView) findViewById(R.id.txt_driver);
        // The person row is relabelled for the passenger, and the passenger photo goes into the
        // view with the driver image id.
        txtDriver.setText(activity.getResources().getString(R.string.passenger));
        txtCashStatus = (TextView) findViewById(R.id.txt_cash_status);
        rltLayoutBilledToCard = (RelativeLayout) findViewById(R.id.rlt_layout_invoice_billed_to_card);
        // The billed-to-card block is never shown on this screen.
        rltLayoutBilledToCard.setVisibility(View.GONE);
        lnLayoutTripFareStats = (LinearLayout) findViewById(R.id.ln_trip_details_basic);
        rltLayoutCompleteFareBreakdown = (RelativeLayout) findViewById(R.id.rl_complete_fare_breakdown);
        txtBaseFareValue = (TextView) findViewById(R.id.txt_base_fare_value);
        txtdistanceFareValue = (TextView) findViewById(R.id.txt_distance_fare_value);
        txttimeFareValue = (TextView) findViewById(R.id.txt_time_fare_value);
        txtAmountCollectedValue = (TextView) findViewById(R.id.txt_amount_collected_value);
        txtAmountCollectedValue.setTypeface(typefaceRegularRound, Typeface.BOLD);
        txtMinusSymbol = (TextView) findViewById(R.id.txt_minus_synbol_view);
        minimumFareText = (TextView) findViewById(R.id.txt_minimumfare_text);
        rltFareBreakdown = (RelativeLayout) findViewById(R.id.rlt_fare_breakdown);
        imgStaticMap = (ImageView) findViewById(R.id.img_static_map);
        txtDefaultMap = (TextView) findViewById(R.id.txt_default_map);

        txtWaitingTimeFareValue = (TextView) findViewById(R.id.txt_waiting_time_fare_value);

        lnLayoutUsedCredits = (LinearLayout) findViewById(R.id.ln_layout_used_credits);
        txtUsedCreditsValue = (TextView) findViewById(R.id.txt_used_credits_value);
        txtUsedCreditMinusSymbol = (TextView) findViewById(R.id.txt_used_credits_minus_synbol);

        txtFreeDistanceValue = (TextView) findViewById(R.id.txt_free_distance_value);
        txtDistanceFare = (TextView) findViewById(R.id.txt_distance_fare);
        lnLayoutFreeDistance = (LinearLayout) findViewById(R.id.ln_layout_free_distance);

        lnLayoutSurgePrice = (LinearLayout) findViewById(R.id.ln_layout_surge_price);
        txtSurgePriceValue = (TextView) findViewById(R.id.txt_surge_price_value);
        txtSurgeFare = (TextView) findViewById(R.id.txt_surge_fare);
        txtSurgeFareValue = (TextView) findViewById(R.id.txt_surge_fare_value);

        lnLayoutCancellationTripDriverAmount = (LinearLayout) findViewById(R.id.ln_layout_cancellation_trip_driver_amount);
        txtCancellationTripDriverAmountValue = (TextView) findViewById(R.id.txt_cancellation_trip_driver_amount_value);

        txtCarType = (TextView) findViewById(R.id.txt_car_type);

        txtCancellationTaxValue = (TextView) findViewById(R.id.txt_cancellation_tax_value);
        txtTotalTax = (TextView) findViewById(R.id.txt_total_tax);
        txtTotalTaxValue = (TextView) findViewById(R.id.txt_total_tax_value);
        lnLayoutCancellationTax = (LinearLayout) findViewById(R.id.ln_layout_cancellation_tax);

        txtCancellationAmountCollectedValue = (TextView) findViewById(R.id.txt_cancellation_amount_collected_value);
        lnLayoutCancellationAmountCollected = (LinearLayout) findViewById(R.id.ln_layout_cancellation_amount_collected);
        txtCancellationAmountCollectedValue = (TextView) findViewById(R.id.txt_cancellation_amount_collected_value);

        lnLayoutCarType = (LinearLayout) findViewById(R.id.ln_layout_car_type);
        lnLayoutRentalPackage = (LinearLayout) findViewById(R.id.ln_layout_rental_package);
        lnLayoutBookingType = (LinearLayout) findViewById(R.id.ln_layout_booking_type);
        txtBookingTypeValue = (TextView) findViewById(R.id.txt_booking_type_value);
        txtRentalPackageValue = (TextView) findViewById(R.id.txt_rental_package_value);

        txtWaitingTimeFare = (TextView) findViewById(R.id.txt_waiting_time_fare);
        txtWaitingTime = (TextView) findViewById(R.id.txt_waitingTime);
        txtTimeFare = (TextView) findViewById(R.id.txt_time_fare);
        txtBaseFare = (TextView) findViewById(R.id.txt_base_fare);
        txtAirportFare = (TextView) findViewById(R.id.txt_airport_fare);
        txtAirportFareValue = (TextView) findViewById(R.id.txt_airport_fare_value);
        txtDriverVendorMarkupValue = (TextView) findViewById(R.id.txt_driver_vendor_markup_value);
        lnLayoutDriverVendorMarkup = (LinearLayout) findViewById(R.id.ln_layout_driver_vendor_markup);
        // The vendor markup row is always shown, and setDataInFields fills it with the vendor
        // markup fare.
        lnLayoutDriverVendorMarkup.setVisibility(View.VISIBLE);
        // Listeners are attached only after the rental package text view has been found, since one
        // of them is set on it.
        setListeners();
    }

    // Wires the inherited rate button and the rental package value. The rate button is always made
    // visible, even before an invoice has loaded.
    private void setListeners() {
        btnRate.setOnClickListener(new RatingButtonOnClickListener());
        txtRentalPackageValue.setOnClickListener(new RentalPackageInfoOnClickListener());
        btnRate.setVisibility(View.VISIBLE);
    }

    // Builds a new request task on every call, both on first load and on the reload after rating.
    // The delegate runs setDataInFields when the response parses.
    private void callTripInvoiceApi() {
        apiCallAsyncTask = AsyncTaskForRequest.getTripInvoiceApiTask(tourId, activity, new TripInvoiceApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    // Renders one parsed invoice into the views. All money uses the format "0.00" with US symbols
    // and a '.' separator, whatever the device locale, so 12.5 becomes "12.50". The distance code
    // below also depends on that '.', because it parses its own formatted output back with
    // Double.parseDouble.
    private void setDataInFields(TripInvoiceModel tripInvoiceModel) {
        DecimalFormatSymbols desymbl = new DecimalFormatSymbols(Locale.US);
        desymbl.setDecimalSeparator('.');
        decimalFormat = new DecimalFormat("0.00", desymbl);
        decimalFormat.setMaximumFractionDigits(2);
        // Later status checks use the server's status, so getStatus must not return null or the
        // equalsIgnoreCase calls below throw.
        tripStatus = tripInvoiceModel.getStatus();
        // Maps the car type id, compared case-insensitively, to a label and carId. "5" splits into
        // a rental case, which hides the car type row and shows the booking type, and a service
        // case, which hides the booking type row and relabels the car type caption. "2", "3" and
        // "4" keep their own numbers. Any other id shows the cartype_5 label with carId "1".
        if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("5")) {
            if (tripInvoiceModel.isRentalBooking()) {
                lnLayoutCarType.setVisibility(View.GONE);
                txtBookingTypeValue.setText(activity.getString(R.string.rental_driver));
            } else {
                lnLayoutBookingType.setVisibility(View.GONE);
                txtCarType.setText(activity.getString(R.string.service_type));
                txtCarTypeValue.setText(activity.getResources().getString(R.string.cartype_1));
                carId = "5";
            }
        } else if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("2")) {
            txtCarTypeValue.setText(activity.getResources().getString(R.string.cartype_2));
            carId = "2";
        } else if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("3")) {
            txtCarTypeValue.setText(activity.getResources().getString(R.string.cartype_3));
            carId = "3";
        } else if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("4")) {
            txtCarTypeValue.setText(activity.getResources().getString(R.string.cartype_4));
            carId = "4";
        } else {
            txtCarTypeValue.setText(activity.getResources().getString(R.string.cartype_5));
            carId = "1";
        }

        // The map is requested first; it shows a default text when the response has no map path.
        loadStaticMap(tripInvoiceModel.getStaticMapImgUrl());

        // Every amount is shown as the currency name, a space and the two-decimal value, for
        // example "<currency> 40.00".
        txtDriverAmountValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getDriverAmount()));
        txtDriverVendorMarkupValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getVendorMarkupFare()));
        txtTripDate.setText(DateUtils.getInstance().getDateFromLong(tripDateTime,
                "dd/MM/yyyy, hh:mm aa"));
        txtTripId.setText(String.format(activity.getResources().getString(R.string.trip_id_msg_driver), userTourId));
        // For the two passenger-caused cancellations, the name is blanked. The driver's
        // cancellation amount row appears only when the driver amount is above zero. Otherwise the
        // name comes from the intent extras.
        if (tripStatus.equalsIgnoreCase("cancelled by passenger") || tripStatus
                .equalsIgnoreCase("passenger unavailable")) {
            if (tripInvoiceModel.getDriverAmount() > 0.0) {
                lnLayoutCancellationTripDriverAmount.setVisibility(View.VISIBLE);
                txtCancellationTripDriverAmountValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getDriverAmount()));
            }
            txtDriverName.setText(getString(R.string.blank_space));
        } else if (!TextUtils.isEmpty(passengerFirstName)) {
            txtDriverName.setText(passengerFirstName + " " + passengerLastName);
        } else {
            txtDriverName.setText(getString(R.string.blank_space));
        }
        txtTripSource.setText(tripInvoiceModel.getSourceAddress());
        // Destination is hidden when the response has an empty or null address. Rental bookings
        // hide it later regardless.
        if (!TextUtils.isEmpty(tripInvoiceModel.getDestinationAddress())) {
            txtTripDestination.setText(tripInvoiceModel.getDestinationAddress());
        } else {
            txtTripDestination.setVisibility(View.GONE);
        }
        // Turns the distance string into km with CommonUtils. The two-decimal string round trip
        // then rounds it, so 7.456 becomes 7.46, before the locale formatter displays it. Free
        // distance is treated the same way. Any parse failure, such as a null or non-numeric
        // distance, silently skips both rows and leaves them as laid out.
        try {
            double distance = Double.parseDouble(tripInvoiceModel.getDistance());
            distance = CommonUtils.metersToKilometers(distance);
            distance = Double.parseDouble(decimalFormat.format(distance));
            txtTripDistanceValue.setText(formatter.format(distance) + " " + getString(R.string.unit_km));
            double freeDistance = tripInvoiceModel.getFreeDistance();
            freeDistance = CommonUtils.metersToKilometers(freeDistance);
            freeDistance = Double.parseDouble(decimalFormat.format(freeDistance));
            // The free distance row is hidden when the rounded value is not positive, so a value
            // under 0.005 km, which rounds to 0.00, hides it as well.
            if (freeDistance > 0) {
                txtFreeDistanceValue.setText(formatter.format(freeDistance) + " " + getString(R.string.unit_km));
            } else {
                lnLayoutFreeDistance.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
        // These locals feed the debug log and the base fare row; the other fare rows read the
        // model directly.
        double initialFare, distanceFare;
        double timeFare;
        double promocodeValue, creditsValue, fareValue;
        promocodeValue = tripInvoiceModel.getPromoDiscount();
        distanceFare = tripInvoiceModel.getDistanceFare();
        timeFare = tripInvoiceModel.getTimeFare();
        creditsValue = tripInvoiceModel.getUsedCredits();
        fareValue = tripInvoiceModel.getTotal();
        initialFare = tripInvoiceModel.getInitialFare();
        Log.d("FareBreakdown", "Distance fare: " + distanceFare);
        Log.d("FareBreakdown", "Time fare: " + timeFare);
        Log.d("FareBreakdown", "Fare: " + fareValue);
        Log.d("FareBreakdown", "Promocode: " + promocodeValue);
        Log.d("FareBreakdown", "Credits: " + creditsValue);
        txtBaseFareValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(initialFare));
        txttimeFareValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getTimeFare()));
        txtdistanceFareValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getDistanceFare()));

        // With surge applied, the surge fare and the multiplier text are shown; the multiplier is
        // set only when getSurgePrice is non-null. Without surge, the multiplier row and both
        // surge fare views are hidden.
        if (tripInvoiceModel.isSurgePriceApplied()) {
            txtSurgeFareValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getSurgeFare()));
            if (tripInvoiceModel.getSurgePrice() != null) {
                txtSurgePriceValue.setText(String.format(activity.getString(R.string.x_surge), tripInvoiceModel.getSurgePrice() + ""));
            }
        } else {
            lnLayoutSurgePrice.setVisibility(View.GONE);
            txtSurgeFare.setVisibility(View.GONE);
            txtSurgeFareValue.setVisibility(View.GONE);
        }

        // The waiting time fare is written only when non-null; otherwise the view keeps its layout
        // text.
        if (tripInvoiceModel.getArrivedWaitingTimeFare() != null) {
            txtWaitingTimeFareValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getArrivedWaitingTimeFare()));
        }

        // Promo rows appear only for a discount above zero; zero or negative hides both views.
        if (tripInvoiceModel.getPromoDiscount() > 0.0) {
            txtPromoCodeValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getPromoDiscount()));
        } else {
            txtPromoCodeValue.setVisibility(View.GONE);
            txtPromoCode.setVisibility(View.GONE);
        }

        // Credits are shown as a sign plus a magnitude. A positive value keeps its number. A
        // negative value shows "+" and its absolute value, so -25 becomes "+" and "25.00". Zero
        // shows "0.00" and hides the sign while keeping its space.
        txtCreditsValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(creditsValue));
        if (creditsValue > 0.0) {
            txtMinusSymbol.setText("-"); // discount
        } else {
            txtMinusSymbol.setText("+"); // credit added
            if (creditsValue != 0.0) {
                txtCreditsValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(creditsValue * -1));
            } else {
                txtMinusSymbol.setVisibility(View.INVISIBLE);
            }
        }

        // A card trip whose payment is not yet marked paid shows 0.00 collected. Every other trip
        // shows the final amount collected.
        if (tripInvoiceModel.isCard() && !tripInvoiceModel.isPaymentPaid()) {
            txtAmountCollectedValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(0));
        } else {
            txtAmountCollectedValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getFinalAmountCollected()));
        }

        // Duration and waiting time are cast to long before formatting, so any fractional part is
        // dropped.
        txtTripDurationValue.setText(DateUtils.calculateTripDurationForInvoice((long) tripInvoiceModel.getDuration()));
        txtWaitingTimeValue.setText(DateUtils.calculateTripDurationForInvoice((long) tripInvoiceModel.getWaitingTime()));
        // The total fare row shows getTotal while the pay row shows getCharges. The cancellation
        // branch below overwrites the total fare row with charges.
        txtTripTotalFareValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getTotal()));
        txtTotalValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getCharges()));
        txtTotalTaxValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getTotalTaxAmount()));


        // Rental bookings hide the destination, free distance and all four waiting-time views,
        // show the package row, and relabel time and distance fares as additional fares.
        // Non-rental bookings hide the booking type row.
        if (tripInvoiceModel.isRentalBooking()) {
            txtTripDestination.setVisibility(View.GONE);
            lnLayoutFreeDistance.setVisibility(View.GONE);
            lnLayoutRentalPackage.setVisibility(View.VISIBLE);
            txtTimeFare.setText(activity.getString(R.string.additional_time_fare));
            txtDistanceFare.setText(activity.getString(R.string.additional_km_fare));

            txtWaitingTimeFareValue.setVisibility(View.GONE);
            txtWaitingTimeValue.setVisibility(View.GONE);
            txtWaitingTime.setVisibility(View.GONE);
            txtWaitingTimeFare.setVisibility(View.GONE);

            // The package text, hours and distance on two lines, is set only when both parts are
            // non-empty. Otherwise the row stays visible with its layout text.
            if (carWiseRentalFareModel != null) {
                String rentalHours = carWiseRentalFareModel.getPackageTime();
                String rentalKM = carWiseRentalFareModel.getPackageDistance();

                if (!TextUtils.isEmpty(rentalHours) && !TextUtils.isEmpty(rentalKM)) {
                    lnLayoutRentalPackage.setVisibility(View.VISIBLE);
                    txtRentalPackageValue.setText(rentalHours + "\n" + rentalKM);
                }
            }
        } else {
            lnLayoutBookingType.setVisibility(View.GONE);
        }

        // Payment status shows only when the final collected amount is above zero. Card trips show
        // received in green or pending in red, and cash trips show not received in red or received
        // in green. Zero or negative hides the status, though a cancellation below shows it again.
        if (tripInvoiceModel.getFinalAmountCollected() > 0) {
            if (tripInvoiceModel.isCard()) {
                txtCashStatus.setVisibility(View.VISIBLE);
                if(tripInvoiceModel.isPaymentPaid()) {
                    txtCashStatus.setText(activity.getResources().getString(R.string.card_payment_received));
                    txtCashStatus.setTextColor(activity.getResources().getColor(R.color.green));
                } else {
                    txtCashStatus.setText(activity.getResources().getString(R.string.card_payment_pending));
                    txtCashStatus.setTextColor(Color.RED);
                }
            } else {
                txtCashStatus.setVisibility(View.VISIBLE);
                if (tripInvoiceModel.isCashNotReceived()) {
                    txtCashStatus.setText(R.string.cash_not_received);
                    txtCashStatus.setTextColor(Color.RED);
                } else {
                    txtCashStatus.setText(R.string.cash_received);
                    txtCashStatus.setTextColor(activity.getResources().getColor(R.color.green));
                }
            }
        } else {
            txtCashStatus.setVisibility(View.GONE);
        }
        // Passenger-caused cancellations replace the trip view with a cancellation summary: the
        // fine, charges as the total and collected amount, a status-specific message, and a green
        // credit adjustment status that overrides the payment status set above. The basic stats
        // and the full breakdown are then hidden.
        if (tripStatus.equalsIgnoreCase("cancelled by passenger") || (tripStatus
                .equalsIgnoreCase("passenger unavailable"))) {
            lnLayoutCancellationCharges.setVisibility(View.VISIBLE);
            txtCancellationFine.setVisibility(View.VISIBLE);
            txtCancellationFineValue.setVisibility(View.VISIBLE);
            txtCancellationFineValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getFine()));
            txtTripTotalFareValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getCharges()));
            if (tripStatus.equalsIgnoreCase("cancelled by passenger")) {
                txtTripStats.setText(activity.getResources().getString(R.string.passenger_cancelled_trip_msg));
            } else {
                txtTripStats.setText(activity.getResources().getString(R.string.charges_dueto_rider_absence));
            }
            lnLayoutCancellationAmountCollected.setVisibility(View.VISIBLE);
            txtCancellationAmountCollectedValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getCharges()));

            txtCashStatus.setVisibility(View.VISIBLE);
            txtCashStatus.setText(activity.getResources().getString(R.string.credit_adjustment));
            txtCashStatus.setTextColor(activity.getResources().getColor(R.color.green));

            txtUsedCreditsValue.setVisibility(View.VISIBLE);
            // Used credits always show as an absolute value, with the sign set apart. Negative
            // shows the plus symbol and positive shows the minus symbol, so 10 shows minus and
            // "10.00". Zero hides the sign and leaves the row's visibility as laid out.
            if (tripInvoiceModel.getUsedCredits() == 0.0) {
                txtUsedCreditMinusSymbol.setVisibility(View.INVISIBLE);
                txtUsedCreditsValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(Math.abs(tripInvoiceModel.getUsedCredits())));
            } else if (tripInvoiceModel.getUsedCredits() < 0.0) {
                lnLayoutUsedCredits.setVisibility(View.VISIBLE);
                txtUsedCreditMinusSymbol.setVisibility(View.VISIBLE);
                txtUsedCreditMinusSymbol.setText(activity.getString(R.string.symbol_plus));
                txtUsedCreditsValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(Math.abs(tripInvoiceModel.getUsedCredits())));
            } else {
                lnLayoutUsedCredits.setVisibility(View.VISIBLE);
                txtUsedCreditMinusSymbol.setVisibility(View.VISIBLE);
                txtUsedCreditMinusSymbol.setText(activity.getString(R.string.symbol_minus));
                txtUsedCreditsValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(Math.abs(tripInvoiceModel.getUsedCredits())));
            }

            txtTripStats.setTextColor(Color.BLACK);
            lnLayoutTripFareStats.setVisibility(View.GONE);
            rltLayoutCompleteFareBreakdown.setVisibility(View.GONE);
            // The cancellation tax row appears only when the total tax is above zero.
            if (tripInvoiceModel.getTotalTaxAmount() > 0) {
                lnLayoutCancellationTax.setVisibility(View.VISIBLE);
                txtCancellationTaxValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getTotalTaxAmount()));
            }
        }

        // An ended trip with the airport fixed fare swaps the base, time, distance and surge rows
        // for one airport fare row. Because it requires status "ended", it never combines with the
        // cancellation block above.
        if (tripStatus.equalsIgnoreCase("ended") && tripInvoiceModel.isAirportFixedFareApplied()) {
            lnLayoutTripFareStats.setVisibility(View.GONE);
            txtTripStats.setVisibility(View.GONE);
            txtTimeFare.setVisibility(View.GONE);
            txttimeFareValue.setVisibility(View.GONE);
            txtBaseFare.setVisibility(View.GONE);
            txtBaseFareValue.setVisibility(View.GONE);
            txtDistanceFare.setVisibility(View.GONE);
            txtdistanceFareValue.setVisibility(View.GONE);
            txtSurgeFare.setVisibility(View.GONE);
            txtSurgeFareValue.setVisibility(View.GONE);
            txtAirportFareValue.setVisibility(View.VISIBLE);
            txtAirportFare.setVisibility(View.VISIBLE);
            txtAirportFareValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getAirportBookingFare()));
        }

        // The passenger photo is loaded last, after all text has been set.
        loadPassengerImage(tripInvoiceModel.getpPhotoUrl());
    }

    // The image URL is the server base IP, then the project name, then the relative photo path. An
    // empty or null path loads nothing and leaves the layout's image. Picasso fits the image to
    // the view, shows a progress animation while loading, and falls back to the default profile
    // picture on error.
    private void loadPassengerImage(String photoUrl) {
        String imageName = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME;
        if (!TextUtils.isEmpty(photoUrl)) {
            imageName += photoUrl;
            Picasso.with(activity).load(imageName).fit()
                    .error(R.drawable.img_profile_pic).placeholder(R.drawable.progress_animation).into(imgPassenger);
        }
    }

    // Built from the same base as the photo URL. An empty path shows the default map text.
    // Otherwise the text is hidden and Picasso loads the image, using the default map drawable
    // both while loading and on error.
    private void loadStaticMap(String staticMapUrl) {
        String imageName = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME;
        if (!TextUtils.isEmpty(staticMapUrl)) {
            txtDefaultMap.setVisibility(View.GONE);
            imageName += staticMapUrl;
            Picasso.with(activity).load(imageName).error(R.drawable.img_default_map).placeholder(R.drawable.img_default_map).into(imgStaticMap);
        } else {
            txtDefaultMap.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only text written after this point uses the refreshed formatter; distance text already
        // on screen is not reformatted.
        formatter = ApplicationController.getNumberFormatter();
    }

    // Receives the raw invoice JSON. A null parse result leaves the screen as initUI left it.
    // Package details are stored before setDataInFields runs because the rental branch reads them.
    // The same JSON and tourId are passed to TripInvoiceModel.updateInvoice first.
    private class TripInvoiceApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            tripInvoiceModel = responseParser.getTripInvoiceModel(json);
            if (tripInvoiceModel != null) {
                if (tripInvoiceModel.isRentalBooking() && tripInvoiceModel.getRentalPackageDetails() != null) {
                    carWiseRentalFareModel = tripInvoiceModel.getRentalPackageDetails();
                }
                TripInvoiceModel.updateInvoice(tourId, json);
                setDataInFields(tripInvoiceModel);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reload the invoice once the passenger rating screen finishes successfully
        if (resultCode == Activity.RESULT_OK && requestCode == AppConstants.RATE_TRIP_PROCESS) {
            // The reload renders over views as the first pass left them; rows that earlier
            // branches hid are not shown again by branches that only hide.
            callTripInvoiceApi();
        }
    }

    // Opens the passenger rating screen. Clicks before the invoice loads are ignored. The intent's
    // passenger names are copied into the model before Gson serializes it, so the rating screen
    // receives them with the rest of the invoice. Trip ids come from the model, and the request
    // code matches the check in onActivityResult.
    private class RatingButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (tripInvoiceModel != null) {
                tripInvoiceModel.setpFirstName(passengerFirstName);
                tripInvoiceModel.setpLastName(passengerLastName);
                Intent intent = new Intent(activity, RatePassengerActivity.class);
                intent.putExtra("tourId", tripInvoiceModel.getTourId());
                intent.putExtra("userTourId", tripInvoiceModel.getUserTourId());
                intent.putExtra("userTourJson", new Gson().toJson(tripInvoiceModel));
                startActivityForResult(intent, AppConstants.RATE_TRIP_PROCESS);
            }
        }
    }

    // Shows the package details dialog, made non-cancelable after show so that back presses and
    // outside taps do not close it.
    private void showRentalPackageInfoDialog(CarWiseRentalFareModel carWiseRentalFareModel) {
        RentalPackageInfoDialog packageInfoDialog = new RentalPackageInfoDialog(activity, carWiseRentalFareModel);
        packageInfoDialog.show();
        packageInfoDialog.setCancelable(false);
    }

    // Clicks do nothing until a rental response with package details has set the model, so
    // non-rental trips never open the dialog.
    private class RentalPackageInfoOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (carWiseRentalFareModel != null)
                showRentalPackageInfoDialog(carWiseRentalFareModel);
        }
    }
}
