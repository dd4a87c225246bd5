/*
 * Tests the login screen against the replacement server. Each test starts the server and signs an
 * account up directly at it. It then drives LoginActivity through AccountTestSupport and checks
 * three things: which screen opens next, what the preferences hold, or the message the user must
 * close. The cases are email login of a passenger whose phone is verified, phone login that
 * depends on the country-code spinner, refusals made on the screen and by the server, and the
 * forgot-password dialog.
 */
package com.norvelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.norvelia.model.UserModel;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.utils.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import replacementserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityJobsTest {

    /**
     * Builds a new LoginActivity and runs it through create, start, resume and visible with
     * setup(), so its views can be found and clicked.
     */
    private static LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void aPassengerLogsInByEmailAndTheSessionAndUserDataAreStored() {
        AppTestSupport.server();
        String firstSession = AccountTestSupport.signUpAtServer("asha@example.com", "9876543210");
        // Verifies the phone at the server first, with the code the server recorded for the
        // number. An unverified account is sent to PhoneVerificationActivity instead of the
        // passenger menu, as the other tests show.
        AppTestSupport.api("PUT", "user/verify-phone?verificationCode=" + ReplacementServer.get().verificationCodeFor("9876543210"), firstSession, "");
        LoginActivity login = loginScreen();
        AccountTestSupport.logIn(login, "asha@example.com", "secret1");

        Intent next = AccountTestSupport.nextScreen(login);
        assertEquals(PassengerMenuActivity.class.getName(), next.getComponent().getClassName());
        AppPreferenceManager stored = new AppPreferenceManager(login);
        // The stored session key is checked by using it at the server, which must answer with this
        // account's email.
        assertEquals("asha@example.com", AppTestSupport.api("GET", "user/details", stored.getSessionKey(), null).get("email").getAsString());
        // The user data is stored as JSON, so it is parsed back into a UserModel to read the phone
        // fields.
        UserModel user = new Gson().fromJson(stored.getUserData(), UserModel.class);
        assertEquals("9876543210", user.getPhoneNo());
        assertEquals("+91", user.getPhoneNoCode());
        // The first name comes from the signup made by signUpAtServer, although only the email and
        // phone are passed here.
        assertEquals("Asha", stored.getFirstName());
    }

    @Test
    public void byPhoneTheCountryCodeChosenMustBeTheAccounts() {
        AppTestSupport.server();
        AccountTestSupport.signUpAtServer("asha@example.com", "9876543210");
        LoginActivity login = loginScreen();
        Spinner countryCode = login.findViewById(R.id.spn_country_id);
        // Position 1 is a code other than the account's, so the same number and password are
        // refused with the server's generic message.
        countryCode.setSelection(1);
        AccountTestSupport.logIn(login, "9876543210", "secret1");
        assertEquals("Invalid e-mail / phone number or password.", AccountTestSupport.closeMessage());
        // Position 0 matches the account's code, and the account's phone was never verified, so
        // this login leads to the verification screen.
        countryCode.setSelection(0);
        AccountTestSupport.logIn(login, "9876543210", "secret1");
        assertEquals(PhoneVerificationActivity.class.getName(), AccountTestSupport.nextScreen(login).getComponent().getClassName());
    }

    @Test
    public void badInputIsRefusedOnTheScreenAndAWrongPasswordByTheServer() {
        AppTestSupport.server();
        AccountTestSupport.signUpAtServer("asha@example.com", "9876543210");
        LoginActivity login = loginScreen();
        // Each row holds an identifier, a password and the toast text expected: an empty
        // identifier, an email without a domain suffix, a five-digit number and a three-character
        // password.
        String[][] refused = {{"", "secret1", login.getString(R.string.msg_email_id)},
                {"asha@example", "secret1", login.getString(R.string.invalid_email)},
                {"98765", "secret1", login.getString(R.string.invalid_mobile)},
                {"asha@example.com", "abc", login.getString(R.string.invalid_password_lenght)}};
        for (String[] attempt : refused) {
            AccountTestSupport.logIn(login, attempt[0], attempt[1]);
            // These refusals appear as toasts from the screen, unlike the server's refusal below,
            // which arrives as a message to close.
            assertEquals(attempt[2], ShadowToast.getTextOfLatestToast());
        }
        AccountTestSupport.logIn(login, "asha@example.com", "wrong12");
        assertEquals("Invalid e-mail / phone number or password.", AccountTestSupport.closeMessage());
        // After a wrong password no activity is started and the session key stays the empty
        // string.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", new AppPreferenceManager(login).getSessionKey());
    }

    @Test
    public void forgotPasswordSendsANewPasswordAndShowsTheServersMessage() {
        AppTestSupport.server();
        AccountTestSupport.signUpAtServer("asha@example.com", "9876543210");
        LoginActivity login = loginScreen();
        login.findViewById(R.id.txt_forgot_password).performClick();
        Dialog forgot = ShadowDialog.getLatestDialog();
        ((EditText) forgot.findViewById(R.id.et_username)).setText("9876543210");
        forgot.findViewById(R.id.btn_okay).performClick();
        assertEquals("A new password has been sent to your registered e-mail address and phone number.", AccountTestSupport.closeMessage());

        List<String> mails = ReplacementServer.get().messagesSentTo("asha@example.com");
        // The new password is read from the last message sent to the email, as everything after
        // its last space, because the greedy pattern removes all text up to and including that
        // space.
        String newPassword = mails.get(mails.size() - 1).replaceAll(".* ", "");
        AccountTestSupport.logIn(login, "asha@example.com", newPassword);
        // The new password logs in, and with the phone still unverified the next screen is
        // verification.
        assertEquals(PhoneVerificationActivity.class.getName(), AccountTestSupport.nextScreen(login).getComponent().getClassName());

        // A fresh login screen is built for the second case, with an address that has no account.
        login = loginScreen();
        login.findViewById(R.id.txt_forgot_password).performClick();
        forgot = ShadowDialog.getLatestDialog();
        ((EditText) forgot.findViewById(R.id.et_username)).setText("nobody@example.com");
        forgot.findViewById(R.id.btn_okay).performClick();
        // The server's message names the unknown address.
        assertEquals("No account was found for nobody@example.com.", AccountTestSupport.closeMessage());
    }
}
