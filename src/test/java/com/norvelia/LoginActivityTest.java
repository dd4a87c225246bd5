/*
 * Checks that the login activity, fully set up with the server running, shows its username and
 * password fields and its login button.
 */
package com.norvelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void theLauncherShowsTheLoginForm() {
        AppTestSupport.server();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_username).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_password).getVisibility());
        // isShown also requires every ancestor to be visible and attached, which a single
        // visibility check would not prove.
        assertTrue(activity.findViewById(R.id.btn_login).isShown());
    }
}
