package com.norvelia.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Stack;

/**
 * Application class of the app. Holds the state shared by screens, services and receivers for the
 * life of the process: the open activities, the trip flags, the badge count and the last known
 * positions used by the GPS filter.
 */
public class ApplicationController extends Application {

    /**
     * Set in onCreate and null before it runs. All these statics last only as long as the process
     * and start over at their defaults after it is killed.
     */
    public static Context context;

    /** Every open activity; AbstractFragmentActivity adds itself on create and leaves on destroy. */
    public static Stack<Activity> activityStack = new Stack<>();

    /** True while no activity of the app is in the foreground, as when a push starts the process. */
    public static boolean IS_PAUSED = true;

    // Passenger trip state, driven by the booking status broadcasts
    public static boolean IS_JOB_ACCEPTED = false;
    public static boolean IS_JOB_STARTED = false;
    public static boolean IS_JOB_WAITING = false;
    public static boolean IS_WAITING_ALERT_SHOWED = false;
    public static boolean IS_RIDE_LATER_BOOKING = false;
    public static String CURRENT_TOUR_ID;

    // Driver state
    public static boolean IS_NEW_JOB_NOTIFICATION_TRIGGERED = false;
    public static boolean IS_LOCATION_SERVICE_STARTED = false;
    public static boolean IS_FAKE_LOCATION = false;

    /** Unread notification count shown on the bell. */
    public static int BADGE_COUNT = 0;

    /** Folder (ending with a separator) where the GPS points of a tour are written as CSV. */
    public static String CSV_DIR_PATH = "";

    // GPS filter: last accepted fix, null time until the first fix
    public static Long LAST_LOCATION_TIME;
    public static Double LAST_LAT = 0d;
    public static Double LAST_LNG = 0d;
    public static Long LAST_LIVE_DISTANCE_LOCATION_TIME;
    public static Double LATITUTE = 0d;
    public static Double LONGITUTE = 0d;

    // Last fix that passed the filter while the driver was on duty
    public static Double VALID_LAST_LAT;
    public static Double VALID_LAST_LNG;
    public static long VALID_LAST_LOCATION_TIME = 0;

    /** When the driver location was last sent to the server; 0 before the first send. */
    public static long DRIVER_LAST_LOCATION_TIME = 0;

    // Passenger's current position from the location tracker, null until known
    public static Double PASSENGER_CURRENT_LAT;
    public static Double PASSENGER_CURRENT_LNG;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context, so the static reference keeps no screen alive.
        context = getApplicationContext();

        File csvDir = new File(getFilesDir(), "tour_csv");
        // The mkdirs result is not checked; it is also false when the folder already exists.
        csvDir.mkdirs();
        // Ends with the separator so callers can append a file name directly.
        CSV_DIR_PATH = csvDir.getAbsolutePath() + File.separator;

        registerActivityLifecycleCallbacks(new ForegroundTracker());
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Number format of the device language (Arabic digits for Arabic), without grouping and with
     * at most two decimals, for fares, distances and phone numbers.
     */
    public static NumberFormat getNumberFormatter() {
        // A new format on each call, so a language change is picked up and no instance is shared
        // between threads.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
        numberFormat.setGroupingUsed(false);
        // For example, 1234.567 becomes "1234.57": no thousands separator and two decimals at
        // most.
        numberFormat.setMaximumFractionDigits(2);
        return numberFormat;
    }

    /**
     * Forgets the reference fix of the GPS filter, so the next fix starts a new measurement.
     */
    public static void resetLocationData() {
        // The coordinates go back to 0, not null, so whether a reference fix exists is told by
        // LAST_LOCATION_TIME being null.
        LAST_LOCATION_TIME = null;
        LAST_LAT = 0d;
        LAST_LNG = 0d;
        LAST_LIVE_DISTANCE_LOCATION_TIME = null;
    }

    /**
     * Keeps IS_PAUSED: the next screen resumes after the previous one pauses, so the flag stays
     * true only while the app is in the background.
     */
    private static class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            IS_PAUSED = false;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            IS_PAUSED = true;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
