package com.norvelia.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.model.TripInvoiceModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.networking.ResponseParser;
import com.norvelia.passenger.PendingPaymentActivity;
import com.norvelia.utils.UiUtils;
import com.norvelia.utils.AppPreferenceManager;

/**
 * Base of the app's activities: the stored preferences and the response parser, the shared
 * header views (title, left and right buttons, notification badge), fonts, status bar, keyboard,
 * toasts, moving between screens and the list of open screens kept in ApplicationController.
 */
public class AbstractFragmentActivity extends FragmentActivity {

    protected AppPreferenceManager appPreferenceManager;
    protected ResponseParser responseParser;

    protected Typeface typefaceRegular;
    protected Typeface typefaceRegularRound;

    // Header views; each is null when the screen's layout has no such view
    protected TextView txtHeader;
    protected TextView txtNotificationCount;
    protected ImageButton ibtnLeft;
    protected ImageButton ibtnRight;
    protected ImageButton ibtnLocation;
    protected ImageButton ibtnEditProfile;
    protected ImageButton ibtnShare;
    protected Button btnRate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPreferenceManager = new AppPreferenceManager(this);
        responseParser = new ResponseParser(this);
        typefaceRegular = createTypeFace("Varela-Regular.ttf");
        typefaceRegularRound = createTypeFace("VarelaRound-Regular.ttf");
        // Every screen joins the list on creation and leaves it in onDestroy. clearActivityStack
        // finishes what is in the list, so subclasses must call super in both.
        ApplicationController.activityStack.add(this);
    }

    @Override
    protected void onDestroy() {
        ApplicationController.activityStack.remove(this);
        super.onDestroy();
    }

    /**
     * Finds the header views of the content view. The badge shows the unread notification count
     * and is hidden at zero; the left button goes back unless the screen sets its own listener.
     */
    public void initUI() {
        txtHeader = (TextView) findViewById(R.id.txt_header);
        txtNotificationCount = (TextView) findViewById(R.id.txt_notification_count);
        ibtnLeft = (ImageButton) findViewById(R.id.ibtn_left);
        ibtnRight = (ImageButton) findViewById(R.id.ibtn_right);
        ibtnLocation = (ImageButton) findViewById(R.id.ibtn_location);
        ibtnEditProfile = (ImageButton) findViewById(R.id.ibtn_edit_profile);
        ibtnShare = (ImageButton) findViewById(R.id.ibtn_share);
        btnRate = (Button) findViewById(R.id.btn_rate);

        if (txtNotificationCount != null) {
            txtNotificationCount.setText(ApplicationController.BADGE_COUNT + "");
            // GONE frees the badge's space when the count is zero or less.
            txtNotificationCount.setVisibility(ApplicationController.BADGE_COUNT > 0 ? View.VISIBLE : View.GONE);
        }
        if (ibtnLeft != null) {
            ibtnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes back like the system key. A screen that needs another action sets its
                    // own listener after initUI.
                    onBackPressed();
                }
            });
        }
    }

    public void setHeaderTypeface() {
        if (txtHeader != null) {
            txtHeader.setTypeface(typefaceRegularRound, Typeface.BOLD);
        }
        if (txtNotificationCount != null) {
            // Call after initUI, because the header views are null before it.
            txtNotificationCount.setTypeface(typefaceRegularRound);
        }
    }

    /**
     * Colours the status bar with the app colour.
     */
    public void setStatusBar() {
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // A translucent status bar ignores the set colour. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            // lets the window paint the bar itself.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.app_color));
        }
    }

    /**
     * Masks a card number down to its last two digits, as at sign-up: "4111111111111111" gives
     * "xxxx xxxx xxxx 11". A null or one-character number is returned as it is.
     */
    public String getFormattedCardNo(String cardNumber) {
        if (cardNumber != null && cardNumber.length() >= 2) {
            // Only the last two characters are kept whatever the length, so "123" gives "xxxx xxxx
            // xxxx 23".
            return "xxxx xxxx xxxx " + cardNumber.substring(cardNumber.length() - 2);
        }
        return cardNumber;
    }

    public Typeface createTypeFace(String fontName) {
        return new ActivityHelperImpl(this).createTypeFace(fontName);
    }

    /**
     * Hides the soft keyboard shown for the window of the given view. Only the view is used, so
     * this works from any instance.
     */
    public void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void displayToastMessage(String message) {
        // No null check is needed here, unlike the fragment version, because the activity is its
        // own context.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void displayLongToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the screen on top of the current one; the bundle, if any, becomes the intent extras.
     */
    public void goToActivity(Activity activity, Class<?> classToOpen, Bundle bundle) {
        UiUtils.getInstance().goToActivity(activity, classToOpen, bundle);
    }

    /**
     * Opens the screen in place of the current one, which is finished.
     */
    public void switchToActivity(Activity activity, Class<?> classToOpen, Bundle bundle) {
        UiUtils.getInstance().switchToActivity(activity, classToOpen, bundle);
    }

    /**
     * Finishes every open screen of the app (this one too while it is in the list) and empties
     * the list.
     */
    public void clearActivityStack() {
        UiUtils.getInstance().clearActivityStack();
    }

    /**
     * Asks the server for an unpaid finished trip. If there is one, every other screen is closed
     * and the pending payment screen opens with the invoice JSON as "TRIP_INVOICE_DATA".
     */
    public void callPendingPaymentApiTask() {
        // The answer is handled in PendingPaymentApiCallResult.
        ApiCallAsyncTask pendingPaymentApiCallAsyncTask = AsyncTaskForRequest.getPendingPaymentApiTask(this, new PendingPaymentApiCallResult());
        // A progress bar is shown while the request runs.
        pendingPaymentApiCallAsyncTask.setProgressBarVisible(true);
        pendingPaymentApiCallAsyncTask.execute(pendingPaymentApiCallAsyncTask);
    }

    private class PendingPaymentApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            // A null answer is dropped silently and no message is shown.
            if (json == null) {
                return;
            }
            // An HTML page in place of JSON is a server error page. It is not parsed, and the user
            // gets a generic message.
            if (json.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(getResources().getString(R.string.something_went_wrong));
                return;
            }
            TripInvoiceModel invoiceModel = new Gson().fromJson(json, TripInvoiceModel.class);
            // A tour id of "-1" or none means nothing is left to pay
            if (invoiceModel != null && !TextUtils.isEmpty(invoiceModel.getTourId())
                    && !invoiceModel.getTourId().trim().equals("-1")) {
                // This screen is taken out of the list first so that clearActivityStack does not
                // finish it. switchToActivity then finishes it after opening the payment screen.
                ApplicationController.activityStack.remove(AbstractFragmentActivity.this);
                clearActivityStack();
                Bundle bundle = new Bundle();
                // The whole invoice JSON is passed, and the key must match the one the payment
                // screen reads.
                bundle.putString("TRIP_INVOICE_DATA", json);
                switchToActivity(AbstractFragmentActivity.this, PendingPaymentActivity.class, bundle);
            }
        }
    }

    /**
     * Dialog callback for what every screen can do: "pending payment" checks for an unpaid trip.
     */
    public class DialogCommunicationDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String message) {
            // Any other message is ignored, and the match is exact, case included.
            if ("pending payment".equals(message)) {
                callPendingPaymentApiTask();
            }
        }
    }
}
