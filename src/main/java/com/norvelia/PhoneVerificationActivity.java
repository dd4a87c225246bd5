/*
 * Runs the SMS phone verification screen: it shows the stored mobile number with its country code,
 * sends the typed code or a resend request through async API tasks, and reacts to their JSON
 * results. A successful verification marks the stored user as verified and shows a non-cancelable
 * dialog whose "verification_success" action leads, through DialogDelegate, to the passenger or
 * driver menu chosen by the IS_PASSENGER extra. Back presses open a dialog whose "log_out" action
 * clears all preferences and returns to login. Number changes go through ChangePhoneNumberDialog,
 * whose API result rewrites the stored number and refreshes the message.
 */
package com.norvelia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.ChangePhoneNumberDialog;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.CommonMessageDialog;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.model.MessageModel;
import com.norvelia.model.UserModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.AlertDialogMessage;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.AppPreferenceManager;
import com.google.gson.Gson;

import java.text.NumberFormat;
import java.util.Locale;

public class PhoneVerificationActivity extends AbstractFragmentActivity {

    private Activity activity;
    /**
     * Kept as a field so onActivityResult can hand a keyboard-entered number to the open dialog;
     * it is set only when the change-number button opens one.
     */
    private ChangePhoneNumberDialog changePhoneNumberDialog;

    //UI Components

    private TextView txtPhoneVerificaitonMsg;
    private EditText etVerificationCode;
    private Button btnSubmit;
    private Button btnResend;
    private Button btnUpdatePhoneNumber;
    /**
     * Chooses the menu after verification: true leads to PassengerMenuActivity, false to
     * DriverMenuActivity.
     */
    private boolean isPassenger;
    /**
     * Formatter from ApplicationController, used only to render the phone digits when the device
     * language is Arabic.
     */
    private NumberFormat formatter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verification);
        formatter = ApplicationController.getNumberFormatter();
        initUI();

        // Defaults to true when the launching intent carries no IS_PASSENGER extra.
        isPassenger = getIntent().getBooleanExtra("IS_PASSENGER",true);
    }

    @Override
    public void initUI() {
        super.initUI();

        activity = this;// to be used in call backs

        //find view by ids
        txtPhoneVerificaitonMsg = (TextView)findViewById(R.id.txt_phone_verif_text);
        etVerificationCode = (EditText)findViewById(R.id.et_phone_verif_code);
        btnSubmit = (Button)findViewById(R.id.btn_submit_code);
        btnResend = (Button)findViewById(R.id.btn_resend);
        btnUpdatePhoneNumber = (Button) findViewById(R.id.btn_update_phone_number);

        //set header title
        txtHeader.setText(activity.getResources().getString(R.string.phone_verification));
        ibtnLeft.setVisibility(View.VISIBLE);
        ibtnRight.setVisibility(View.INVISIBLE);
        txtNotificationCount.setVisibility(View.INVISIBLE);

        setStatusBar();
        setListeners();



        // Must run after the views are found above, since it writes into the message TextView.
        setMessage();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds the prompt from the stored mobile number and the country code inside the stored user
     * JSON; it runs again after a number change so the text follows the new values.
     */
    private void setMessage(){
        String phoneNumber = appPreferenceManager.getMobile();
        String lang = Locale.getDefault().getLanguage();

        // For Arabic the plus sign is removed, the digits are parsed as a long and formatted, and
        // the plus is appended at the end, so "+123" becomes the formatted 123 followed by "+";
        // other languages keep the stored string unchanged.
        if (lang.equalsIgnoreCase("ar")){
            Long tempNumber = Long.parseLong(phoneNumber.replace("+",""));
            phoneNumber = formatter.format(tempNumber)+"+";
        }

        String userModelJson = appPreferenceManager.getUserData();
        UserModel userModel = new Gson().fromJson(userModelJson, UserModel.class);
        String countryCode = "";
        // With no stored user data the country code stays empty and only the number is shown.
        if(userModel != null){
            countryCode = userModel.getPhoneNoCode();
        }

        txtPhoneVerificaitonMsg.setText(getResources().getString(R.string.enter_the_verification_code_received_via_sms_)+ " " + countryCode +  phoneNumber);

    }

    private void setListeners()
    {
        btnSubmit.setOnClickListener(new SubmitButtonOnClickListener());
        btnResend.setOnClickListener(new ResendButtonOnClickListener());

        ibtnLeft.setOnClickListener(new BackButtonOnClickListener());
        btnUpdatePhoneNumber.setOnClickListener(new ChangePhoneNumberButtonClickListener());
    }

    private class SubmitButtonOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            hideKeyboard(etVerificationCode);
            // A blank or whitespace-only code never reaches the API; a cancelable dialog with an
            // empty action is shown instead.
            if(etVerificationCode.getText().toString().trim().equals(""))
            {
                hideKeyboard(txtPhoneVerificaitonMsg);
                showDialog(activity.getResources().getString(R.string.empty_number_verification_msg),"",true);
            }
            else
            {
               callNumberVerificationApi();
            }
        }
    }

    private class ResendButtonOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            callResendVerificationCodeApi();
            hideKeyboard(etVerificationCode);
        }
    }


    private void showAlertToLogout()
    {
        // The "log_out" action is the string DialogDelegate matches to clear the session and
        // return to login.
        CommonMessageDialog commonMessageDialog = new CommonMessageDialog(activity,getResources().getString(R.string.verify_now),getResources().getString(R.string.logout),getResources().getString(R.string.verify_phone_number),"log_out",new DialogDelegate());
        commonMessageDialog.show();
    }


    public void callResendVerificationCodeApi()
    {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getResendApiCallAsyncTask(activity,new ResendVerificaitonCodeApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    public void callNumberVerificationApi()
    {
        // Sends the trimmed code, matching the emptiness check in the submit listener.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getNumberVerificationAsyncTask(activity, etVerificationCode.getText().toString().trim(), new NumberVerificationResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class BackButtonOnClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v) {
            showAlertToLogout();
        }
    }

    private class LogoutButtonOnClickListener implements AlertDialogMessage.AlertDialogCancelListener
    {

        @Override
        public void onAlertDialogCancelButtonListener() {
            appPreferenceManager.clearAllData();
            switchToActivity(activity,LoginActivity.class,null);
        }
    }

    /**
     * Receives the action string of every dialog built in this activity; matching ignores case,
     * and any other value, such as the empty action of plain info dialogs, does nothing.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String message) {
            if(message.equalsIgnoreCase("verification_success"))
            {
                if(isPassenger) {
                    switchToActivity(activity, PassengerMenuActivity.class, null);
                }else {
                    switchToActivity(activity, DriverMenuActivity.class, null);
                }
            }
            else if(message.equalsIgnoreCase("log_out"))
            {
                appPreferenceManager.clearAllData();
                switchToActivity(activity,LoginActivity.class,null);
            }
        }
    }

    private class NumberVerificationSuccessOkClickListener implements AlertDialogMessage.AlertDialogListener
    {

        @Override
        public void onAlertDialogOkButtonListener() {
            if(isPassenger) {
                switchToActivity(activity, PassengerMenuActivity.class, null);
            }else {
                switchToActivity(activity, DriverMenuActivity.class, null);
            }
        }
    }

    /**
     * The hardware back key behaves like the header back button, so leaving goes through the
     * logout dialog instead of finishing the activity.
     */
    @Override
    public void onBackPressed() {
        showAlertToLogout();
    }

    private class ResendVerificaitonCodeApiResult implements ApiCallAsyncTaskDelegate
    {

        @Override
        public void apiCallResult(String json) {
            // Only a success-typed response shows its message; other responses cause no action
            // here.
            MessageModel messageModel = responseParser.getSuccessModel(json);
            if(messageModel!=null && messageModel.getType()!=null && messageModel.getType().equalsIgnoreCase("success")){
                showDialog(responseParser.getMessage(messageModel),"",true);
            }
        }
    }

    /**
     * Passes the action together with a new DialogDelegate, so the dialog can report that action
     * back; an empty action makes it purely informational.
     */
    private void showDialog(String message,String action,boolean cancelable)
    {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity,activity.getResources().getString(R.string.ok),message,action,new DialogDelegate());
        commonInfoDialog.show();
        // Applied after show; false, used for verification success, turns off cancelling by the
        // back key or an outside touch.
        commonInfoDialog.setCancelable(cancelable);
    }


    private class NumberVerificationResult implements ApiCallAsyncTaskDelegate
    {
        @Override
        public void apiCallResult(String json) {
            MessageModel messageModel = responseParser.getSuccessModel(json);
            if (messageModel!=null && messageModel.getType()!=null && messageModel.getType().equalsIgnoreCase("success")){
                String msg = responseParser.getMessage(messageModel);
                // A local preference manager performs the read-modify-write of the stored user
                // JSON.
                AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);

                String userDetails = appPreferenceManager.getUserData();
                UserModel userModel = (new Gson()).fromJson(userDetails,UserModel.class);

                // Only the verified flag changes; the rest of the parsed user data is written back
                // as it was.
                userModel.setVerified(true);
                appPreferenceManager.setUserData(new Gson().toJson(userModel));


                // This action is what later routes to the role's menu through DialogDelegate.
                showDialog(msg,"verification_success",false);
            }
        }
    }

    /**
     * The number and code it stores come from setPhoneNumber, so that call has to happen before
     * the response arrives or null values are written.
     */
    public class ChangePhoneNumberApiCallResult implements ApiCallAsyncTaskDelegate
    {

        private String phoneNumber;
        private String phoneCode;



        public void setPhoneNumber(String phoneNumber, String phoneCode){
            this.phoneNumber = phoneNumber;
            this.phoneCode = phoneCode;
        }

        @Override
        public void apiCallResult(String json) {
            MessageModel messageModel = responseParser.getSuccessModel(json);
            // Only a response of type "SUCCESS" updates the stored number and shows the dialog.
            if (messageModel!= null && messageModel.getType()!=null && messageModel.getType().equalsIgnoreCase("SUCCESS")){
                showDialog(responseParser.getMessage(messageModel),"",true);
                // Both the mobile preference and the phone fields in the user JSON are updated,
                // because setMessage reads the number from the first and the country code from the
                // second.
                appPreferenceManager.setMobile(phoneNumber);

                Gson gson = new Gson();
                UserModel userModel = gson.fromJson(appPreferenceManager.getUserData(), UserModel.class);
                userModel.setPhoneNo(phoneNumber);
                userModel.setPhoneNoCode(phoneCode);
                appPreferenceManager.setUserData(gson.toJson(userModel));

                // Runs after the writes above so the prompt shows the new number and code.
                setMessage();
            }
        }
    }

    private class ChangePhoneNumberButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // When the stored user role equals "6" an info dialog is shown instead of the change
            // dialog.
            if (appPreferenceManager.getUserRole().equalsIgnoreCase("6")){
                showDialog(getString(R.string.driver_number_change_msg),"",true);
            }else {
                changePhoneNumberDialog = new ChangePhoneNumberDialog(activity,new ChangePhoneNumberApiCallResult());
                changePhoneNumberDialog.show();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the custom number keyboard request with a non-null
        // PHONE_NUMBER extra is forwarded to the change dialog.
        if(resultCode == Activity.RESULT_OK && requestCode == AppConstants.CUSTOM_KEYBOARD_NUMBER_INPUT) {
            if (data!=null && data.getStringExtra("PHONE_NUMBER") != null){
                changePhoneNumberDialog.setPhoneNumber(data.getStringExtra("PHONE_NUMBER"));
            }
        }
    }

}
