package com.norvelia.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.norvelia.application.ApplicationController;

/**
 * Device identity and the app's open screens.
 */
public class DeviceUtils {

    /**
     * The device's id, sent when registering it for push messages.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Finishes every open screen of the app (as on a logout).
     */
    public void clearActivityStack() {
        while (!ApplicationController.activityStack.isEmpty()) {
            Activity activity = ApplicationController.activityStack.pop();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
