/*
 * Tests the driver menu started through DriverTestSupport. That helper seeds a driver at the
 * server, stores his session in the preferences and waits until the socket registers. One test
 * follows a whole session: the profile name, duty on and off checked by booking as a passenger,
 * each menu row and sign-out. The other pauses and resumes the menu with location denied, and
 * checks the permission request and that only one advance-booking receiver stays registered.
 */
package com.norvelia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norvelia.AppTestSupport;
import com.norvelia.LoginActivity;
import com.norvelia.R;
import com.norvelia.dialogs.NotificationDialogNewJob;
import com.norvelia.fragment.NotificationFragment;
import com.norvelia.fragment.SettingsFragment;
import com.norvelia.fragment.driver.AdvanceJobListFragment;
import com.norvelia.fragment.driver.CurrentJobsFragment;
import com.norvelia.fragment.driver.DashboardSummaryFragment;
import com.norvelia.fragment.driver.DriverAccountDetailsFragment;
import com.norvelia.fragment.driver.JobHistoryListFragment;
import com.norvelia.fragment.driver.ReferPassengerWithHistoryFragment;
import com.norvelia.utils.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DriverMenuActivityTest {

    @Test
    public void theDriverSeesHisProfileGoesOnAndOffDutyUsesTheMenuAndLogsOut() {
        // The menu opens on the current jobs screen with the seeded driver's name.
        DriverMenuActivity activity = DriverTestSupport.startDriverMenu().get();
        assertEquals("Ravi Kumar", ((TextView) activity.findViewById(R.id.tv_user_name)).getText().toString());
        assertTrue(DriverTestSupport.content(activity) instanceof CurrentJobsFragment);
        // A passenger signs up at the server to make the bookings below.
        String passenger = DriverTestSupport.passengerSession("asha@example.com", "9876511111");

        // Off duty the server offers him no booking.
        assertEquals("ERROR-BUSSINESS", DriverTestSupport.bookNow(passenger, 12.9716, 77.5946).get("type").getAsString());

        // On duty the server offers him the booking, over the socket.
        DriverTestSupport.toggleDuty(activity, true);
        // The duty button belongs to the current jobs screen, and its selected state mirrors the
        // duty status.
        View duty = DriverTestSupport.content(activity).getView().findViewById(R.id.ibtn_right);
        assertTrue(duty.isSelected());
        assertEquals("SUCCESS", DriverTestSupport.bookNow(passenger, 12.9716, 77.5946).get("type").getAsString());
        // The offer reaches the driver as a new-job dialog over the socket; it is dismissed
        // without accepting.
        DriverTestSupport.awaitDialog(NotificationDialogNewJob.class).dismiss();

        // Off duty again: the job goes back, and a new booking finds no driver.
        DriverTestSupport.toggleDuty(activity, false);
        assertFalse(duty.isSelected());
        String other = DriverTestSupport.passengerSession("meena@example.com", "9876522222");
        // A second passenger, booking after the driver goes off duty, finds no driver.
        assertEquals("ERROR-BUSSINESS", DriverTestSupport.bookNow(other, 12.9716, 77.5946).get("type").getAsString());

        // The array index is the menu row position.
        Class<?>[] screens = {CurrentJobsFragment.class, JobHistoryListFragment.class, AdvanceJobListFragment.class,
                DriverAccountDetailsFragment.class, DashboardSummaryFragment.class, ReferPassengerWithHistoryFragment.class,
                NotificationFragment.class, SettingsFragment.class};
        // Walking from the last row down, the first pick differs from the current jobs screen
        // already showing, so each check sees a replaced screen.
        for (int i = screens.length - 1; i >= 0; i--) {
            DriverTestSupport.selectMenuItem(activity, i);
            assertEquals(screens[i], DriverTestSupport.content(activity).getClass());
        }
        // Row 7 is the settings screen, which holds the sign-out button.
        DriverTestSupport.selectMenuItem(activity, 7);

        DriverTestSupport.content(activity).getView().findViewById(R.id.btn_signout).performClick();
        // Sign-out must be confirmed in a dialog.
        DriverTestSupport.clickInLatestDialog(R.id.btn_okay);
        // The login screen is started later, so the test waits for the Intent before taking it.
        AppTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Signing out clears the session key to the empty string.
        assertEquals("", new AppPreferenceManager(activity).getSessionKey());
    }

    @Test
    public void eachResumeAsksForAMissingLocationPermissionAndKeepsOneAdvanceJobReceiver() {
        ActivityController<DriverMenuActivity> controller = DriverTestSupport.startDriverMenu();
        // Fine location is denied only after the menu has started, so the request must come from a
        // resume.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Two pause and resume cycles give two chances to register the advance-booking receiver
        // twice.
        controller.pause().resume().pause().resume();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Exactly one registered receiver listens for the advance-booking action after both
        // resumes.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction("com.example.passengers.AdvanceBookingBroadcast")).count());
    }
}
