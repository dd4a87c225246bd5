/*
 * Shows one finished trip's driver name, date, trip id and photo, and lets the passenger rate the
 * driver with stars and an optional comment. The trip comes either as a Gson-encoded
 * TripInvoiceModel in the launching intent or from an asynchronous invoice request keyed by the
 * tourId extra. Either way, setData fills the views, and setRatings makes the form read-only when
 * the driver is already rated. Submitting sends the tour id, trimmed comment and star value. A
 * SUCCESS reply shows a dialog with action "rating", whose delegate returns RESULT_OK when opened
 * from the invoice and otherwise opens the invoice screen.
 */
package com.norvelia.passenger;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.model.MessageModel;
import com.norvelia.model.TripInvoiceModel;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.AlertDialogMessage;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.DateUtils;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class RateTripActivity extends AbstractFragmentActivity {

	private Activity activity;

	private RatingBar ratingBar;
	private EditText etWriteComment;
	/**
	 * Star value read from the bar when Submit is pressed; the success handler reads it again
	 * after the request returns.
	 */
	private Float rating;
	private String comment;
	private Button btnSubmit;
	private TextView txtCharCount;
	private TextView txtUserName;
	private TextView txtDateTimeVal;
	private TextView txtTourId;
	private String tourId;
	private ImageView imgProfilePic;
	private ApiCallAsyncTask apiCallAsyncTask;
	private AlertDialogMessage alertDialogMessage;
	/**
	 * Starts as "0" and is replaced by the model's user tour id in setData; this is the id the
	 * trip-id label shows.
	 */
	private String userTourId = "0";
	private TripInvoiceModel tripInvoiceModel;
	/**
	 * Chooses how the header back button and the success dialog leave this screen: finish and
	 * return a result, or open the invoice.
	 */
	private boolean isFromInvoice = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_your_driver);
		activity = this;
		// The inherited preference manager is assigned here because the rating success handler
		// reads the passenger's first and last name from it.
		appPreferenceManager = new AppPreferenceManager(activity);
		this.initUI();
		setHeaderTypeface();
		this.setStatusBar();
		Logger.debug("TripId--->" + tourId);

	}

	@Override
	public void initUI() {
		super.initUI();
		txtNotificationCount.setVisibility(View.GONE);
		ibtnRight.setImageResource(R.drawable.icon_share);
		// INVISIBLE rather than GONE, so the share button keeps its place in the header even
		// though it cannot be seen.
		ibtnRight.setVisibility(View.INVISIBLE);
		ratingBar = (RatingBar) findViewById(R.id.rb_driver);
		ratingBar.setRating(0);
		etWriteComment = (EditText) findViewById(R.id.et_write_comment);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		txtCharCount = (TextView) findViewById(R.id.txt_character_count);
		txtTourId = (TextView) findViewById(R.id.txt_trip_id);
		txtUserName = (TextView) findViewById(R.id.txt_user_name);
		txtDateTimeVal = (TextView) findViewById(R.id.txt_trip_date);
		imgProfilePic = (ImageView) findViewById(R.id.img_profile_pic);
		imgProfilePic.setImageResource(R.drawable.img_driver);
		txtHeader.setText(getResources().getString(R.string.header_rate_driver));
		hideKeyboard(etWriteComment);
		this.setListeners();
		// This tour id is used only for the invoice request; when a model is present, setData
		// overwrites it with the model's own tour id.
		if (getIntent().hasExtra("tourId")) {
			tourId = getIntent().getExtras().getString("tourId");
		}
		if (getIntent().hasExtra("IS_FROM_INVOICE")) {
			isFromInvoice = getIntent().getExtras().getBoolean("IS_FROM_INVOICE", false);
		}
		// A model passed as JSON skips the network request entirely, so the screen is filled
		// synchronously.
		if (getIntent().hasExtra("userTourJson")) {
			tripInvoiceModel = new Gson().fromJson(getIntent().getExtras().getString("userTourJson"),
					TripInvoiceModel.class);
		}
		// Without an embedded model, the invoice is fetched asynchronously. A model that arrives
		// from the API fills in the trip details and locks the form when the trip is already rated.
		if (tripInvoiceModel == null) {
			callTripInvoiceApi();
		} else {
			setData();
			if (tripInvoiceModel != null && tripInvoiceModel.isDriverRated())
				setRatings();
		}
	}

	/**
	 * Puts the stored comment in the field, or a "no review" string when the comment is null or
	 * empty, and sets the stars. It then disables the field, the bar and the counter and hides
	 * Submit, so an already rated trip cannot be rated again here.
	 */
	private void setRatings() {
		if (tripInvoiceModel.getDriverComments() != null && tripInvoiceModel.getDriverComments().length() > 0) {
			etWriteComment.setText(tripInvoiceModel.getDriverComments());
		} else {
			etWriteComment.setText(R.string.no_review_available);
		}
		ratingBar.setRating(tripInvoiceModel.getDriverRatings());
		etWriteComment.setClickable(false);
		etWriteComment.setFocusable(false);
		etWriteComment.setOnLongClickListener(null);
		btnSubmit.setVisibility(View.GONE);
		ratingBar.setEnabled(false);
		txtCharCount.setVisibility(View.GONE);
	}

	/**
	 * Copies ids from the model into the fields the submit request and the trip-id label depend
	 * on, so it must run before Submit can send the right tour id.
	 */
	private void setData() {
		tourId = tripInvoiceModel.getTourId();
		userTourId = tripInvoiceModel.getUserTourId();
		txtUserName.setText(tripInvoiceModel.getFirstName() + " " + tripInvoiceModel.getLastName());
		// Pattern gives day/month/year with 12-hour time and an AM/PM marker, e.g. "05/03/2021,
		// 07:45 PM".
		txtDateTimeVal.setText("" + DateUtils.getInstance().getDateFromLong(tripInvoiceModel.getDateTime(), "dd/MM/yyyy, hh:mm aa"));
		txtTourId.setText(String.format(activity.getResources().getString(R.string.trip_id_msg), userTourId));
		loadProfileImage(tripInvoiceModel.getdPhotoUrl());
	}

	private void setListeners() {
		ibtnRight.setOnClickListener(new ShareOnClickListener());
		btnSubmit.setOnClickListener(new SubmitOnClickListener());
		etWriteComment.addTextChangedListener(new CommentTextWatcher());
		ibtnLeft.setOnClickListener(new BackButtonPressed());

	}

	/**
	 * Unless opened from the invoice, both the system back key and the header's left button call
	 * goToInvoice. That only starts the invoice screen when a model with a non-empty tour id is loaded.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (!isFromInvoice)
			goToInvoice();
	}

	/**
	 * Header back button: when opened from the invoice it only finishes; otherwise it tries
	 * goToInvoice and leaves this activity open.
	 */
	private class BackButtonPressed implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isFromInvoice)
				finish();
			else
				goToInvoice();
		}
	}

	private class CommentTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int charEnteredLength = s.length();
			// Shows the characters left out of 200, e.g. a 35-character comment displays "(165)".
			txtCharCount.setText("(" + ((200 - charEnteredLength)) + ")");
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	private class ShareOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

		}

	}

	private class SubmitOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			comment = etWriteComment.getText().toString().trim();
			Logger.debug("comment = " + comment + " rating =" + String.valueOf(rating));
			rating = ratingBar.getRating();
			// A bar left at zero stars is below 0.5, so the passenger gets a cancelable prompt to
			// pick a rating and nothing is sent.
			if (rating < 0.5) {
				showDialog(getString(R.string.rate_driver_msg), "", true);

			} else {
				if ((rating < 0.3) && (comment.equalsIgnoreCase(""))) {
					showDialog(activity.getResources().getString(R.string.rate_before_submit), "", false);
				} else {
					// The comment may be empty; the rating goes as text, e.g. 4 stars is sent as
					// "4.0".
					apiCallAsyncTask = AsyncTaskForRequest.getRatingByPassengerApiTask(tourId, comment,
							String.valueOf(rating), activity, new PassengerRatingApiResult());
					apiCallAsyncTask.execute(apiCallAsyncTask);
				}
				// The keyboard is hidden whenever a rating was chosen, whether or not the request
				// was started.
				hideKeyboard(btnSubmit);
			}
		}

	}

	private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			MessageModel messageModel = responseParser.getSuccessModel(result);
			// Only a parsed reply whose type is "SUCCESS", compared ignoring case, reacts; null or
			// other replies leave the screen as it is.
			if (messageModel != null && messageModel.getType().equalsIgnoreCase("SUCCESS")) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("passenger_name", appPreferenceManager.getFirstName() + " " + appPreferenceManager.getLastName());
				params.put("trip_id", tourId);
				params.put("rating", String.valueOf(rating) + "");
				params.put("message", comment);
				// The "rating" action is what DialogDelegate checks before it leaves the screen.
				showDialog(responseParser.getMessage(messageModel), "rating", false);
			}
		}
	}

	private void showDialog(String message, String action, boolean cancelable) {
		CommonInfoDialog cd = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action, new RateTripActivity.DialogDelegate());
		cd.show();
		// Cancelability is applied after show, so the back key can dismiss only the dialogs built
		// with cancelable true.
		cd.setCancelable(cancelable);
	}

	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String message) {
			// Ignores any message other than "rating", so the plain validation dialogs don't
			// navigate away.
			if (message.equalsIgnoreCase("rating")) {
				if (isFromInvoice) {
					setResult(RESULT_OK);
					activity.finish();
				} else {
					goToInvoice();
				}
			}
		}
	}

	private class PassengerRattingAlertDialoglistener implements AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {
			activity.finish();
		}
	}

	private void loadProfileImage(String imageUrl) {
		// The photo path is relative and is appended to the server base address and project name.
		String photoUrl = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + imageUrl;
		// With an empty path, the default driver image set in initUI stays. Otherwise Picasso
		// shows a progress placeholder, scales to the view, and falls back to the driver image on
		// error.
		if (!TextUtils.isEmpty(imageUrl)) {
			Picasso.with(activity).load(photoUrl).fit().error(R.drawable.img_driver).placeholder(R.drawable.progress_animation)
					.into(imgProfilePic);
		}

	}

	private class TripInvoiceApiCallResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String apiResponse) {
			// A null response is ignored, and a response containing an HTML page header is treated
			// as a server error page and only shows a toast.
			if (null != apiResponse) {
				if (apiResponse.contains("<!DOCTYPE html><html><head>")) {
					displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
				} else {
					TripInvoiceModel tempTripInvoiceModel = responseParser.getTripInvoiceModel(apiResponse);
					// If parsing yields no model, the previous model and views are kept unchanged.
					if (tempTripInvoiceModel != null) {
						tripInvoiceModel = tempTripInvoiceModel;
						setData();
						if (tripInvoiceModel.isDriverRated())
							setRatings();
					}
				}
			}
		}
	}

	private void callTripInvoiceApi() {
		TripInvoiceApiCallResult tripInvoiceApiCallResult = new TripInvoiceApiCallResult();
		// Uses the tourId read from the intent extras, since no model exists yet when this runs.
		apiCallAsyncTask = AsyncTaskForRequest.getTripInvoiceApiTask(tourId, activity, tripInvoiceApiCallResult);
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	private void goToInvoice() {
		// Does nothing without a loaded model that has a non-empty tour id. The invoice screen
		// gets the tour id, user tour id and the trip time as text.
		if (tripInvoiceModel != null && !TextUtils.isEmpty(tripInvoiceModel.getTourId())) {
			Bundle bundle = new Bundle();
			bundle.putString("tourId", tripInvoiceModel.getTourId());
			bundle.putString("userTourId", tripInvoiceModel.getUserTourId());
			bundle.putString("tripDateTime", String.valueOf(tripInvoiceModel.getDateTime()));
			switchToActivity(activity, BookingHistoryInvoiceActivity.class, bundle);
		}
	}
}
