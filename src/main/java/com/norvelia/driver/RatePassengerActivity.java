/*
 * Lets a driver give a passenger a star rating and a comment for a trip, or view an earlier rating
 * without editing it. onCreate reads the trip ids from the intent extras, then initUI binds the
 * views and fills in trip details from a JSON extra parsed into TripInvoiceModel. If that model
 * says the passenger was already rated, setData switches the screen to read-only. Pressing submit
 * checks the stars and sends the rating and comment through an API task. A reply of type SUCCESS
 * opens a dialog tagged "action", and that dialog's delegate then sets RESULT_OK and finishes. The
 * fields rating and comment are written by the click handler and read again in the API callback.
 */
package com.norvelia.driver;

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
import com.norvelia.utils.DateUtils;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class RatePassengerActivity extends AbstractFragmentActivity {
    private TripInvoiceModel tripInvoiceModel;
    private TextView txtCharCount, txtTourId, txtUserName, txtDateTimeVal, txtUserLabel;
    private EditText etCommentAboutPassenger;
    private Button btnSubmit;
    private Float rating;
    private String tourId;
    private String userTourId = "0";
    private RatingBar ratingBar;
    private String comment;
    private ApiCallAsyncTask apiCallAsyncTask;
    private AlertDialogMessage alertDialogMessage;
    private Activity activity;
    private ImageView imgProfilePic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_your_driver);
        // tourId is set only when this extra is present; otherwise it stays null and is sent as
        // null with the rating request.
        if (getIntent().hasExtra("tourId")) {
            tourId = getIntent().getExtras().getString("tourId");
        }
        // getExtras() is used without a check, so the intent must carry extras here.
        // Bundle.getString returns null for an absent key, which replaces the "0" default.
        userTourId = getIntent().getExtras().getString("userTourId");
        initUI();
        setStatusBar();
    }

    @Override
    public void initUI() {
        super.initUI();
        // The Activity is kept in a field so the inner listener classes and dialogs can use it as
        // their context.
        activity = this;
        // These header controls are inherited fields. This screen hides the notification badge and
        // the right-hand button and sets its own title.
        txtNotificationCount.setVisibility(View.GONE);
        ibtnRight.setVisibility(View.INVISIBLE);

        txtHeader.setText(getResources().getString(R.string.rate_your_passenger));
        txtCharCount = (TextView) findViewById(R.id.txt_character_count);

        etCommentAboutPassenger = (EditText) findViewById(R.id.et_write_comment);
        etCommentAboutPassenger.setHint(getResources().getString(R.string.rate_passenger_hint));

        txtTourId = (TextView) findViewById(R.id.txt_trip_id);
        txtUserName = (TextView) findViewById(R.id.txt_user_name);
        txtDateTimeVal = (TextView) findViewById(R.id.txt_trip_date);
        imgProfilePic = (ImageView) findViewById(R.id.img_profile_pic);
        txtUserLabel = (TextView) findViewById(R.id.txt_user_label);

        txtUserLabel.setText(activity.getString(R.string.passenger));
        ratingBar = (RatingBar) findViewById(R.id.rb_driver);
        // Starting at zero stars means a submit press with no stars chosen fails the 0.5 check in
        // SubmitOnClickListener.
        ratingBar.setRating(0);

        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new SubmitOnClickListener());
        etCommentAboutPassenger.addTextChangedListener(new CommentTextWatcher());
        hideKeyboard(etCommentAboutPassenger);

        // The invoice model is only built from the "userTourJson" extra; without it
        // tripInvoiceModel stays null and the screen stays in rating mode.
        if (getIntent().hasExtra("userTourJson")) {
            tripInvoiceModel = new Gson().fromJson(getIntent().getExtras().getString("userTourJson"), TripInvoiceModel.class);

            // The full name is shown only when the first name is non-empty; otherwise a
            // blank-space string resource keeps the field empty.
            if (!TextUtils.isEmpty(tripInvoiceModel.getpFirstName())) {
                txtUserName.setText(tripInvoiceModel.getpFirstName() + " " + tripInvoiceModel.getpLastName());
            } else {
                txtUserName.setText(getString(R.string.blank_space));
            }
            txtDateTimeVal.setText("" + DateUtils.getInstance().getDateFromLong(tripInvoiceModel.getDateTime(), "dd/MM/yyyy, hh:mm aa"));
            // The trip label shows userTourId, while tourId is the id sent with the rating.
            txtTourId.setText(String.format(getResources().getString(R.string.trip_id_msg_driver), userTourId));

            loadProfileImage(tripInvoiceModel.getpPhotoUrl());
        }

        // The null check is needed because tripInvoiceModel is assigned only inside the block
        // above.
        if (tripInvoiceModel != null && tripInvoiceModel.isPassengerRated()) {
            setData();
        }
    }

    /**
     * Fills the comment field with the stored comment, or a no-review text when it is empty, and
     * sets the stored stars. It then makes the screen read-only: the comment field takes no focus,
     * clicks or long clicks, the bar is disabled, and the submit button and counter are hidden. It
     * is called only for a non-null, already-rated model.
     */
    private void setData() {

        if (!TextUtils.isEmpty(tripInvoiceModel.getPassengerComments())) {
            etCommentAboutPassenger.setText(tripInvoiceModel.getPassengerComments());
        } else {
            etCommentAboutPassenger.setText(R.string.no_review_available);
        }
        ratingBar.setRating(tripInvoiceModel.getPassengerRatings());

        etCommentAboutPassenger.setClickable(false);
        etCommentAboutPassenger.setFocusable(false);
        etCommentAboutPassenger.setOnLongClickListener(null);

        btnSubmit.setVisibility(View.GONE);
        ratingBar.setEnabled(false);
        txtCharCount.setVisibility(View.GONE);

    }

    private class SubmitOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            hideKeyboard(etCommentAboutPassenger);
            rating = ratingBar.getRating();

            // A RatingBar value under 0.5 counts as no rating. At 0 stars the rate-passenger
            // message appears and nothing is sent, while 0.5 passes.
            if (rating < .5) {
                showDialog(getString(R.string.rate_passenger_msg), "");
                return;
            }

            comment = etCommentAboutPassenger.getText().toString().trim();
            Logger.debug("comment = " + comment + "           rating =" + String.valueOf(rating));

            if ((comment == null || comment.length() == 0) && rating < .5) {
                showDialog(activity.getResources().getString(R.string.rate_before_submit), "");
                return;
            }

            // The request sends tourId, the trimmed comment (which may be empty) and the rating as
            // Float.toString text. For example, 3.5 is sent as "3.5" and 4 is sent as "4.0".
            apiCallAsyncTask = AsyncTaskForRequest.getRatingByDriverApiTask(tourId, comment, rating.toString(), activity, new PassengerRatingApiResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Parses the server reply with responseParser. Only a non-null model whose type equals
     * "SUCCESS", ignoring case, opens the closing dialog; any other reply shows nothing and leaves
     * the screen open.
     */
    private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            String message;
            MessageModel messageModel = responseParser.getSuccessModel(result);

            if (messageModel != null && messageModel.getType() != null && messageModel.getType().equalsIgnoreCase("SUCCESS")) {

                HashMap<String, String> trackEventMap = new HashMap<String, String>();
                trackEventMap.put("driver_name", appPreferenceManager.getFirstName() + " " + appPreferenceManager.getLastName());
                trackEventMap.put("trip_id", userTourId);
                trackEventMap.put("rating", rating + "");
                trackEventMap.put("message", comment);

                message = responseParser.getMessage(messageModel);
                // The "action" type is what later makes DialogDelegate set RESULT_OK and finish.
                showDialog(message, "action");
            }
        }
    }

    /**
     * showDialog hands this delegate to CommonInfoDialog together with a type string. Only
     * "action", ignoring case, ends the screen, so the validation dialogs sent with an empty type
     * leave it open.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String msg) {
            if (msg.equalsIgnoreCase("action")) {
                setResult(RESULT_OK);
                activity.finish();
            }
        }
    }

    /**
     * Setting the dialog not cancelable keeps the back key from dismissing it without the delegate
     * being told.
     */
    private void showDialog(String msg, String type) {

        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), msg, type, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(false);
    }

    private class CommentTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int charEnteredLength = s.length();
            // Shows how many characters remain out of 200; for example, 37 typed characters give
            // "(163)".
            txtCharCount.setText("(" + (200 - charEnteredLength) + ")");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private class PassengerRatingAlertDialoglistener implements AlertDialogMessage.AlertDialogListener {
        @Override
        public void onAlertDialogOkButtonListener() {
            activity.finish();
        }
    }

    /**
     * Builds the URL by appending ImageName to the server base address and project name. Picasso
     * loads it only when the name is non-empty, showing a loading placeholder and a default
     * profile picture on error. An empty name leaves the view as the layout set it.
     */
    private void loadProfileImage(String ImageName) {
        String imgUrl;

        imgUrl = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME+ImageName;

        if (!TextUtils.isEmpty(ImageName)) {
            Picasso.with(activity)
                    .load(imgUrl)
                    .fit().error(R.drawable.img_profile_pic)
                    .placeholder(R.drawable.progress_animation)
                    .into(imgProfilePic);

        }
    }
}
