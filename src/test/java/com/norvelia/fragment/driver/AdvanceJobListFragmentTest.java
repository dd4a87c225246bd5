/*
 * Follows a ride-later booking through the driver's advance jobs list. A passenger books over the
 * API, the offer dialog opens the list, the driver accepts the job and then gives it back, and
 * each step is checked both in the list's texts and in the status the server reports for the tour.
 */
package com.norvelia.fragment.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.dialogs.TwoButtonActionDialog;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.driver.DriverTestSupport;
import com.norvelia.utils.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvanceJobListFragmentTest {

    private static String status(DriverMenuActivity activity, String tourId) {
        // Reads the tour's status from its invoice using the driver's session key.
        return AppTestSupport.api("GET", "tours/invoice/" + tourId + ".json", new AppPreferenceManager(activity).getSessionKey(), null)
                .get("status").getAsString();
    }

    @Test
    public void aRideLaterJobIsOfferedAcceptedAndGivenBack() {
        DriverMenuActivity activity = DriverTestSupport.startDriverMenu().get();
        String passenger = DriverTestSupport.passengerSession("asha@example.com", "9876511111");
        // The pickup time is one hour ahead: the current time plus 3,600,000 ms, sent as a string.
        String tourId = AppTestSupport.api("POST", "passenger/book-later", passenger, "{\"carTypeId\":\"5\",\"sLatitude\":\"12.9760\","
                + "\"sLongitude\":\"77.6070\",\"sourceAddress\":\"MG Road\",\"dLatitude\":\"12.9716\",\"dLongitude\":\"77.5946\","
                + "\"destinationAddress\":\"Cubbon Park\",\"paymentType\":1,\"rideLaterPickupTimeLogs\":\""
                + (System.currentTimeMillis() + 3600000L) + "\"}").get("tourId").getAsString();

        // The offer comes over the socket; "yes" opens the advance jobs.
        DriverTestSupport.awaitDialog(TwoButtonActionDialog.class);
        DriverTestSupport.clickInLatestDialog(R.id.btn_okay);
        assertTrue(DriverTestSupport.content(activity) instanceof AdvanceJobListFragment);
        View list = DriverTestSupport.content(activity).getView().findViewById(R.id.lv_history);
        // The list loads asynchronously, so the test waits for the pending job before checking its
        // destination.
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(list).contains("Pending"));
        assertTrue(AppTestSupport.texts(list).contains("Cubbon Park"));

        list.findViewById(R.id.btn_accept).performClick();
        // Accepting asks for confirmation, and only the dialog's okay sends it.
        DriverTestSupport.clickInLatestDialog(R.id.btn_okay);
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(list).contains("Accepted by you"));
        // Acceptance must reach the server as the tour's status.
        assertEquals("rl-accepted", status(activity, tourId));

        View cancel = list.findViewById(R.id.btn_cancel);
        cancel.performClick();
        DriverTestSupport.clickInLatestDialog(R.id.btn_okay);
        // Giving the job back removes it from this driver's list.
        AppTestSupport.idleUntil(() -> !AppTestSupport.texts(list).contains("Cubbon Park"));
        // The passenger's first listed booking, read from the passenger's side, must show the job
        // as reassigned.
        assertEquals("rl-reassigned", AppTestSupport.api("GET", "passenger/bookings/0/10.json", passenger, null)
                .getAsJsonArray("tourList").get(0).getAsJsonObject().get("status").getAsString());
    }
}
