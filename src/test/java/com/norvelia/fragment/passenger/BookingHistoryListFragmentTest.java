/*
 * Drives the passenger's booking history screen against the test server. Each test first makes
 * trips through the server's own driver and passenger calls, then opens menu position 1 and reads
 * the rows of the pull-to-refresh list. Row 0 of the inner list is a header, so n bookings show as
 * n + 1 rows, and bookings are listed newest first. The tests cover loading a second page,
 * reloading with a pull gesture, and what a tap does for a finished, running or invoice-less trip.
 */
package com.norvelia.fragment.passenger;

import static com.norvelia.AppTestSupport.api;
import static com.norvelia.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.model.TourDetailModel;
import com.norvelia.passenger.BookingHistoryInvoiceActivity;
import com.norvelia.passenger.PassengerMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookingHistoryListFragmentTest {

    /**
     * Unwraps the plain ListView inside the pull-to-refresh view, so counts and adapter positions
     * include the header row.
     */
    private static ListView list(BookingHistoryListFragment fragment) {
        return ((PullToRefreshListView) fragment.getView().findViewById(R.id.lv_history)).getRefreshableView();
    }

    /**
     * Rows are the adapter's TourDetailModel items, so a status checked here is the one the server
     * sent, not the text shown on screen.
     */
    private static TourDetailModel row(ListView list, int position) {
        return (TourDetailModel) list.getAdapter().getItem(position);
    }

    @Test
    public void bookingsPageInAndAFinishedTripOpensItsInvoice() {
        AppTestSupport.server();
        String driverKey = PassengerTrips.driverOnDuty();
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("asha@example.com", "9876543210");
        String key = PassengerTrips.sessionKey(menu);
        // Eleven bookings in all: the finished trip is the oldest, and the ten passenger-cancelled
        // bookings made after it push it onto the second page.
        PassengerTrips.finished(key, driverKey);
        for (int i = 0; i < 10; i++) {
            api("PUT", "passenger/tours/cancel/" + PassengerTrips.book(key) + ".json", key, "");
        }

        BookingHistoryListFragment fragment = PassengerTrips.open(menu, 1, BookingHistoryListFragment.class);
        ListView list = list(fragment);
        // the first page: the header row and the ten newest bookings
        AppTestSupport.idleUntil(() -> list.getCount() == 11);
        // Scrolling to the last loaded row (position 10) makes the screen fetch the next page.
        // That page holds only the finished trip, so the count goes from 11 to 12.
        list.setSelection(10);
        AppTestSupport.idleUntil(() -> list.getCount() == 12);
        assertEquals("ended", row(list, 11).getStatus());

        // A tap on the ended trip starts the invoice screen. Robolectric only records the intent,
        // so the activity is built from that intent here.
        list.performItemClick(null, 11, 11);
        Intent next = shadowOf(menu).getNextStartedActivity();
        BookingHistoryInvoiceActivity invoice = Robolectric.buildActivity(BookingHistoryInvoiceActivity.class, next).setup().get();
        // The invoice fills in once its server call returns, and the seeded driver's name
        // appearing shows that it has.
        AppTestSupport.idleUntil(() -> texts(invoice.getWindow().getDecorView()).contains("Ravi Kumar"));
        String shown = texts(invoice.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("Trip ID: NV100001") && shown.contains("Total fare, Rs. 63.00"));
    }

    /**
     * A finger drag down the list: pressed 10 pixels from the top, moved to 60, then to 1200, and
     * released there. The test relies on this gesture to start a refresh.
     */
    private static void pullDown(PullToRefreshListView view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 1200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 1200, 0));
    }

    @Test
    public void pullToRefreshReloadsAndARunningTripOpensTheBookingScreen() {
        AppTestSupport.server();
        String driverKey = PassengerTrips.driverOnDuty();
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("asha@example.com", "9876543210");
        String key = PassengerTrips.sessionKey(menu);
        String first = PassengerTrips.accepted(key, driverKey);
        BookingHistoryListFragment fragment = PassengerTrips.open(menu, 1, BookingHistoryListFragment.class);
        ListView list = list(fragment);
        // One accepted trip gives the header plus one row.
        AppTestSupport.idleUntil(() -> list.getCount() == 2);
        assertEquals("accepted", row(list, 1).getStatus());

        // The first trip is started and ended by the driver, and a second one is booked and
        // accepted. The loaded list shows none of this until it reloads.
        api("PUT", "driver/tours/start/" + first + ".json", driverKey, "");
        api("POST", "driver/tours/end", driverKey, "{\"tourId\":\"" + first + "\",\"cashReceived\":true}");
        PassengerTrips.accepted(key, driverKey);
        pullDown((PullToRefreshListView) fragment.getView().findViewById(R.id.lv_history));
        // After the reload the new accepted trip is newest at position 1, and the ended one
        // follows at 2.
        AppTestSupport.idleUntil(() -> list.getCount() == 3);
        assertEquals("accepted", row(list, 1).getStatus());
        assertEquals("ended", row(list, 2).getStatus());

        // A tap on a trip that is still running returns to the booking screen instead of opening
        // an invoice.
        list.performItemClick(null, 1, 1);
        AppTestSupport.idleUntil(() -> PassengerTrips.shown(menu) instanceof BookACarFragment);
    }

    @Test
    public void tripsWithoutAnInvoiceSayWhy() {
        AppTestSupport.server();
        String driverKey = PassengerTrips.driverOnDuty();
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("asha@example.com", "9876543210");
        String key = PassengerTrips.sessionKey(menu);
        // Three bookings that never get an invoice, oldest first: cancelled by the passenger,
        // accepted and then cancelled by the driver, and expired.
        api("PUT", "passenger/tours/cancel/" + PassengerTrips.book(key) + ".json", key, "");
        api("PUT", "driver/tours/cancel/" + PassengerTrips.accepted(key, driverKey) + ".json", driverKey, "");
        api("PUT", "passenger/tours/expire/" + PassengerTrips.book(key) + ".json", key, "");
        BookingHistoryListFragment fragment = PassengerTrips.open(menu, 1, BookingHistoryListFragment.class);
        ListView list = list(fragment);
        AppTestSupport.idleUntil(() -> list.getCount() == 4);

        // Reasons are listed in list order, newest first, so position 1 is the expired trip and
        // position 3 is the passenger's own cancellation.
        int[] reasons = {R.string.trip_expired, R.string.driver_canceled, R.string.no_invoice_generated};
        for (int i = 0; i < reasons.length; i++) {
            list.performItemClick(null, i + 1, i + 1);
            // Each tap shows a dialog naming the reason, so the latest dialog is read right after
            // each tap.
            assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(menu.getString(reasons[i])));
        }
        // Drains every intent started during the taps. Implicit intents have no component, and
        // none of the intents may open an invoice screen.
        for (Intent started; (started = shadowOf(menu).getNextStartedActivity()) != null; ) {
            assertTrue(started.getComponent() == null || !started.getComponent().getClassName().endsWith("InvoiceActivity"));
        }
    }
}
