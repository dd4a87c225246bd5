/*
 * Exercises the passenger's booking screen from the login on, under Robolectric. Each test logs a
 * passenger into a freshly reset replacement server, with location permissions granted and a GPS
 * fix set, then picks places, gets estimates, books and follows trips. Driver actions go straight
 * through the server's API with a seeded driver's session key, and the test runs the main looper
 * until the passenger's screens react. Screens the app starts are built by hand from the Intent it
 * fired, and their results are handed back with receiveResult. A shadow of Geocoder gives one
 * botanical-garden address for each lookup, and the last fix, held in static fields, is cleared
 * after each test.
 */
package com.norvelia.fragment.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.CommonMessageDialog;
import com.norvelia.dialogs.DriverOnRouteNotificationDialog;
import com.norvelia.dialogs.NoCarNotificationDialog;
import com.norvelia.dialogs.ShowTripFareDialog;
import com.norvelia.dialogs.TwoButtonActionDialog;
import com.norvelia.model.UserModel;
import com.norvelia.passenger.BookingHistoryInvoiceActivity;
import com.norvelia.passenger.ConfrimBookingActivityNew;
import com.norvelia.passenger.FareDialogLocationFromMapActivity;
import com.norvelia.passenger.LocationListActivity;
import com.norvelia.passenger.LocationSelection;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.passenger.PendingPaymentActivity;
import com.norvelia.passenger.RateTripActivity;
import com.norvelia.passenger.SearchLocationActivity;
import com.norvelia.passenger.SelectLocationOnMap;
import com.norvelia.socket.SocketHelper;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import replacementserver.ReplacementServer;

/** Booking a ride now, from the login on: the jobs of the passenger's booking screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RideNowTest.MapGeocoder.class)
public class RideNowTest {

    /** The geocoder stand-in: every point of the map is the botanical garden. */
    @Implements(Geocoder.class)
    public static class MapGeocoder {
        /**
         * Each call returns this one address whatever point is asked for, and the max argument is
         * ignored, so any reverse lookup that reaches the geocoder names "Lalbagh Botanical
         * Garden, Mavalli".
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Lalbagh Botanical Garden, Mavalli");
            return Collections.singletonList(address);
        }
    }

    /**
     * The passenger's menu, built in logIn; the wallet test replaces it with a second passenger's
     * menu.
     */
    private PassengerMenuActivity menu;

    /**
     * The order matters: the server reset, the permissions and the fix are in place before the
     * login builds the menu, whose pick-up field is then filled from that fix.
     */
    @Before
    public void logIn() {
        AppTestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        standAt(12.9719, 77.6070);
        // a socket left open by an earlier test belongs to another session
        SocketHelper socket = SocketHelper.getInstance(app);
        // The socket helper comes from getInstance on the application, so a connection left open
        // by an earlier test is closed, and its closing awaited, before this login opens its own.
        if (socket.isConnected()) {
            socket.dissconnectSocket();
            AppTestSupport.idleUntil(() -> !socket.isConnected());
        }
        menu = AppTestSupport.loginPassenger("asha@example.com", "9876500001");
    }

    /** The location tracker's last fix is kept in a static field; later tests start without it. */
    @After
    public void forgetTheFix() {
        // Clearing both static fields keeps the fix of one test from deciding the pick-up of the
        // next.
        ApplicationController.PASSENGER_CURRENT_LAT = null;
        ApplicationController.PASSENGER_CURRENT_LNG = null;
    }

    /**
     * Covers each source of places in turn: the text search, the map, the recent searches and the
     * favourites tab, each ending in the destination field.
     */
    @Test
    public void placesComeFromTheLocationSearchTheMapEarlierSearchesAndFavourites() {
        TextView pickUp = menu.findViewById(R.id.txt_book_a_car_pickup);
        TextView destination = menu.findViewById(R.id.txt_book_a_car_destination);
        // The pick-up comes from the fix set in logIn; waiting for it means the screen is ready
        // before its fields are tapped.
        AppTestSupport.idleUntil(() -> pickUp.getText().toString().startsWith("Brigade Road"));

        // search: a text lists the server's places; an emptied search lists none and cannot be chosen
        Intent[] opened = new Intent[1];
        // openPlaces stores the Intent the booking screen started in opened[0], which choose needs
        // later to hand the selection's result back.
        LocationSelection selection = openPlaces(destination, opened);
        selection.findViewById(R.id.rlt_search).performClick();
        Intent searchIntent = shadowOf(selection).getNextStartedActivity();
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, searchIntent).setup().get();
        TextView text = search.findViewById(R.id.search_destination);
        ListView suggestions = search.findViewById(R.id.list_fav);
        text.setText("Cubbon");
        AppTestSupport.idleUntil(() -> suggestions.getCount() > 0);
        // Clearing the text must empty the list, and Set Location with nothing chosen must leave
        // the search screen open.
        text.setText("");
        AppTestSupport.idleUntil(() -> suggestions.getCount() == 0);
        search.findViewById(R.id.btn_setLocation).performClick();
        assertFalse(search.isFinishing());
        text.setText("Cubbon");
        AppTestSupport.idleUntil(() -> suggestions.getCount() > 0);
        // Tapping the first suggestion fills the search box with its name before Set Location
        // takes it.
        suggestions.performItemClick(null, 0, 0);
        AppTestSupport.idleUntil(() -> text.getText().toString().startsWith("Cubbon Park"));
        search.findViewById(R.id.btn_setLocation).performClick();
        choose(selection, searchIntent, search, opened[0]);
        assertTrue(destination.getText().toString().startsWith("Cubbon Park"));

        // the map: dragging it away from the pick-up names the new centre
        selection = openPlaces(destination, opened);
        selection.findViewById(R.id.rlt_set_map).performClick();
        Intent mapIntent = shadowOf(selection).getNextStartedActivity();
        SelectLocationOnMap map = Robolectric.buildActivity(SelectLocationOnMap.class, mapIntent).setup().get();
        TextView centre = map.findViewById(R.id.txt_info_window);
        AppTestSupport.idleUntil(() -> centre.getText().toString().startsWith("Brigade Road"));
        // Drags the map so its centre leaves the pick-up; the new centre is looked up, which the
        // geocoder shadow names Lalbagh.
        drag(map.getSupportFragmentManager().findFragmentById(R.id.map_destination).getView());
        AppTestSupport.idleUntil(() -> centre.getText().toString().startsWith("Lalbagh"));
        map.findViewById(R.id.btn_setLocation).performClick();
        choose(selection, mapIntent, map, opened[0]);
        assertEquals("Lalbagh Botanical Garden, Mavalli", destination.getText().toString());

        // earlier searches: the place searched above
        selection = openPlaces(destination, opened);
        ListView recent = selection.findViewById(R.id.listView);
        // The earlier search is the first row of recent places. Tapping it answers straight from
        // the selection screen, so there is no picker to hand on and only the menu receives a
        // result.
        assertTrue(((String) recent.getItemAtPosition(0)).startsWith("Cubbon Park"));
        recent.performItemClick(null, 0, 0);
        shadowOf(menu).receiveResult(opened[0], shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        AppTestSupport.idleUntil(() -> true);
        assertTrue(destination.getText().toString().startsWith("Cubbon Park"));

        // favourites
        AppTestSupport.api("POST", "passenger/favourite-locations", new AppPreferenceManager(menu).getSessionKey(),
                "{\"favouriteNickname\":\"Office\",\"favouriteAddress\":\"Forum Mall Koramangala, Hosur Road\","
                        + "\"favouriteLatitude\":12.9345,\"favouriteLongitude\":77.6112,\"favouritePlaceId\":\"\"}");
        // A favourite added through the API must appear in the favourites tab.
        selection = openPlaces(destination, opened);
        ((TabLayout) selection.findViewById(R.id.tab_host)).getTabAt(1).select();
        // Selecting tab 1 starts the favourites list as its own activity, whose Intent is taken
        // here.
        Intent favouritesIntent = shadowOf(selection).getNextStartedActivity();
        LocationListActivity favourites = Robolectric.buildActivity(LocationListActivity.class, favouritesIntent).setup().get();
        ListView list = favourites.findViewById(android.R.id.list);
        // Row 1 is tapped, so the list must hold at least two rows before the tap.
        AppTestSupport.idleUntil(() -> list.getCount() > 1);
        list.performItemClick(null, 1, 1);
        choose(selection, favouritesIntent, favourites, opened[0]);
        assertEquals("Forum Mall Koramangala, Hosur Road", destination.getText().toString());
    }

    @Test
    public void aRideIsEstimatedWithAPromoCodePaidByCardAndBooked() {
        driver("2");
        TextView nearby = menu.findViewById(R.id.txt_book_a_car_nearby_cars);
        searchDestination("Cubbon");
        ((Spinner) menu.findViewById(R.id.spn_book_a_car_car_types)).setSelection(1);
        AppTestSupport.idleUntil(() -> nearby.getText().toString().equals("1 car nearby"));

        menu.findViewById(R.id.btn_book_a_car_ride_now).performClick();
        ConfrimBookingActivityNew confirm = Robolectric.buildActivity(ConfrimBookingActivityNew.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        TextView fare = confirm.findViewById(R.id.txt_estimated_charges);
        AppTestSupport.idleUntil(() -> fare.getText().toString().startsWith("Rs. "));
        // substring(4) drops the "Rs. " prefix, leaving the number that the discount is checked
        // against.
        double withoutPromo = Double.parseDouble(fare.getText().toString().substring(4));

        // a promo code: an unknown one is refused, a valid one applied
        confirm.findViewById(R.id.et_promo_code).performClick();
        Intent promoIntent = shadowOf(confirm).getNextStartedActivity();
        FragmentApplyPromoCode promo = Robolectric.buildActivity(FragmentApplyPromoCode.class, promoIntent).setup().get();
        TextView code = promo.findViewById(R.id.et_promo_code);
        code.setText("NOSUCHCODE");
        promo.findViewById(R.id.btn_apply).performClick();
        // An unknown code is cleared from the field and refused with a toast, and the promo screen
        // stays open for another try.
        AppTestSupport.idleUntil(() -> code.getText().length() == 0);
        assertEquals("Invalid Promo code", ShadowToast.getTextOfLatestToast());
        assertFalse(promo.isFinishing());
        code.setText("SAVE10");
        promo.findViewById(R.id.btn_apply).performClick();
        // A valid code finishes the promo screen, and its result is handed to the confirm screen
        // by hand.
        AppTestSupport.idleUntil(promo::isFinishing);
        shadowOf(confirm).receiveResult(promoIntent, shadowOf(promo).getResultCode(), shadowOf(promo).getResultIntent());
        TextView discount = confirm.findViewById(R.id.txt_promo_code_value);
        AppTestSupport.idleUntil(() -> discount.getText().toString().startsWith("10%"));
        // A 10 % code cuts the estimate to 0.9 of itself, formatted to two places; for example, an
        // estimate of Rs. 120.00 would show Rs. 108.00.
        assertEquals("Rs. " + CommonUtils.formatFigureToTwoPlaces(withoutPromo * 0.9), fare.getText().toString());

        confirm.findViewById(R.id.rb_card).performClick();
        // The first confirm tap fails on the network, and the helper closes the no-connection
        // dialog; the next tap books for real.
        AppTestSupport.tapWithoutNetwork(confirm.findViewById(R.id.btn_confirm_booking), "passenger/book-now");
        confirm.findViewById(R.id.btn_confirm_booking).performClick();
        AppTestSupport.idleUntil(confirm::isFinishing);
        // The passenger's newest booking: paymentType "2" must match the card choice, and charges
        // must match the discounted fare that was shown.
        JsonObject booking = AppTestSupport.api("GET", "passenger/bookings/0/10.json", new AppPreferenceManager(menu).getSessionKey(), null)
                .getAsJsonArray("tourList").get(0).getAsJsonObject();
        assertEquals("2", booking.get("paymentType").getAsString());
        assertEquals(fare.getText().toString().substring(4), booking.get("charges").getAsString());
        // the booking screen now waits for a driver
        TextView status = menu.findViewById(R.id.txt_book_a_car_trip_status);
        AppTestSupport.idleUntil(() -> status.isShown());
        // Once booked, the screen shows the searching status while no driver has accepted.
        assertEquals(menu.getString(R.string.pmain_searching_driver), status.getText().toString());
    }

    /**
     * Walks the driver through accept, location, waiting, start and end over the API, checking the
     * passenger's screen after each step.
     */
    @Test
    public void theBookingScreenFollowsTheTripAndTheDriver() throws Exception {
        String driver = driver("2");
        String tourId = bookRide();
        TextView status = menu.findViewById(R.id.txt_book_a_car_trip_status);

        AppTestSupport.api("PUT", "driver/tours/accept/" + tourId + ".json", driver, "");
        Dialog accepted = dialog(DriverOnRouteNotificationDialog.class);
        List<String> shown = AppTestSupport.texts(accepted.getWindow().getDecorView());
        // texts lists the visible texts in layout order, so index 4 holds the car line and index 6
        // the plate; the whole list serves as the failure message.
        assertTrue(shown.toString(), shown.contains("Ravi Kumar") && shown.get(4).startsWith("Mini (Model") && shown.get(6).startsWith("KA 01 "));
        assertEquals(menu.getString(R.string.driver_accept_status_passenger_side), status.getText().toString());
        accepted.findViewById(R.id.btn_okey).performClick();

        AppTestSupport.api("PUT", "driver/location", driver, "{\"latitude\":12.9741,\"longitude\":77.6072}");
        // A driver location update must place a marker at exactly those coordinates on the booking
        // map.
        AppTestSupport.idleUntil(() -> markerAt(12.9741, 77.6072));

        AppTestSupport.api("PUT", "driver/tours/waiting/" + tourId + ".json", driver, "");
        // While the driver waits at the pick-up, the passenger can still cancel; once the trip
        // starts, the cancel button hides.
        AppTestSupport.idleUntil(() -> status.getText().toString().equals(menu.getString(R.string.passenger_status_driver_arrive_waiting)));
        assertTrue(menu.findViewById(R.id.btn_book_a_car_cancel_trip).isShown());
        AppTestSupport.api("PUT", "driver/tours/start/" + tourId + ".json", driver, "");
        AppTestSupport.idleUntil(() -> status.getText().toString().equals(menu.getString(R.string.trip_progress)));
        assertFalse(menu.findViewById(R.id.btn_book_a_car_cancel_trip).isShown());
        AppTestSupport.api("POST", "driver/tours/end", driver, "{\"tourId\":\"" + tourId + "\",\"distance\":\"2500\",\"waitingTime\":0}");
        // After the trip ends, the booking controls come back.
        AppTestSupport.idleUntil(() -> menu.findViewById(R.id.ln_book_a_car_ride).isShown());
    }

    /**
     * Asks twice: before acceptance, with a plain question, and after it, with the server's charge
     * in front of the question.
     */
    @Test
    public void cancellingCostsTheChargeTheServerGivesOnceADriverHasAccepted() {
        String driver = driver("2");
        String tourId = bookRide();
        View cancel = menu.findViewById(R.id.btn_book_a_car_cancel_trip);
        cancel.performClick();
        // Before any driver accepts, the question carries no charge; the cancel button leaves the
        // booking in place.
        Dialog ask = dialog(TwoButtonActionDialog.class);
        assertEquals(menu.getString(R.string.cancel_trip_msg), ((TextView) ask.findViewById(R.id.txt_common_msg)).getText().toString());
        ask.findViewById(R.id.btn_cancel).performClick();

        AppTestSupport.api("PUT", "driver/tours/accept/" + tourId + ".json", driver, "");
        dialog(DriverOnRouteNotificationDialog.class).findViewById(R.id.btn_okey).performClick();
        cancel.performClick();
        ask = dialog(TwoButtonActionDialog.class);
        // After acceptance, the server's charge of Rs. 30.00 is put ahead of the usual question.
        assertEquals("A cancellation charge of Rs. 30.00 applies. " + menu.getString(R.string.cancel_trip_msg),
                ((TextView) ask.findViewById(R.id.txt_common_msg)).getText().toString());
        ask.findViewById(R.id.btn_okay).performClick();
        AppTestSupport.idleUntil(() -> menu.findViewById(R.id.ln_book_a_car_ride).isShown());
        // String.valueOf turns a null toast text into "null", so endsWith can be polled before any
        // toast has shown.
        AppTestSupport.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("A cancellation charge of Rs. 30.00 was taken from your wallet."));
        assertEquals("cancelled by passenger", AppTestSupport.api("GET", "tours/invoice/" + tourId + ".json",
                new AppPreferenceManager(menu).getSessionKey(), null).get("status").getAsString());
    }

    /**
     * Books from the fare-estimate sheet rather than the confirm screen, then lets the wait for a
     * driver run out.
     */
    @Test
    public void aBookingFromTheFareEstimateThatNoDriverTakesExpires() {
        driver("2");
        searchDestination("Cubbon");
        ((Spinner) menu.findViewById(R.id.spn_book_a_car_car_types)).setSelection(1);
        menu.findViewById(R.id.btn_book_a_car_fare_estimate).performClick();
        // A condition that holds at once runs the looper once, which attaches the bottom sheet
        // before it is looked up.
        AppTestSupport.idleUntil(() -> true);
        Fragment booking = menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The sheet is a child fragment of the booking fragment, found by its tag.
        BottomSheetFragment sheet = (BottomSheetFragment) booking.getChildFragmentManager().findFragmentByTag("BottomSheetFragment");
        TextView fare = sheet.getView().findViewById(R.id.txt_estimated_charges);
        AppTestSupport.idleUntil(() -> fare.getText().toString().startsWith("Rs. "));
        // The first confirm fails on the network; the following tap books.
        AppTestSupport.tapWithoutNetwork(sheet.getView().findViewById(R.id.btn_confirm_booking), "passenger/book-now");
        sheet.getView().findViewById(R.id.btn_confirm_booking).performClick();
        TextView status = menu.findViewById(R.id.txt_book_a_car_trip_status);
        AppTestSupport.idleUntil(() -> status.isShown());
        assertFalse(menu.isFinishing());
        // Booking removes the sheet and keeps the menu open; the tour id is read from the
        // preferences where the app stored it.
        assertFalse(sheet.isAdded());
        AppPreferenceManager preferences = new AppPreferenceManager(menu);
        String tourId = preferences.getTourId();

        // no driver takes it within two minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // idleFor above moved the looper's clock on by two minutes, running the tasks posted
        // within that time. The no-car dialog must then show, the booking controls return, and the
        // server reports the tour as "expired".
        dialog(NoCarNotificationDialog.class);
        assertTrue(menu.findViewById(R.id.ln_book_a_car_ride).isShown());
        assertEquals("expired", AppTestSupport.api("GET", "tours/invoice/" + tourId + ".json", preferences.getSessionKey(), null)
                .get("status").getAsString());
    }

    /**
     * Finishes a trip through the API, then follows the passenger through the fare, the rating and
     * making the driver a favourite.
     */
    @Test
    public void afterTheTripTheFareShowsAndTheDriverIsRatedAndMadeFavourite() {
        String driver = driver("2");
        String tourId = bookRide();
        AppTestSupport.api("PUT", "driver/tours/accept/" + tourId + ".json", driver, "");
        AppTestSupport.api("PUT", "driver/tours/start/" + tourId + ".json", driver, "");
        AppTestSupport.api("POST", "driver/tours/end", driver, "{\"tourId\":\"" + tourId + "\",\"distance\":\"2500\",\"waitingTime\":0}");
        String session = new AppPreferenceManager(menu).getSessionKey();
        // The invoice is read right after the end, to compare with the amount that the fare dialog
        // shows.
        JsonObject invoice = AppTestSupport.api("GET", "tours/invoice/" + tourId + ".json", session, null);

        Dialog fare = dialog(ShowTripFareDialog.class);
        // The dialog's amount is the server's finalAmountCollected, formatted to two places in the
        // same way.
        assertEquals("Rs. " + CommonUtils.formatFigureToTwoPlaces(invoice.get("finalAmountCollected").getAsDouble()),
                ((TextView) fare.findViewById(R.id.txt_trip_fare)).getText().toString());
        fare.findViewById(R.id.btn_okay).performClick();

        // Closing the fare dialog starts the rating screen; the wait covers the time before the
        // app starts it.
        AppTestSupport.idleUntil(() -> shadowOf(menu).peekNextStartedActivity() != null);
        RateTripActivity rate = Robolectric.buildActivity(RateTripActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        assertEquals("Ravi Kumar", ((TextView) rate.findViewById(R.id.txt_user_name)).getText().toString());
        ((RatingBar) rate.findViewById(R.id.rb_driver)).setRating(4);
        ((TextView) rate.findViewById(R.id.et_write_comment)).setText("A smooth ride");
        rate.findViewById(R.id.btn_submit).performClick();
        dialog(CommonInfoDialog.class).findViewById(R.id.btn_okay).performClick();
        invoice = AppTestSupport.api("GET", "tours/invoice/" + tourId + ".json", session, null);
        // The four stars given on the rating screen are what the server now holds as the driver's
        // rating.
        assertEquals(4, invoice.get("driverRatings").getAsDouble(), 0);

        // Submitting the rating starts the bill screen, which is built from that Intent.
        BookingHistoryInvoiceActivity bill = Robolectric.buildActivity(BookingHistoryInvoiceActivity.class,
                shadowOf(rate).getNextStartedActivity()).setup().get();
        TextView favourite = bill.findViewById(R.id.txt_fav_driver);
        // The layout already reads "Make driver favourite"; the car type shows once the invoice is in.
        TextView carType = bill.findViewById(R.id.txt_car_type_value);
        AppTestSupport.idleUntil(() -> carType.getText().toString().equals(bill.getString(R.string.cartype_2)));
        assertEquals(bill.getString(R.string.make_driver_favourite), favourite.getText().toString());
        bill.findViewById(R.id.rlt_fav).performClick();
        // The label turns to the unfavourite text only after the tap has been handled, and the
        // server then marks the driver as a favourite.
        AppTestSupport.idleUntil(() -> favourite.getText().toString().equals(bill.getString(R.string.make_driver_unfav)));
        assertTrue(AppTestSupport.api("GET", "tours/invoice/" + tourId + ".json", session, null).get("isFavouriteDriver").getAsBoolean());
    }

    /**
     * Uses the favourite as the destination and the fix as the pick-up, and compares the shown
     * fare with the server's estimate for two car types.
     */
    @Test
    public void theFareCalculatorEstimatesTwoPlacesForEachCarType() {
        String session = new AppPreferenceManager(menu).getSessionKey();
        AppTestSupport.api("POST", "passenger/favourite-locations", session, "{\"favouriteNickname\":\"Office\","
                + "\"favouriteAddress\":\"Forum Mall Koramangala, Hosur Road\",\"favouriteLatitude\":12.9345,\"favouriteLongitude\":77.6112}");
        // Menu entry 4 switches the content frame to the fare calculator.
        menu.onMenuSelected(4);
        AppTestSupport.idleUntil(() -> menu.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FareCalculatorFragment);
        View calculator = menu.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        TextView perKm = calculator.findViewById(R.id.txt_per_km_fare_value);
        // The first car type's per-km fare shows as Rs. 8.00 before any place is chosen.
        AppTestSupport.idleUntil(() -> perKm.getText().toString().equals("Rs. 8.00"));

        // the pick-up where the passenger stands, the destination from the favourites
        calculator.findViewById(R.id.txt_source_address).performClick();
        Intent pickUpIntent = shadowOf(menu).getNextStartedActivity();
        FareDialogLocationFromMapActivity pickUp = Robolectric.buildActivity(FareDialogLocationFromMapActivity.class, pickUpIntent).setup().get();
        AppTestSupport.idleUntil(() -> ((TextView) pickUp.findViewById(R.id.txt_add_destination)).getText().toString().startsWith("Brigade Road"));
        // Book now on the picker returns the pick-up where the passenger stands; its result is
        // handed to the menu by hand.
        pickUp.findViewById(R.id.btn_booknow).performClick();
        shadowOf(menu).receiveResult(pickUpIntent, shadowOf(pickUp).getResultCode(), shadowOf(pickUp).getResultIntent());
        AppTestSupport.idleUntil(() -> true);
        // no destination yet: Calculate asks for one
        calculator.findViewById(R.id.btn_calculate_fare).performClick();
        // Calculate with only a pick-up shows the select-destination toast instead of a fare.
        assertEquals(menu.getString(R.string.select_destination_address), ShadowToast.getTextOfLatestToast());
        calculator.findViewById(R.id.txt_destination_address).performClick();
        Intent destinationIntent = shadowOf(menu).getNextStartedActivity();
        FareDialogLocationFromMapActivity destination = Robolectric.buildActivity(FareDialogLocationFromMapActivity.class, destinationIntent).setup().get();
        AppTestSupport.idleUntil(() -> true);
        destination.findViewById(R.id.ibtn_location).performClick();
        Intent favouritesIntent = shadowOf(destination).getNextStartedActivity();
        LocationListActivity favourites = Robolectric.buildActivity(LocationListActivity.class, favouritesIntent).setup().get();
        ListView list = favourites.findViewById(android.R.id.list);
        AppTestSupport.idleUntil(() -> list.getCount() > 1);
        // Favourite row 1 is handed to the destination picker, and the picker's answer is handed
        // to the menu next.
        list.performItemClick(null, 1, 1);
        shadowOf(destination).receiveResult(favouritesIntent, shadowOf(favourites).getResultCode(), shadowOf(favourites).getResultIntent());
        destination.findViewById(R.id.btn_booknow).performClick();
        shadowOf(menu).receiveResult(destinationIntent, shadowOf(destination).getResultCode(), shadowOf(destination).getResultIntent());
        AppTestSupport.idleUntil(() -> true);

        TextView fare = calculator.findViewById(R.id.txt_estimated_charges);
        calculator.findViewById(R.id.btn_calculate_fare).performClick();
        AppTestSupport.idleUntil(() -> fare.getText().toString().startsWith("Rs. "));
        // The first car type's fare must equal the server's estimate for car type "5"; spinner
        // position 3 then gives type "4" and Rs. 16.00 per km.
        assertEquals("Rs. " + serverEstimate("5", session), fare.getText().toString());
        ((Spinner) calculator.findViewById(R.id.spn_car_types)).setSelection(3);
        AppTestSupport.idleUntil(() -> fare.getText().toString().equals("Rs. " + serverEstimate("4", session)));
        assertEquals("Rs. 16.00", perKm.getText().toString());
    }

    /** The server's estimate, without discount, from where the passenger stands to the favourite. */
    private static String serverEstimate(String carTypeId, String session) {
        // Asks the server for the fare from the logIn fix (77.6070 written as 77.607) to the
        // favourite, formatted as the app formats fares, so the two strings compare directly.
        return CommonUtils.formatFigureToTwoPlaces(AppTestSupport.api("POST", "passenger/estimate-fare", session, "{\"carTypeId\":\"" + carTypeId
                + "\",\"sLatitude\":\"12.9719\",\"sLongitude\":\"77.607\",\"dLatitude\":\"12.9345\",\"dLongitude\":\"77.6112\"}")
                .get("estimateFareWithoutDiscount").getAsDouble());
    }

    /**
     * Types a flat code straight into the confirm screen's field and then removes it.
     */
    @Test
    public void aFlatPromoCodeTypedOnTheConfirmScreenTakesItsAmountOffUntilRemoved() {
        driver("2");
        searchDestination("Cubbon");
        ((Spinner) menu.findViewById(R.id.spn_book_a_car_car_types)).setSelection(1);
        menu.findViewById(R.id.btn_book_a_car_ride_now).performClick();
        ConfrimBookingActivityNew confirm = Robolectric.buildActivity(ConfrimBookingActivityNew.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        TextView fare = confirm.findViewById(R.id.txt_estimated_charges);
        AppTestSupport.idleUntil(() -> fare.getText().toString().startsWith("Rs. "));
        String withoutPromo = fare.getText().toString().substring(4);

        ((TextView) confirm.findViewById(R.id.et_promo_code)).setText("FLAT50");
        TextView discount = confirm.findViewById(R.id.txt_promo_code_value);
        // Typing the code into the field, without opening the promo screen, is enough for the
        // discount label to appear.
        AppTestSupport.idleUntil(() -> discount.getText().toString().equals("Rs. 50 discount"));
        // A flat code subtracts its amount: an estimate of Rs. 120.00 would show Rs. 70.00.
        assertEquals("Rs. " + CommonUtils.formatFigureToTwoPlaces(Double.parseDouble(withoutPromo) - 50), fare.getText().toString());
        confirm.findViewById(R.id.img_remove_promo_code).performClick();
        // After removal, the fare text takes the longer "Estimated charges: Rs. …(approx.)" form
        // with the original amount, and the promo row hides.
        AppTestSupport.idleUntil(() -> fare.getText().toString().equals("Estimated charges: Rs. " + withoutPromo + "(approx.)"));
        assertFalse(confirm.findViewById(R.id.rlt_promo_code).isShown());
    }

    @Test
    public void aFareEstimateWhileAnEarlierCardTripIsUnpaidOpensItsPendingPayment() {
        String driver = driver("5");
        String session = new AppPreferenceManager(menu).getSessionKey();
        // Books over the API with paymentType 2, the card, and no destination; the trip ends after
        // 3000 m with no waitingTime, and nothing records it as paid.
        String tourId = AppTestSupport.api("POST", "passenger/book-now", session, "{\"carTypeId\":\"5\",\"sLatitude\":\"12.9719\","
                + "\"sLongitude\":\"77.6070\",\"sourceAddress\":\"Brigade Road\",\"paymentType\":2}").get("tourId").getAsString();
        AppTestSupport.api("PUT", "driver/tours/accept/" + tourId + ".json", driver, "");
        AppTestSupport.api("PUT", "driver/tours/start/" + tourId + ".json", driver, "");
        AppTestSupport.api("POST", "driver/tours/end", driver, "{\"tourId\":\"" + tourId + "\",\"distance\":\"3000\"}");

        searchDestination("Cubbon");
        menu.findViewById(R.id.btn_book_a_car_fare_estimate).performClick();
        // A fare estimate must start the pending payment screen; peek leaves the Intent in place
        // for the extra check below.
        AppTestSupport.idleUntil(() -> shadowOf(menu).peekNextStartedActivity() != null
                && PendingPaymentActivity.class.getName().equals(shadowOf(menu).peekNextStartedActivity().getComponent().getClassName()));
        // The TRIP_INVOICE_DATA extra carries the unpaid trip, recognised by its tour id inside
        // the text.
        assertTrue(shadowOf(menu).peekNextStartedActivity().getStringExtra("TRIP_INVOICE_DATA").contains(tourId));
    }

    /**
     * After the driver accepts and then cancels, the passenger sees the driver's message and can
     * book again.
     */
    @Test
    public void aTripTheDriverCancelsEndsWithHisMessageAndTheBookingControlsBack() {
        String driver = driver("2");
        String tourId = bookRide();
        AppTestSupport.api("PUT", "driver/tours/accept/" + tourId + ".json", driver, "");
        dialog(DriverOnRouteNotificationDialog.class).findViewById(R.id.btn_okey).performClick();
        AppTestSupport.api("PUT", "driver/tours/cancel/" + tourId + ".json", driver, "");
        Dialog told = dialog(CommonMessageDialog.class);
        // The driver's cancel shows its own message, not the question the passenger's cancel asks.
        assertEquals(menu.getString(R.string.passenger_trip_cancelled_by_driver_msg), ((TextView) told.findViewById(R.id.txt_common_msg)).getText().toString());
        assertTrue(menu.findViewById(R.id.ln_book_a_car_ride).isShown());
        // The destination field is cleared along with the trip.
        assertEquals("", ((TextView) menu.findViewById(R.id.txt_book_a_car_destination)).getText().toString());
    }

    /**
     * Checks that credit held at the server for a referral shows both in the sheet and in the
     * menu.
     */
    @Test
    public void theFareEstimateShowsTheWalletCreditThatTheServerHolds() {
        // a passenger who joined with a referral code holds Rs. 50 of credit at the server
        String code = new Gson().fromJson(new AppPreferenceManager(menu).getUserData(), UserModel.class).getReferralCode();
        // A second passenger logs in with the first one's referral code; menu now belongs to that
        // second passenger.
        menu = AppTestSupport.loginPassenger("ravi@example.com", "9876500002", code);
        searchDestination("Cubbon");
        menu.findViewById(R.id.btn_book_a_car_fare_estimate).performClick();
        AppTestSupport.idleUntil(() -> true);
        Fragment booking = menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        View sheet = booking.getChildFragmentManager().findFragmentByTag("BottomSheetFragment").getView();
        sheet.findViewById(R.id.rb_wallet).performClick();
        TextView wallet = sheet.findViewById(R.id.txt_wallet_balance);
        // Choosing the wallet shows its balance as "Rs. 50", without the two decimals the fares
        // carry.
        AppTestSupport.idleUntil(() -> wallet.getText().toString().equals("Rs. 50"));
        assertTrue(wallet.isShown());
        TextView credits = menu.findViewById(R.id.txt_credits);
        // The menu's credits line shows the same balance after its label.
        AppTestSupport.idleUntil(() -> credits.getText().toString().equals(menu.getString(R.string.available_credits) + " Rs. 50"));
    }

    /**
     * Moves the fix out of the served area, takes that point from the map as the pick-up, and
     * expects no estimate and no booking.
     */
    @Test
    public void aPickUpOutsideTheServedAreaGetsNoEstimateAndNoBooking() {
        // the passenger, now in Mumbai, takes the pick-up from the map
        standAt(19.0760, 72.8777);
        Intent[] opened = new Intent[1];
        LocationSelection selection = openPlaces(menu.findViewById(R.id.txt_book_a_car_pickup), opened);
        selection.findViewById(R.id.rlt_set_map).performClick();
        Intent mapIntent = shadowOf(selection).getNextStartedActivity();
        SelectLocationOnMap map = Robolectric.buildActivity(SelectLocationOnMap.class, mapIntent).setup().get();
        // At this fix the info window reads "Near …" rather than the garden name; the test only
        // waits for that prefix.
        AppTestSupport.idleUntil(() -> ((TextView) map.findViewById(R.id.txt_info_window)).getText().toString().startsWith("Near "));
        map.findViewById(R.id.btn_setLocation).performClick();
        choose(selection, mapIntent, map, opened[0]);
        searchDestination("Cubbon");

        menu.findViewById(R.id.btn_book_a_car_fare_estimate).performClick();
        AppTestSupport.idleUntil(() -> true);
        Fragment booking = menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        View sheet = booking.getChildFragmentManager().findFragmentByTag("BottomSheetFragment").getView();
        TextView noService = sheet.findViewById(R.id.txt_no_service_available);
        AppTestSupport.idleUntil(noService::isShown);
        assertEquals("We do not serve this pick-up point yet.", noService.getText().toString());
        // With no service, the sheet hides the estimate and shows the message instead.
        assertFalse(sheet.findViewById(R.id.txt_estimated_charges).isShown());

        menu.findViewById(R.id.btn_book_a_car_ride_now).performClick();
        ConfrimBookingActivityNew confirm = Robolectric.buildActivity(ConfrimBookingActivityNew.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        // Ride now on an unserved pick-up: the confirm screen finishes by itself and shows the
        // same message as a toast.
        AppTestSupport.idleUntil(confirm::isFinishing);
        assertEquals("We do not serve this pick-up point yet.", ShadowToast.getTextOfLatestToast());
    }

    /** The location stand-in's fix. */
    private static void standAt(double latitude, double longitude) {
        // Sets the last known GPS fix on the shadow LocationManager, timed now; logIn calls it
        // before the menu exists, and a test can call it again to move the passenger.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Books a ride now to Cubbon Park in the car type of the driver (a Mini), paid cash; its tour id. */
    private String bookRide() {
        // Spinner position 1 selects the seeded driver's car type, as in the other booking tests.
        searchDestination("Cubbon");
        ((Spinner) menu.findViewById(R.id.spn_book_a_car_car_types)).setSelection(1);
        menu.findViewById(R.id.btn_book_a_car_ride_now).performClick();
        ConfrimBookingActivityNew confirm = Robolectric.buildActivity(ConfrimBookingActivityNew.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        TextView fare = confirm.findViewById(R.id.txt_estimated_charges);
        AppTestSupport.idleUntil(() -> fare.getText().toString().startsWith("Rs. "));
        confirm.findViewById(R.id.btn_confirm_booking).performClick();
        AppTestSupport.idleUntil(confirm::isFinishing);
        TextView status = menu.findViewById(R.id.txt_book_a_car_trip_status);
        // The status shows once the booking is made, and by then the app has stored the tour id
        // that is returned.
        AppTestSupport.idleUntil(() -> status.isShown());
        return new AppPreferenceManager(menu).getTourId();
    }

    /** Whether the booking screen's map shows a marker at the point. */
    @SuppressWarnings("unchecked")
    private boolean markerAt(double latitude, double longitude) throws Exception {
        // A one-element array carries the map out of the getMapAsync callback.
        GoogleMap[] map = new GoogleMap[1];
        Fragment booking = menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((SupportMapFragment) booking.getChildFragmentManager().findFragmentById(R.id.frame_map_book_a_car)).getMapAsync(m -> map[0] = m);
        // The map arrives through the main looper, so the test runs it until the callback has run.
        AppTestSupport.idleUntil(() -> map[0] != null);
        // The markers are read by reflection from GoogleMap's private "markers" field, a map keyed
        // by Marker of which only the keys are used.
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        for (Marker marker : ((Map<Marker, ?>) markers.get(map[0])).keySet()) {
            // The doubles are compared exactly, so a marker matches only when it holds the very
            // numbers sent, such as 12.9741 and 77.6072.
            if (marker.getPosition().latitude == latitude && marker.getPosition().longitude == longitude) {
                return true;
            }
        }
        return false;
    }

    /** The dialog of the type, once it shows. */
    private static Dialog dialog(Class<? extends Dialog> type) {
        // The latest dialog must be both of the type and showing, so a dialog of that type that
        // has already closed does not count.
        AppTestSupport.idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** A driver of the car type on duty close to the pick-up; his session key. */
    private static String driver(String carTypeId) {
        // seedDriver returns JSON text holding the session key; the driver stands at 12.9725,
        // 77.6075, close to the logIn fix of 12.9719, 77.6070, and is put on duty below before the
        // key is returned.
        String key = JsonParser.parseString(ReplacementServer.get().seedDriver("Ravi", "Kumar", "ravi@example.com", "secret12",
                "9876500002", carTypeId, 12.9725, 77.6075)).getAsJsonObject().get("apiSessionKey").getAsString();
        AppTestSupport.api("PUT", "driver/duty/true.json", key, "");
        return key;
    }

    /** Chooses the destination through the place search, taking the first suggestion. */
    private void searchDestination(String text) {
        Intent[] opened = new Intent[1];
        LocationSelection selection = openPlaces(menu.findViewById(R.id.txt_book_a_car_destination), opened);
        selection.findViewById(R.id.rlt_search).performClick();
        Intent searchIntent = shadowOf(selection).getNextStartedActivity();
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, searchIntent).setup().get();
        ListView suggestions = search.findViewById(R.id.list_fav);
        ((TextView) search.findViewById(R.id.search_destination)).setText(text);
        AppTestSupport.idleUntil(() -> suggestions.getCount() > 0);
        suggestions.performItemClick(null, 0, 0);
        // Each poll taps Set Location again until the search screen finishes. If the tap has no
        // listener, performClick returns false and the wait ends at once.
        AppTestSupport.idleUntil(() -> !search.findViewById(R.id.btn_setLocation).performClick() || search.isFinishing());
        choose(selection, searchIntent, search, opened[0]);
    }

    /** Taps a place field of the booking screen and opens the place selection it starts. */
    private LocationSelection openPlaces(TextView field, Intent[] opened) {
        // The Intent the menu starts is stored in opened[0] so the caller can hand the selection's
        // result back later.
        field.performClick();
        opened[0] = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(LocationSelection.class, opened[0]).setup().get();
    }

    /** Hands a picker's answer to the place selection, and the selection's on to the booking screen. */
    private void choose(LocationSelection selection, Intent pickerIntent, Activity picker, Intent selectionIntent) {
        // The picker must have finished with a result before it is handed to the selection, and
        // the selection must then finish before its own result goes to the menu.
        assertTrue(picker.isFinishing());
        shadowOf(selection).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(selection.isFinishing());
        shadowOf(menu).receiveResult(selectionIntent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        // A last run of the looper lets the menu apply the chosen place before the caller reads
        // the field.
        AppTestSupport.idleUntil(() -> true);
    }

    private static void drag(View view) {
        // All events share the down time t, with event times 50 ms apart, so they form one
        // gesture.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // From the view's centre, the finger moves 60 px right and 120 px up, then as far again,
        // and lifts at that last point: 120 px right and 240 px up in all.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 60, y - 120, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + 120, y - 240, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + 120, y - 240, 0));
    }
}
