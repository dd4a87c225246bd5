/*
 * Settings screen offering change password, profile, sign-out, contact support, legal pages and a
 * push-notification switch. initUI binds the views, hides share and refund policy when the stored
 * role is "6", and applies one font to every text view under the root layout; setListeners then
 * attaches one listener class per control. The about, privacy, terms and refund buttons all open
 * the same activity, which is told which page to show by a SCREEN_NAME extra. Sign-out goes
 * through a confirm dialog whose delegate calls the logout API; a parsed reply clears stored data
 * and returns to login, passing the saved email. The notification checkbox sends its new state to
 * the server and saves it locally when the reply arrives.
 */
package com.norvelia.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norvelia.ContactUsActivity;
import com.norvelia.LoginActivity;
import com.norvelia.R;
import com.norvelia.TermsOfServiceActivity;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.ChangePasswordDialog;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.CommonMessageDialog;
import com.norvelia.driver.DriverProfileActivity;
import com.norvelia.model.MessageModel;
import com.norvelia.model.TourDetailModel;
import com.norvelia.model.UserModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.passenger.PassengerProfileActivity;
import com.norvelia.ui.AbstractFragment;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;

public class SettingsFragment extends AbstractFragment {

    private Button btnSignOut, btnAboutUs, btnPrivacy, btnTermsCondition,
            btnShare, btnContactSupport, btnProfile, btnRefundPolicy;

    private Button btnChangePassword;

    private SlidingFragmentActivity slidingFragmentActivity;

    private CheckBox chkNotifications;

    private String sessionKey;

    private ApiCallAsyncTask apiCallAsyncTask;

    private ApiCallAsyncTask pushNotifApiCallAsyncTask;

    private AppPreferenceManager appPreferenceManager;

    /**
     * Shared by the sign-out confirm dialog; it is created after initUI, but is read only when the
     * sign-out button is clicked, by which time it is set.
     */
    private DialogDelegate dialogDelegate;

    /**
     * Set to true only when the stored role is "6".
     */
    private boolean isDriver = false;

    private ChangePasswordDialog changePasswordDialog;

    private Activity activity;

    /**
     * Last state chosen on the checkbox; the push reply handler saves whatever value it holds when
     * the reply arrives, not the value sent with that request.
     */
    private Boolean notifStatus;

    private ToggleButton tbtnFakeLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, null);
        appPreferenceManager = new AppPreferenceManager(getActivity());
        activity = getActivity();
        initUI(view);
        setHeaderTypeface();
        dialogDelegate = new DialogDelegate();
        return view;
    }

    @Override
    public void initUI(View view) {
        super.initUI(view);
        btnChangePassword = (Button) view
                .findViewById(R.id.btn_password_change);
        chkNotifications = (CheckBox) view
                .findViewById(R.id.chk_notification_switch);
        // A stored "true", in any letter case, checks the box; any other non-null value leaves it
        // unchecked.
        String status = appPreferenceManager.getNotificationSent();
        if (status.equalsIgnoreCase("true")) {
            // The box is set before setListeners attaches the change listener below, so restoring
            // the saved state does not send a request to the server.
            chkNotifications.setChecked(true);
        } else {
            chkNotifications.setChecked(false);
        }
        // The host activity must be a SlidingFragmentActivity, or this cast throws
        // ClassCastException; the menu button relies on it to toggle the sliding menu.
        slidingFragmentActivity = (SlidingFragmentActivity) getActivity();
        btnSignOut = (Button) view.findViewById(R.id.btn_signout);
        btnAboutUs = (Button) view.findViewById(R.id.btn_about_us);
        btnPrivacy = (Button) view.findViewById(R.id.btn_privacy);
        btnTermsCondition = (Button) view.findViewById(R.id.btn_terms);
        btnShare = (Button) view.findViewById(R.id.btn_share);
        btnContactSupport = (Button) view.findViewById(R.id.btn_contact_support);
        btnProfile = (Button) view.findViewById(R.id.btn_profile);
        txtHeader.setText(getResources().getString(R.string.settings));
        btnRefundPolicy = (Button) view.findViewById(R.id.btn_refund_policy);
        sessionKey = appPreferenceManager.getSessionKey();
        String role = appPreferenceManager.getUserRole();
        // For role "6" the share and refund policy buttons are removed from the layout.
        if (role.equalsIgnoreCase("6")) {
            btnShare.setVisibility(View.GONE);
            btnRefundPolicy.setVisibility(View.GONE);
            isDriver = true;
        }
        setListeners();
        // code to change font of one view in one stroke
        ViewGroup root = (ViewGroup) view.findViewById(R.id.rlt_layout_root);
        if (root != null) {
            Logger.debug("ROOT found");
        } else {
            Logger.debug("ROOT found");
        }
        // A null root matches neither branch in setAllTypeface, so nothing is changed.
        setAllTypeface(root);
    }

    /**
     * Walks the view tree depth first: a ViewGroup with children recurses into each child, and a
     * leaf TextView, including subclasses such as Button and CheckBox, gets the font. An empty
     * ViewGroup is left as it is.
     */
    private void setAllTypeface(View view) {
        if (view instanceof ViewGroup
                && ((ViewGroup) view).getChildCount() != 0) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setAllTypeface(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            ((TextView) view)
                    .setTypeface(createTypeFace("VarelaRound-Regular.ttf"));
        }
    }

    private void setListeners() {
        ibtnLeft.setOnClickListener(new MenuButtonOnClickListener());
        btnSignOut.setOnClickListener(new SignOutButtonOnClickListener());
        btnContactSupport
                .setOnClickListener(new ContactSupportButtonOnClickListener());
        btnAboutUs.setOnClickListener(new AboutUsButtonOnClickListener());
        btnPrivacy.setOnClickListener(new PrivacyButtonOnClickListener());
        btnTermsCondition.setOnClickListener(new TermsButtonOnClickListener());
        Typeface typeFaceGeosansLight = createTypeFace("VarelaRound-Regular.ttf");
        btnChangePassword.setTypeface(typeFaceGeosansLight);
        btnChangePassword
                .setOnClickListener(new ChangePasswordOnClickListener());
        String role = appPreferenceManager.getUserRole();
        // Role "6" opens the driver profile; every other role, including unknown ones, opens the
        // passenger profile.
        if (role.equalsIgnoreCase("6")) {
            btnProfile.setOnClickListener(new DriverProfileOnClickListener());
        } else {
            btnProfile.setOnClickListener(new ProfileOnClickListener());
        }

        chkNotifications
                .setOnCheckedChangeListener(new NotificationsChkListener());

        btnRefundPolicy
                .setOnClickListener(new RefundPolicyButtonOnClickListener());

    }

    public class RefundPolicyButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {

            Bundle bundle = new Bundle();
            bundle.putString("SCREEN_NAME",
                    "REFUND_POLICY");
            goToActivity(activity, TermsOfServiceActivity.class, bundle);
        }

    }

    /**
     * Shows a one-button info dialog with msg and value; the dialog is made cancelable after it is
     * shown.
     */
    private void showDialog(String msg, String value) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity,
                activity.getResources().getString(R.string.ok), msg, value,
                new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(true);
    }

    private class ChangePasswordApiCallResult implements
            ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            MessageModel msg = responseParser.getSuccessModel(json);
            // Only a SUCCESS reply closes the password dialog and shows the first server message;
            // on any other reply the dialog stays open.
            if (msg != null && msg.getType().equalsIgnoreCase("SUCCESS")) {
                changePasswordDialog.dismiss();
                showDialog(msg.getMessages()[0], "");
            }

        }
    }

    private class ChangePasswordOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            changePasswordDialog = new ChangePasswordDialog(activity,
                    new ChangePasswordApiCallResult());
            changePasswordDialog.show();
        }
    }

    private class MenuButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(android.view.View v) {
            slidingFragmentActivity.toggle();
        }
    }

    /**
     * Any reply that parses to a non-null model counts as a completed logout.
     */
    public class LogOutApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            Logger.debug("Logout Successful");
            MessageModel msg = responseParser.getSuccessModel(json);
            if (msg != null) {
                Gson gson = new Gson();
                Bundle bundle = new Bundle();
                // The email is read before clearAllData, because clearing removes the stored user
                // data it comes from.
                UserModel userObj = gson.fromJson(
                        appPreferenceManager.getUserData(), UserModel.class);
                if (userObj != null && userObj.getEmail() != null) {
                    bundle.putString("email",
                            userObj.getEmail());

                }
                appPreferenceManager.clearAllData();
                // The activity stack is cleared before switching, so back navigation cannot return
                // to signed-in screens.
                clearActivityStack();
                switchToActivity(getActivity(), LoginActivity.class, bundle);
            }
        }
    }

    public class SignOutButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            String role = appPreferenceManager.getUserRole();
            // The trip id comes from the tour table first and from preferences only when the table
            // gives null.
            String currentTripId = TourDetailModel.getCurrentTourId();
            if (currentTripId == null) {
                currentTripId = appPreferenceManager.getTourId();
            }
            // A role "6" user with a non-empty trip id, where TextUtils.isEmpty treats null and ""
            // alike, gets an info message instead of the sign-out confirmation.
            if (role.equalsIgnoreCase("6")
                    && !TextUtils.isEmpty(currentTripId)) {
                showDialog(
                        activity.getResources().getString(
                                R.string.logout_started_trip_msg),
                        "");
            } else {
                // show confirm Log out dailog
                CommonMessageDialog commonMessageDialog = new CommonMessageDialog(
                        activity, activity.getResources()
                                .getString(R.string.no), activity
                                .getResources().getString(R.string.yes),
                        activity.getResources().getString(R.string.signout_msg),
                        "SIGN_OUT", dialogDelegate);
                // Confirming passes the "SIGN_OUT" tag back to dialogDelegate, which starts the
                // logout request.
                commonMessageDialog.show();
            }
        }
    }

    /**
     * "SIGN_OUT" starts the logout API call; "SIGN_OUT_RESULT" signs out locally without calling
     * the server or clearing the activity stack; any other value is ignored.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String value) {
            if (value.equalsIgnoreCase("SIGN_OUT")) {
                apiCallAsyncTask = AsyncTaskForRequest.getLogoutApiTask(
                        getActivity(), new LogOutApiCallResult());
                apiCallAsyncTask.execute(apiCallAsyncTask);
            } else if (value.equalsIgnoreCase("SIGN_OUT_RESULT")) {
                Gson gson = new Gson();
                Bundle bundle = new Bundle();
                UserModel userObj = gson.fromJson(
                        appPreferenceManager.getUserData(), UserModel.class);
                if (userObj != null && userObj.getEmail() != null) {
                    bundle.putString("email",
                            userObj.getEmail());

                }
                // As in LogOutApiCallResult, the email has already been read into the bundle
                // before clearing.
                appPreferenceManager.clearAllData();
                switchToActivity(getActivity(), LoginActivity.class, bundle);
            }
        }
    }

    public class ContactSupportButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            goToActivity(getActivity(), ContactUsActivity.class, null);
        }
    }

    public class ProfileOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            goToActivity(getActivity(), PassengerProfileActivity.class, null);

        }
    }

    public class AboutUsButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            // The TermsOfServiceActivity is told which page to load through the SCREEN_NAME extra.
            bundle.putString("SCREEN_NAME", "ABOUT_US");
            goToActivity(activity, TermsOfServiceActivity.class, bundle);
        }
    }

    public class TermsButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("SCREEN_NAME",
                    "TERMS_AND_CONDITION");
            goToActivity(activity, TermsOfServiceActivity.class, bundle);
        }
    }

    public class PrivacyButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("SCREEN_NAME",
                    "PRIVACY_POLICY");
            goToActivity(activity, TermsOfServiceActivity.class, bundle);
        }
    }

    private class DriverProfileOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            goToActivity(getActivity(), DriverProfileActivity.class, null);
        }
    }

    /**
     * The reply is not read, so the local state is saved as soon as any reply arrives.
     */
    private class PushNotifApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            // Stored as "true" or "false", the same string format that initUI checks when
            // restoring the box.
            appPreferenceManager.setNotificationSent(String.valueOf(notifStatus));
        }
    }

    private class NotificationsChkListener implements
            CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            if (isChecked) {
                notifStatus = true;
            } else {
                notifStatus = false;
            }
            // Each change sends a new request; quick toggles start several requests, and whichever
            // reply arrives last saves the current notifStatus.
            pushNotifApiCallAsyncTask = AsyncTaskForRequest
                    .pushNotificationApiTask(notifStatus, getActivity(),
                            new PushNotifApiCallResult());
            pushNotifApiCallAsyncTask
                    .execute(pushNotifApiCallAsyncTask);
        }
    }
}
