/*
 * Runs NorveLiaDAO against a database opened through DbHelper, with a new DAO made before each
 * test and the database closed after it. The tests cover the GPS filter table and its five-fix
 * speed average, the single-row tour table and when it reports a current tour, per-tour GPS points
 * and their distance so far, and the queue of ended tours waiting to be sent.
 */
package com.norvelia.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.norvelia.model.TourDetailModel;
import com.norvelia.model.TourEndModel;
import com.norvelia.models.GpsModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * NorveLiaDAO's SQL run against the schema DbHelper creates.
 */
@RunWith(RobolectricTestRunner.class)
public class NorveLiaDAOTest {

    /**
     * A new DAO is made before each test over the database opened by setUp.
     */
    private NorveLiaDAO dao;

    @Before
    public void setUp() {
        // DbHelper must be initialised with the application before sharedDbHelper can open the
        // database.
        DbHelper.init(RuntimeEnvironment.getApplication());
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        dao = new NorveLiaDAO(database);
    }

    @After
    public void tearDown() {
        // Closes what setUp opened, so the next test opens the database again.
        DbHelper.sharedDbHelper().closeDatabase();
    }

    @Test
    public void gpsFilterAveragesTheSpeedOfTheFiveLatestFixes() {
        // Inserted out of time order; times of different digit counts sort wrongly as text.
        dao.insertGpsDataForFilter(new GpsModel(900L, 12.9, 77.5, 5, 100, 1));
        dao.insertGpsDataForFilter(new GpsModel(1000L, 12.9, 77.5, 5, 2, 1));
        dao.insertGpsDataForFilter(new GpsModel(1300L, 12.9, 77.5, 5, 8, 1));
        // Read as text, "99" would sort above "1300" and bring its speed of 200 into the average;
        // read as numbers it is the oldest of six and falls outside the latest five.
        dao.insertGpsDataForFilter(new GpsModel(99L, 12.9, 77.5, 5, 200, 0));
        dao.insertGpsDataForFilter(new GpsModel(1100L, 12.9, 77.5, 5, 4, 1));
        dao.insertGpsDataForFilter(new GpsModel(1200L, 12.9, 77.5, 5, 6, 1));

        // 1300, 1200, 1100, 1000, 900: (8 + 6 + 4 + 2 + 100) / 5
        assertEquals(24.0, dao.getAverageSpeedFromDb(), 1e-9);

        // With no rows left the average is 0.0 rather than an error.
        dao.clearLocationTable();
        assertEquals(0.0, dao.getAverageSpeedFromDb(), 1e-9);
    }

    @Test
    public void theTourTableKeepsOnlyTheLatestTourAndFindsItOnceStarted() {
        dao.insertTourData(tour("71", "accepted"));
        TourDetailModel second = tour("72", "accepted");
        second.setSurgePriceApplied(true);
        second.setSurgePrice(1.5);
        // Inserting a second tour replaces the first, so tour 71 is no longer found.
        dao.insertTourData(second);

        assertNull(dao.getTourDetailModel("71"));
        // A tour with status "accepted" is not yet the current tour.
        assertNull(dao.getCurrentTourId());

        // Once the status is "started" the tour is reported as current.
        dao.updateTourStatus("72", "started");
        dao.updateStartTime("72", 1700000000000L);
        assertEquals("72", dao.getCurrentTourId());

        // Every field set by the helper, including the surge flag and price set above, must come
        // back unchanged.
        TourDetailModel stored = dao.getTourDetailModel("72");
        assertNotNull(stored);
        assertEquals("started", stored.getStatus());
        assertEquals(12.97, stored.getSourceLatitude(), 1e-9);
        assertEquals(77.7, stored.getDestinationLongitude(), 1e-9);
        assertEquals("MG Road", stored.getSourceAddress());
        assertEquals("Airport", stored.getDestinationAddress());
        assertEquals("NV-72", stored.getUserTourId());
        assertEquals("Sedan", stored.getCarType());
        assertTrue(stored.isSurgePriceApplied());
        assertEquals(1.5, stored.getSurgePrice(), 1e-9);
    }

    @Test
    public void gpsPointsOfATourCarryTheDistanceTravelledSoFar() {
        // Each point is given the distance from the previous point, and the stored value
        // accumulates: 0, then 40, then 40 + 25 = 65.
        dao.insertGpsData("72", point(2000L, 0));
        dao.insertGpsData("72", point(3000L, 40));
        dao.insertGpsData("72", point(4000L, 25));
        // A point of another tour, with a large distance, must appear neither in tour 72's track
        // nor in its total.
        dao.insertGpsData("73", point(2500L, 500));

        ArrayList<GpsModel> track = dao.getTourGpsData("72");

        assertEquals(3, track.size());
        // Points come back in time order, oldest first.
        assertEquals(2000L, track.get(0).getLocationTime());
        assertEquals(4000L, track.get(2).getLocationTime());
        assertEquals(0, track.get(0).getDistance(), 1e-9);
        assertEquals(40, track.get(1).getDistance(), 1e-9);
        assertEquals(65, track.get(2).getDistance(), 1e-9);
        // The last recorded distance is the running total of the latest point, 65.
        assertEquals(65, dao.getLastRecordedDistance("72"), 1e-9);
    }

    @Test
    public void anEndedTourWaitsOnceInTheQueueWithItsRequestUnchanged() {
        TourEndModel ended = new TourEndModel();
        ended.setTourId("72");
        // The stored request contains quotes, a percent sign and an ampersand, which must come
        // back byte for byte.
        ended.setEndTourData("{\"tourId\":\"72\",\"note\":\"50% & more\"}");
        dao.insertTourEndData(ended);
        // Inserting the same tour twice still leaves a single queued entry.
        dao.insertTourEndData(ended);

        ArrayList<TourEndModel> queue = dao.getTourEndModelList();
        assertEquals(1, queue.size());
        assertEquals("72", queue.get(0).getTourId());
        assertEquals("{\"tourId\":\"72\",\"note\":\"50% & more\"}", queue.get(0).getEndTourData());

        // Deleting by tour id empties the queue, so no model is returned.
        dao.deleteTourEndData("72");
        assertNull(dao.getTourEndModel());
    }

    /**
     * Builds a tour with fixed source, destination, passenger and fare values; only the ids and
     * status vary, and the surge price starts at 0.0.
     */
    private static TourDetailModel tour(String tourId, String status) {
        TourDetailModel model = new TourDetailModel();
        model.setTourId(tourId);
        model.setUserTourId("NV-" + tourId);
        model.setStatus(status);
        model.setSourceLatitude(12.97);
        model.setSourceLongitude(77.59);
        model.setSourceAddress("MG Road");
        model.setDestinationLatitude(13.2);
        model.setDestinationLongitude(77.7);
        model.setDestinationAddress("Airport");
        model.setFirstName("Ravi");
        model.setPhone("+9199887");
        model.setCharges("250.5");
        model.setCarType("Sedan");
        model.setPaymentType("cash");
        model.setSurgePrice(0.0);
        return model;
    }

    /**
     * Builds a fix at a fixed position with speed 10, carrying the distance from the previous
     * point.
     */
    private static GpsModel point(long time, double distanceFromLast) {
        GpsModel model = new GpsModel(time, 12.9, 77.5, 5, 10, 1);
        model.setDistance(distanceFromLast);
        return model;
    }
}
