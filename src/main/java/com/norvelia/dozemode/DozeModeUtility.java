package com.norvelia.dozemode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

public class DozeModeUtility {

    /**
     * This function checks whether battery optimization (doze mode) applies to the app.
     * If it does, the battery optimization screen is opened.
     * @return true if the app is not ignoring battery optimizations
     */
    public static boolean isDozeModeEnabled(Activity activity) {
        // Battery optimization exemptions exist only from API 23, so older devices always report
        // false and never see the settings screen.
        if (Build.VERSION.SDK_INT >= 23) {
            String packageName = getPackageName(activity);
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                showBatteryOptimizationScreen(activity);
                // Returning true here means the screen has already been launched, so the caller
                // should not open it a second time.
                return true;
            }
        }
        return false;
    }

    /**
     * This function open screen of battery settings for app, where user need to enable ignore battery optimization.
     */
    public static void showBatteryOptimizationScreen(Activity activity) {
        String packageName = getPackageName(activity);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The request action expects the app's own package as a "package:" URI, otherwise the
        // system cannot tell which app the prompt is for.
        intent.setData(Uri.parse("package:" + packageName));
        activity.startActivity(intent);
    }

    private static String getPackageName(Activity activity) {
        String packageName = activity.getPackageName();
        return packageName;
    }
}
