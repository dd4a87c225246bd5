/*
 * Tests passenger sign-up as opened from the login screen's sign-up link. One test fills the form
 * with a photo and checks four things: the next screen, the account the server then holds through
 * the stored session, the uploaded photo and the verification code sent by message. The other
 * shows that each field check closes with its own message and that no code is issued, which means
 * no account reached the server.
 */
package com.norvelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.norvelia.utils.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import replacementserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    /**
     * Taps the sign-up link on a new login screen and builds SignUpActivity from the Intent it
     * started. Callers start the server first.
     */
    private static SignUpActivity openSignUp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txt_signup).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
    }

    /**
     * Fills every field, using a fixed last name and mobile, and the same password in both
     * password fields, then taps sign-up. Only first name, email and password vary between calls.
     */
    private static void fill(SignUpActivity signUp, String firstName, String email, String password) {
        ((EditText) signUp.findViewById(R.id.et_firstname)).setText(firstName);
        ((EditText) signUp.findViewById(R.id.et_lastname)).setText("Rao");
        ((EditText) signUp.findViewById(R.id.et_email_profile)).setText(email);
        ((EditText) signUp.findViewById(R.id.et_mobile)).setText("9876543210");
        ((EditText) signUp.findViewById(R.id.et_password_profile)).setText(password);
        ((EditText) signUp.findViewById(R.id.et_confirm_profile)).setText(password);
        signUp.findViewById(R.id.btn_signup_profile).performClick();
    }

    @Test
    public void aNewPassengerSignsUpWithAPhotoAndGoesOnToPhoneVerification() throws Exception {
        AppTestSupport.server();
        SignUpActivity signUp = openSignUp();
        // The photo is chosen before the form is submitted, so it goes with the signup.
        AccountTestSupport.choosePhoto(signUp, R.id.img_profile_pic);
        fill(signUp, "Asha", "asha@example.com", "secret1");

        Intent next = AccountTestSupport.nextScreen(signUp);
        assertEquals(PhoneVerificationActivity.class.getName(), next.getComponent().getClassName());
        // The stored session key is used at the server to read back the new account.
        JsonObject account = AppTestSupport.api("GET", "user/details", new AppPreferenceManager(signUp).getSessionKey(), null);
        assertEquals("asha@example.com", account.get("email").getAsString());
        assertEquals("+91", account.get("phoneNoCode").getAsString());
        // A photoUrl under files/profile/ shows that the chosen photo was uploaded.
        assertTrue(account.get("photoUrl").getAsString().startsWith("files/profile/"));
        // The first message sent to the full number carries the code the server recorded for the
        // number.
        assertTrue(ReplacementServer.get().messagesSentTo("+919876543210").get(0).contains(
                ReplacementServer.get().verificationCodeFor("9876543210")));
    }

    @Test
    public void theFieldChecksShowTheirMessagesAndSendNothing() {
        AppTestSupport.server();
        SignUpActivity signUp = openSignUp();
        // The same screen is reused for each case, and each message is closed before the next
        // attempt.
        fill(signUp, "", "asha@example.com", "secret1");
        assertEquals(signUp.getString(R.string.msg_first_name), AccountTestSupport.closeMessage());
        fill(signUp, "Asha", "asha@example", "secret1");
        assertEquals(signUp.getString(R.string.invalid_email), AccountTestSupport.closeMessage());
        fill(signUp, "Asha", "asha@example.com", "abc");
        assertEquals(signUp.getString(R.string.invalid_password_lenght), AccountTestSupport.closeMessage());
        // No code is recorded for the number, so none of the three attempts created an account.
        assertNull(ReplacementServer.get().verificationCodeFor("9876543210"));
    }
}
