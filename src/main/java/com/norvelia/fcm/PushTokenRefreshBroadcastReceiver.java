/*
 * Stores the token carried by the "fcmTokenRefresh" broadcast through FcmUtils, overwriting the
 * saved registration id. The saved app version is left as it was.
 */
package com.norvelia.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvelia.utils.AppConstants;

public class PushTokenRefreshBroadcastReceiver extends BroadcastReceiver implements AppConstants {

    @Override
    public void onReceive(Context context, Intent intent) {

        String newRefreshToken = intent.getStringExtra("fcmTokenValue");
        Log.d("PushToken", "PushTokenRefreshBroadcastReceiver updated token received");

        FcmUtils.getInstance(context).setRegIdToPref(newRefreshToken);
    }
}
