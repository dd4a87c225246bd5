/*
 * Logs a passenger in, opens the settings from the menu and taps each policy button. For each one
 * it builds the TermsOfServiceActivity the button started and waits until its web view has loaded
 * data. It then checks the header text and that the loaded content is exactly the field the server
 * returns for that page.
 */
package com.norvelia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.norvelia.passenger.PassengerMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceActivityTest {

    @Test
    public void eachPolicyPageOfTheSettingsShowsTheTextTheServerHolds() {
        AppTestSupport.server();
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("asha@example.com", "9876543210");
        // Menu position 8 shows the screen that holds the four policy buttons.
        menu.onMenuSelected(8);
        // The condition is already true, so this only lets work already queued go on before the
        // buttons are used.
        AppTestSupport.idleUntil(() -> true);
        // Each row holds the button id, the header string, the server page path and the JSON field
        // holding that page's text.
        Object[][] pages = {{R.id.btn_privacy, R.string.privacy_policy, "privacy-policy", "privacyPolicy"},
                {R.id.btn_terms, R.string.terms_condition, "terms", "termsConditions"},
                {R.id.btn_about_us, R.string.about_us, "about-us", "aboutUs"},
                {R.id.btn_refund_policy, R.string.refund_policy, "refund-policy", "refundPolicy"}};
        for (Object[] page : pages) {
            menu.findViewById((Integer) page[0]).performClick();
            Intent next = shadowOf(menu).getNextStartedActivity();
            TermsOfServiceActivity screen = Robolectric.buildActivity(TermsOfServiceActivity.class, next).setup().get();
            WebView text = screen.findViewById(R.id.wv_terms_of_use);
            // The text is loaded into the web view later, so the test waits until
            // loadDataWithBaseURL has been called.
            AppTestSupport.idleUntil(() -> shadowOf(text).getLastLoadDataWithBaseURL() != null);
            assertEquals(screen.getString((Integer) page[1]), ((TextView) screen.findViewById(R.id.txt_header)).getText().toString());
            // The content shown must equal the server's field for that page, fetched without a
            // session.
            assertEquals(AppTestSupport.api("GET", "pages/" + page[2], null, null).get((String) page[3]).getAsString(),
                    shadowOf(text).getLastLoadDataWithBaseURL().data);
        }
    }
}
