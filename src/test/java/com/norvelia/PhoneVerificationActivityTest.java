/*
 * Tests the phone verification screen as reached from a real login of an unverified account. The
 * private helper signs an account up at the server and logs in. It confirms that the login leads
 * to PhoneVerificationActivity and builds that screen from the login's Intent. The tests check the
 * right code, a wrong code, a resent code and a change of number.
 */
package com.norvelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.norvelia.passenger.PassengerMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import replacementserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationActivityTest {

    /** An account whose phone is not verified logs in and is sent to the verification screen. */
    private static PhoneVerificationActivity verificationScreen() {
        // Every test starts from a freshly started server and the same account.
        AppTestSupport.server();
        AccountTestSupport.signUpAtServer("asha@example.com", "9876543210");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AccountTestSupport.logIn(login, "asha@example.com", "secret1");
        Intent next = AccountTestSupport.nextScreen(login);
        assertEquals(PhoneVerificationActivity.class.getName(), next.getComponent().getClassName());
        // The screen is built from the Intent the login started, so it gets whatever extras the
        // login put in it.
        return Robolectric.buildActivity(PhoneVerificationActivity.class, next).setup().get();
    }

    /**
     * Types the code, taps submit and returns the text of the message the user must close.
     */
    private static String submit(PhoneVerificationActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.et_phone_verif_code)).setText(code);
        screen.findViewById(R.id.btn_submit_code).performClick();
        return AccountTestSupport.closeMessage();
    }

    @Test
    public void theCodeTheServerSentVerifiesThePhoneAndOpensThePassengerMenu() {
        PhoneVerificationActivity screen = verificationScreen();
        assertEquals("Your phone number has been verified.", submit(screen, ReplacementServer.get().verificationCodeFor("9876543210")));
        assertEquals(PassengerMenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongCodeIsRefusedAndANewCodeOrANewNumberCanBeAskedFor() {
        PhoneVerificationActivity screen = verificationScreen();
        String first = ReplacementServer.get().verificationCodeFor("9876543210");
        // The wrong code is picked so it never equals the real one: "1111" if the server's code is
        // "0000", otherwise "0000".
        assertEquals("The verification code is not correct.", submit(screen, first.equals("0000") ? "1111" : "0000"));
        // A refused code starts no activity.
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.findViewById(R.id.btn_resend).performClick();
        assertEquals("A new verification code has been sent to +91 9876543210.", AccountTestSupport.closeMessage());
        // Two messages have now reached the full number: the code sent at signup and the resent
        // one.
        assertEquals(2, ReplacementServer.get().messagesSentTo("+919876543210").size());

        screen.findViewById(R.id.btn_update_phone_number).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.et_mobile)).setText("9123456780");
        change.findViewById(R.id.btn_okay).performClick();
        assertTrue(AccountTestSupport.closeMessage().startsWith("Your phone number has been changed."));
        // The header text ends with the new full number, so the screen updated after the change.
        assertTrue(((TextView) screen.findViewById(R.id.txt_phone_verif_text)).getText().toString().endsWith("+919123456780"));
        // Only the code issued for the new number is submitted, and it verifies the phone.
        assertEquals("Your phone number has been verified.", submit(screen, ReplacementServer.get().verificationCodeFor("+919123456780")));
    }
}
