package com.norvelia.fragment.passenger;

import static com.norvelia.AppTestSupport.api;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonParser;
import com.norvelia.FavoriteSwipeListView.SwipeMenuLayout;
import com.norvelia.FavoriteSwipeListView.SwipeMenuListView;
import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.utils.AppPreferenceManager;

import replacementserver.ReplacementServer;

/** Trips made through the server's own calls, as a driver's app and the passenger's app make them. */
public final class PassengerTrips {

    /**
     * Static helpers only; never instantiated.
     */
    private PassengerTrips() {
    }

    /** A Mini driver on duty at MG Road; his session key. */
    public static String driverOnDuty() {
        // The car type "2" matches the one every booking here asks for, and the driver stands next
        // to its pick-up point.
        String key = JsonParser.parseString(ReplacementServer.get().seedDriver("Ravi", "Kumar", "ravi@example.com", "secret1",
                "9000000001", "2", 12.9756, 77.6068)).getAsJsonObject().get("apiSessionKey").getAsString();
        // The driver goes on duty before any booking is made for him to accept.
        api("PUT", "driver/duty/true.json", key, "");
        return key;
    }

    public static String sessionKey(Activity activity) {
        // The key the app stored at login.
        return new AppPreferenceManager(activity).getSessionKey();
    }

    /** A ride now from MG Road to Brigade Road; its tour id. */
    public static String book(String passengerKey) {
        return api("POST", "passenger/book-now", passengerKey, "{\"carTypeId\":\"2\",\"sLatitude\":\"12.9755\",\"sLongitude\":\"77.6069\","
                + "\"dLatitude\":\"12.9719\",\"dLongitude\":\"77.6070\",\"paymentType\":\"1\"}").get("tourId").getAsString();
    }

    /**
     * Booked by the passenger and accepted by the driver; returns its tour id.
     */
    public static String accepted(String passengerKey, String driverKey) {
        String tourId = book(passengerKey);
        api("PUT", "driver/tours/accept/" + tourId + ".json", driverKey, "");
        return tourId;
    }

    /** Accepted, started and ended by the driver, paid in cash. */
    public static String finished(String passengerKey, String driverKey) {
        // The driver must accept, start and end in that order.
        String tourId = accepted(passengerKey, driverKey);
        api("PUT", "driver/tours/start/" + tourId + ".json", driverKey, "");
        api("POST", "driver/tours/end", driverKey, "{\"tourId\":\"" + tourId + "\",\"cashReceived\":true}");
        return tourId;
    }

    /** Chooses the menu position as the passenger does and waits for its screen. */
    public static <T extends Fragment> T open(PassengerMenuActivity menu, int position, Class<T> screen) {
        // The screen swap is not immediate, so wait until the content frame holds the asked class.
        menu.setMenuItem(position);
        AppTestSupport.idleUntil(() -> screen.isInstance(shown(menu)));
        return screen.cast(shown(menu));
    }

    public static Fragment shown(FragmentActivity activity) {
        // Null when the frame holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Swipes the row (adapter position) to the left, as a finger does, and taps its menu button. */
    public static void swipeAndTap(SwipeMenuListView list, int row, int button) {
        // Child views are indexed from the first visible row, so the row must be on screen.
        View rowView = list.getChildAt(row - list.getFirstVisiblePosition());
        // The press starts at the row's vertical middle, 10 pixels from the list's right edge.
        float y = (rowView.getTop() + rowView.getBottom()) / 2f, x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 60 pixels, 20 ms apart: 600 pixels left over 200 ms, with the release at
        // 400 ms.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 60 * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x - 600, y, 0));
        // The tap waits for the menu to be fully open; the button index is its order among the
        // menu's children.
        AppTestSupport.idleUntil(() -> ((SwipeMenuLayout) rowView).isOpen());
        ((SwipeMenuLayout) rowView).getMenuView().getChildAt(button).performClick();
    }
}
