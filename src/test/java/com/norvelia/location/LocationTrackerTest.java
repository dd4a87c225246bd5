/*
 * Drives a driver's trip in a simulated Android environment and checks how GPS fixes flow through
 * the location tracker. The test starts the driver menu and creates a job for a passenger. It
 * finds the tracker service that going on duty requested, starts it by hand, and moves the trip to
 * started before feeding fixes through the shadow location manager. It then checks three outputs:
 * the fixes stored for the tour, the position the server reports to the passenger, and how
 * location broadcasts are addressed and received.
 */
package com.norvelia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.norvelia.AppTestSupport;
import com.norvelia.Manifest;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.driver.DriverTestSupport;
import com.norvelia.models.GpsModel;
import com.norvelia.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    /** A GPS fix the given metres north of the driver's start, three seconds after the last one. */
    private static void fix(LocationManager manager, double metresNorth) throws InterruptedException {
        // Moving both the real clock and the shadow clock forward by three seconds keeps the
        // wall-clock time and the elapsed-realtime stamp of this fix three seconds after the
        // previous one, so each fix carries a consistent interval.
        Thread.sleep(3000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Dividing by 111195 turns metres into degrees of latitude, so 30 m adds about 0.00027
        // degrees. Longitude stays fixed, so every fix lies due north of the start.
        location.setLatitude(DriverTestSupport.LAT + metresNorth / 111195.0);
        location.setLongitude(DriverTestSupport.LNG);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        AppTestSupport.idleUntil(() -> true);
    }

    @Test
    public void fixesDuringATripAreFilteredStoredAndSent() throws InterruptedException {
        ActivityController<DriverMenuActivity> controller = DriverTestSupport.startDriverMenu();
        String passenger = DriverTestSupport.passengerSession("asha@example.com", "9876511111");
        String tourId = DriverTestSupport.newJobOnScreen(controller, passenger).get("tourId").getAsString();
        // the tracker that going on duty started
        Application app = RuntimeEnvironment.getApplication();
        Intent tracker = shadowOf(app).getNextStartedService();
        // Started services come off the shadow in order; the loop discards intents until one names
        // LocationTracker, treating an intent without a component as no match.
        while (!LocationTracker.class.getName().equals(tracker.getComponent() == null ? null : tracker.getComponent().getClassName())) {
            tracker = shadowOf(app).getNextStartedService();
        }
        // Robolectric only records startService calls, so the test builds the tracker from the
        // captured intent and runs its create and start-command steps itself.
        Robolectric.buildService(LocationTracker.class, tracker).create().startCommand(0, 1);
        DriverTestSupport.runToStart(DriverTestSupport.content(controller.get()).getView());

        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        fix(manager, 0);
        fix(manager, 30);
        // From the kept fix at 30 m this is a 5000 m move in three seconds, roughly 1667 m/s.
        fix(manager, 5030);
        fix(manager, 60);

        // The first fix only sets the filter's start; the 5 km jump in 3 s is dropped.
        List<GpsModel> stored = GpsModel.getTourGpsData(tourId);
        assertEquals(2, stored.size());
        // A tolerance of 1e-7 degrees is about a centimetre of latitude.
        assertEquals(DriverTestSupport.LAT + 30 / 111195.0, stored.get(0).getLat(), 1e-7);
        assertEquals(DriverTestSupport.LAT + 60 / 111195.0, stored.get(1).getLat(), 1e-7);
        // The kept fixes reach the server over the socket: the passenger sees the driver there.
        AppTestSupport.idleUntil(() -> Math.abs(AppTestSupport.api("GET", "passenger/driver-location", passenger, null)
                .get("latitude").getAsDouble() - (DriverTestSupport.LAT + 60 / 111195.0)) < 1e-7);
        // On the phone they go to this app alone, and the tracker and the job screen take them only from a holder of its permission.
        for (String action : new String[] {AppConstants.LOCATION_BROADCAST, AppConstants.DRIVER_VALID_LOCATION_BROADCAST}) {
            // getBroadcastIntents holds every broadcast sent during the test, so each action must
            // have been sent at least once, and every copy must name this app's package.
            List<Intent> located = shadowOf(app).getBroadcastIntents().stream()
                    .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
            assertFalse(located.isEmpty());
            for (Intent intent : located) {
                assertEquals(app.getPackageName(), intent.getPackage());
            }
            // Takes the first receiver registered for the action and compares its required
            // broadcast permission; get() fails the test if no receiver is registered.
            assertEquals(Manifest.permission.DRIVER_LOCATION, shadowOf(app).getRegisteredReceivers().stream()
                    .filter(wrapper -> wrapper.intentFilter.hasAction(action)).findFirst().get().broadcastPermission);
        }
    }
}
