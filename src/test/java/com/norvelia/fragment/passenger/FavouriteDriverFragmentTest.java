/*
 * Checks that a driver marked as a favourite on a trip's invoice is listed on the favourite
 * drivers screen and can be removed there. A finished trip is made, its invoice is opened from the
 * booking history, and the favourite toggle is tapped. The label switching to the unfavourite text
 * shows the server took the change. The favourite drivers screen is reached through the favourite
 * locations screen's right button, not through a menu position.
 */
package com.norvelia.fragment.passenger;

import static com.norvelia.AppTestSupport.texts;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvelia.AppTestSupport;
import com.norvelia.FavoriteSwipeListView.SwipeMenuListView;
import com.norvelia.R;
import com.norvelia.passenger.BookingHistoryInvoiceActivity;
import com.norvelia.passenger.PassengerMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavouriteDriverFragmentTest {

    @Test
    public void theDriverMarkedOnAnInvoiceIsListedAndRemoved() {
        AppTestSupport.server();
        String driverKey = PassengerTrips.driverOnDuty();
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("asha@example.com", "9876543210");
        String key = PassengerTrips.sessionKey(menu);
        PassengerTrips.finished(key, driverKey);

        BookingHistoryListFragment bookings = PassengerTrips.open(menu, 1, BookingHistoryListFragment.class);
        ListView history = ((PullToRefreshListView) bookings.getView().findViewById(R.id.lv_history)).getRefreshableView();
        // The finished trip is the only booking, so it sits at position 1 after the header.
        AppTestSupport.idleUntil(() -> history.getCount() == 2);
        history.performItemClick(null, 1, 1);
        Intent next = shadowOf(menu).getNextStartedActivity();
        BookingHistoryInvoiceActivity invoice = Robolectric.buildActivity(BookingHistoryInvoiceActivity.class, next).setup().get();
        View root = invoice.getWindow().getDecorView();
        // Waits until the invoice has loaded with the driver not yet a favourite, so the tap below
        // adds the driver rather than removing them.
        AppTestSupport.idleUntil(() -> texts(root).contains(invoice.getString(R.string.make_driver_favourite)));
        invoice.findViewById(R.id.rlt_fav).performClick();
        AppTestSupport.idleUntil(() -> texts(root).contains(invoice.getString(R.string.make_driver_unfav)));

        FavouriteLocationsFragment locations = PassengerTrips.open(menu, 3, FavouriteLocationsFragment.class);
        locations.getView().findViewById(R.id.ibtn_right).performClick();
        AppTestSupport.idleUntil(() -> PassengerTrips.shown(menu) instanceof FavouriteDriverFragment);
        View drivers = PassengerTrips.shown(menu).getView();
        SwipeMenuListView list = (SwipeMenuListView) drivers.findViewById(R.id.lv_fav_driver);
        AppTestSupport.idleUntil(() -> texts(list).contains("Ravi Kumar"));

        // The first swipe-menu button of the only row removes the driver.
        PassengerTrips.swipeAndTap(list, 0, 0);
        // the row goes once the server has taken the driver off the favourites
        AppTestSupport.idleUntil(() -> list.getCount() == 0);
    }
}
