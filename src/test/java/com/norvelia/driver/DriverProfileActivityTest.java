/*
 * Checks that the driver profile screen, opened from the settings screen of the driver menu, shows
 * the data the server holds now rather than the data stored at login. The driver's first name is
 * changed at the server before the profile opens.
 */
package com.norvelia.driver;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.utils.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriverProfileActivityTest {

    @Test
    public void theProfileShowsTheDetailsTheServerHolds() {
        DriverMenuActivity activity = DriverTestSupport.startDriverMenu().get();
        // The operator changed the driver's name since he logged in.
        AppTestSupport.api("PUT", "driver/profile", new AppPreferenceManager(activity).getSessionKey(), "{\"firstName\":\"Ravindra\"}");

        // Row 7 of the driver menu is the settings screen, which holds the profile button.
        DriverTestSupport.selectMenuItem(activity, 7);
        DriverTestSupport.content(activity).getView().findViewById(R.id.btn_profile).performClick();
        DriverProfileActivity profile = Robolectric.buildActivity(DriverProfileActivity.class,
                DriverTestSupport.nextScreen(activity)).setup().get();
        EditText firstName = (EditText) profile.findViewById(R.id.et_firstname);
        // The profile fills in later; the test waits for the name changed at the server, which
        // differs from the Ravi stored at login, so the fields are fetched from the server.
        AppTestSupport.idleUntil(() -> "Ravindra".equals(firstName.getText().toString()));
        assertEquals("ravi@example.com", ((EditText) profile.findViewById(R.id.et_email_profile)).getText().toString());
        // The mobile shown is the seeded number without its country code.
        assertEquals("9876500001", ((EditText) profile.findViewById(R.id.et_mobile)).getText().toString());
    }
}
