/*
 * Checks that the refer-friends screen, menu position 6, shows the referral code and credit
 * amounts the server holds for this passenger. It also checks that the refer button shares them as
 * plain text. The code is read from the server's credit balance call first, so the screen is
 * compared with the server's data rather than a fixed value.
 */
package com.norvelia.fragment.passenger;

import static com.norvelia.AppTestSupport.api;
import static com.norvelia.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.passenger.PassengerMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferFriendsFragmentTest {

    @Test
    public void theCodeAndCreditsFromTheServerAreSharedAsText() {
        AppTestSupport.server();
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("asha@example.com", "9876543210");
        String code = api("GET", "user/credit-balance", PassengerTrips.sessionKey(menu), null).get("referralCode").getAsString();
        View screen = PassengerTrips.open(menu, 6, ReferFriendsFragment.class).getView();
        AppTestSupport.idleUntil(() -> texts(screen).contains(code));
        assertTrue(texts(screen).toString(), texts(screen).toString().contains("you get Rs.100 and your friend gets Rs. 50"));

        screen.findViewById(R.id.btn_refer_now).performClick();
        Intent share = null;
        // Skips any other started intents until the first ACTION_SEND intent is found.
        for (Intent started; share == null && (started = shadowOf(menu).getNextStartedActivity()) != null; ) {
            share = Intent.ACTION_SEND.equals(started.getAction()) ? started : null;
        }
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must carry the code, an amount written as 50.0, and the app's store
        // listing id.
        assertTrue(text, text.contains(code) && text.contains("50.0") && text.contains("details?id=com.norvelia"));
    }
}
