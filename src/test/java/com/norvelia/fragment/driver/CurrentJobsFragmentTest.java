/*
 * Drives the driver's current-job screen through whole jobs under Robolectric, against the
 * replacement server that the shared support code resets. Each test opens the driver menu and has
 * a passenger session book a job that arrives as an offer. It then taps through accept,
 * acknowledge, arrive, start and end, or through a cancel, and reads the server's API back to
 * check what the app reported. Screens the app starts are built by hand from the Intent it fired,
 * because activities built separately are not linked to each other. Network failures come from
 * dropping requests to one path, and the same step is then tried again to show that the screen
 * recovers.
 */
package com.norvelia.fragment.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.NotificationDialogCancelJob;
import com.norvelia.driver.CashCollectActivity;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.driver.DriverTestSupport;
import com.norvelia.driver.JobHistoryInvoiceActivity;
import com.norvelia.driver.RatePassengerActivity;
import com.norvelia.models.GpsModel;
import com.norvelia.socket.SocketHelper;
import com.norvelia.utils.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import replacementserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class CurrentJobsFragmentTest {

    /**
     * Reads the trip's invoice with the session key that the given screen's app stored, so the
     * checks see what the server recorded for this driver's trip.
     */
    private static JsonObject invoice(Activity activity, String tourId) {
        return AppTestSupport.api("GET", "tours/invoice/" + tourId + ".json",
                new AppPreferenceManager(activity).getSessionKey(), null);
    }

    /** Cash fare of storeTrack's trip: (initial 25 + 4.05 km beyond the free km at 8 + 2 min waiting at 1 + booking fee 5) + 5 % tax. */
    private static final double TRACK_FARE = (25 + 4.05 * 8 + 2 + 5) * 1.05;

    /** The track the location tracker stores: 5 km in 400 s, then 50 m in 120 s of waiting. */
    private static void storeTrack(String tourId) {
        // Point times are counted from now; a row's second column is seconds after the start and
        // is turned into milliseconds below.
        long start = System.currentTimeMillis();
        // Each row is metres north of the base point and seconds since the start: 5000 m by 400 s,
        // then 50 m more over 120 s. The fare and invoice checks below expect this to read as 5.05
        // km with 2 minutes of waiting.
        double[][] track = {{0, 0}, {5000, 400}, {5050, 520}};
        for (double[] point : track) {
            // Metres become degrees of latitude by dividing by 111195, about the length of one
            // degree along a meridian, so 5000 m adds about 0.04497 degrees; the longitude stays
            // fixed, which keeps all the movement on one line.
            GpsModel.insertGpsData(tourId, new GpsModel(start + (long) (point[1] * 1000),
                    DriverTestSupport.LAT + point[0] / 111195.0, DriverTestSupport.LNG, 5, 0, 1));
        }
    }

    /**
     * Ends the trip once while the track upload fails, then again with the network back; the cash
     * screen must show the fare of one track.
     */
    @Test
    public void anEndTripWhoseTrackUploadFailedChargesTheTrackOnceWhenTriedAgain() {
        ActivityController<DriverMenuActivity> controller = DriverTestSupport.startDriverMenu();
        DriverMenuActivity activity = controller.get();
        String passenger = DriverTestSupport.passengerSession("asha@example.com", "9876511111");
        String tourId = DriverTestSupport.newJobOnScreen(controller, passenger).get("tourId").getAsString();
        View screen = DriverTestSupport.content(activity).getView();
        DriverTestSupport.runToStart(screen);
        storeTrack(tourId);

        // From here on, requests to the track upload path fail, as the shared helper does for a
        // missing network.
        ReplacementServer.get().dropRequestsTo("upload/tour-csv");
        screen.findViewById(R.id.btn_end_trip).performClick();
        DriverTestSupport.clickInLatestDialog(R.id.btn_okay);
        // Waits two seconds of wall time while the main looper keeps running, so the failed upload
        // has come back to the app before the network is restored.
        long failed = System.currentTimeMillis() + 2000;
        AppTestSupport.idleUntil(() -> System.currentTimeMillis() > failed);
        ReplacementServer.get().dropRequestsTo(null);
        // The second end-trip tap, now with the upload path reachable again.
        screen.findViewById(R.id.btn_end_trip).performClick();
        DriverTestSupport.clickInLatestDialog(R.id.btn_okay);

        CashCollectActivity cash = Robolectric.buildActivity(CashCollectActivity.class, DriverTestSupport.nextScreen(activity)).setup().get();
        // TRACK_FARE works out to (25 + 32.4 + 2 + 5) × 1.05 = 67.62. The 0.1 margin allows for
        // the shown amount being rounded, while a fare that counted the track twice would fall
        // well outside it.
        assertEquals(TRACK_FARE, Double.parseDouble(((TextView) cash.findViewById(R.id.txt_currency_amount)).getText().toString()), 0.1);
        cash.findViewById(R.id.btn_cash_collected).performClick();
        DriverTestSupport.clickInLatestDialog(R.id.btn_okay);
    }

    /**
     * The whole path of one job: offer, start, end with the stored track, cash taken, invoice,
     * then the passenger rated.
     */
    @Test
    public void theDriverRunsAJobFromTheOfferToTheCashAndTheRating() {
        ActivityController<DriverMenuActivity> controller = DriverTestSupport.startDriverMenu();
        DriverMenuActivity activity = controller.get();
        String passenger = DriverTestSupport.passengerSession("asha@example.com", "9876511111");
        String tourId = DriverTestSupport.newJobOnScreen(controller, passenger).get("tourId").getAsString();
        View screen = DriverTestSupport.content(activity).getView();
        // The offer shows the passenger's name from the signup before anything is tapped.
        assertTrue(AppTestSupport.texts(screen).contains("Asha Rao"));
        assertTrue(screen.findViewById(R.id.prl_driver_accept_reject).isShown());

        DriverTestSupport.runToStart(screen);
        // The fare the screen shows once the trip is running, before any track has been stored.
        assertTrue(AppTestSupport.texts(screen).contains("Rs. 47.25"));

        storeTrack(tourId);
        screen.findViewById(R.id.btn_end_trip).performClick();
        DriverTestSupport.clickInLatestDialog(R.id.btn_okay);

        CashCollectActivity cash = Robolectric.buildActivity(CashCollectActivity.class, DriverTestSupport.nextScreen(activity)).setup().get();
        assertEquals(TRACK_FARE, Double.parseDouble(((TextView) cash.findViewById(R.id.txt_currency_amount)).getText().toString()), 0.1);
        // The server marks the payment as open until the driver taps Cash collected, and as paid
        // after it.
        assertFalse(invoice(cash, tourId).get("isPaymentPaid").getAsBoolean());
        cash.findViewById(R.id.btn_cash_collected).performClick();
        DriverTestSupport.clickInLatestDialog(R.id.btn_okay);
        JobHistoryInvoiceActivity invoiceScreen = Robolectric.buildActivity(JobHistoryInvoiceActivity.class, DriverTestSupport.nextScreen(cash)).setup().get();
        assertTrue(invoice(cash, tourId).get("isPaymentPaid").getAsBoolean());
        TextView distance = (TextView) invoiceScreen.findViewById(R.id.txt_distance_value);
        // The invoice screen fills its distance after a background call, so the test waits for
        // text before it reads the value.
        AppTestSupport.idleUntil(() -> distance.getText().length() > 0);
        // The 5050 m of stored track shows as 5.05 km, and its last 120 s leg shows as the
        // 00:02:00 of waiting below.
        assertEquals("5.05 km", distance.getText().toString());
        assertEquals("00:02:00", ((TextView) invoiceScreen.findViewById(R.id.txt_waitingTime_value)).getText().toString());

        invoiceScreen.findViewById(R.id.btn_rate).performClick();
        RatePassengerActivity rate = Robolectric.buildActivity(RatePassengerActivity.class, DriverTestSupport.nextScreen(invoiceScreen)).setup().get();
        ((RatingBar) rate.findViewById(R.id.rb_driver)).setRating(4);
        ((EditText) rate.findViewById(R.id.et_write_comment)).setText("On time");
        rate.findViewById(R.id.btn_submit).performClick();
        DriverTestSupport.awaitDialog(CommonInfoDialog.class);
        DriverTestSupport.clickInLatestDialog(R.id.btn_okay);
        // Once the info dialog is closed, the rating screen finishes with RESULT_OK and the server
        // holds the four stars.
        assertTrue(rate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rate).getResultCode());
        assertEquals(4.0, invoice(rate, tourId).get("passengerRatings").getAsDouble(), 0);
    }

    /**
     * The driver goes on duty and the activity is paused, so the booking reaches the app while it
     * is in the background.
     */
    @Test
    public void aNewJobWhileTheAppIsInTheBackgroundComesAsANotificationThatOpensIt() {
        ActivityController<DriverMenuActivity> controller = DriverTestSupport.startDriverMenu();
        DriverMenuActivity activity = controller.get();
        DriverTestSupport.toggleDuty(activity, true);
        controller.pause();
        DriverTestSupport.bookNow(DriverTestSupport.passengerSession("asha@example.com", "9876511111"), 12.9716, 77.5946);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        AppTestSupport.idleUntil(() -> shadowOf(manager).getNotification(SocketHelper.NOTIFICATION_ID) != null);

        // Delivers the notification's saved Intent to the paused activity, as tapping the
        // notification would, and then resumes the activity.
        controller.newIntent(shadowOf(shadowOf(manager).getNotification(SocketHelper.NOTIFICATION_ID).contentIntent).getSavedIntent());
        controller.resume();
        // A condition that holds at once only runs the main looper one more time, which lets the
        // resumed screen handle the new Intent.
        AppTestSupport.idleUntil(() -> true);
        View screen = DriverTestSupport.content(activity).getView();
        assertTrue(screen.findViewById(R.id.prl_driver_accept_reject).isShown());
        assertTrue(AppTestSupport.texts(screen).contains("Asha Rao"));
    }

    /**
     * The reject is confirmed while the cancel path fails, so the offer must survive.
     */
    @Test
    public void aRejectThatFailsKeepsTheOfferWithItsJob() {
        ActivityController<DriverMenuActivity> controller = DriverTestSupport.startDriverMenu();
        DriverMenuActivity activity = controller.get();
        DriverTestSupport.newJobOnScreen(controller, DriverTestSupport.passengerSession("asha@example.com", "9876511111"));
        CurrentJobsFragment jobs = (CurrentJobsFragment) DriverTestSupport.content(activity);
        jobs.getView().findViewById(R.id.btn_reject_trip).performClick();
        AppTestSupport.tapWithoutNetwork(DriverTestSupport.latestDialog().findViewById(R.id.btn_okay), "driver/tours/cancel");
        // Waits until the fragment holds the job's details again after the failed reject.
        AppTestSupport.idleUntil(() -> jobs.tourDetailModel != null);
        assertTrue(jobs.getView().findViewById(R.id.prl_driver_accept_reject).isShown());
        // There is no assertion here: the test passes only if the route button reacts without
        // throwing, using the job that was kept.
        jobs.getView().findViewById(R.id.ibtn_route).performClick();
    }

    @Test
    public void aPassengersCancelShowsItsDialogAndTheJobHistory() {
        ActivityController<DriverMenuActivity> controller = DriverTestSupport.startDriverMenu();
        DriverMenuActivity activity = controller.get();
        String passenger = DriverTestSupport.passengerSession("asha@example.com", "9876511111");
        String tourId = DriverTestSupport.newJobOnScreen(controller, passenger).get("tourId").getAsString();
        View screen = DriverTestSupport.content(activity).getView();
        DriverTestSupport.clickUntilShown(screen, R.id.btn_accept_trip, R.id.lnr_layout_acknowledge_trip);

        // The passenger cancels through the API; the driver's app learns of it without any tap.
        AppTestSupport.api("PUT", "passenger/tours/cancel/" + tourId + ".json", passenger, "");
        DriverTestSupport.awaitDialog(NotificationDialogCancelJob.class);
        DriverTestSupport.clickInLatestDialog(R.id.btn_okey);
        // The dialog's button starts the menu with a new Intent, which is delivered by hand here
        // and must switch the content to the job history list.
        controller.newIntent(DriverTestSupport.nextScreen(activity));
        AppTestSupport.idleUntil(() -> DriverTestSupport.content(activity) instanceof JobHistoryListFragment);
    }

    @Test
    public void aPassengerNotAtThePickUpIsReportedUnavailable() {
        ActivityController<DriverMenuActivity> controller = DriverTestSupport.startDriverMenu();
        DriverMenuActivity activity = controller.get();
        String passenger = DriverTestSupport.passengerSession("asha@example.com", "9876511111");
        String tourId = DriverTestSupport.newJobOnScreen(controller, passenger).get("tourId").getAsString();
        View screen = DriverTestSupport.content(activity).getView();
        DriverTestSupport.clickUntilShown(screen, R.id.btn_accept_trip, R.id.lnr_layout_acknowledge_trip);
        // The first acknowledge tap fails on the network, so the arrived panel must stay hidden;
        // the following calls tap until each next panel appears.
        AppTestSupport.tapWithoutNetwork(screen.findViewById(R.id.btn_acknowledge_trip), "driver/tours/acknowledge");
        assertFalse(screen.findViewById(R.id.prl_driver_arrived_waiting).isShown());
        DriverTestSupport.clickUntilShown(screen, R.id.btn_acknowledge_trip, R.id.prl_driver_arrived_waiting);
        DriverTestSupport.clickUntilShown(screen, R.id.btn_arrived_waiting, R.id.prl_driver_start);

        screen.findViewById(R.id.btn_cancel_trip).performClick();
        // The dialog's first button is the choice that the server then records as "passenger
        // unavailable", as the status check below shows.
        DriverTestSupport.clickInLatestDialog(R.id.btn_first);
        DriverTestSupport.awaitDialog(CommonInfoDialog.class);
        DriverTestSupport.clickInLatestDialog(R.id.btn_okay);
        // The job item hides only after the cancel has been handled, so the status is read after
        // that.
        AppTestSupport.idleUntil(() -> !screen.findViewById(R.id.layout_item).isShown());
        assertEquals("passenger unavailable", invoice(activity, tourId).get("status").getAsString());
    }
}
