// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid.FirebaseInstanceId).
// The push service is a host service that is not here, so the token is made on the device: a
// random UUID kept in the app's SharedPreferences. When a token is first made, the app's
// instance-id service (action com.google.firebase.INSTANCE_ID_EVENT) is started so that its
// onTokenRefresh runs, as the real service does.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String PREFERENCES = "com.google.firebase.iid.stand_in";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** The instance of the running application. */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(currentApplication());
        }
        return instance;
    }

    /** The token, made and kept on the first call. */
    public String getToken() {
        String token;
        boolean made = false;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_TOKEN, token).commit();
                made = true;
            }
        }
        if (made) {
            Intent intent = new Intent(ACTION_INSTANCE_ID_EVENT).setPackage(context.getPackageName());
            try {
                context.startService(intent);
            } catch (RuntimeException e) {
                // no such service, or services may not be started now: the token is still valid
            }
        }
        return token;
    }

    private static Context currentApplication() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (application == null) {
                throw new IllegalStateException("no running application");
            }
            return (Context) application;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot find the running application", e);
        }
    }
}
