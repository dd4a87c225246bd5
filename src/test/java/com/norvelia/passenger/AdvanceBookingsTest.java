/*
 * Tests the passenger's advance-bookings screen against the test server. Each test puts a driver
 * on duty near the pickup, logs a passenger in, books rides through the API, opens menu position 2
 * and reads its pull-to-refresh list. The list adapter counts one entry before the bookings, so a
 * count of 2 means a single booking at position 1. One test checks that a ride-now booking is left
 * out and that a row's cancel button cancels the booking and shows a dialog. The other checks that
 * a ride-later booking still appears after ten newer ride-now bookings.
 */
package com.norvelia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.model.TourDetailModel;
import com.norvelia.utils.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** The passenger's advance bookings (menu position 2): the list and cancelling one. */
@RunWith(RobolectricTestRunner.class)
public class AdvanceBookingsTest {

    /**
     * Builds the booking request body. When later is null, the body has no rideLaterPickupTimeLogs
     * field and describes a ride-now booking; otherwise that field carries the pickup time string.
     */
    private static String booking(String later) {
        return "{\"carTypeId\":\"2\",\"sLatitude\":\"12.9755\",\"sLongitude\":\"77.6069\",\"sourceAddress\":\"MG Road Metro Station\","
                + "\"dLatitude\":\"12.9345\",\"dLongitude\":\"77.6112\",\"destinationAddress\":\"Forum Mall Koramangala\",\"paymentType\":1"
                + (later == null ? "" : ",\"rideLaterPickupTimeLogs\":\"" + later + "\"") + "}";
    }

    private static PassengerMenuActivity passengerWithADriverNearby() {
        // Seeds a driver of car type 2 at 12.9760, 77.6070, close to the 12.9755, 77.6069 pickup
        // in booking(). The driver's session key from the seed response is then used to put that
        // driver on duty.
        String driver = AppTestSupport.server().seedDriver("Ravi", "Kumar", "ravi@example.com", "secret1", "9000000001", "2", 12.9760, 77.6070);
        AppTestSupport.api("PUT", "driver/duty/true.json", JsonParser.parseString(driver).getAsJsonObject().get("apiSessionKey").getAsString(), "");
        return AppTestSupport.loginPassenger("asha@example.com", "9876543210");
    }

    private static String bookLater(String session) {
        // The pickup time is formatted as dd/MM/yyyy HH:mm:ss with an English locale, the string
        // booking() places in rideLaterPickupTimeLogs.
        String later = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(RideLaterBookingTest.fromNow(120).getTime());
        return AppTestSupport.api("POST", "passenger/book-later", session, booking(later)).get("tourId").getAsString();
    }

    @Test
    public void theAdvanceBookingsListOnlyRideLaterBookingsAndOneCanBeCancelled() {
        PassengerMenuActivity menu = passengerWithADriverNearby();
        String session = new AppPreferenceManager(menu).getSessionKey();
        // This ride-now booking is made first; the count of 2 checked below shows that it is not
        // listed.
        AppTestSupport.api("POST", "passenger/book-now", session, booking(null));
        String tourId = bookLater(session);

        menu.onMenuSelected(2);
        AppTestSupport.idleUntil(() -> menu.findViewById(R.id.lv_history) != null);
        ListView list = ((PullToRefreshListView) menu.findViewById(R.id.lv_history)).getRefreshableView();
        AppTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        assertEquals(menu.getString(R.string.my_advance_booking), ((TextView) menu.findViewById(R.id.txt_header)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(tourId, ((TourDetailModel) list.getAdapter().getItem(1)).getTourId());

        View root = menu.getWindow().getDecorView();
        // Measuring and laying out the window at 1080 by 3000 makes the list create its row views.
        // Without this step getChildAt(1) has no row to return and the cancel button is not shown.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 3000);
        View cancel = list.getChildAt(1).findViewById(R.id.btn_cancel_trip);
        assertTrue(cancel.isShown());
        cancel.performClick();
        // The wait ends once the model at position 1 carries the cancelled status. The later count
        // check of 2 shows that the row is updated in place, not removed.
        AppTestSupport.idleUntil(() -> "cancelled by passenger".equals(((TourDetailModel) list.getAdapter().getItem(1)).getStatus()));
        boolean told = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog counts only if it is still showing and its first text names the booking as
            // NV followed by digits.
            told |= dialog.isShowing() && AppTestSupport.texts(dialog.getWindow().getDecorView()).get(0).matches("Your booking NV\\d+ has been cancelled.");
        }
        assertTrue(told);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aRideLaterBookingBehindAFullPageOfRideNowBookingsIsListed() {
        PassengerMenuActivity menu = passengerWithADriverNearby();
        String session = new AppPreferenceManager(menu).getSessionKey();
        String tourId = bookLater(session);
        // Each of the ten ride-now bookings is cancelled before the next is made. All are newer
        // than the ride-later booking, which the test name calls being behind a full page.
        for (int i = 0; i < 10; i++) {
            String now = AppTestSupport.api("POST", "passenger/book-now", session, booking(null)).get("tourId").getAsString();
            AppTestSupport.api("PUT", "passenger/tours/cancel/" + now, session, "");
        }

        menu.onMenuSelected(2);
        AppTestSupport.idleUntil(() -> menu.findViewById(R.id.lv_history) != null);
        ListView list = ((PullToRefreshListView) menu.findViewById(R.id.lv_history)).getRefreshableView();
        View root = menu.getWindow().getDecorView();
        // Layout is redone on every pass of the wait rather than once, so rows the list gains
        // while loading are laid out before the count is checked again.
        AppTestSupport.idleUntil(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 3000);
            return list.getAdapter() != null && list.getAdapter().getCount() > 1;
        });
        assertEquals(2, list.getAdapter().getCount());
        // Only the ride-later booking is listed, at position 1, so none of the ten ride-now
        // bookings is counted.
        assertEquals(tourId, ((TourDetailModel) list.getAdapter().getItem(1)).getTourId());
    }
}
