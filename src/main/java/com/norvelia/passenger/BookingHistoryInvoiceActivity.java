/*
 * Shows the invoice of one past trip and lets the passenger rate it or mark its driver as a
 * favourite. onCreate binds the views, reads the launch extras and requests the invoice for
 * tourId. The response delegate parses the invoice into tripInvoiceModel (and the rental package
 * into carWiseRentalFareModel), then setDataInFields fills the screen. Which rows it shows depends
 * on car type, rental flag, payment mode and trip status. The click listeners read those shared
 * fields and do nothing until the invoice has loaded. A successful rating result triggers a fresh
 * request that refills every field.
 */
package com.norvelia.passenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import com.norvelia.model.MessageModel;
import com.norvelia.model.TripInvoiceModel;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.AlertDialogMessage;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.DateUtils;
import com.norvelia.utils.Logger;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

public class BookingHistoryInvoiceActivity extends AbstractFragmentActivity {

	/**
	 * Trip end points, first taken from the launching intent (0 when an extra is absent) and then
	 * replaced by the coordinates in the invoice response.
	 */
	private double sLat,sLng,dLat,dLng;
	/**
	 * Starts as "0"; setDataInFields sets "2" to "5" for those car type ids, "1" for any other id,
	 * and leaves it unchanged for a rental booking of type "5".
	 */
	private String userTourId,tripStatus,tourId,carId="0";
	/**
	 * Epoch time of the trip, shown with the "dd/MM/yyyy, hh:mm aa" pattern; first parsed from a
	 * string extra, then replaced by the invoice value.
	 */
	private Long tripDateTime;
	private Activity activity;

	private double totalFare,discount,minimumFare;

	private TextView txtDriverName,txtTripId,txtTripDate,txtTripSource,txtTripDestination,txtTripDistanceValue,txtTripDurationValue,
			txtWaitingTimeValue,txtCarTypeValue,txtTripTotalFareValue,txtBillToCardValue,txtTripStats,txtPromoCode,
			txtPromoCodeValue,txtCredits,txtCreditsValue,txtTotal,txtTotalValue,txtCashStatus,txtMinusSymbol,minimumFareText,txtFavDriver;
	private TextView txtBaseFare,txtBaseFareValue,txtdistanceFareValue,txttimeFareValue,txtAmountCollectedValue,txtWaitingTimeFareValue,txtUsedCreditsValue,
			txtUsedCreditMinusSymbol,txtFreeDistanceValue,txtDistanceFare,txtSurgeFare,txtSurgeFareValue,txtCarType;
	private TextView txtRentalPackageValue,txtBookingTypeValue,txtTimeFare,txtWaitingTimeFare,txtWaitingTime;
	private TextView txtCancellationFine,txtCancellationFineValue,txtDefaultMap;

	private LinearLayout lnLayoutTripFareStats,lnLayoutUsedCredits,lnLayoutFreeDistance,lnLayoutCarType,lnLayoutRentalPackage,lnLayoutBookingType;
	private LinearLayout lnLayoutSurgePrice,lnLayoutCancellationCharges,lnLayoutCancellationTax,lnLayoutCancellationAmountCollected;
	private RelativeLayout rltLayoutCompleteFareBreakdown,rltLayoutBilledToCard;
	private TextView txtSurgePriceValue;
	private ScrollView scrInvoiceScreen;
	private TextView txtAirportFare;
	private TextView txtAirportFareValue;

	private RelativeLayout rltFareBreakdown;
	private HashMap<Marker,String> markerHasMap;
	private TextView txtCancellationTaxValue;
	private TextView txtTotalTax,txtTotalTaxValue;
	private TextView txtCancellationAmountCollectedValue;


	/**
	 * Application-wide number formatter used for distances; fetched again in onResume so
	 * formatting after a return uses the one the application currently provides.
	 */
	private NumberFormat formatter;
	/**
	 * Built in setDataInFields before any amount is formatted; every money value and the rounding
	 * of distances go through it.
	 */
	private DecimalFormat decimalFormat;

	/**
	 * Holds the invoice request task; the favourite calls use their own local tasks of the same
	 * name.
	 */
	ApiCallAsyncTask apiCallAsyncTask;
	private ImageView imgFavIcon;
	private RelativeLayout rltFav;

	private Bitmap bitmap;

	private ImageView imgStaticMap,imgDriver;
	/**
	 * Null until an invoice response parses; the rating and favourite listeners check it because
	 * they need its ids.
	 */
	TripInvoiceModel tripInvoiceModel;
	private CarWiseRentalFareModel carWiseRentalFareModel;
	/**
	 * Decides whether a favourite click marks or unmarks the driver; set from the invoice and
	 * again only after a SUCCESS reply.
	 */
	private boolean isDriverFav = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_booking_invoice);
		activity=this;
		formatter = ApplicationController.getNumberFormatter();
		// Views are bound first because setDataInFields and the listeners write into them.
		initUI();
		setStatusBar();
		// Must run before callTripInvoiceApi, which sends tourId; Long.parseLong throws when the
		// tripDateTime extra is missing or not a whole number, so launchers must always supply it.
		getValueFromBundle();
		setHeaderTypeface();
		callTripInvoiceApi();
	}

	@Override
	public void initUI() {
		// The base setup runs first; the header controls hidden below are inherited fields, not
		// bound in this class.
		super.initUI();

		txtNotificationCount.setVisibility(View.GONE);
		ibtnRight.setVisibility(View.GONE);
		ibtnShare.setVisibility(View.GONE);
		txtHeader.setText(getResources().getString(R.string.header_booking_invoice));
		txtFavDriver = (TextView) findViewById(R.id.txt_fav_driver);
		imgFavIcon = (ImageView) findViewById(R.id.img_fav_icon);
		rltFav = (RelativeLayout) findViewById(R.id.rlt_fav);
		txtTripId=(TextView) findViewById(R.id.txt_trip_id);
		txtDriverName=(TextView) findViewById(R.id.txt_driver_name);
		txtTripDate=(TextView) findViewById(R.id.txt_trip_date);
		txtTripSource=(TextView) findViewById(R.id.txt_pickup_address);
		txtTripDestination=(TextView) findViewById(R.id.txt_destination_address);
		txtTripDistanceValue=(TextView) findViewById(R.id.txt_distance_value);
		txtTripDurationValue=(TextView) findViewById(R.id.txt_duration_value);
		txtWaitingTimeValue=(TextView) findViewById(R.id.txt_waitingTime_value);
		txtCarTypeValue=(TextView) findViewById(R.id.txt_car_type_value);
		txtTripTotalFareValue=(TextView) findViewById(R.id.txt_total_fare_value);
		txtTripTotalFareValue.setTypeface(typefaceRegularRound, Typeface.BOLD);
		txtBillToCardValue=(TextView) findViewById(R.id.txt_billed_to_card_value);
		txtTripStats=(TextView) findViewById(R.id.txt_trip_stats);
		txtPromoCode=(TextView) findViewById(R.id.txt_promo_code);
		txtPromoCodeValue=(TextView) findViewById(R.id.txt_promo_code_value);
		txtCredits=(TextView) findViewById(R.id.txt_credits);
		txtCreditsValue=(TextView) findViewById(R.id.txt_credits_value);
		txtTotal=(TextView) findViewById(R.id.txt_pay);
		txtTotalValue=(TextView) findViewById(R.id.txt_pay_value);
		txtTotalValue.setTypeface(typefaceRegularRound, Typeface.BOLD);
		lnLayoutTripFareStats=(LinearLayout) findViewById(R.id.ln_trip_details_basic);
		rltLayoutCompleteFareBreakdown=(RelativeLayout) findViewById(R.id.rl_complete_fare_breakdown);
		imgDriver=(ImageView) findViewById(R.id.img_driver_image);
		ImageView imgDriverHolo=(ImageView) findViewById(R.id.img_holo_driver_image);
		imgDriverHolo.setVisibility(View.VISIBLE);
		// This local shadows the field of the same name but looks up the same id, so the bold face
		// lands on the view the field refers to as well.
		TextView txtTripStats=(TextView) findViewById(R.id.txt_trip_stats);
		txtTripStats.setTypeface(typefaceRegularRound, Typeface.BOLD);
		lnLayoutCancellationCharges=(LinearLayout) findViewById(R.id.ln_layout_cancellation_fine);
		txtCancellationFine=(TextView) findViewById(R.id.txt_cancellation_fine);
		txtCancellationFineValue=(TextView) findViewById(R.id.txt_cancellation_fine_value);
		rltLayoutBilledToCard = (RelativeLayout) findViewById(R.id.rlt_layout_invoice_billed_to_card);
		// Hidden from the start; nothing in this class makes the row visible again.
		rltLayoutBilledToCard.setVisibility(View.GONE);
		scrInvoiceScreen=(ScrollView) findViewById(R.id.scr_booking_invoice);

		ibtnShare.setVisibility(View.GONE);

		txtCashStatus=(TextView) findViewById(R.id.txt_cash_status);
		txtBaseFareValue=(TextView) findViewById(R.id.txt_base_fare_value);
		txtdistanceFareValue=(TextView) findViewById(R.id.txt_distance_fare_value);
		txttimeFareValue=(TextView) findViewById(R.id.txt_time_fare_value);
		txtAmountCollectedValue=(TextView) findViewById(R.id.txt_amount_collected_value);
		txtAmountCollectedValue.setTypeface(typefaceRegularRound, Typeface.BOLD);
		txtMinusSymbol=(TextView) findViewById(R.id.txt_minus_synbol_view);
		minimumFareText=(TextView) findViewById(R.id.txt_minimumfare_text);
		rltFareBreakdown=(RelativeLayout) findViewById(R.id.rlt_fare_breakdown);
		imgStaticMap=(ImageView) findViewById(R.id.img_static_map);
		txtDefaultMap=(TextView) findViewById(R.id.txt_default_map);

		txtWaitingTimeFareValue=(TextView) findViewById(R.id.txt_waiting_time_fare_value);

		lnLayoutUsedCredits=(LinearLayout) findViewById(R.id.ln_layout_used_credits);
		txtUsedCreditsValue=(TextView) findViewById(R.id.txt_used_credits_value);
		txtUsedCreditMinusSymbol=(TextView) findViewById(R.id.txt_used_credits_minus_synbol);
		txtFreeDistanceValue=(TextView) findViewById(R.id.txt_free_distance_value);
		txtDistanceFare=(TextView) findViewById(R.id.txt_distance_fare);
		lnLayoutFreeDistance=(LinearLayout) findViewById(R.id.ln_layout_free_distance);

		lnLayoutSurgePrice=(LinearLayout) findViewById(R.id.ln_layout_surge_price);
		txtSurgePriceValue=(TextView) findViewById(R.id.txt_surge_price_value);
		txtSurgeFare=(TextView) findViewById(R.id.txt_surge_fare);
		txtSurgeFareValue=(TextView) findViewById(R.id.txt_surge_fare_value);

		txtCarType=(TextView) findViewById(R.id.txt_car_type);
		txtCancellationTaxValue=(TextView) findViewById(R.id.txt_cancellation_tax_value);
		txtTotalTax=(TextView) findViewById(R.id.txt_total_tax);
		txtTotalTaxValue=(TextView) findViewById(R.id.txt_total_tax_value);
		lnLayoutCancellationTax=(LinearLayout) findViewById(R.id.ln_layout_cancellation_tax);
		txtCancellationAmountCollectedValue=(TextView) findViewById(R.id.txt_cancellation_amount_collected_value);
		lnLayoutCancellationAmountCollected=(LinearLayout) findViewById(R.id.ln_layout_cancellation_amount_collected);
		txtCancellationAmountCollectedValue=(TextView) findViewById(R.id.txt_cancellation_amount_collected_value);
		lnLayoutCarType=(LinearLayout) findViewById(R.id.ln_layout_car_type);
		lnLayoutRentalPackage=(LinearLayout) findViewById(R.id.ln_layout_rental_package);

		lnLayoutBookingType=(LinearLayout) findViewById(R.id.ln_layout_booking_type);
		txtBookingTypeValue=(TextView) findViewById(R.id.txt_booking_type_value);
		txtRentalPackageValue=(TextView) findViewById(R.id.txt_rental_package_value);
		txtWaitingTimeFare=(TextView) findViewById(R.id.txt_waiting_time_fare);
		txtWaitingTime=(TextView) findViewById(R.id.txt_waitingTime);
		txtTimeFare=(TextView) findViewById(R.id.txt_time_fare);

		txtBaseFare=(TextView) findViewById(R.id.txt_base_fare);
		txtAirportFare=(TextView) findViewById(R.id.txt_airport_fare);
		txtAirportFareValue=(TextView) findViewById(R.id.txt_airport_fare_value);
		// Must follow the lookups above, since the listeners are attached to txtRentalPackageValue
		// and rltFav.
		setListeners();
		setMapHeight();
	}


	/**
	 * Copies launch extras into fields; every value here is later overwritten by the invoice
	 * response in setDataInFields.
	 */
	private void getValueFromBundle() {
		tourId = getIntent().getStringExtra("tourId");
		userTourId = getIntent().getStringExtra("userTourId");
		tripStatus = getIntent().getStringExtra("trip_status");
		tripDateTime = Long.parseLong(getIntent().getStringExtra("tripDateTime"));
		sLat = getIntent().getDoubleExtra("S_LAT", 0);
		sLng = getIntent().getDoubleExtra("S_LNG", 0);
		dLat = getIntent().getDoubleExtra("D_LAT", 0);
		dLng = getIntent().getDoubleExtra("D_LNG", 0);
	}

	/**
	 * Each call creates a fresh delegate and task; it runs from onCreate and again after a
	 * successful rating, so the screen can be filled more than once.
	 */
	private void callTripInvoiceApi(){
		ApiCallAsyncTaskDelegate apiCallResult=new TripInvoiceApiCallResult();
		apiCallAsyncTask = AsyncTaskForRequest.getTripInvoiceApiTask(tourId,activity,apiCallResult);
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}


	private void setDataInFields(TripInvoiceModel tripInvoiceModel){
		// A US symbol set with '.' keeps the formatted text parseable by Double.parseDouble below;
		// with a comma separator "8.26" would come out as "8,26", which parseDouble rejects.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');
		// The "0.00" pattern always prints two decimals, so 45 becomes "45.00" and 3.5 becomes
		// "3.50".
		decimalFormat = new DecimalFormat("0.00",otherSymbols);
		decimalFormat.setMaximumFractionDigits(2);

		// Car type ids arrive as strings. Type "5" as a rental hides the car type row and keeps
		// the booking type row; as a non-rental it hides booking type and relabels the row as
		// service type. Ids other than "2" to "5" fall to the last branch.
		if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("5")) {
			if(tripInvoiceModel.isRentalBooking()){
				lnLayoutCarType.setVisibility(View.GONE);
				txtBookingTypeValue.setText(activity.getString(R.string.rental_driver));
			}else {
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

		// The server values replace the intent values, so the date, trip id and cancellation
		// checks below follow the response rather than the launch extras.
		userTourId=tripInvoiceModel.getUserTourId();
		tripStatus=tripInvoiceModel.getStatus();
		tripDateTime=tripInvoiceModel.getDateTime();
		sLat=tripInvoiceModel.getSourceLatitude();
		sLng=tripInvoiceModel.getSourceLongitude();
		dLat=tripInvoiceModel.getDestinationLatitude();
		dLng=tripInvoiceModel.getDestinationLongitude();
		loadStaticMap(tripInvoiceModel.getStaticMapImgUrl());

		// Sets the favourite label, star icon and isDriverFav together so the next click sends the
		// opposite request.
		if (tripInvoiceModel.isFavouriteDriver()) {
			isDriverFav = true;
			txtFavDriver.setText(getString(R.string.make_driver_unfav));
			imgFavIcon.setImageResource(R.drawable.star_yellow_icon);
		} else {
			isDriverFav = false;
			txtFavDriver.setText(R.string.make_driver_favourite);
			imgFavIcon.setImageResource(R.drawable.star_icon);
		}

		txtTripDate.setText(DateUtils.getInstance().getDateFromLong(tripDateTime, "dd/MM/yyyy, hh:mm aa"));
		txtTripId.setText(String.format(activity.getResources().getString(R.string.trip_id_msg), userTourId));
		txtDriverName.setText(tripInvoiceModel.getFirstName()+" "+tripInvoiceModel.getLastName());
		txtTripSource.setText(tripInvoiceModel.getSourceAddress());

		// A null or empty destination hides the line instead of showing a blank address.
		if(!TextUtils.isEmpty(tripInvoiceModel.getDestinationAddress())){
			txtTripDestination.setText(tripInvoiceModel.getDestinationAddress());
		} else {
			txtTripDestination.setVisibility(View.GONE);
		}

		//Trip distance and free distance
		try {
			// The distance comes as a string. Any parse failure, including a null value, jumps to
			// the empty catch and skips the free-distance handling too, leaving both rows as the
			// layout defines them.
			double distance = CommonUtils.metersToKilometers(Double.parseDouble(tripInvoiceModel.getDistance()));
			// Rounds through the two-decimal format and back, so a km value of 8.256 becomes 8.26
			// before the app formatter prints it.
			distance = Double.parseDouble(decimalFormat.format(distance));
			txtTripDistanceValue.setText(formatter.format(distance)+" "+getString(R.string.unit_km));

			double freeDistance = CommonUtils.metersToKilometers(tripInvoiceModel.getFreeDistance());
			freeDistance = Double.parseDouble(decimalFormat.format(freeDistance));

			// The free distance row is shown only when positive; zero or less removes it.
			if(freeDistance>0){
				txtFreeDistanceValue.setText(formatter.format(freeDistance)+" "+getString(R.string.unit_km));
			} else {
				lnLayoutFreeDistance.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}



		// These locals feed the debug logs; the fields below read the getters again directly.
		double initialFare = tripInvoiceModel.getInitialFare();
		double distanceFare = tripInvoiceModel.getDistanceFare();
		double timeFare = tripInvoiceModel.getTimeFare();
		double promocodeValue = tripInvoiceModel.getPromoDiscount();
		double creditsValue = tripInvoiceModel.getUsedCredits();
		double fareValue = tripInvoiceModel.getTotal();

		Log.d("FareBreakdown", "Initial fare: "+initialFare);
		Log.d("FareBreakdown", "Distance fare: "+distanceFare);
		Log.d("FareBreakdown", "Time fare: "+timeFare);
		Log.d("FareBreakdown", "Fare: "+fareValue);
		Log.d("FareBreakdown", "Promocode: "+promocodeValue);
		Log.d("FareBreakdown", "Credits: "+creditsValue);

		// Every amount is shown as the currency name, a space and two decimals, for example 45
		// becomes "<currency> 45.00".
		txtBaseFareValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(initialFare));
		txttimeFareValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(tripInvoiceModel.getTimeFare()));
		txtdistanceFareValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(tripInvoiceModel.getDistanceFare()));

		// Without surge both the multiplier row and the surge fare line are removed. With surge, a
		// null multiplier leaves the multiplier text as the layout defines it.
		if (tripInvoiceModel.isSurgePriceApplied()) {
			txtSurgeFareValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(tripInvoiceModel.getSurgeFare()));
			if (tripInvoiceModel.getSurgePrice() != null) {
				txtSurgePriceValue.setText(String.format(activity.getString(R.string.x_surge), tripInvoiceModel.getSurgePrice() + ""));
			}
		} else {
			lnLayoutSurgePrice.setVisibility(View.GONE);
			txtSurgeFare.setVisibility(View.GONE);
			txtSurgeFareValue.setVisibility(View.GONE);
		}

		// A null waiting fare leaves the value text as the layout defines it; the row itself stays
		// visible.
		if (tripInvoiceModel.getArrivedWaitingTimeFare() != null)
			txtWaitingTimeFareValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(tripInvoiceModel.getArrivedWaitingTimeFare()));

		// This payable line uses getCharges, while the total fare line further down uses getTotal.
		txtTotalValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(tripInvoiceModel.getCharges()));
		// A zero or negative promo discount removes both the label and the value.
		if (tripInvoiceModel.getPromoDiscount() > 0d) {
			txtPromoCodeValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(tripInvoiceModel.getPromoDiscount()));
		} else {
			txtPromoCodeValue.setVisibility(View.GONE);
			txtPromoCode.setVisibility(View.GONE);

		}

		// Positive credits are shown with "-". Negative credits are shown with "+" and their
		// absolute value, so -20 reads "+ 20.00". Zero keeps "0.00" but hides the sign while
		// keeping its space.
		txtCreditsValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(creditsValue));
		if (creditsValue>0d) {
			txtMinusSymbol.setText("-");
		} else {
			txtMinusSymbol.setText("+");
			if (creditsValue !=0d) {
				txtCreditsValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(-1.0d * creditsValue));
			} else {
				txtMinusSymbol.setVisibility(View.INVISIBLE);
			}
		}

		// An unpaid card trip shows 0.00 collected regardless of the final amount in the response.
		if(tripInvoiceModel.isCard() && !tripInvoiceModel.isPaymentPaid()){
			txtAmountCollectedValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(0d));
		} else {
			txtAmountCollectedValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(tripInvoiceModel.getFinalAmountCollected()));
		}

		// Duration and waiting time are cast to long, dropping any fraction before DateUtils
		// formats them.
		txtTripDurationValue.setText(DateUtils.calculateTripDurationForInvoice((long) tripInvoiceModel.getDuration()));
		txtWaitingTimeValue.setText(DateUtils.calculateTripDurationForInvoice((long) tripInvoiceModel.getWaitingTime()));
		txtTripTotalFareValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(tripInvoiceModel.getTotal()));
		txtTotalTaxValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(tripInvoiceModel.getTotalTaxAmount()));

		// Rentals drop destination, free distance and waiting rows and relabel time and distance
		// fares as additional charges. carWiseRentalFareModel is set by the response delegate
		// before this method runs.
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

			if (carWiseRentalFareModel != null) {
				String rentalHours = carWiseRentalFareModel.getPackageTime();
				String rentalKM = carWiseRentalFareModel.getPackageDistance();
				// Package time and distance are shown on two lines only when both are non-empty;
				// otherwise the visible row keeps its layout text.
				if (!TextUtils.isEmpty(rentalHours) && !TextUtils.isEmpty(rentalKM)) {
					lnLayoutRentalPackage.setVisibility(View.VISIBLE);
					txtRentalPackageValue.setText(rentalHours + "\n" + rentalKM);
				}
			}
		} else {
			// Non-rental trips never show the booking type row.
			lnLayoutBookingType.setVisibility(View.GONE);
		}



		// The payment status label appears only when something was collected: card trips show
		// received or pending, cash trips show received or not received, and green or red follows
		// that outcome.
		if(tripInvoiceModel.getFinalAmountCollected()>0){
			if(tripInvoiceModel.isCard()){
				txtCashStatus.setVisibility(View.VISIBLE);
				if(tripInvoiceModel.isPaymentPaid()){
					txtCashStatus.setText(activity.getResources().getString(R.string.card_payment_received));
					txtCashStatus.setTextColor(activity.getResources().getColor(R.color.green));
				} else {
					txtCashStatus.setText(activity.getResources().getString(R.string.card_payment_pending));
					txtCashStatus.setTextColor(Color.RED);
				}
			} else {
				txtCashStatus.setVisibility(View.VISIBLE);
				if(tripInvoiceModel.isCashNotReceived()){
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



		// Status strings are compared ignoring case. This block runs after the payment status
		// block, so for these two statuses the status label is overwritten with the credit
		// adjustment text.
		if (tripStatus.equalsIgnoreCase("cancelled by passenger") || tripStatus.equalsIgnoreCase("passenger unavailable")) {
			lnLayoutCancellationCharges.setVisibility(View.VISIBLE);
			txtCancellationFine.setVisibility(View.VISIBLE);
			txtCancellationFineValue.setVisibility(View.VISIBLE);
			txtCancellationFineValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getFine()));
			txtTripTotalFareValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getTotal()));
			txtBillToCardValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getFine()));
			if(tripStatus.equalsIgnoreCase("cancelled by passenger")){
				txtTripStats.setText(activity.getResources().getString(R.string.you_cancelled_trip_msg));
			} else {
				txtTripStats.setText(activity.getResources().getString(R.string.charges_dueto_absence));
			}

			lnLayoutCancellationAmountCollected.setVisibility(View.VISIBLE);
			// For cancellations the collected amount uses getCharges, the same value as the
			// payable line.
			txtCancellationAmountCollectedValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(tripInvoiceModel.getCharges()));
			txtUsedCreditsValue.setVisibility(View.VISIBLE);

			txtCashStatus.setVisibility(View.VISIBLE);
			txtCashStatus.setText(activity.getResources().getString(R.string.credit_adjustment));
			txtCashStatus.setTextColor(activity.getResources().getColor(R.color.green));

			// Same sign rule as the credits line above but with string resources: zero hides the
			// sign and leaves the row at its layout visibility, negative shows "+", positive shows
			// "-", always with the absolute value.
			if(tripInvoiceModel.getUsedCredits()==0){
				txtUsedCreditMinusSymbol.setVisibility(View.INVISIBLE);
				txtUsedCreditsValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(Math.abs(tripInvoiceModel.getUsedCredits())));
			} else if(tripInvoiceModel.getUsedCredits()<0){
				lnLayoutUsedCredits.setVisibility(View.VISIBLE);
				txtUsedCreditMinusSymbol.setVisibility(View.VISIBLE);
				txtUsedCreditMinusSymbol.setText(activity.getString(R.string.symbol_plus));
				txtUsedCreditsValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(Math.abs(tripInvoiceModel.getUsedCredits())));
			} else {
				lnLayoutUsedCredits.setVisibility(View.VISIBLE);
				txtUsedCreditMinusSymbol.setVisibility(View.VISIBLE);
				txtUsedCreditMinusSymbol.setText(activity.getString(R.string.symbol_minus));
				txtUsedCreditsValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(Math.abs(tripInvoiceModel.getUsedCredits())));
			}

			txtTripStats.setTextColor(Color.BLACK);
			// The regular fare stats and full breakdown are hidden, leaving only the cancellation
			// rows for these trips.
			lnLayoutTripFareStats.setVisibility(View.GONE);
			rltLayoutCompleteFareBreakdown.setVisibility(View.GONE);

			// The cancellation tax row is shown only for a positive tax amount.
			if(tripInvoiceModel.getTotalTaxAmount()>0){
				lnLayoutCancellationTax.setVisibility(View.VISIBLE);
				txtCancellationTaxValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(tripInvoiceModel.getTotalTaxAmount()));
			}

		}

		if(tripStatus.equalsIgnoreCase("ended")) {
			// An ended trip with a fixed airport fare hides the base, time, distance and surge
			// components and shows the single airport fare in their place.
			if(tripInvoiceModel.isAirportFixedFareApplied()){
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
				txtAirportFareValue.setText(activity.getResources().getString(R.string.currency_name)+" "+decimalFormat.format(tripInvoiceModel.getAirportBookingFare()));
			}
		}
		// Loaded last, after all text fields are set; an empty photo path keeps the layout's
		// image.
		loadDriverImage(tripInvoiceModel.getdPhotoUrl());
	}

	private void loadDriverImage(String photoUrl){
		// The photo path from the response is relative and is appended to the server base address
		// and project name.
		String imageName = AbstractApiModel.SERVER_BASE_IP+AbstractApiModel.SERVER_BASE_PROJECT_NAME;
		if (!TextUtils.isEmpty(photoUrl)) {
			imageName += photoUrl;

			Picasso.with(activity).
					load(imageName).
					fit().
					error(R.drawable.img_driver).
					placeholder(R.drawable.progress_animation).
					into(imgDriver);
		}
	}

	/**
	 * Converts 35 density-independent units to pixels only for logging; at density 2.0 both values
	 * are 70. Nothing is resized.
	 */
	private void setMapHeight(){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float densityScale = dm.density;
		float scaledWidth = 35 * densityScale;
		float scaledHeight = 35 * densityScale;
		Logger.debug("Density Scale---> " + densityScale);
		Logger.debug("Scaled Width---> " + scaledWidth);
		Logger.debug("Scaled Height---> " + scaledHeight);
	}

	/**
	 * Makes the rate button visible; its clicks do nothing until the invoice has loaded.
	 */
	private void setListeners() {
		btnRate.setOnClickListener(new RatingButtonOnClickListener());
		txtRentalPackageValue.setOnClickListener(new RentalPackageInfoOnClickListener());
		rltFav.setOnClickListener(new onFavDriverClick());
		btnRate.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the rating screen, matched by RATE_TRIP_PROCESS, reloads
		// the invoice so the refreshed data replaces what is shown.
		if (resultCode == RESULT_OK && requestCode == AppConstants.RATE_TRIP_PROCESS) {
			callTripInvoiceApi();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		formatter = ApplicationController.getNumberFormatter();
	}

	/**
	 * Receives the raw invoice response, parses it and fills the screen only when parsing yields a
	 * model.
	 */
	private class TripInvoiceApiCallResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {

			// The error listener is set only for this parse, so an error dialog's OK closes the
			// screen. It is cleared right after, so later parses through responseParser don't
			// close this activity.
			responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
			tripInvoiceModel = responseParser.getTripInvoiceModel(result);
			responseParser.setAlertDialogListener(null);
			if(tripInvoiceModel != null){

				// The rental package must be stored before setDataInFields, which reads
				// carWiseRentalFareModel for the package row.
				if (tripInvoiceModel.isRentalBooking()) {
					if (tripInvoiceModel.getRentalPackageDetails() != null)
						carWiseRentalFareModel = tripInvoiceModel.getRentalPackageDetails();
				}
				// Passes tourId and the raw response text to TripInvoiceModel before the fields
				// are filled.
				TripInvoiceModel.updateInvoice(tourId, result);
				setDataInFields(tripInvoiceModel);
			}
		}

	}

	/**
	 * Closes the invoice screen when the user confirms an invoice error dialog.
	 */
	private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {
			finish();
		}
	}

	/**
	 * Ignores clicks until the invoice has loaded, because both requests need its driver id.
	 */
	private class onFavDriverClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (tripInvoiceModel == null) {
				return;
			}
			if (isDriverFav) {
				unmarkFavCall();
			} else {
				markFavCall();
			}
		}
	}

	/**
	 * Sends the mark request for the invoice's driver with a wait message; MarkFavApiResult
	 * updates the state only on success.
	 */
	private void markFavCall() {
		ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.markDriverFavApiTask(activity, tripInvoiceModel.getDriverId(), new MarkFavApiResult());
		apiCallAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.wait));
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	/**
	 * Mirror of markFavCall for removing the favourite; UnMarkFavApiResult updates the state only
	 * on success.
	 */
	private void unmarkFavCall() {
		ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.unmarkDriverFavApiTask(activity, tripInvoiceModel.getDriverId(), new UnMarkFavApiResult());
		apiCallAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.wait));
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	private class MarkFavApiResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			// Gson returns null for a null result, so a missing response leaves the state as it
			// was. Any type other than SUCCESS, compared ignoring case, also changes nothing.
			MessageModel messageModel = new Gson().fromJson(result, MessageModel.class);
			if (messageModel != null && messageModel.getType().equalsIgnoreCase("SUCCESS")) {
				isDriverFav = true;
				txtFavDriver.setText(getString(R.string.make_driver_unfav));
				imgFavIcon.setImageResource(R.drawable.star_yellow_icon);
			}
		}

	}

	private class UnMarkFavApiResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			// Only a SUCCESS reply clears the favourite, so a failed request keeps the star and
			// the next click still unmarks.
			MessageModel messageModel = new Gson().fromJson(result, MessageModel.class);
			if (messageModel != null && messageModel.getType().equalsIgnoreCase("SUCCESS")) {
				isDriverFav = false;
				txtFavDriver.setText(getString(R.string.make_driver_favourite));
				imgFavIcon.setImageResource(R.drawable.star_icon);
			}
		}

	}

	/**
	 * Opens the rating screen with the trip ids and the whole invoice serialized as JSON. The
	 * request code lets onActivityResult reload the invoice after a successful rating.
	 */
	public class RatingButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (tripInvoiceModel != null) {

				Intent ratingIntent = new Intent(activity, RateTripActivity.class);

				ratingIntent.putExtra("tourId", tripInvoiceModel.getTourId());
				ratingIntent.putExtra("userTourId", tripInvoiceModel.getUserTourId());
				ratingIntent.putExtra("IS_FROM_INVOICE", true);
				ratingIntent.putExtra("userTourJson", new Gson().toJson(tripInvoiceModel));
				startActivityForResult(ratingIntent, AppConstants.RATE_TRIP_PROCESS);

				Logger.debug("TourId Invoice--->> " + tourId);
			}

		}

	}


	/**
	 * Uses the same server prefix as the driver image. The default map image is both placeholder
	 * and error image, and the default-map label shows only when no URL is given.
	 */
	private void loadStaticMap(String staticMapUrl) {
		String imageName = AbstractApiModel.SERVER_BASE_IP+AbstractApiModel.SERVER_BASE_PROJECT_NAME;
		if (!TextUtils.isEmpty(staticMapUrl)) {
			txtDefaultMap.setVisibility(View.GONE);
			imageName += staticMapUrl;

			Picasso.with(activity).
					load(imageName).error(R.drawable.img_default_map).
					placeholder(R.drawable.img_default_map).
					into(imgStaticMap);
		} else {
			txtDefaultMap.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the package details for the rental trip; the dialog is made non-cancelable after it is
	 * shown.
	 */
	private void showRentalPackageInfoDialog(CarWiseRentalFareModel carWiseRentalFareModel) {
		RentalPackageInfoDialog packageInfoDialog = new RentalPackageInfoDialog(activity, carWiseRentalFareModel);
		packageInfoDialog.show();
		packageInfoDialog.setCancelable(false);
	}

	private class RentalPackageInfoOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Clicks do nothing unless the response carried rental package details.
			if(carWiseRentalFareModel != null)
				showRentalPackageInfoDialog(carWiseRentalFareModel);
		}
	}

}
