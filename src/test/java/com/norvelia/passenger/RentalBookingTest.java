/*
 * Drives the rental panel of the passenger booking screen under Robolectric, against the back end
 * reached through AppTestSupport.server(). rentalPanel reuses RideLaterBookingTest.menuWithPickUp,
 * opens the rental tab and waits for the package list to fill. layOut then measures the window so
 * that ListView.getChildAt returns rows; row depends on that, so every click that may change a
 * list is followed by a fresh layOut. One test books a rental now, checking the info dialog, the
 * card option and the charge line with and without a promo. The other books for later and checks
 * the refused and accepted start times.
 */
package com.norvelia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.norvelia.AppTestSupport;
import com.norvelia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rentals from the booking screen: the server's packages and car types, rent now and rent later. */
@RunWith(RobolectricTestRunner.class)
public class RentalBookingTest {

    /** The rental panel of the booking screen once the server's packages are listed. */
    private static PassengerMenuActivity rentalPanel() {
        PassengerMenuActivity menu = RideLaterBookingTest.menuWithPickUp();
        menu.findViewById(R.id.btn_book_a_car_tab_rental).performClick();
        ListView packages = menu.findViewById(R.id.lv_book_a_car_rental_packages);
        // The package list fills asynchronously, so this waits for a non-empty adapter before any
        // row is read or counted.
        AppTestSupport.idleUntil(() -> packages.getAdapter() != null && packages.getAdapter().getCount() > 0);
        // Until the window is laid out the lists have no child views, and row would get null from
        // getChildAt.
        layOut(menu);
        return menu;
    }

    /** Lays the screen out, so that the lists have their rows. */
    private static void layOut(PassengerMenuActivity menu) {
        View root = menu.getWindow().getDecorView();
        // An exact size of 1080 by 4000 gives the lists room to lay out their rows. getChildAt
        // only returns children that have been laid out.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    /** The amount in a charge line such as "Estimated charges: Rs. 123.45(approx)". */
    private static double amount(TextView line) {
        // The pattern takes the first number with exactly two decimals, so "Estimated charges: Rs.
        // 123.45(approx)" gives 123.45. The assertion message is the whole line, so a failed match
        // shows the text.
        Matcher matcher = Pattern.compile("\\d+\\.\\d\\d").matcher(line.getText());
        assertTrue(line.getText().toString(), matcher.find());
        return Double.parseDouble(matcher.group());
    }

    /**
     * position counts laid-out children, not adapter items. The two agree only while the list is
     * scrolled to its top.
     */
    private static View row(PassengerMenuActivity menu, int list, int position) {
        return ((ListView) menu.findViewById(list)).getChildAt(position);
    }

    @Test
    public void aRentalIsBookedNowWithTheChosenPackageAndCar() {
        // Seeds a driver near the pick-up point (12.9760, 77.6070 against the fix 12.9755,
        // 77.6069), then turns his duty on through the API with the apiSessionKey from the
        // returned JSON.
        String driver = AppTestSupport.server().seedDriver("Ravi", "Kumar", "ravi@example.com", "secret1", "9000000001", "2", 12.9760, 77.6070);
        AppTestSupport.api("PUT", "driver/duty/true.json", JsonParser.parseString(driver).getAsJsonObject().get("apiSessionKey").getAsString(), "");
        PassengerMenuActivity menu = rentalPanel();
        assertEquals(4, ((ListView) menu.findViewById(R.id.lv_book_a_car_rental_packages)).getAdapter().getCount());

        // Each click can change what the lists show, so the screen is laid out again before the
        // next row is looked up.
        row(menu, R.id.lv_book_a_car_rental_packages, 1).findViewById(R.id.rb_package).performClick();
        layOut(menu);
        row(menu, R.id.lv_book_a_car_rental_car_types, 1).findViewById(R.id.rb_car_type).performClick();
        layOut(menu);
        row(menu, R.id.lv_book_a_car_rental_car_types, 1).findViewById(R.id.txt_package_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog's texts are compared in the order AppTestSupport.texts collects them from the
        // dialog's views.
        assertEquals(Arrays.asList("Mini", "2 20", "Rs. 379.00", "Additional km", "Rs. 11.00", "Additional minutes", "Rs. 2.00"),
                AppTestSupport.texts(info.getWindow().getDecorView()));
        info.dismiss();

        menu.findViewById(R.id.btn_book_a_car_rental_now).performClick();
        // Robolectric does not start the next activity itself, so the confirm screen is built from
        // the Intent the menu tried to start.
        ConfirmRentalBookingActivity confirm = Robolectric.buildActivity(ConfirmRentalBookingActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        assertTrue(AppTestSupport.texts(confirm.getWindow().getDecorView()).containsAll(Arrays.asList("Mini", "2 20", "Rs. 379.00")));
        // paying by card shows where a card is added
        confirm.findViewById(R.id.rb_card).performClick();
        assertTrue(confirm.findViewById(R.id.txt_add_card).isShown());
        // a promo that the estimate to a destination applied, then removed: the charge line drops the discount
        ((TextView) confirm.findViewById(R.id.et_promo_code)).setText("SAVE10");
        // Clicking the destination starts a picker; receiveResult hands back a place as if it had
        // been chosen there.
        confirm.findViewById(R.id.txt_destination_value).performClick();
        Intent place = new Intent().putExtra("latitude", 12.9345).putExtra("longitude", 77.6112).putExtra("ADDRESS", "Forum Mall Koramangala");
        shadowOf(confirm).receiveResult(shadowOf(confirm).getNextStartedActivity(), Activity.RESULT_OK, place);
        TextView charges = confirm.findViewById(R.id.txt_estimated_charges);
        // Waits until the promo row shows, so the charge line read next carries the discount.
        AppTestSupport.idleUntil(() -> confirm.findViewById(R.id.rlt_promo_code).isShown());
        double discounted = amount(charges);
        confirm.findViewById(R.id.img_remove_promo_code).performClick();
        // The test treats SAVE10 as 10% off, so dividing the discounted amount by 0.9 restores the
        // full one: 341.10 / 0.9 = 379.00. The 0.011 tolerance absorbs rounding to two decimals.
        assertEquals(discounted / 0.9, amount(charges), 0.011);
        AppTestSupport.tapWithoutNetwork(confirm.findViewById(R.id.btn_confirm_booking), "passenger/book-now");
        confirm.findViewById(R.id.btn_confirm_booking).performClick();
        AppTestSupport.idleUntil(confirm::isFinishing);
        TextView tripStatus = menu.findViewById(R.id.txt_book_a_car_trip_status);
        // After the confirm screen finishes, the menu's trip status appears and must read the
        // searching-driver string.
        AppTestSupport.idleUntil(() -> tripStatus.isShown());
        assertEquals(menu.getString(R.string.pmain_searching_driver), tripStatus.getText().toString());
    }

    @Test
    public void aRentalIsBookedForLaterAtATimeInTheServersRentalWindow() {
        // Called only for its effect before the screen is built; no driver is seeded in this test.
        AppTestSupport.server();
        PassengerMenuActivity menu = rentalPanel();
        menu.findViewById(R.id.btn_book_a_car_rental_later).performClick();
        ConfirmLaterRentalBookingActivity confirm = Robolectric.buildActivity(ConfirmLaterRentalBookingActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        // The click sits inside the wait, so it is repeated until a dialog exists.
        AppTestSupport.idleUntil(() -> {
            confirm.findViewById(R.id.et_date_time_value).performClick();
            return ShadowDialog.getLatestDialog() != null;
        });
        Dialog dateTime = ShadowDialog.getLatestDialog();
        // Rentals start at least an hour ahead: 40 minutes is refused, 90 minutes taken.
        RideLaterBookingTest.pick(dateTime, RideLaterBookingTest.fromNow(40));
        // A refused time opens a second dialog; the date-time dialog stays open and is reused by
        // the next pick.
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(AppTestSupport.texts(refusal.getWindow().getDecorView()).get(0).startsWith("Please choose a date and time between"));
        refusal.dismiss();
        RideLaterBookingTest.pick(dateTime, RideLaterBookingTest.fromNow(90));
        // An accepted time closes the date-time dialog.
        assertTrue(!dateTime.isShowing());

        AppTestSupport.tapWithoutNetwork(confirm.findViewById(R.id.btn_confirm_booking), "passenger/book-later");
        confirm.findViewById(R.id.btn_confirm_booking).performClick();
        AppTestSupport.idleUntil(confirm::isFinishing);
        // The toast must name a booking number made of "NV" followed by digits.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Your booking NV\\d+ is confirmed.*"));
    }
}
