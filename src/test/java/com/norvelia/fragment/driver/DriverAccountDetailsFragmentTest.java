/*
 * Builds a known balance through the API: a referred passenger's trip, paid from the wallet, that
 * the driver accepts, starts and ends. The account screen (driver menu entry 3) must then show
 * that balance, refuse an amount that is not a number and one above the balance with toasts, lower
 * the shown balance after a valid encash request, and pass on the server's refusal of a second
 * request.
 */
package com.norvelia.fragment.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.driver.DriverTestSupport;
import com.norvelia.utils.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriverAccountDetailsFragmentTest {

    /**
     * Opens the encash dialog, types the amount and presses the dialog's own encash button.
     */
    private static void encash(View screen, String amount) {
        screen.findViewById(R.id.btn_encash).performClick();
        ((EditText) DriverTestSupport.latestDialog().findViewById(R.id.et_encash_amount)).setText(amount);
        DriverTestSupport.clickInLatestDialog(R.id.btn_encash);
    }

    @Test
    public void theAccountShowsTheBalanceAndTakesAnEncashRequest() {
        ActivityController<DriverMenuActivity> controller = DriverTestSupport.startDriverMenu();
        DriverMenuActivity activity = controller.get();
        // The referred passenger's first trip, paid from the wallet credit of the referral:
        // +37.80 the driver's share of 47.25, +4.72 referral benefit (10% of the fare).
        String driver = new AppPreferenceManager(activity).getSessionKey();
        String passenger = DriverTestSupport.referredPassengerSession(activity);
        // The driver goes on duty before the booking, then accepts, starts and ends it in that
        // order, each step acting on the state the previous one left.
        AppTestSupport.api("PUT", "driver/duty/true.json", driver, "");
        String tourId = AppTestSupport.api("POST", "passenger/book-now", passenger, "{\"carTypeId\":\"5\",\"sLatitude\":\"12.9760\","
                + "\"sLongitude\":\"77.6070\",\"dLatitude\":\"12.9716\",\"dLongitude\":\"77.5946\",\"paymentType\":3}").get("tourId").getAsString();
        AppTestSupport.api("PUT", "driver/tours/accept/" + tourId + ".json", driver, "");
        AppTestSupport.api("PUT", "driver/tours/start/" + tourId + ".json", driver, "");
        AppTestSupport.api("POST", "driver/tours/end", driver, "{\"tourId\":\"" + tourId + "\"}");

        DriverTestSupport.selectMenuItem(activity, 3);
        View screen = DriverTestSupport.content(activity).getView();
        TextView balance = (TextView) screen.findViewById(R.id.tv_current_balance_value);
        // The balance is shown with a "Rs. " prefix and two decimals, and it loads asynchronously.
        AppTestSupport.idleUntil(() -> balance.getText().toString().equals("Rs. 42.52"));

        View button = screen.findViewById(R.id.btn_encash);
        // The button must be laid out with a real size, not only marked as shown.
        assertTrue(button.isShown() && button.getWidth() > 0 && button.getHeight() > 0);
        // A lone "." is not an amount, so the request is refused before anything is sent.
        encash(screen, ".");
        assertEquals(activity.getString(R.string.enter_encash_amount), ShadowToast.getTextOfLatestToast());
        // 100 exceeds the balance of 42.52.
        encash(screen, "100");
        assertEquals(activity.getString(R.string.amount_must_be_less_than_your_current_balance), ShadowToast.getTextOfLatestToast());

        encash(screen, "20");
        // 42.52 − 20 = 22.52; the request's amount is held back from the shown balance.
        AppTestSupport.idleUntil(() -> balance.getText().toString().equals("Rs. 22.52"));
        assertTrue(AppTestSupport.texts(screen).contains("Encash request"));

        // A second request while the first is held is refused by the server.
        encash(screen, "10");
        // The server's refusal arrives asynchronously, so the test waits for its toast.
        AppTestSupport.idleUntil(() -> "You already have an encash request in process.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
