/*
 * Runs the sign-in screen. onResume clears state left from an earlier session, the login button
 * checks the email or phone entry and sends a login request, and the response callback saves the
 * returned user in preferences before choosing where to go. Users who are not verified go to phone
 * verification. Others trigger a second, pending-payment request, whose result opens the payment
 * screen when a tour is pending and the passenger menu otherwise. As the user types, the username
 * field switches between email and phone modes, and the country-code spinner shows only in phone
 * mode.
 */
package com.norvelia;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.adapter.CountryCodeAdapter;
import com.norvelia.application.ApplicationController;
import com.norvelia.dao.DbHelper;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.ForgotPasswordDialog;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.location.LocationTracker;
import com.norvelia.model.MessageModel;
import com.norvelia.model.NotificationModel;
import com.norvelia.model.TourDetailModel;
import com.norvelia.model.TripInvoiceModel;
import com.norvelia.model.UserModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.networking.BadgeCountService;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.passenger.PendingPaymentActivity;
import com.norvelia.socket.SocketHelper;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.AlertDialogMessage;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.Logger;
import com.norvelia.utils.ValidationRule;
import com.google.gson.Gson;

import java.lang.reflect.Field;

/**
 * Inherits typefaceRegular, appPreferenceManager, responseParser and the navigation and keyboard
 * helpers used throughout, since none of them is declared here.
 */
public class LoginActivity extends AbstractFragmentActivity {
    public static String TAG = LoginActivity.class.getSimpleName();
    private Activity activity;
    private TextView txtSignup, txtNewUser;
    private Button btnLogin;
    private EditText etPassword, etUsername;
    private ApiCallAsyncTask apiCallAsyncTask;
    private UserModel userModel;
    /**
     * Filled from the login response and written to preferences in LoginApiCallResult; userName,
     * password and phoneCode are first captured from the inputs on each login click.
     */
    private String userName, password, sessionKey, mobile, userId, firstName, lastName, creditCardNo, userRole,
            photoUrl, notificationSent, tipValue, phoneCode, email;
    private TextView txtForgotPassword, txtMobileHint, txtDriverHeader;
    private ScrollView svMain;
    private Spinner spnCountryId;
    private LinearLayout lnLayoutSignup;
    private boolean isPlusEntered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // initUI must run first: it looks up the views and assigns activity, which
        // setCountryCodeToSpinner hands to the adapter.
        initUI();
        setCountryCodeToSpinner();
        setStatusBar();
        showRolewiseView();

    }

    @Override
    protected void onResume() {
        // This activity is removed before clearActivityStack runs and added back afterwards, so it
        // is not in the stack during that call.
        ApplicationController.activityStack.remove(this);
        clearActivityStack();
        ApplicationController.activityStack.add(this);

        // Reaching this screen resets the global job flags and badge count and stops the location
        // and badge-count services, so nothing from a previous session keeps running.
        ApplicationController.IS_JOB_ACCEPTED = false;
        ApplicationController.IS_JOB_STARTED = false;
        ApplicationController.BADGE_COUNT = 0;
        Intent i = new Intent(getApplicationContext(), LocationTracker.class);
        stopService(i);
        //Stop badge count service
        Intent intent = new Intent(getApplicationContext(), BadgeCountService.class);
        stopService(intent);

        //Disconnect Socket
        SocketHelper.getInstance(getApplicationContext()).dissconnectSocket();


        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

        // The database helper is initialised before the tour and notification tables below are
        // cleared.
        DbHelper.init(getApplicationContext());
        TourDetailModel.clearHistoryTable();

        // Tour history is cleared on every resume, but the current tour's data is deleted only
        // when an id is found.
        String id = TourDetailModel.getCurrentTourId();
        if (id != null) {
            TourDetailModel.deleteTourData(id);
        }
        NotificationModel.clearNotificationTable();


        super.onResume();
    }

    @Override
    public void initUI() {
        super.initUI();
        activity = this;
        txtSignup = (TextView) findViewById(R.id.txt_signup);
        btnLogin = (Button) findViewById(R.id.btn_login);
        txtNewUser = (TextView) findViewById(R.id.txt_new_user);
        etUsername = (EditText) findViewById(R.id.et_username);
        etPassword = (EditText) findViewById(R.id.et_password);
        // The password box starts empty each time the UI is built.
        etPassword.setText("");
        // Created here, before showRolewiseView below writes the role through it.
        appPreferenceManager = new AppPreferenceManager(activity);

        txtForgotPassword = (TextView) findViewById(R.id.txt_forgot_password);
        svMain = (ScrollView) findViewById(R.id.sv_main);
        txtMobileHint = (TextView) findViewById(R.id.txt_mobile_hint);
        spnCountryId = (Spinner) findViewById(R.id.spn_country_id);
        txtDriverHeader = (TextView) findViewById(R.id.txt_driver_header);
        lnLayoutSignup = (LinearLayout) findViewById(R.id.ln_layout_signup);
        setTypface();
        setListeners();

        showRolewiseView();
        adjustCountryCodeHeight();

    }

    private void setTypface() {
        etUsername.setTypeface(typefaceRegular);
        etPassword.setTypeface(typefaceRegular);
        txtForgotPassword.setTypeface(typefaceRegular, Typeface.BOLD);
        btnLogin.setTypeface(typefaceRegular, Typeface.BOLD);
        txtSignup.setTypeface(typefaceRegular, Typeface.BOLD);
        txtDriverHeader.setTypeface(typefaceRegular, Typeface.BOLD);
    }

    private void setListeners() {
        txtSignup.setOnClickListener(new SignUpOnClickListener());
        btnLogin.setOnClickListener(new LoginOnClickListener());
        txtForgotPassword.setOnClickListener(new ForgotPasswordOnClickListener());
        etUsername.addTextChangedListener(new UsernameTextWatcher());
        etUsername.setOnEditorActionListener(new UsernameEditorActionListener());
    }

    /**
     * The checks run in order and only the first failure shows a toast, so the result is true only
     * when every check passes. The username may be an email or a phone number, and a phone number
     * shorter than seven characters is rejected. For example, "12345" shows invalid_mobile, while
     * "1234567" goes on to the password checks.
     */
    private boolean isValidFields() {
        boolean isValid = false;

        ValidationRule validationRule = new ValidationRule();

        if (userName == null || userName.equalsIgnoreCase("")) {
            displayToastMessage(activity.getResources().getString(R.string.msg_email_id));
        } else if (!ValidationRule.isPhoneNumber(userName) && !validationRule.isValidEmail(userName)) {
            displayToastMessage(activity.getResources().getString(R.string.invalid_email));
            etUsername.requestFocus();
        }
        else if (ValidationRule.isPhoneNumber(userName)&& (userName.length() <7)) {
            displayToastMessage(activity.getResources().getString(R.string.invalid_mobile));
            etUsername.requestFocus();
        }

        else if (password == null || password.equalsIgnoreCase("")) {
            displayToastMessage(activity.getResources().getString(R.string.msg_password));
        } else if (!validationRule.isPasswordLengthValid(password)) {
            displayToastMessage(activity.getResources().getString(R.string.invalid_password_lenght));
        } else {
            isValid = true;
        }
        return isValid;
    }

    public class LoginOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Logger.debug("Click event LogIN");
            // The username is trimmed but the password is read exactly as typed; both go into
            // fields that isValidFields reads.
            userName = etUsername.getText().toString().trim();
            password = etPassword.getText().toString();
            // The spinner's selection is read even while the spinner is hidden; below, it is sent
            // only when the username is a phone number.
            phoneCode = spnCountryId.getSelectedItem().toString();


            if (isValidFields()) {

                // This local model carries only request data and hides the userModel field, which
                // is filled later from the response.
                UserModel userModel = new UserModel();
                userModel.setEmail(userName);
                userModel.setPassword(password);
                userModel.setRoleId("5");
                if(ValidationRule.isPhoneNumber(userName)) {
                    userModel.setPhoneNoCode(phoneCode);
                }else{
                    userModel.setPhoneNoCode("");
                }

                // The request runs asynchronously, and LoginApiCallResult receives its response.
                apiCallAsyncTask = AsyncTaskForRequest.getLoginApiTask(userModel, activity, new LoginApiCallResult());
                apiCallAsyncTask.execute(apiCallAsyncTask);
            }
        }
    }

    public class SignUpOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Logger.debug("Click event SignUP");
             goToActivity(activity, SignUpActivity.class, null);
        }
    }

    private class LoginApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            Logger.debug("Login Response");
            // The keyboard is hidden before any navigation.
            hideKeyboard(etUsername);
            // When parsing returns null, the callback ends without storing anything or navigating.
            userModel = responseParser.getUserModel(response);

            if (userModel != null) {
                sessionKey = userModel.getApiSessionKey();
                // The role is set to "5" here instead of being read from the response, and it
                // drives the routing checks below.
                userRole = "5";

                userId = userModel.getUserId();
                firstName = userModel.getFirstName();
                lastName = userModel.getLastName();
                mobile = userModel.getPhoneNo();
                email = userModel.getEmail();
                phoneCode = userModel.getPhoneNoCode();
                photoUrl = userModel.getPhotoUrl();
                Logger.debug("Login Response-->> received");

                notificationSent = userModel.getNotificationStatus();
                tipValue = userModel.getTip();

                userModel.setPhoneNo(mobile);
                userModel.setPhoneNoCode(phoneCode);
                // The whole model is stored as JSON along with the separate values, after the
                // phone fields have been copied back into it.
                appPreferenceManager.setUserData(new Gson().toJson(userModel));
                appPreferenceManager.setSessionKey(sessionKey);
                appPreferenceManager.setUserRole(userRole);
                appPreferenceManager.setUserId(userId);
                appPreferenceManager.setFirstName(firstName);
                appPreferenceManager.setLastName(lastName);
                appPreferenceManager.setEmail(email);
                appPreferenceManager.setMobile(mobile);
                appPreferenceManager.setPhoneCode(phoneCode);
                appPreferenceManager.setCreditCardNo(creditCardNo);
                appPreferenceManager.setNotificationSent(notificationSent);
                appPreferenceManager.setTipValue(tipValue);
                appPreferenceManager.setDriverOnDutyStatus(userModel.getOnDuty());


                // isVerified is checked for null first, so only an explicit false leads to phone
                // verification; a null value takes the verified path.
                if(userModel!=null && userModel.isVerified() != null && !userModel.isVerified()){
                    Bundle bundle = new Bundle();
                    // With userRole "5" this flag is true.
                    bundle.putBoolean("IS_PASSENGER",userRole.equalsIgnoreCase("5"));
                    switchToActivity(activity,PhoneVerificationActivity.class,bundle);
                }
                else {
                    if (userRole.equalsIgnoreCase("5")) {
                        // Passengers go through the pending-payment check before they reach their
                        // menu.
                        callPendingPaymentApiTask();
                    }
                    if (userRole.equalsIgnoreCase("6")) {
                        switchToActivity(activity, DriverMenuActivity.class, null);
                    }
                }


            }
        }
    }


    /**
     * isEmail decides whether the dialog can be cancelled; the delegate only hides the keyboard
     * when the dialog calls back.
     */
    private void showDialog(String message, String userType, boolean isEmail) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, userType, new LoginActivity.DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(isEmail);
    }

    /**
     * Each entry of the country-code string array becomes one spinner item through
     * CountryCodeAdapter.
     */
    private void setCountryCodeToSpinner() {
        String[] countryList =getResources().getStringArray(R.array.array_country_code);
        CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(activity, countryList);
        spnCountryId.setAdapter(countryCodeAdapter);

    }

    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String data) {
            hideKeyboard(btnLogin);
        }
    }


    /**
     * Sets the header visibility and the stored role. The driver layout hides sign-up and stores
     * "6"; the other path hides the driver header and stores "5".
     */
    private void showRolewiseView() {

        if ("5".equals("6")) {

            txtDriverHeader.setVisibility(View.VISIBLE);
            lnLayoutSignup.setVisibility(View.GONE);
            appPreferenceManager.setUserRole("6");

        } else {

            txtDriverHeader.setVisibility(View.GONE);
            appPreferenceManager.setUserRole("5");
        }


    }

    private class ForgotPasswordOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ForgotPasswordDialog forgotPasswordDialog = new ForgotPasswordDialog(activity, new ForgetPasswordResult());
            // Window features must be requested before the dialog's content is set up, so this
            // call comes before show().
            forgotPasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            forgotPasswordDialog.show();

        }
    }

    private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {
        @Override
        public void onAlertDialogOkButtonListener() {
        }
    }

    private class ForgetPasswordResult implements ApiCallAsyncTaskDelegate {


        @Override
        public void apiCallResult(String result) {
            Logger.debug(result);
            // A dialog appears only when the response type is "Success"; a null model or any other
            // type shows nothing.
            MessageModel forgotPasswordModel = responseParser.getSuccessModel(result);
            if (forgotPasswordModel != null) {
                if (forgotPasswordModel.getType().equalsIgnoreCase("Success")) {
                    String message = "";

                    // The messages are joined with commas and the trailing comma is removed. For
                    // example, ["Sent", "Check mail"] builds "Sent,Check mail," and ends as
                    // "Sent,Check mail". An empty list leaves the message empty, and the dialog
                    // still opens.
                    for (String string : forgotPasswordModel.getMessages()) {
                        message += string + ",";
                    }


                    if (message.lastIndexOf(',') != -1) {
                        message = message.substring(0, message.lastIndexOf(','));
                    }
                    // Passing true makes this dialog cancellable.
                    showDialog(message, "", true);
                }
            }
        }
    }

    private class UsernameTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty input and non-phone text both show the mail icon and hide the spinner. Only
            // text that ValidationRule accepts as a phone number shows the call icon and the
            // country-code spinner.
            if (s == null || TextUtils.isEmpty(s.toString())) {
                spnCountryId.setVisibility(View.GONE);
                etUsername.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mail, 0, 0, 0);

            } else if (ValidationRule.isPhoneNumber(s.toString())) {
                spnCountryId.setVisibility(View.VISIBLE);
                etUsername.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_login_call, 0, 0, 0);
            } else {
                spnCountryId.setVisibility(View.GONE);
                etUsername.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mail, 0, 0, 0);
            }
        }
    }


    private class UsernameEditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning true marks Done as handled, so the editor skips its default action for it;
            // any other action returns false and keeps its default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                return true;
            }

            return false;
        }
    }
    /**
     * Uses reflection to reach the spinner's private popup field and set the dropdown height to
     * 800 pixels. If the field is missing, cannot be accessed or is not a ListPopupWindow, the
     * caught exception leaves the default height in place.
     */
    private void adjustCountryCodeHeight()
    {
        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow obj= (ListPopupWindow) popup.get(spnCountryId);
            obj.setHeight(800);


        }
        catch (NoClassDefFoundError e) {
        }
        catch (ClassCastException e) {
        }
        catch (NoSuchFieldException e) {
        }
        catch (IllegalAccessException e) {
        }
    }

    /**
     * Shows a progress bar while the request runs; PendingPaymentApiCallResult decides where to go
     * from its response.
     */
    @Override
    public void callPendingPaymentApiTask() {
        ApiCallAsyncTask pendingPaymentApiCallAsyncTask = AsyncTaskForRequest.getPendingPaymentApiTask(activity, new PendingPaymentApiCallResult());
        pendingPaymentApiCallAsyncTask.setProgressBarVisible(true);
        pendingPaymentApiCallAsyncTask.execute(pendingPaymentApiCallAsyncTask);
    }
    private class PendingPaymentApiCallResult implements ApiCallAsyncTaskDelegate {


        @Override
        public void apiCallResult(String response) {

            // A response that contains the start of an HTML document is treated as a server error
            // page: only a toast is shown, and no JSON parsing is attempted.
            if(response.contains("<!DOCTYPE html>" +
                    "<html><head>")){
                Toast.makeText(activity,activity.getResources().getString(R.string.something_went_wrong),Toast.LENGTH_LONG).show();
            }else {

                Gson gson = new Gson();
                TripInvoiceModel tripInvoiceModel = gson.fromJson(response, TripInvoiceModel.class);

                // A non-empty tour id other than "-1" (after trimming) means a payment is pending.
                // For example, "42" opens the payment screen, while "", " -1 " or a null model
                // falls through to the menu.
                if (tripInvoiceModel != null && !TextUtils.isEmpty(tripInvoiceModel.getTourId()) && !tripInvoiceModel.getTourId().trim().equals("-1")) {
                    goToPendingPayment(response);

                } else {

                    // The passenger path trims the activity stack the same way onResume does,
                    // keeping this activity in it, before it switches to the passenger menu.
                    if ("5".equalsIgnoreCase("5")) {
                        ApplicationController.activityStack.remove(activity);
                        clearActivityStack();
                        ApplicationController.activityStack.add(activity);
                        switchToActivity(activity, PassengerMenuActivity.class, null);
                    } else if ("5".equalsIgnoreCase("6")) {
                        ApplicationController.activityStack.remove(activity);
                        clearActivityStack();
                        ApplicationController.activityStack.add(activity);
                        switchToActivity(activity, DriverMenuActivity.class, null);
                    }


                }
            }




        }
    }


    /**
     * The raw response string, not the parsed model, is passed to the payment screen under the key
     * TRIP_INVOICE_DATA.
     */
    private void goToPendingPayment(String response) {
        Bundle bundle = new Bundle();
        bundle.putString("TRIP_INVOICE_DATA", response);
        switchToActivity(activity, PendingPaymentActivity.class, bundle);
    }

}
