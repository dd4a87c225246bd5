/*
 * Binds a list of trip bookings to list rows showing date, driver, pickup, destination, fare and a
 * status line. getView inflates a row once, caches its child views in a ViewHolder stored as the
 * row's tag, and rewrites every field on each call from the TourDetailModel at that position. The
 * booking status string decides which labels, amount and cancel button are visible. Cancelling
 * goes to the fragment's CancelTripDelegate, either straight from the row button or through the
 * dialog callback classes. Each of those paths calls notifyDataSetChanged, and because the list is
 * held by reference, the caller's changes appear on the next re-bind.
 */
package com.norvelia.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonMessageDialog;
import com.norvelia.fragment.passenger.BookingHistoryListFragment;
import com.norvelia.model.TourDetailModel;
import com.norvelia.model.UserModel;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.networking.ResponseParser;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.DateUtils;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class BookingHistoryListAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater;
	private List<TourDetailModel> passengerBookingHistoryList;
	private DialogDelegate dialogDelegate;
	private BookingHistoryListFragment.CancelTripDelegate cancelTripDelegate;
	private ResponseParser responseParser;
	private DialogCommunicationDelegate dialogCommunicationDelegate;
	/**
	 * Read by both dialog callback classes as the row to cancel; it is package-private and starts
	 * at 0.
	 */
	int selectedPosition;
	private NumberFormat formatter;
	private Typeface typeFaceMyriad, typeFaceGeosansLight;
	private final UserModel userModel;
	/**
	 * Formats fares with exactly two decimals, whatever the device locale; it is built once in the
	 * constructor and reused for every row.
	 */
	private final DecimalFormat decimalFormat;

	/**
	 * The activity must be a SlidingFragmentActivity, because the constructor casts it to load the
	 * row font; any other Activity throws ClassCastException. The signed-in user's stored JSON is
	 * decoded into userModel once here.
	 */
	public BookingHistoryListAdapter(Activity activity,
									 List<TourDetailModel> passengerBookingHistoryList,
									 BookingHistoryListFragment.CancelTripDelegate cancelTripDelegate) {
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.passengerBookingHistoryList = passengerBookingHistoryList;
		this.cancelTripDelegate = cancelTripDelegate;
		dialogCommunicationDelegate = new DialogCommunicationDelegate();
		typeFaceMyriad = ((SlidingFragmentActivity) activity)
				.createTypeFace("VarelaRound-Regular.ttf");
		responseParser = new ResponseParser(activity);
		dialogDelegate = new DialogDelegate();
		Gson gson = new Gson();
		userModel = gson.fromJson(new AppPreferenceManager(activity).getUserData(), UserModel.class);
		formatter = ApplicationController.getNumberFormatter();
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		// Locale.US symbols keep the decimal separator a period even on comma locales; the "0.00"
		// pattern pads to two places, so 12.5 becomes "12.50", 3.456 rounds to "3.46" and 0.5
		// keeps its leading zero as "0.50".
		this.decimalFormat = new DecimalFormat("0.00", otherSymbols);
		decimalFormat.setMaximumFractionDigits(2);
	}

	@Override
	public int getCount() {
		return passengerBookingHistoryList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return passengerBookingHistoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the positions, so they shift when items are removed or reordered.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup p) {
		// A fresh holder is made on every call, but it is replaced by the cached one when a
		// recycled view is passed in.
		ViewHolder holder = new ViewHolder();
		if (v == null) {
			// Inflating with a null parent means the layout root's own layout parameters are not
			// resolved against the list; the list view assigns the row's parameters instead.
			v = inflater.inflate(R.layout.item_my_booking_history_list, null);
			// The font walk runs only for newly inflated rows; recycled rows already carry the
			// font.
			setAllTypeface(v);
			holder.txtDateAndTime = (TextView) v.findViewById(R.id.txt_datetime_value);
			holder.txtDriverName = (TextView) v.findViewById(R.id.txt_driver_name);
			holder.txtPickUp = (TextView) v.findViewById(R.id.txt_pickup_value);
			holder.txtDestination = (TextView) v.findViewById(R.id.txt_destination_value);
			holder.txtCancelled = (TextView) v.findViewById(R.id.txt_status_cancel);
			holder.imgProfilePicDriver = (ImageView) v.findViewById(R.id.img_profile_pic_driver);
			holder.txtAmount = (TextView) v.findViewById(R.id.txt_actual_amount);
			// Set after setAllTypeface so the bold style is not overwritten by the plain font the
			// walk gives every TextView.
			holder.txtAmount.setTypeface(typeFaceMyriad, Typeface.BOLD);
			holder.txtTripId = (TextView) v.findViewById(R.id.txt_trip_id_driver);
			holder.txtTripIdValue = (TextView) v.findViewById(R.id.txt_trip_id_value);
			holder.btnCancelTrip = (Button) v.findViewById(R.id.btn_cancel_trip);
			holder.txtRentalBooking = (TextView) v.findViewById(R.id.txt_rental_booking);
			holder.btnCancelTrip.setTypeface(typeFaceGeosansLight);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		final TourDetailModel bookingHistoryModel = passengerBookingHistoryList.get(position);
		// The date is stored as a string of digits and parsed with Long.valueOf. Null, empty or
		// the literal text "null" show "----", while any other non-numeric text throws
		// NumberFormatException here.
		holder.txtDateAndTime.setText(
				bookingHistoryModel.getDateTime() != null && (!bookingHistoryModel.getDateTime().equals("") && !bookingHistoryModel.getDateTime().equals("null"))
						? DateUtils.getInstance().getDateFromLong(Long.valueOf(bookingHistoryModel.getDateTime()), "dd/MM/yyyy, hh:mm aa") : "----");
		// Only the first name is shown, yet both names must be present; a missing last name also
		// shows "----".
		if (TextUtils.isEmpty(bookingHistoryModel.getFirstName())
				|| TextUtils.isEmpty(bookingHistoryModel.getLastName())) {
			holder.txtDriverName.setText("----");
		} else {
			holder.txtDriverName.setText(bookingHistoryModel.getFirstName());
		}
		if (!TextUtils.isEmpty(bookingHistoryModel.getPhotoUrl())) {
			loadDriverImage(bookingHistoryModel.getPhotoUrl(), holder.imgProfilePicDriver);
		}
		// INVISIBLE rather than GONE keeps the destination's space in the layout for rental rows,
		// so their row height matches a normal booking.
		if (bookingHistoryModel.isRentalBooking()) {
			holder.txtRentalBooking.setVisibility(View.VISIBLE);
			holder.txtDestination.setVisibility(View.INVISIBLE);
		} else {
			holder.txtRentalBooking.setVisibility(View.GONE);
			holder.txtDestination.setVisibility(View.VISIBLE);
		}
		// The fare is converted once here and reused by every status branch below that shows the
		// amount.
		Double finalAmount = Double.valueOf(bookingHistoryModel.getCharges());
		holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(finalAmount));
		holder.txtPickUp.setText(bookingHistoryModel.getSourceAddress());
		// Either coordinate being exactly 0.0 marks the destination as undefined; for example
		// latitude 0.0 with any longitude shows the not-defined text.
		if(bookingHistoryModel.getDestinationLatitude() != 0.0 && bookingHistoryModel.getDestinationLongitude() != 0.0) {
			holder.txtDestination.setText(bookingHistoryModel.getDestinationAddress());
		}
		else {
			holder.txtDestination.setText(activity.getResources().getString(R.string.not_defined));
		}
		// Active trips show their tour id here, and the five finished states get a blank
		// placeholder. Most status branches below set the id text again, so this block only
		// decides the value for statuses none of them match.
		if (!bookingHistoryModel.getStatus().equalsIgnoreCase("ended")
				&& !bookingHistoryModel.getStatus().equalsIgnoreCase("passenger unavailable")
				&& !bookingHistoryModel.getStatus().equalsIgnoreCase("cancelled by passenger")
				&& !bookingHistoryModel.getStatus().equalsIgnoreCase("cancelled by driver")
				&& !bookingHistoryModel.getStatus().equalsIgnoreCase("expired")) {
			holder.txtTripId.setVisibility(View.VISIBLE);
			holder.txtTripIdValue.setVisibility(View.VISIBLE);
			holder.txtTripIdValue.setText(bookingHistoryModel.getUserTourId());
		} else {
			holder.txtTripId.setVisibility(View.VISIBLE);
			holder.txtTripIdValue.setText(R.string.blank_space);
		}
		// getStatus must not be null. Pending, new, assigned and the ride later ("rl-") states are
		// the only ones that show the cancel button; it is hidden first so every other status
		// leaves it hidden.
		holder.btnCancelTrip.setVisibility(View.GONE);
		// Of the branches below, only cancelled by passenger, ended and passenger unavailable show
		// the amount; every other one hides it. Order matters only for "cancelled by passenger",
		// where the invoice case is tested before the plain one.
		if (bookingHistoryModel.getStatus().equalsIgnoreCase("pending")
				|| bookingHistoryModel.getStatus().equalsIgnoreCase("new")
				|| bookingHistoryModel.getStatus().toLowerCase(Locale.ENGLISH).startsWith("rl-")
				|| bookingHistoryModel.getStatus().equalsIgnoreCase("assigned")) {
			// Bookings that can still be cancelled show no driver name, overwriting the name set
			// above.
			holder.txtDriverName.setText(activity.getResources().getString(R.string.blank_space));
			holder.btnCancelTrip.setVisibility(View.VISIBLE);
			holder.txtCancelled.setVisibility(View.GONE);
			holder.txtAmount.setVisibility(View.GONE);
			// An empty tour id shows the blank placeholder string, so the id field in this branch
			// is visible and never keeps text from a recycled row.
			if (!TextUtils.isEmpty(bookingHistoryModel.getUserTourId())) {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(bookingHistoryModel.getUserTourId());
			} else {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
			}
		} else if (bookingHistoryModel.getStatus().equalsIgnoreCase("accepted")) {
			holder.txtCancelled.setVisibility(View.VISIBLE);
			holder.txtCancelled.setText(activity.getResources().getString(R.string.driver_accept_status_passenger_side));
			holder.txtAmount.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(bookingHistoryModel.getUserTourId())) {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(bookingHistoryModel.getUserTourId());
			} else {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
			}
		} else if (bookingHistoryModel.getStatus().equalsIgnoreCase("arrived & waiting")) {
			holder.txtCancelled.setVisibility(View.VISIBLE);
			holder.txtCancelled.setText(activity.getResources().getString(R.string.passenger_status_driver_arrive_waiting));
			holder.txtAmount.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(bookingHistoryModel.getUserTourId())) {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(bookingHistoryModel.getUserTourId());
			} else {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
			}
		} else if (bookingHistoryModel.getStatus().equalsIgnoreCase("cancelled by driver")) {
			holder.txtCancelled.setVisibility(View.VISIBLE);
			holder.txtCancelled.setText(activity.getResources().getString(R.string.driver_cancel));
			if (!TextUtils.isEmpty(bookingHistoryModel.getUserTourId())) {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(bookingHistoryModel.getUserTourId());
			} else {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
			}
			holder.txtAmount.setVisibility(View.GONE);
		} else if (bookingHistoryModel.getStatus().equalsIgnoreCase("cancelled by passenger") && bookingHistoryModel.isInvoice()) {
			holder.txtCancelled.setVisibility(View.VISIBLE);
			holder.txtCancelled.setText(activity.getResources().getString(R.string.you_cancel));
			holder.txtAmount.setVisibility(View.VISIBLE);
			holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(finalAmount));
			try {
				holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(finalAmount));
			} catch (Exception e) {
				holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(finalAmount));
			}
			if (!TextUtils.isEmpty(bookingHistoryModel.getUserTourId())) {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(bookingHistoryModel.getUserTourId());
			} else {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
			}
		} else if (bookingHistoryModel.getStatus().equalsIgnoreCase("cancelled by passenger")) {
			holder.txtCancelled.setVisibility(View.VISIBLE);
			holder.txtCancelled.setText(activity.getResources().getString(R.string.you_cancel));
			holder.txtAmount.setVisibility(View.VISIBLE);
			holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(finalAmount));
			try {
				holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(finalAmount));
			} catch (Exception e) {
				holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(finalAmount));
			}
			if (!TextUtils.isEmpty(bookingHistoryModel.getUserTourId())) {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(bookingHistoryModel.getUserTourId());
			} else {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
			}
		} else if (bookingHistoryModel.getStatus().equalsIgnoreCase("expired")) {
			holder.txtCancelled.setVisibility(View.VISIBLE);
			holder.txtCancelled.setText(activity.getResources().getString(R.string.booking_expired));
			if (!TextUtils.isEmpty(bookingHistoryModel.getUserTourId())) {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(bookingHistoryModel.getUserTourId());
			} else {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
			} holder.txtAmount.setVisibility(View.GONE);
		} else if (bookingHistoryModel.getStatus().equalsIgnoreCase("started")) {
			holder.txtCancelled.setVisibility(View.VISIBLE);
			holder.txtCancelled.setText(activity.getResources().getString(R.string.trip_progress));
			holder.txtAmount.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(bookingHistoryModel.getUserTourId())) {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(bookingHistoryModel.getUserTourId());
			} else {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
			}
		} else if (bookingHistoryModel.getStatus().equalsIgnoreCase("ended")) {
			holder.txtCancelled.setVisibility(View.VISIBLE);
			holder.txtCancelled.setText(activity.getResources().getString(R.string.tap_invoice));
			holder.txtAmount.setVisibility(View.VISIBLE);
			holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(finalAmount));
			try {
				holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(finalAmount));
			} catch (Exception e) {
				holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(finalAmount));
			}
			if (!TextUtils.isEmpty(bookingHistoryModel.getUserTourId())) {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(bookingHistoryModel.getUserTourId());
			} else {
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
			}
		} else if (bookingHistoryModel.getStatus().equalsIgnoreCase("passenger unavailable")) {
			holder.txtCancelled.setVisibility(View.VISIBLE);
			holder.txtCancelled.setText(activity.getResources().getString(R.string.cancel_your_absence));
			holder.txtAmount.setVisibility(View.VISIBLE);
			holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(finalAmount));
			try {
				holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(finalAmount));
			} catch (Exception e) {
				holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(finalAmount));
			}
			if (!TextUtils.isEmpty(bookingHistoryModel.getUserTourId())) {
				Logger.debug("tourid present" + bookingHistoryModel.getUserTourId());
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(bookingHistoryModel.getUserTourId());
			} else {
				Logger.debug("tourid absent" + bookingHistoryModel.getUserTourId());
				holder.txtTripIdValue.setVisibility(View.VISIBLE);
				holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
			}
		} else {
			// Any status not matched above hides both the status text and the amount, and keeps
			// the trip id value set by the earlier block.
			holder.txtCancelled.setVisibility(View.GONE);
			holder.txtAmount.setVisibility(View.GONE);
		}
		// A new listener is attached on every bind so a recycled row's button reports its current
		// position, not the one it was first created for.
		holder.btnCancelTrip.setOnClickListener(new CancelTripOnClickListener(position));
		return v;
	}

	/**
	 * Unlike decimalFormat, the "00.00" pattern also pads the integer part to two digits: 5.0
	 * gives "05.00", while 123.456 gives "123.46".
	 */
	public String formatFigureToTwoPlaces(double value) {
		Locale.getDefault();
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);
		return myFormatter.format(value);
	}
	
	/**
	 * Holds the row position captured at bind time; a click passes it straight to the fragment's
	 * cancel delegate with no confirmation dialog, then re-binds the list.
	 */
	private class CancelTripOnClickListener implements View.OnClickListener {
		private int position;
		public CancelTripOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			cancelTripDelegate.cancelTripDelegate(position);
			notifyDataSetChanged();
		}
	}

	/**
	 * Caches a row's child views in the row's tag so rebinding avoids repeated findViewById
	 * lookups.
	 */
	class ViewHolder {
		TextView txtDateAndTime;
		TextView txtDriverName;
		ImageView imgProfilePicDriver;
		TextView txtPickUp;
		TextView txtDestination;
		TextView txtDriverNo;
		TextView txtDriverNoValue;
		TextView txtCharges;
		TextView txtChargesValue;
		TextView txtCancelled;
		TextView txtTripId;
		TextView txtTripIdValue;
		Button btnCallDriver;
		Button btnCancelTrip;
		ImageView carImage;
		TextView carName;
		LinearLayout rltLayoutBookingHistoryButtons;
		TextView txtAmount;
		TextView txtRentalBooking;
	}
	
	/**
	 * Walks the view tree depth first and gives every TextView the row font; Button extends
	 * TextView, so buttons get it too, while non-text leaves such as ImageView are left alone.
	 */
	private void setAllTypeface(View view) {
		if (view instanceof ViewGroup) {
			if (((ViewGroup) view).getChildCount() != 0) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					setAllTypeface(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView) {
			((TextView) view).setTypeface(typeFaceMyriad);
		}
	}

	/**
	 * Shows a no/yes dialog whose chosen action string is reported back to a new TwoButtonDialog;
	 * cancelability is set after show and decides whether back or an outside tap can dismiss it.
	 */
	private void showTwoButtonDialog(String message, String action, boolean isCancel) {
		CommonMessageDialog commonMessageDialog = new CommonMessageDialog(activity, activity.getResources().getString(R.string.no),
				activity.getResources().getString(R.string.yes), message, action, new TwoButtonDialog());
		commonMessageDialog.show();
		commonMessageDialog.setCancelable(isCancel);
	}

	/**
	 * Acts only on the "call_cancel_trip" action, matched ignoring case; any other action string
	 * does nothing.
	 */
	public class TwoButtonDialog implements CommunicationInterface {
		@Override
		public void setCommunication(String variableName) {
			if (variableName.equalsIgnoreCase("call_cancel_trip")) {
				cancelTripDelegate.cancelTripDelegate(selectedPosition);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives dialog callbacks and ignores every one of them.
	 */
	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String variableName) {

		}

	}

	/**
	 * "CANCEL_TRIP" triggers the cancel; unlike TwoButtonDialog, the list is re-bound after every
	 * callback, whatever the action.
	 */
	public class DialogCommunicationDelegate implements CommunicationInterface {
		@Override
		public void setCommunication(String variableName) {
			if (variableName.equalsIgnoreCase("CANCEL_TRIP")) {
				cancelTripDelegate.cancelTripDelegate(selectedPosition);
			}
			notifyDataSetChanged();
		}

	}

	/**
	 * The stored path is appended to the server base address and project name to form the full
	 * URL. Picasso shows the progress drawable while loading and the default profile picture on
	 * failure, and fit() scales the image to the view's measured size, so the request waits until
	 * the view is laid out.
	 */
	private void loadDriverImage(String imagePath, ImageView imageView) {
		String photoUrl = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + imagePath;
		if (!TextUtils.isEmpty(imagePath)) {
			Picasso.with(activity).load(photoUrl)
					.error(R.drawable.img_profile_pic).fit()
					.placeholder(R.drawable.progress_animation).into(imageView);
		}
	}

}
