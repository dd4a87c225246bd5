/*
 * Keeps the push registration values in app preferences: the token under "registration_id" and the
 * versionCode it was saved with under "appVersion". It also checks whether Play Services is
 * available. getInstance creates one shared instance lazily, and that instance keeps the first
 * context it was given, so later contexts are ignored for preference access and for the Play
 * Services check. getAppVersion alone uses the context passed to it.
 */
package com.norvelia.fcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norvelia.utils.AppPreference;
import com.norvelia.utils.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class FcmUtils {

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";

    private static FcmUtils fcmUtils;
    private Context context;

    protected FcmUtils(Context context) {
        this.context = context;
    }

    public static FcmUtils getInstance(Context context) {
        if (fcmUtils != null) {
            return fcmUtils;
        } else {
            fcmUtils = new FcmUtils(context);
            return fcmUtils;
        }
    }

    /**
     * Reads versionCode from this app's own package info and turns NameNotFoundException into a
     * RuntimeException, so callers get no checked exception.
     */
    public int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other code is logged, whether it is
     * user-recoverable or not, and gives false.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Logger.debug("Play service not available");
            } else {
                Logger.debug("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public void setAppVersionPref(int vrsn) {
        AppPreference.getAppPreferences(context).putInt(PROPERTY_APP_VERSION, vrsn);
    }

    public int getAppVersionFromPref() {
        // The Integer.MIN_VALUE default never equals a real versionCode, so a missing entry reads
        // as a changed version.
        return AppPreference.getAppPreferences(context).getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    }


    public void setRegIdToPref(String val) {
        AppPreference.getAppPreferences(context).putString(PROPERTY_REG_ID, val);
    }

    public String getRegIdFromPref() {
        // The empty-string default is what callers treat as no stored token.
        return AppPreference.getAppPreferences(context).getString(PROPERTY_REG_ID, "");
    }
}
