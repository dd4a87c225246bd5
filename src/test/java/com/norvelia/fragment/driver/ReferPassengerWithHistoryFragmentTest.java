/*
 * Checks the driver's referral screen (driver menu entry 5): the code stored in the driver's user
 * data is shown, the offer text states the 10% share, and sharing sends that code in a send
 * intent. After a referred passenger's cash trip, the referral history must list that passenger,
 * with an earning equal to 10% of the total the server invoiced for the trip.
 */
package com.norvelia.fragment.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.driver.DriverTestSupport;
import com.norvelia.model.UserModel;
import com.norvelia.utils.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReferPassengerWithHistoryFragmentTest {

    @Test
    public void theDriverSharesHisCodeAndSeesTheReferredPassengersFirstTrip() {
        ActivityController<DriverMenuActivity> controller = DriverTestSupport.startDriverMenu();
        DriverMenuActivity activity = controller.get();
        // The code comes from the user data stored at login, parsed as a UserModel.
        String code = new Gson().fromJson(new AppPreferenceManager(activity).getUserData(), UserModel.class).getReferralCode();
        String passenger = DriverTestSupport.referredPassengerSession(activity);
        DriverTestSupport.completeCashTrip(controller, passenger);

        DriverTestSupport.selectMenuItem(activity, 5);
        View screen = DriverTestSupport.content(activity).getView();
        TextView shownCode = (TextView) screen.findViewById(R.id.txt_refer_code);
        // The screen loads the code asynchronously, so the test waits for it to match.
        AppTestSupport.idleUntil(() -> code.equals(shownCode.getText().toString()));
        // the driver earns a percent of the referred passenger's fare
        TextView offer = (TextView) screen.findViewById(R.id.txt_refer_string);
        assertTrue(offer.getText().toString().contains("you earn 10.00% of their fare"));
        screen.findViewById(R.id.btn_refer_now).performClick();
        Intent share = DriverTestSupport.nextScreen(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must carry the same code the screen shows.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code));

        screen.findViewById(R.id.btn_referral_history).performClick();
        View history = screen.findViewById(R.id.lv_referral_history);
        // Opening the history loads it asynchronously; the referred passenger's name marks it as
        // loaded.
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(history).contains("Asha Rao"));
        // The fare is taken from the server: the passenger's first listed booking gives the tour
        // id, and that tour's invoice gives the total.
        JsonObject trip = AppTestSupport.api("GET", "passenger/bookings/0/10", passenger, null).getAsJsonArray("tourList").get(0).getAsJsonObject();
        double fare = AppTestSupport.api("GET", "tours/invoice/" + trip.get("tourId").getAsString() + ".json", passenger, null).get("total").getAsDouble();
        // The last text in the history is read as the earning, with its "Rs. " prefix stripped.
        String earned = AppTestSupport.texts(history).get(AppTestSupport.texts(history).size() - 1);
        // The 0.006 tolerance allows for the two-decimal display: for a 47.25 fare, 10% is 4.725,
        // shown as 4.72 or 4.73, within 0.005 either way.
        assertEquals(fare * 0.10, Double.parseDouble(earned.replace("Rs. ", "")), 0.006);
    }
}
