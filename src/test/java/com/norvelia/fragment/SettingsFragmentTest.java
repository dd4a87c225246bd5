/*
 * Drives the passenger settings screen against the server: turning push notifications off and on,
 * changing the password, the contact-us screen and signing out. The settings helper starts the
 * server, logs a passenger in and selects menu entry 8; each test then presses the screen's
 * buttons and checks the result in the app (stored preferences, dialogs, next screen) and again
 * through the server API with the session key.
 */
package com.norvelia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.norvelia.AccountTestSupport;
import com.norvelia.AppTestSupport;
import com.norvelia.ContactUsActivity;
import com.norvelia.LoginActivity;
import com.norvelia.R;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.utils.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static PassengerMenuActivity settings() {
        AppTestSupport.server();
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("asha@example.com", "9876543210");
        // Entry 8 is the settings screen as these tests use the menu.
        menu.onMenuSelected(8);
        // The condition is already true, so the call is made only for the idling idleUntil does,
        // so the fragment's views exist before tests look them up.
        AppTestSupport.idleUntil(() -> true);
        return menu;
    }

    private static String serverValue(PassengerMenuActivity menu, String field) {
        // The field is read as a string from the user details, so flags compare as "true" or
        // "false".
        return AppTestSupport.api("GET", "user/details", new AppPreferenceManager(menu).getSessionKey(), null).get(field).getAsString();
    }

    @Test
    public void pushNotificationsAreTurnedOffAndOnAtTheServer() {
        PassengerMenuActivity menu = settings();
        CheckBox notifications = menu.findViewById(R.id.chk_notification_switch);
        assertTrue(notifications.isChecked());
        AppPreferenceManager stored = new AppPreferenceManager(menu);
        notifications.performClick();
        // The stored flag is waited on first; only then is the server's value read and compared.
        AppTestSupport.idleUntil(() -> "false".equals(stored.getNotificationSent()));
        assertEquals("false", serverValue(menu, "notificationStatus"));
        notifications.performClick();
        AppTestSupport.idleUntil(() -> "true".equals(stored.getNotificationSent()));
        assertEquals("true", serverValue(menu, "notificationStatus"));
    }

    /**
     * Fills the change-password dialog, entering the new password twice so the confirmation
     * matches, and presses okay; the dialog is returned so the caller can check whether it stayed
     * open.
     */
    private static Dialog changePassword(PassengerMenuActivity menu, String oldPassword, String newPassword) {
        menu.findViewById(R.id.btn_password_change).performClick();
        // The latest dialog is the one the button click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_old_password)).setText(oldPassword);
        ((EditText) dialog.findViewById(R.id.et_new_password)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.et_confirm_password)).setText(newPassword);
        dialog.findViewById(R.id.btn_okay).performClick();
        return dialog;
    }

    @Test
    public void thePasswordIsChangedOnlyWithTheRightCurrentOne() {
        PassengerMenuActivity menu = settings();
        Dialog refused = changePassword(menu, "wrong12", "secret2");
        assertEquals("The old password is not correct.", AccountTestSupport.closeMessage());
        // A wrong current password leaves the dialog open, so it is cancelled before the second
        // attempt opens a new one.
        assertTrue(refused.isShowing());
        refused.findViewById(R.id.btn_cancel).performClick();

        // "secret1" is the password this account logs in with in these tests.
        Dialog accepted = changePassword(menu, "secret1", "secret2");
        assertEquals("Your password has been changed.", AccountTestSupport.closeMessage());
        assertFalse(accepted.isShowing());
        // The change is proved at the server: logging in with the new password returns a session
        // key.
        assertTrue(AppTestSupport.api("POST", "login", null,
                "{\"email\":\"asha@example.com\",\"password\":\"secret2\",\"roleId\":\"5\"}").has("apiSessionKey"));
    }

    @Test
    public void contactUsShowsTheServersContactDetails() {
        PassengerMenuActivity menu = settings();
        menu.findViewById(R.id.btn_contact_support).performClick();
        // The activity is built from the intent the contact button started, so it gets exactly
        // what the settings screen sent.
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // The email field is enabled only after the details have loaded, so it serves as the
        // signal to read the screen.
        AppTestSupport.idleUntil(() -> contact.findViewById(R.id.txt_contact_email).isEnabled());
        String shown = AppTestSupport.texts(contact.getWindow().getDecorView()).toString();
        JsonObject details = AppTestSupport.api("GET", "vendor-contact-us.json", null, null);
        // Each of the three server fields must appear somewhere among the screen's texts; on
        // failure the message shows everything that was displayed.
        for (String field : new String[]{"email", "phoneNo", "address"}) {
            assertTrue(shown, shown.contains(details.get(field).getAsString()));
        }
    }

    @Test
    public void signingOutEndsTheSessionAndReturnsToTheLoginScreen() {
        PassengerMenuActivity menu = settings();
        // The key is kept before signing out so the server can be asked about it afterwards.
        String session = new AppPreferenceManager(menu).getSessionKey();
        menu.findViewById(R.id.btn_signout).performClick();
        assertEquals(menu.getString(R.string.signout_msg), AccountTestSupport.closeMessage());
        Intent next = AccountTestSupport.nextScreen(menu);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", new AppPreferenceManager(menu).getSessionKey());
        // The old key must now be refused by the server with status 401, not merely forgotten by
        // the app.
        assertEquals(401, AppTestSupport.api("GET", "user/details", session, null).get("statusCode").getAsInt());
    }
}
