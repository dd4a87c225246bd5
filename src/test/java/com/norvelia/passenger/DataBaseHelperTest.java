/*
 * Checks that DataBaseHelper stores searched places by name, refuses a name it already holds, and
 * that show() returns only the newest two, newest first.
 */
package com.norvelia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    @Test
    public void storesEachSearchOnceAndShowsTheTwoNewest() {
        DataBaseHelper helper = new DataBaseHelper(RuntimeEnvironment.getApplication());
        assertTrue(helper.insert("Airport", "12.9", "77.6"));
        assertTrue(helper.insert("Station", "13.0", "77.5"));
        assertTrue(helper.insert("Mall", "12.8", "77.7"));
        // the same place again keeps its first coordinates
        assertEquals(false, helper.insert("Airport", "0", "0"));

        Cursor cursor = helper.show();
        try {
            // Three places were stored but only two come back: Mall (third insert), then Station.
            // Airport, the oldest, is left out, and its refused repeat did not make it newer.
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Mall", cursor.getString(cursor.getColumnIndex(DataBaseHelper.COL_1)));
            cursor.moveToNext();
            assertEquals("Station", cursor.getString(cursor.getColumnIndex(DataBaseHelper.COL_1)));
        } finally {
            // The cursor is closed in finally so it is released even when an assertion fails.
            cursor.close();
        }
    }
}
