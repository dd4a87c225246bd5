/*
 * Tests the push-messaging path under Robolectric: the driver's device token reaches the server, a
 * delivered message becomes a system notification whose content intent opens the notifications
 * screen for a driver or a passenger, and a token refresh is stored locally. The push helper hands
 * a messaging intent straight to the service and polls the shadow notification manager until a
 * notification with the expected id exists. The token tests go through FcmUtils' stored
 * registration id, which is shared by the whole application.
 */
package com.norvelia.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norvelia.AppTestSupport;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.driver.DriverTestSupport;
import com.norvelia.fragment.NotificationFragment;
import com.norvelia.passenger.PassengerMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import replacementserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    /** Hands a message to the app's push service as the push service does, and returns the notification it shows. */
    private static Notification push(int notificationId, String body) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the service is built, so it is already in place when
        // the message is handled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
        // The intent carries the messaging action and the extras the service reads; the "body"
        // extra becomes the notification's content text, as the first test checks.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "push")
                .putExtra("body", body).putExtra("notificationType", "GENERAL");
        // The service is created before startCommand, as with a real start; 0 is the flags and 1
        // the start id.
        Robolectric.buildService(PushMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted after startCommand returns, so the helper waits for it to
        // exist before reading it.
        AppTestSupport.idleUntil(() -> shadowOf(manager).getNotification(notificationId) != null);
        return shadowOf(manager).getNotification(notificationId);
    }

    @Test
    public void theDriversDeviceTokenReachesTheServerAndAMessageOpensHisNotifications() {
        ActivityController<DriverMenuActivity> controller = DriverTestSupport.startDriverMenu();
        Application app = RuntimeEnvironment.getApplication();
        // The driver menu sends the token in the background, so the test waits until the server
        // holds one for the driver's email before comparing it.
        AppTestSupport.idleUntil(() -> ReplacementServer.get().deviceTokenOf("ravi@example.com") != null);
        assertEquals(FcmUtils.getInstance(app).getRegIdFromPref(), ReplacementServer.get().deviceTokenOf("ravi@example.com"));

        Notification notification = push(PushMessagingService.DRIVER_NOTIFICATION_ID, "Fares change on Monday");
        assertEquals("Fares change on Monday", shadowOf(notification).getContentText().toString());
        // The notification's saved content intent is delivered to the running menu, as when the
        // notification is tapped while the menu is open.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        AppTestSupport.idleUntil(() -> DriverTestSupport.content(controller.get()) instanceof NotificationFragment);
    }

    @Test
    public void aPassengersMessageOpensHisNotifications() {
        AppTestSupport.server();
        AppTestSupport.loginPassenger("asha@example.com", "9876511111");
        Notification notification = push(PushMessagingService.PASSENGER_NOTIFICATION_ID, "Your trip receipt is ready");
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // A passenger's notification must target the passenger menu; that same intent then starts
        // a fresh menu, which has to land on the notifications fragment.
        assertEquals(PassengerMenuActivity.class.getName(), open.getComponent().getClassName());
        PassengerMenuActivity menu = Robolectric.buildActivity(PassengerMenuActivity.class, open).setup().get();
        AppTestSupport.idleUntil(() -> menu.getSupportFragmentManager().findFragmentById(com.norvelia.R.id.content_frame)
                instanceof NotificationFragment);
    }

    @Test
    public void aRefreshedTokenIsStored() {
        Application app = RuntimeEnvironment.getApplication();
        // The stored id is emptied first, so the wait below can only end once the refresh service
        // has written a new value.
        FcmUtils.getInstance(app).setRegIdToPref("");
        Robolectric.buildService(PushInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        AppTestSupport.idleUntil(() -> !FcmUtils.getInstance(app).getRegIdFromPref().isEmpty());
        // The stored value must be exactly the token FirebaseInstanceId returns.
        assertEquals(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken(), FcmUtils.getInstance(app).getRegIdFromPref());
    }
}
