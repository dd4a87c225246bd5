// Stand-in for Firebase's FirebaseMessagingService (com.google.firebase.messaging.FirebaseMessagingService).
// The push service is a host service that is not here. A message is handed to the app's service
// as the real one does it: start the service with action com.google.firebase.MESSAGING_EVENT and
// the message's values as string extras ("from" for the sender); onMessageReceived then runs on a
// worker thread with a RemoteMessage made from those extras, and the service stops itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();
        final RemoteMessage message = new RemoteMessage(extras != null ? extras : new Bundle());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(message);
                } finally {
                    stopSelf(startId);
                }
            }
        }, "FirebaseMessagingService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
