/*
 * Tests the passenger's emergency contacts screen, menu position 5, with the phone's contacts
 * served by the content provider declared here. A contact is chosen in the picker the screen
 * starts, confirmed in a dialog and saved on the test server. It is then listed, called and
 * deleted. A second test checks that an empty or too short number is refused before anything is
 * saved. The picker is built as its own activity from the intent the menu started, so the test
 * hands its result back to the menu.
 */
package com.norvelia.fragment.passenger;

import static com.norvelia.AppTestSupport.api;
import static com.norvelia.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norvelia.AppTestSupport;
import com.norvelia.FavoriteSwipeListView.SwipeMenuListView;
import com.norvelia.R;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.passenger.SelectContactActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmergencyFragmentTest {

    /** The phone's contacts: one, with a number written as people write it. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query, whatever its URI or selection, gets the same one-row cursor holding
            // just the display name and number columns.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"Meera", "+91 98450-12345"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the emergency screen and, from its add button, the contact picker the app starts. */
    private static ShadowActivity.IntentForResult openPicker(PassengerMenuActivity menu) {
        // PhoneContacts is registered under the contacts authority so the picker's queries reach
        // it, and the permission is granted before the screen opens.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        EmergencyFragment fragment = PassengerTrips.open(menu, 5, EmergencyFragment.class);
        AppTestSupport.idleUntil(() -> true);
        fragment.getView().findViewById(R.id.ibtn_add_contact).performClick();
        // The add button may start more than one activity. Only the first intent for
        // SelectContactActivity is returned, and the AssertionError below fires if none is found.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(menu).getNextStartedActivityForResult()) != null; ) {
            if (SelectContactActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError("no contact picker");
    }

    private static Dialog pickTheContact(SelectContactActivity picker) {
        ListView contacts = (ListView) picker.findViewById(R.id.lv_phone_contacts);
        AppTestSupport.idleUntil(() -> contacts.getCount() == 1);
        // A tap on the single contact opens a confirmation dialog with its number. The dialog is
        // returned so the caller can edit or confirm the number.
        contacts.performItemClick(null, 0, 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aContactFromThePhoneIsAddedCalledAndDeleted() {
        AppTestSupport.server();
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("asha@example.com", "9876543210");
        ShadowActivity.IntentForResult started = openPicker(menu);
        SelectContactActivity picker = Robolectric.buildActivity(SelectContactActivity.class, started.intent).setup().get();
        pickTheContact(picker).findViewById(R.id.btn_add).performClick();
        // The picker finishes once the contact is saved. Its result code and data are then
        // delivered to the menu by hand, because the two activities were built separately.
        AppTestSupport.idleUntil(picker::isFinishing);
        shadowOf(menu).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        View screen = PassengerTrips.shown(menu).getView();
        SwipeMenuListView list = (SwipeMenuListView) screen.findViewById(R.id.lv_emergency_contact);
        // The saved number has its spaces and hyphen removed, so +91 98450-12345 is listed as
        // +919845012345.
        AppTestSupport.idleUntil(() -> texts(list).contains("+919845012345"));

        // The right button opens a dialog listing numbers to call, and a tap on its one row must
        // start a direct call to that number.
        screen.findViewById(R.id.ibtn_right).performClick();
        ListView callList = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_contact_numbers);
        AppTestSupport.idleUntil(() -> callList.getCount() == 1);
        callList.performItemClick(null, 0, 0);
        Intent call = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+919845012345", call.getDataString());

        // Swiping the only row open and tapping its first menu button deletes the contact. The
        // list hides once it is empty, and the server is then asked to confirm nothing is left.
        PassengerTrips.swipeAndTap(list, 0, 0);
        AppTestSupport.idleUntil(() -> list.getVisibility() == View.GONE);
        assertEquals(0, api("GET", "passenger/emergency-contacts", PassengerTrips.sessionKey(menu), null)
                .getAsJsonArray("emergencyContact").size());
    }

    @Test
    public void anEmptyOrShortNumberIsRefused() {
        AppTestSupport.server();
        PassengerMenuActivity menu = AppTestSupport.loginPassenger("asha@example.com", "9876543210");
        SelectContactActivity picker = Robolectric.buildActivity(SelectContactActivity.class, openPicker(menu).intent).setup().get();
        Dialog confirm = pickTheContact(picker);
        EditText mobile = (EditText) confirm.findViewById(R.id.et_mobile);

        // An empty field gets one message and a five-digit number gets another. Both taps must
        // leave the dialog showing and the picker running.
        mobile.setText("");
        confirm.findViewById(R.id.btn_add).performClick();
        assertEquals(picker.getString(R.string.msg_empty_mobile), ShadowToast.getTextOfLatestToast());
        mobile.setText("98450");
        confirm.findViewById(R.id.btn_add).performClick();
        assertEquals(picker.getString(R.string.invalid_mobile), ShadowToast.getTextOfLatestToast());

        AppTestSupport.idleUntil(() -> true);
        assertTrue(confirm.isShowing() && !picker.isFinishing());
        assertEquals(0, api("GET", "passenger/emergency-contacts", PassengerTrips.sessionKey(menu), null)
                .getAsJsonArray("emergencyContact").size());
    }
}
