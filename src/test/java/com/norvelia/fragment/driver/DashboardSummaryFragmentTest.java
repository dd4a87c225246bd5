/*
 * Completes one cash trip for the driver, opens the dashboard summary and checks that the driver's
 * share of that fare shows in both the daily and the monthly view.
 */
package com.norvelia.fragment.driver;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.driver.DriverTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DashboardSummaryFragmentTest {

    @Test
    public void theDashboardSumsTheDriversTripsByDayAndMonth() {
        ActivityController<DriverMenuActivity> controller = DriverTestSupport.startDriverMenu();
        DriverMenuActivity activity = controller.get();
        DriverTestSupport.completeCashTrip(controller, DriverTestSupport.passengerSession("asha@example.com", "9876511111"));

        // Entry 4 of the driver menu is the summary screen.
        DriverTestSupport.selectMenuItem(activity, 4);
        View list = DriverTestSupport.content(activity).getView().findViewById(R.id.lv_summary);
        // The driver's share of the 47.25 fare: 80 %.
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(list).contains("37.80"));
        // The one trip falls in both the current day and the current month, so switching to
        // monthly must show the same total.
        DriverTestSupport.content(activity).getView().findViewById(R.id.btn_monthly).performClick();
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(list).contains("37.80"));
        // texts returns a list, so this expects a text of exactly "1", the single completed trip.
        assertTrue(AppTestSupport.texts(list).contains("1"));
    }
}
