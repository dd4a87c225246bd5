// Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm.GoogleCloudMessaging).
// The push service belongs to the host, not to the app; the app only takes an instance of it
// (its token comes from com.google.firebase.iid.FirebaseInstanceId).
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }
}
