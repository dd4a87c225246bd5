/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived passes a
 * message on only when its "body" is non-empty, and on Android N and later only when the
 * permission named for PERMISSION_REQUEST_ACCESS_NOTIFICATION_POLICY is granted. sendNotification
 * picks the activity to open from the stored user role: "5" opens PassengerMenuActivity and "6"
 * opens DriverMenuActivity. It posts the notification only when a session key is stored. For role
 * "6" with the app paused and type "MB_NEW_JOB", it sets shared new-job state in
 * ApplicationController and preferences, turns notification volume up to its maximum and plays a
 * bundled sound.
 */
package com.norvelia.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.permissions.PermissionUtil;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.AppPreferenceManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushMessagingService extends FirebaseMessagingService implements AppConstants {
    /**
     * These ids serve both as notify ids and as pending-intent request codes. Each role posts
     * under one fixed id, so a new notification replaces the previous one for that role.
     */
    public static final int PASSENGER_NOTIFICATION_ID = 4567;
    public static final int DRIVER_NOTIFICATION_ID = 1597;
    /**
     * The code is passed to PermissionUtil.getPermissionName to find the permission checked before
     * posting.
     */
    public static final int PERMISSION_REQUEST_ACCESS_NOTIFICATION_POLICY = 116;
    private NotificationManager mNotificationManager;
    PermissionUtil permissionUtil = new PermissionUtil();

    @Override
    public void onMessageReceived(RemoteMessage message) {

        if (!TextUtils.isEmpty(message.getData().get("body"))) {
            Log.d("PushToken", "From: " + message.getFrom());
            Log.d("PushToken", "Message data payload: " + message.getData());

            Log.d("PushToken", "Message data : " + message.getData().get("body"));
            // Below Android N the permission check is skipped and the notification is always sent
            // on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || ContextCompat.checkSelfPermission(ApplicationController.context, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_NOTIFICATION_POLICY)) == PackageManager.PERMISSION_GRANTED) {
                sendNotification(message.getData().get("body"), message.getData().get("notificationType"));
            }
        }
    }

    private void sendNotification(String msg, String notificationType) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        String role = new AppPreferenceManager(getApplicationContext()).getUserRole();
        Intent newIntent = new Intent();
        // Any role other than "5" or "6" leaves the intent without a target class, and the request
        // code below then falls to DRIVER_NOTIFICATION_ID.
        if (role.equalsIgnoreCase("5")) {
            newIntent.setClass(getApplicationContext(), PassengerMenuActivity.class);
            newIntent.putExtra("IS_TO_NOTIFICATION", true);
        } else if (role.equalsIgnoreCase("6")) {
            newIntent.setClass(getApplicationContext(), DriverMenuActivity.class);
            newIntent.putExtra("IS_TO_NOTIFICATION", true);
        }
        if (!TextUtils.isEmpty(notificationType)) {
            newIntent.putExtra("NOTIFICATION_TYPE", notificationType);
        }

        // With FLAG_ACTIVITY_CLEAR_TOP, an instance of the target already in the task is brought
        // forward and the activities above it are closed.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id as request code keeps this pending intent apart from the socket's,
        // FLAG_UPDATE_CURRENT means each new notification replaces the earlier pending intent's
        // extras, and FLAG_ONE_SHOT means it works only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, role.equalsIgnoreCase("5") ? PASSENGER_NOTIFICATION_ID : DRIVER_NOTIFICATION_ID, newIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getApplicationContext().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        mBuilder.setColor(getResources().getColor(R.color.notification_bg_color));
        // Auto-cancel removes the notification once the user taps it.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);

        String sessionKey = new AppPreferenceManager(getApplicationContext()).getSessionKey();
        // Without a stored session key the notification is built but never posted.
        if (sessionKey != null && !sessionKey.equals("")) {
            if (role.equalsIgnoreCase("5")) {
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                mNotificationManager.notify(PASSENGER_NOTIFICATION_ID, mBuilder.build());
            } else {
                // The siren path needs all three conditions: the app is paused, a type is present,
                // and the trimmed type equals "MB_NEW_JOB" ignoring case. Any other case uses the
                // system defaults.
                if (ApplicationController.IS_PAUSED && !TextUtils.isEmpty(notificationType)
                        && notificationType.trim().equalsIgnoreCase("MB_NEW_JOB")) {
                    ApplicationController.IS_NEW_JOB_NOTIFICATION_TRIGGERED = true;
                    // Records the alert time in milliseconds in preferences so other code can read
                    // when the new-job alert came.
                    new AppPreferenceManager(ApplicationController.context).setNewJobTime(System.currentTimeMillis());
                    //initiate loud siren
                    increaseNotificationVolume();
                    // setDefaults is not called on this path, so this android.resource URI for the
                    // raw new_job file is the sound that plays.
                    mBuilder.setSound(Uri.parse("android.resource://"
                            + ApplicationController.context.getPackageName() + "/" + R.raw.new_job));
                } else {
                    mBuilder.setDefaults(Notification.DEFAULT_ALL);
                }
                mNotificationManager.notify(DRIVER_NOTIFICATION_ID, mBuilder.build());
            }
        }
    }

    /**
     * Every branch returns R.drawable.app_logo, so the SDK check does not change the result.
     */
    public static int getNotificationIcon() {
        boolean whiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        if ("5".equalsIgnoreCase("5") || !whiteIcon) {
            return R.drawable.app_logo;
        }
        return R.drawable.app_logo;
    }

    /**
     * Sets the notification stream to its maximum volume. Flag 0 means no volume UI is shown, and
     * nothing happens when ApplicationController.context is null.
     */
    public void increaseNotificationVolume() {
        if (ApplicationController.context != null) {
            AudioManager am = (AudioManager) ApplicationController.context.getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(
                    AudioManager.STREAM_NOTIFICATION,
                    am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                    0);
        }
    }
}
