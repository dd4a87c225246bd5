/*
 * Checks the passenger notifications screen: the count badge on the menu's notifications row, the
 * list once it is opened, and swipe-to-delete. Each test starts the server, puts a driver on duty,
 * logs a passenger in and runs one trip to its end through PassengerTrips, so the server holds
 * that passenger's notifications. The test then checks the list on screen, the in-app
 * NotificationModel list and the server's API, so all three must agree.
 */
package com.norvelia.fragment;

import static com.norvelia.AppTestSupport.api;
import static com.norvelia.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.fragment.passenger.PassengerTrips;
import com.norvelia.model.NotificationModel;
import com.norvelia.networking.BadgeCountService;
import com.norvelia.passenger.PassengerMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    /** The menu's notifications row as the menu shows it. */
    private static View notificationsRow(PassengerMenuActivity menu) {
        ListView list = (ListView) menu.findViewById(R.id.lv_menu);
        // The row is built fresh from the adapter at position 7, the same index the tests open, so
        // its texts reflect the adapter's current count rather than an old on-screen child.
        return list.getAdapter().getView(7, null, list);
    }

    @Test
    public void theBadgeCountsTheNewNotificationsAndReadingThemResetsIt() {
        AppTestSupport.server();
        String driverKey = PassengerTrips.driverOnDuty();
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("asha@example.com", "9876543210");
        String key = PassengerTrips.sessionKey(menu);
        // Ending one trip leaves this passenger's notifications on the server.
        PassengerTrips.finished(key, driverKey);

        // the service the menu starts keeps the count of unread notifications: accepted and ended
        Robolectric.buildService(BadgeCountService.class).create().startCommand(0, 1);
        // texts returns a list, so this waits for a text that is exactly "2", the badge value.
        AppTestSupport.idleUntil(() -> texts(notificationsRow(menu)).contains("2"));

        NotificationFragment fragment = PassengerTrips.open(menu, 7, NotificationFragment.class);
        ListView list = ((PullToRefreshListView) fragment.getView().findViewById(R.id.lv_notification)).getRefreshableView();
        // The refreshable list counts the pull-to-refresh header too, so 3 rows are the header and
        // two notifications; opening the screen must also bring the shared badge count to 0.
        AppTestSupport.idleUntil(() -> list.getCount() == 3 && ApplicationController.BADGE_COUNT == 0);
        assertTrue(texts(list).toString(), texts(list).toString().contains("accepted your booking"));
        assertEquals(2, NotificationModel.getNotificationList().size());
        assertEquals(0, api("GET", "notifications/badge-count", key, null).get("badgeCount").getAsInt());
        // With no unread notifications the row's count view is hidden entirely, not just emptied.
        assertEquals(View.GONE, notificationsRow(menu).findViewById(R.id.txt_menu_count).getVisibility());
    }

    @Test
    public void aSwipedNotificationIsDeleted() {
        AppTestSupport.server();
        String driverKey = PassengerTrips.driverOnDuty();
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("asha@example.com", "9876543210");
        String key = PassengerTrips.sessionKey(menu);
        PassengerTrips.finished(key, driverKey);
        NotificationFragment fragment = PassengerTrips.open(menu, 7, NotificationFragment.class);
        PullToRefreshListView view = (PullToRefreshListView) fragment.getView().findViewById(R.id.lv_notification);
        ListView list = view.getRefreshableView();
        AppTestSupport.idleUntil(() -> list.getCount() == 3);

        // Child 0 is the header, so child 1 is the first notification row.
        View row = list.getChildAt(1);
        // The swipe runs along the row's vertical middle, from 10 px inside the right edge to 10
        // px from the left edge in ten steps; for a 500 px list x starts at 490, step is 48, and
        // the last move reaches 10.
        float y = (row.getTop() + row.getBottom()) / 2f, x = list.getWidth() - 10, step = (list.getWidth() - 20) / 10f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Moves are 20 ms apart, so the ten of them take 200 ms, and the release follows at
            // 400 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - step * i, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 10, y, 0));
        // the list reports the tap once the row's pressed state has shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The delete button only shows once the swipe has opened the row.
        AppTestSupport.idleUntil(() -> list.getChildAt(1).findViewById(R.id.btn_delete).isShown());
        list.getChildAt(1).findViewById(R.id.btn_delete).performClick();

        // Header plus the one remaining notification.
        AppTestSupport.idleUntil(() -> list.getCount() == 2);
        assertEquals(1, NotificationModel.getNotificationList().size());
        // The deletion must reach the server as well: its first page now lists only one
        // notification.
        assertEquals(1, api("GET", "notifications?pageNo=1&afterTime=0", key, null).getAsJsonArray("notificationMap").size());
    }
}
