package com.norvelia.utils;

import android.util.Log;

/**
 * App log: messages go to logcat under one tag; write() also keeps a line in the app's log file.
 */
public class Logger {

    private static final String TAG = "Norvelia";
    private static final String LOG_DIR = "/com.norvelia";
    private static final String LOG_FILE = "/app_logs.txt";

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * @param priority an android.util.Log priority, e.g. Log.INFO (4)
     */
    public static void log(String message, int priority) {
        Log.println(priority, TAG, String.valueOf(message));
    }

    /**
     * Logs the message and appends it as a line to the app's log file.
     */
    public static void write(String message) {
        debug(message);
        FileUtils.writeToFile(message, LOG_DIR, LOG_FILE);
    }
}
