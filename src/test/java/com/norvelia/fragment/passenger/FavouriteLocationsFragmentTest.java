/*
 * Tests the favourite locations screen, menu position 3, with favourites made in two ways: through
 * the server's own call, and by starring a place on the fare estimate's map. The first test
 * renames and deletes a favourite through the swipe menu. The second saves two places from the map
 * and checks that the star knows whether the place shown is saved. It also checks that tapping a
 * listed favourite opens the booking screen with that place as destination. The map test sets a
 * last known GPS fix that the app keeps in static fields, and the @After method clears them.
 */
package com.norvelia.fragment.passenger;

import static com.norvelia.AppTestSupport.api;
import static com.norvelia.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.norvelia.AppTestSupport;
import com.norvelia.FavoriteSwipeListView.SwipeMenuListView;
import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.dialogs.AddUpdateLocationDialog;
import com.norvelia.dialogs.TwoButtonActionDialog;
import com.norvelia.passenger.FareDialogLocationFromMapActivity;
import com.norvelia.passenger.PassengerMenuActivity;

import org.junit.Test;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavouriteLocationsFragmentTest {

    @Test
    public void aFavouriteIsRenamedAndDeletedBySwipe() {
        AppTestSupport.server();
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("asha@example.com", "9876543210");
        String key = PassengerTrips.sessionKey(menu);
        // Seeds one favourite directly on the server, so the list starts with exactly one row.
        api("POST", "passenger/favourite-locations", key, "{\"favouriteNickname\":\"Home\",\"favouriteAddress\":\"Brigade Road\","
                + "\"favouriteLatitude\":12.9719,\"favouriteLongitude\":77.6070}");
        SwipeMenuListView list = (SwipeMenuListView) PassengerTrips.open(menu, 3, FavouriteLocationsFragment.class)
                .getView().findViewById(R.id.lv_fav_locations);
        AppTestSupport.idleUntil(() -> texts(list).contains("Home"));

        // Button 0 of the row's swipe menu renames the favourite, and button 1 deletes it.
        PassengerTrips.swipeAndTap(list, 0, 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText nickname = (EditText) rename.findViewById(R.id.et_nickname);
        // A nickname made of a single space is refused with the same message as a missing one.
        nickname.setText(" ");
        rename.findViewById(R.id.btn_update).performClick();
        assertEquals(menu.getString(R.string.enter_nickname_msg), ShadowToast.getTextOfLatestToast());
        nickname.setText("Office");
        rename.findViewById(R.id.btn_update).performClick();
        // the row takes the new name once the server has it
        AppTestSupport.idleUntil(() -> texts(list).contains("Office"));

        // Deleting asks for confirmation first, and the row goes only after Okay.
        PassengerTrips.swipeAndTap(list, 0, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_okay).performClick();
        AppTestSupport.idleUntil(() -> list.getCount() == 0);
    }

    /** The location tracker's last fix is kept in a static field; later tests start without it. */
    @After
    public void forgetTheFix() {
        ApplicationController.PASSENGER_CURRENT_LAT = null;
        ApplicationController.PASSENGER_CURRENT_LNG = null;
    }

    @Test
    public void aPlaceStarredOnTheMapIsListedAndATapOnItBooksThere() {
        AppTestSupport.server();
        // The fix uses the same coordinates as the destination in PassengerTrips.book, and the map
        // is expected to resolve them to an address starting with Brigade Road.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9719);
        here.setLongitude(77.6070);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("ravi@example.com", "9876543211");

        // the fare estimate's map: the star beside the shown place saves it under a nickname
        View calculator = PassengerTrips.open(menu, 4, FareCalculatorFragment.class).getView();
        // Tapping the source address starts the map screen, which is built here from the recorded
        // intent.
        calculator.findViewById(R.id.txt_source_address).performClick();
        FareDialogLocationFromMapActivity map = Robolectric.buildActivity(FareDialogLocationFromMapActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        TextView place = map.findViewById(R.id.txt_add_destination);
        AppTestSupport.idleUntil(() -> place.getText().toString().startsWith("Brigade Road"));
        // The full resolved address is kept, because the favourite saved from it must show this
        // address and later become the booking destination.
        String address = place.getText().toString();
        map.findViewById(R.id.img_icon).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        assertTrue(add instanceof AddUpdateLocationDialog);
        ((EditText) add.findViewById(R.id.et_nickname)).setText("Gym");
        // Clears earlier toasts so the wait below ends on the toast from this save and not on an
        // older one.
        ShadowToast.reset();
        add.findViewById(R.id.btn_add).performClick();
        // the server's answer is shown in a toast
        AppTestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        // starred now: the next tap offers to remove it
        map.findViewById(R.id.img_icon).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TwoButtonActionDialog);
        // Cancel keeps the favourite.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();

        // another place searched and picked on the same visit is not starred yet
        AutoCompleteTextView search = (AutoCompleteTextView) place;
        search.requestFocus();
        search.setText("Forum");
        AppTestSupport.idleUntil(() -> search.getAdapter().getCount() > 0);
        // The first suggestion is chosen by calling the item listener directly, with position 0
        // and null views.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        AppTestSupport.idleUntil(() -> place.getText().toString().startsWith("Forum"));
        // The star offers to add again, which shows the saved state follows the place now shown
        // rather than the whole map visit.
        map.findViewById(R.id.img_icon).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second instanceof AddUpdateLocationDialog);
        ((EditText) second.findViewById(R.id.et_nickname)).setText("Mall");
        second.findViewById(R.id.btn_add).performClick();

        SwipeMenuListView list = (SwipeMenuListView) PassengerTrips.open(menu, 3, FavouriteLocationsFragment.class)
                .getView().findViewById(R.id.lv_fav_locations);
        // Both nicknames and the first place's full address must appear before the list is used.
        AppTestSupport.idleUntil(() -> texts(list).contains("Gym") && texts(list).contains(address) && texts(list).contains("Mall"));

        // a tap on the favourite opens the booking screen with it as the destination
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppTestSupport.idleUntil(() -> PassengerTrips.shown(menu) instanceof BookACarFragment);
        assertEquals(address, ((TextView) menu.findViewById(R.id.txt_book_a_car_destination)).getText().toString());
    }
}
