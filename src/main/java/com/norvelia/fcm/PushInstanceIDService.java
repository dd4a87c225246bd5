/*
 * When Firebase refreshes the instance ID token, broadcasts the new token with action
 * "fcmTokenRefresh" and extra "fcmTokenValue". PushTokenRefreshBroadcastReceiver reads that action
 * and key and stores the token.
 */
package com.norvelia.fcm;

import android.content.Intent;
import android.util.Log;

import com.norvelia.utils.AppConstants;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PushInstanceIDService extends FirebaseInstanceIdService implements AppConstants {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("PushToken", "Refreshed token received");

        // Broadcast the new token so it can be stored.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        // The action string and extra key must stay the same as the ones the receiver reads.
        Intent tokenRefreshIntent = new Intent("fcmTokenRefresh");
        tokenRefreshIntent.putExtra("fcmTokenValue", token);
        sendBroadcast(tokenRefreshIntent);
    }
}
