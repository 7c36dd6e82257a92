/*
 * Checks four app helpers under Robolectric: hiding swiped rows by wrapping a cursor, decoding an
 * encoded polyline into LatLng points, keeping the database version when an upgrade cannot finish,
 * and reading the sounds XML resource into an ordered map. Each test builds its own input, so the
 * tests share no state.
 */
package com.galmevex.ping4alerts.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.RuntimeEnvironment;

import com.P4D.uxActivity.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Reads column 0 of every row from the first one on, and leaves the cursor after the last row,
     * so a later read must move it first, as moveToPosition does below.
     */
    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        return names;
    }

    @Test
    public void swipedRowsAreHiddenAndASecondSwipeWrapsTheFirst() {
        MatrixCursor rows = new MatrixCursor(new String[] {"name"});
        for (String name : new String[] {"a", "b", "c", "d", "e"}) {
            rows.addRow(new Object[] {name});
        }
        // The swipe listener hands positions in descending order; the callers reverse them.
        int[] swiped = {3, 1};
        // The array is reversed in place: the assertion checks the same array, now ascending.
        CursorWithDeletedItems.reverseArray(swiped);
        assertArrayEquals(new int[] {1, 3}, swiped);

        // Hiding base positions 1 and 3 of a..e leaves a, c, e.
        Cursor first = new CursorWithDeletedItems(rows, swiped);
        assertEquals(Arrays.asList("a", "c", "e"), names(first));

        // Position 0 counts within the first wrapper's rows, not the base cursor's, so it hides a
        // and the count drops from 3 to 2.
        Cursor second = new CursorWithDeletedItems(first, new int[] {0});
        assertEquals(2, second.getCount());
        assertEquals(Arrays.asList("c", "e"), names(second));
        assertTrue(second.moveToPosition(1));
        assertEquals("e", second.getString(0));
    }

    @Test
    public void decodesAnEncodedPolylineAndAnEmptyOne() {
        // The three points are checked within 1e-5 degrees, the five-decimal precision the encoded
        // polyline format keeps.
        List<LatLng> points = CommonUtil.decodePoly("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).latitude, 1e-5);
        assertEquals(-120.2, points.get(0).longitude, 1e-5);
        assertEquals(43.252, points.get(2).latitude, 1e-5);
        assertEquals(-126.453, points.get(2).longitude, 1e-5);
        assertTrue(CommonUtil.decodePoly("").isEmpty());
    }

    @Test
    public void anUpgradeWithItsMigrationMissingKeepsTheOldVersion() {
        // setVersion on an already open database only rewrites the stored version, and close()
        // makes the next helper reopen the file and compare versions again.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        helper.getWritableDatabase().setVersion(7);
        helper.close();
        // No dbMigration_v7_v8.sql ships, so the upgrade is rolled back and tried on the next open.
        helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        assertEquals(7, helper.getWritableDatabase().getVersion());
        helper.close();
    }

    @Test
    public void soundsMapKeepsTheXmlOrder() {
        // The keys are compared in order, so a map without a defined order could fail this.
        List<String> keys = new ArrayList<>(ResourceUtils.getHashMapResource(
                RuntimeEnvironment.getApplication(), R.xml.sounds).keySet());
        assertEquals(Arrays.asList("Sonar", "Chime", "Bell", "Pulse", "Siren", "None"), keys);
        assertEquals("sonar", ResourceUtils.getHashMapResource(
                RuntimeEnvironment.getApplication(), R.xml.sounds).get("Sonar"));
    }
}
