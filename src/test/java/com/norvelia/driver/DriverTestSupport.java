package com.norvelia.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.dialogs.NotificationDialogNewJob;
import com.norvelia.model.UserModel;
import com.norvelia.socket.SocketHelper;
import com.norvelia.utils.AppPreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/** The driver side as its host starts it: a driver's session from the server, then the driver menu. */
public final class DriverTestSupport {

    /** Where the seeded driver stands: MG Road, Bengaluru. */
    public static final double LAT = 12.9755, LNG = 77.6069;

    /**
     * Only static helpers; never instantiated.
     */
    private DriverTestSupport() {
    }

    /**
     * Starts the server, registers a driver (a Micro, role "6") standing at MG Road, stores his
     * session as LoginActivity stores a logged-in user and builds the driver menu.
     */
    public static ActivityController<DriverMenuActivity> startDriverMenu() {
        AppTestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the menu is built, so its checks at creation pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        // a socket left open by an earlier test belongs to another session
        final SocketHelper socket = SocketHelper.getInstance(app);
        // Without this disconnect, the registration wait below could be satisfied by the old
        // session's socket.
        if (socket.isConnected()) {
            socket.dissconnectSocket();
            AppTestSupport.idleUntil(() -> !socket.isConnected());
        }
        // "5" is the same value bookNow sends as carTypeId.
        String json = AppTestSupport.server().seedDriver("Ravi", "Kumar", "ravi@example.com", "secret1", "9876500001",
                "5", LAT, LNG);
        // Parsing into UserModel and writing it back stores the app's own shape of the user, not
        // the server's raw JSON.
        UserModel user = new Gson().fromJson(json, UserModel.class);
        AppPreferenceManager preferences = new AppPreferenceManager(app);
        preferences.setUserData(new Gson().toJson(user));
        preferences.setSessionKey(user.getApiSessionKey());
        // The role is set here directly, not read from the server's answer.
        preferences.setUserRole("6");
        preferences.setUserId(user.getUserId());
        preferences.setFirstName(user.getFirstName());
        preferences.setLastName(user.getLastName());
        preferences.setEmail(user.getEmail());
        preferences.setMobile(user.getPhoneNo());
        preferences.setPhoneCode(user.getPhoneNoCode());
        preferences.setNotificationSent(user.getNotificationStatus());
        preferences.setTipValue(user.getTip());
        // Duty status starts from the server's value, so toggleDuty compares against the real
        // starting state.
        preferences.setDriverOnDutyStatus(user.getOnDuty());
        ActivityController<DriverMenuActivity> controller = Robolectric.buildActivity(DriverMenuActivity.class).setup();
        // Offers arrive over the socket, so the menu is returned only once the socket is
        // registered.
        AppTestSupport.idleUntil(() -> SocketHelper.getInstance(app).isRegistedred());
        return controller;
    }

    /** The screen in the driver menu's content frame. */
    public static Fragment content(DriverMenuActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Picks a row of the driver menu as the driver taps it. */
    public static void selectMenuItem(DriverMenuActivity activity, int position) {
        ListView menu = (ListView) activity.findViewById(R.id.lv_menu);
        // The row view is built fresh from the adapter, and the position also serves as the id.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        // An always-true condition just lets the queued fragment change run.
        AppTestSupport.idleUntil(() -> true);
    }

    /** Clicks the current jobs screen's duty button and waits for the server's answer. */
    public static void toggleDuty(DriverMenuActivity activity, boolean onDuty) {
        content(activity).getView().findViewById(R.id.ibtn_right).performClick();
        AppPreferenceManager preferences = new AppPreferenceManager(activity);
        // Waits on the stored duty flag. onDuty must differ from the current state, or the wait
        // passes before the click is answered.
        AppTestSupport.idleUntil(() -> preferences.getDriverOnDutyStatus() == onDuty);
    }

    /** The driver goes on duty, a passenger books near him and the new job reaches the current jobs screen. */
    public static JsonObject newJobOnScreen(ActivityController<DriverMenuActivity> controller, String passengerSession) {
        DriverMenuActivity activity = controller.get();
        toggleDuty(activity, true);
        JsonObject booking = bookNow(passengerSession, 12.9716, 77.5946);
        awaitDialog(NotificationDialogNewJob.class);
        clickInLatestDialog(R.id.btn_okey);
        // The Intent that accepting started is handed to the same menu through newIntent, not used
        // to build a new menu.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        AppTestSupport.idleUntil(() -> true);
        return booking;
    }

    /** Clicks a button of the screen and waits until the view shows. */
    public static void clickUntilShown(View screen, int buttonId, int shownId) {
        screen.findViewById(buttonId).performClick();
        // isShown() needs the view and all its parents to be visible.
        AppTestSupport.idleUntil(() -> screen.findViewById(shownId).isShown());
    }

    /** Accepts the job on the current jobs screen, acknowledges it, arrives and starts the trip. */
    public static void runToStart(View screen) {
        // The order is fixed: each button appears only after the step before it.
        clickUntilShown(screen, R.id.btn_accept_trip, R.id.lnr_layout_acknowledge_trip);
        clickUntilShown(screen, R.id.btn_acknowledge_trip, R.id.prl_driver_arrived_waiting);
        clickUntilShown(screen, R.id.btn_arrived_waiting, R.id.prl_driver_start);
        clickUntilShown(screen, R.id.btn_start_trip, R.id.prl_driver_end_trip);
    }

    /**
     * Runs a new job to its end through the current jobs screen: the passenger pays cash, which
     * the driver collects. Returns the invoice screen's Intent.
     */
    public static Intent completeCashTrip(ActivityController<DriverMenuActivity> controller, String passengerSession) {
        DriverMenuActivity activity = controller.get();
        newJobOnScreen(controller, passengerSession);
        runToStart(content(activity).getView());
        content(activity).getView().findViewById(R.id.btn_end_trip).performClick();
        clickInLatestDialog(R.id.btn_okay);
        // The cash screen is built from the Intent the menu started when the trip ended.
        CashCollectActivity cash = Robolectric.buildActivity(CashCollectActivity.class, nextScreen(activity)).setup().get();
        cash.findViewById(R.id.btn_cash_collected).performClick();
        clickInLatestDialog(R.id.btn_okay);
        return nextScreen(cash);
    }

    /** The Intent of the next screen the activity starts, once it starts it. */
    public static Intent nextScreen(Activity activity) {
        // peek leaves the Intent queued and get removes it, so the next call sees the following
        // screen.
        AppTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The dialog shown last, once it shows. */
    public static Dialog latestDialog() {
        // The null check comes first, since no dialog may have shown yet. A dialog that is no
        // longer showing does not count.
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Waits until the dialog shown last is of the type (one that comes from the socket), and returns it. */
    public static Dialog awaitDialog(Class<? extends Dialog> type) {
        // isInstance is false for null, so no separate null check is needed.
        AppTestSupport.idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the dialog shown last. */
    public static void clickInLatestDialog(int buttonId) {
        Dialog dialog = latestDialog();
        View button = dialog.findViewById(buttonId);
        button.performClick();
        AppTestSupport.idleUntil(() -> true);
    }

    /** A passenger signs up with the server, as the passenger app does; returns his session key. */
    public static String passengerSession(String email, String phone) {
        // Email and phone are pasted into the JSON unescaped, so they must contain no quotes.
        JsonObject user = AppTestSupport.api("POST", "signup", null, "{\"firstName\":\"Asha\",\"lastName\":\"Rao\",\"email\":\"" + email
                + "\",\"password\":\"secret1\",\"phoneNo\":\"" + phone + "\",\"phoneNoCode\":\"+91\",\"roleId\":\"5\"}");
        return user.get("apiSessionKey").getAsString();
    }

    /** A passenger signs up with the driver's referral code; returns his session key. */
    public static String referredPassengerSession(DriverMenuActivity driverMenu) {
        // The referral code is read from the user data startDriverMenu stored.
        String code = new Gson().fromJson(new AppPreferenceManager(driverMenu).getUserData(), UserModel.class).getReferralCode();
        return AppTestSupport.api("POST", "signup", null, "{\"firstName\":\"Asha\",\"lastName\":\"Rao\",\"email\":\"asha@example.com\","
                + "\"password\":\"secret1\",\"phoneNo\":\"9876511111\",\"phoneNoCode\":\"+91\",\"roleId\":\"5\",\"referralCode\":\""
                + code + "\"}").get("apiSessionKey").getAsString();
    }

    /** The passenger books a Micro now (cash) from near MG Road to the point given. */
    public static JsonObject bookNow(String passengerSession, double toLat, double toLng) {
        // The start point is fixed near the seeded driver (12.9760, 77.6070 against 12.9755,
        // 77.6069), and only the destination varies. Coordinates go as strings and paymentType as
        // the number 1.
        return AppTestSupport.api("POST", "passenger/book-now", passengerSession, "{\"carTypeId\":\"5\",\"sLatitude\":\"12.9760\",\"sLongitude\":\"77.6070\","
                + "\"sourceAddress\":\"MG Road Metro Station\",\"dLatitude\":\"" + toLat + "\",\"dLongitude\":\"" + toLng
                + "\",\"destinationAddress\":\"Destination\",\"paymentType\":1}");
    }
}
