/*
 * Drives the passenger profile screen against the test server. It logs in, opens the screen from
 * the passenger menu, changes the last name and photo, and then removes the photo again. After the
 * first save the test checks both the server's user/details answer and the user JSON kept by
 * AppPreferenceManager. After the removal it checks the server's answer only.
 */
package com.norvelia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norvelia.AccountTestSupport;
import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.model.UserModel;
import com.norvelia.utils.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PassengerProfileActivityTest {

    /** The profile screen as the settings screen of the passenger menu opens it. */
    private static PassengerProfileActivity profileFromMenu() {
        // The server is set up before logging in.
        AppTestSupport.server();
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("asha@example.com", "9876543210");
        menu.onMenuSelected(8);
        AppTestSupport.idleUntil(() -> true);
        menu.findViewById(R.id.btn_profile).performClick();
        // The intent that the btn_profile click started is used to build the activity, so the
        // profile screen gets the same extras the app passes it.
        return Robolectric.buildActivity(PassengerProfileActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theStoredProfileShowsAndIsSavedWithANewNameAndPhotoThatCanBeRemovedAgain() throws Exception {
        PassengerProfileActivity profile = profileFromMenu();
        // The expected list holds every text of the view tree in order, so it checks the stored
        // name, email, phone code and number together with the labels.
        assertEquals("[Profile, Asha, Rao, asha@example.com, +91, 9876543210, Add card]",
                AppTestSupport.texts(profile.getWindow().getDecorView()).toString());

        // Editing starts with ibtn_edit_profile before any field is changed. The removal below
        // keeps the same order.
        profile.findViewById(R.id.ibtn_edit_profile).performClick();
        ((EditText) profile.findViewById(R.id.et_lastname)).setText("Iyer");
        AccountTestSupport.choosePhoto(profile, R.id.img_profile_pic);
        profile.findViewById(R.id.btn_update_profile).performClick();
        assertEquals("Your profile has been updated.", AccountTestSupport.closeMessage());

        AppPreferenceManager stored = new AppPreferenceManager(profile);
        JsonObject account = AppTestSupport.api("GET", "user/details", stored.getSessionKey(), null);
        assertEquals("Iyer", account.get("lastName").getAsString());
        // The server keeps the uploaded photo under a path starting with files/profile/.
        assertTrue(account.get("photoUrl").getAsString().startsWith("files/profile/"));
        UserModel user = new Gson().fromJson(stored.getUserData(), UserModel.class);
        assertEquals("Iyer", user.getLastName());
        // The local copy holds the same photo URL as the server, so the save also refreshed the
        // stored user data.
        assertEquals(account.get("photoUrl").getAsString(), user.getPhotoUrl());

        profile.findViewById(R.id.ibtn_edit_profile).performClick();
        profile.findViewById(R.id.img_profile_pic).performClick();
        // Item 2 (zero-based, so the third) of the photo dialog is chosen, and the final check
        // expects no photo after saving.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        profile.findViewById(R.id.btn_update_profile).performClick();
        assertEquals("Your profile has been updated.", AccountTestSupport.closeMessage());
        // The removed photo shows as an explicit JSON null, not a missing field.
        assertTrue(AppTestSupport.api("GET", "user/details", stored.getSessionKey(), null).get("photoUrl").isJsonNull());
    }
}
