package com.norvelia.fragment.passenger;

import static com.norvelia.AppTestSupport.api;
import static com.norvelia.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import com.norvelia.AppTestSupport;
import com.norvelia.FavoriteSwipeListView.SwipeMenuListView;
import com.norvelia.R;
import com.norvelia.passenger.PassengerMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavouriteLocationsFragmentTest {

    @Test
    public void aFavouriteIsRenamedAndDeletedBySwipe() {
        AppTestSupport.server();
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("asha@example.com", "9876543210");
        String key = PassengerTrips.sessionKey(menu);
        api("POST", "passenger/favourite-locations", key, "{\"favouriteNickname\":\"Home\",\"favouriteAddress\":\"Brigade Road\","
                + "\"favouriteLatitude\":12.9719,\"favouriteLongitude\":77.6070}");
        SwipeMenuListView list = (SwipeMenuListView) PassengerTrips.open(menu, 3, FavouriteLocationsFragment.class)
                .getView().findViewById(R.id.lv_fav_locations);
        AppTestSupport.idleUntil(() -> texts(list).contains("Home"));

        PassengerTrips.swipeAndTap(list, 0, 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText nickname = (EditText) rename.findViewById(R.id.et_nickname);
        nickname.setText(" ");
        rename.findViewById(R.id.btn_update).performClick();
        assertEquals(menu.getString(R.string.enter_nickname_msg), ShadowToast.getTextOfLatestToast());
        nickname.setText("Office");
        rename.findViewById(R.id.btn_update).performClick();
        // the row takes the new name once the server has it
        AppTestSupport.idleUntil(() -> texts(list).contains("Office"));

        PassengerTrips.swipeAndTap(list, 0, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_okay).performClick();
        AppTestSupport.idleUntil(() -> list.getCount() == 0);
    }
}
