package com.norvelia.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norvelia.utils.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gets a push registration token, reusing the stored one unless it is missing or was saved under
 * another app version.
 */
public class FcmRegister {
    GoogleCloudMessaging gcm;
    String regid;
    SharedPreferences prefs;
    private Context context;
    private RegisterDeviceAsyncTask.RegisterDeviceDelegate delegate;
    AtomicInteger msgId = new AtomicInteger();

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCMDemo";

    public FcmRegister() {

    }

    public FcmRegister(Context context, RegisterDeviceAsyncTask.RegisterDeviceDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
    }


    public void startRegister() {

        // Switching to the application context avoids holding the caller, which matters since
        // FcmUtils keeps the first context it is given.
        context = context.getApplicationContext();
        // Check device for Play Services APK.
        if (FcmUtils.getInstance(context).checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId(context);

            // getRegistrationId returns "" both when no token is stored and when the app version
            // changed, so both cases re-register.
            if (regid.isEmpty()) {
                registerInBackground();
            } else {
                delegate.registerDeviceResult(regid, "SUCCESS");
            }
        } else {
            // Without Play Services the delegate is never called, so callers must not wait on a
            // result.
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Fetches the registration token asynchronously.
     * <p>
     * The task stores the token and the app versionCode in the application's
     * preferences.
     */
    private void registerInBackground() {

        RegisterDeviceAsyncTask registerDeviceAsyncTask = new RegisterDeviceAsyncTask(context);
        registerDeviceAsyncTask.setDelegate(new RegisterDeviceResult());
        registerDeviceAsyncTask.execute(registerDeviceAsyncTask);
    }


    /**
     * Gets the stored registration ID, if there is one.
     *
     * @return registration ID, or empty string if none is stored or the
     * app version has changed since it was stored.
     */
    private String getRegistrationId(Context context) {
        String registrationId = FcmUtils.getInstance(context).getRegIdFromPref();
        if (registrationId.isEmpty()) {
            Logger.debug("Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing registration ID is not guaranteed to work with
        // the new app version.
        int registeredVersion = FcmUtils.getInstance(context).getAppVersionFromPref();
        // The stored version defaults to Integer.MIN_VALUE, which never equals a real versionCode,
        // so a token saved without a version is treated as stale.
        int currentVersion = FcmUtils.getInstance(context).getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Logger.debug("App version changed.");
            return "";
        }
        return registrationId;
    }


    private class RegisterDeviceResult implements RegisterDeviceAsyncTask.RegisterDeviceDelegate {
        @Override
        public void registerDeviceResult(String regId, String message) {
            Logger.debug("Register device result " + regId);
            Logger.debug("Message " + message);
            delegate.registerDeviceResult(regId, message);
        }
    }
}
