/*
 * Drives ride-later booking from the passenger menu under Robolectric. menuWithPickUp logs a
 * passenger in, broadcasts a location fix and waits until the pick-up field shows an address.
 * RentalBookingTest reuses it, together with pick and fromNow, which fill the two-page date-time
 * dialog. confirmLaterScreen chooses a destination and opens ConfirmLaterBookingActivityNew once
 * its estimate is visible. One test applies a promo and books, then finds the booking in the
 * history list with its discounted charge and pick-up minute. The other checks that times too soon
 * or too far ahead are refused.
 */
package com.norvelia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.fragment.passenger.FragmentApplyPromoCode;
import com.norvelia.model.TourDetailModel;
import com.norvelia.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Ride later from the booking screen: the time window, the confirm-later screen, promo code, book. */
@RunWith(RobolectricTestRunner.class)
public class RideLaterBookingTest {

    /** The passenger's menu once the location tracker's first fix has become the pick-up point. */
    static PassengerMenuActivity menuWithPickUp() {
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("asha@example.com", "9876543210");
        Intent fix = new Intent(AppConstants.LOCATION_BROADCAST);
        // This broadcast carries the coordinates as strings, whereas the place result in
        // confirmLaterScreen carries doubles.
        fix.putExtra(AppConstants.LATITUDE, "12.9755");
        fix.putExtra(AppConstants.LONGITUDE, "77.6069");
        menu.sendBroadcast(fix);
        TextView pickUp = menu.findViewById(R.id.txt_book_a_car_pickup);
        // The field starting with this address shows the fix has been taken up as the pick-up
        // point.
        AppTestSupport.idleUntil(() -> pickUp.getText().toString().startsWith("MG Road Metro Station"));
        return menu;
    }

    /** Ride later with a destination chosen in the place picker; returns the confirm-later screen. */
    private static ConfirmLaterBookingActivityNew confirmLaterScreen(PassengerMenuActivity menu) {
        menu.findViewById(R.id.txt_book_a_car_destination).performClick();
        // The request intent is kept so that receiveResult can match the result to it.
        Intent picker = shadowOf(menu).getNextStartedActivityForResult().intent;
        Intent place = new Intent();
        // IS_DESTINATION set to true makes the returned place the destination rather than the
        // pick-up.
        place.putExtra(AppConstants.IS_DESTINATION, true);
        place.putExtra(AppConstants.ADDRESS, "Forum Mall Koramangala, Hosur Road");
        place.putExtra(AppConstants.LATITUDE, 12.9345);
        place.putExtra(AppConstants.LONGITUDE, 77.6112);
        shadowOf(menu).receiveResult(picker, Activity.RESULT_OK, place);
        menu.findViewById(R.id.btn_book_a_car_ride_later).performClick();
        Intent later = shadowOf(menu).getNextStartedActivity();
        ConfirmLaterBookingActivityNew confirm = Robolectric.buildActivity(ConfirmLaterBookingActivityNew.class, later).setup().get();
        // Waits for the estimate, because callers read the full fare from this line.
        AppTestSupport.idleUntil(() -> confirm.findViewById(R.id.txt_estimated_charges).getVisibility() == View.VISIBLE);
        return confirm;
    }

    /** Picks a date and a time in the two pages of a date-time dialog and presses OK. */
    static void pick(Dialog dialog, Calendar at) {
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        // OK moves from the date page to the time page only while the date page is showing. When
        // the dialog is reused after a refusal, it may already be on the time page, and this step
        // is skipped.
        if (dialog.findViewById(R.id.datePicker).getVisibility() == View.VISIBLE) {
            dialog.findViewById(R.id.btn_okay).performClick();
        }
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setHour(at.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setMinute(at.get(Calendar.MINUTE));
        // OK on the time page submits the chosen moment; the screen either takes it or shows a
        // refusal dialog.
        dialog.findViewById(R.id.btn_okay).performClick();
    }

    static Calendar fromNow(int minutes) {
        Calendar at = Calendar.getInstance();
        // Calendar.add rolls into the next hour, day or month as needed, so fromNow(180) is always
        // three hours after the current time.
        at.add(Calendar.MINUTE, minutes);
        return at;
    }

    @Test
    public void aRideLaterIsBookedWithItsPromoCodeAndShowsInTheAdvanceBookings() {
        AppTestSupport.server();
        PassengerMenuActivity menu = menuWithPickUp();
        ConfirmLaterBookingActivityNew confirm = confirmLaterScreen(menu);
        TextView charges = confirm.findViewById(R.id.txt_estimated_charges);
        // The full fare is captured before the promo is applied, so the discount can be checked
        // against it.
        String fullFare = charges.getText().toString();

        confirm.findViewById(R.id.et_date_time_value).performClick();
        Calendar pickUpTime = fromNow(180);
        pick(ShadowDialog.getLatestDialog(), pickUpTime);

        confirm.findViewById(R.id.et_promo_code).performClick();
        Intent promo = shadowOf(confirm).getNextStartedActivityForResult().intent;
        Activity promoScreen = Robolectric.buildActivity(FragmentApplyPromoCode.class, promo).setup().get();
        ((TextView) promoScreen.findViewById(R.id.et_promo_code)).setText("SAVE10");
        promoScreen.findViewById(R.id.btn_apply).performClick();
        AppTestSupport.idleUntil(promoScreen::isFinishing);
        // The promo screen's own result code and intent are fed back to the confirm screen, as
        // Android would do on return.
        shadowOf(confirm).receiveResult(promo, shadowOf(promoScreen).getResultCode(), shadowOf(promoScreen).getResultIntent());
        AppTestSupport.idleUntil(() -> !charges.getText().toString().equals(fullFare));
        // substring(4) drops the four-character "Rs. " prefix, so "Rs. 379.00" parses as 379.00.
        // With 10% off, 379.00 * 0.9 = 341.10.
        double discounted = Double.parseDouble(charges.getText().toString().substring(4));
        assertEquals(Double.parseDouble(fullFare.substring(4)) * 0.9, discounted, 0.011);

        AppTestSupport.tapWithoutNetwork(confirm.findViewById(R.id.btn_confirm_booking), "passenger/book-later");
        confirm.findViewById(R.id.btn_confirm_booking).performClick();
        AppTestSupport.idleUntil(confirm::isFinishing);

        // Menu entry 2 opens the history list, which is a pull-to-refresh list whose inner
        // ListView holds the entries.
        menu.onMenuSelected(2);
        AppTestSupport.idleUntil(() -> menu.findViewById(R.id.lv_history) != null);
        ListView list = ((PullToRefreshListView) menu.findViewById(R.id.lv_history)).getRefreshableView();
        // Waits for two entries; the booking just made is read at position 1.
        AppTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        TourDetailModel booking = (TourDetailModel) list.getAdapter().getItem(1);
        assertEquals(AppConstants.RL_NEW, booking.getStatus());
        // The history keeps charges as a string, parsed here for comparison with the discounted
        // amount.
        assertEquals(discounted, Double.parseDouble(booking.getCharges()), 0.001);
        // Only the minute is compared, because pick sets hour and minute and never seconds.
        SimpleDateFormat minute = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
        assertEquals(minute.format(pickUpTime.getTime()), minute.format(booking.getRideLaterPickupTime()));
    }

    @Test
    public void aRideLaterTimeOutsideTheServersWindowIsRefusedWithItsMessage() {
        AppTestSupport.server();
        ConfirmLaterBookingActivityNew confirm = confirmLaterScreen(menuWithPickUp());
        confirm.findViewById(R.id.et_date_time_value).performClick();
        Dialog dateTime = ShadowDialog.getLatestDialog();
        // 20 minutes is too soon, and 7 * 24 * 60 + 20 = 10,100 minutes is a week and 20 minutes
        // ahead, too late.
        for (int minutes : new int[]{20, 7 * 24 * 60 + 20}) {
            pick(dateTime, fromNow(minutes));
            Dialog refusal = ShadowDialog.getLatestDialog();
            assertTrue(AppTestSupport.texts(refusal.getWindow().getDecorView()).get(0).startsWith("Please choose a date and time between"));
            refusal.dismiss();
            // A refusal leaves the date-time dialog open for another try.
            assertTrue(dateTime.isShowing());
        }
        // After both refusals no time has been taken, so the field stays empty.
        assertEquals("", ((TextView) confirm.findViewById(R.id.et_date_time_value)).getText().toString());
    }
}
