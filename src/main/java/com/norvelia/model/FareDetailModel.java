package com.norvelia.model;

import android.database.sqlite.SQLiteDatabase;

import com.norvelia.dao.DbHelper;
import com.norvelia.dao.NorveLiaDAO;

/**
 * Fare of one car type (the car fare list and a tour's fare), plus what the driver app adds while
 * running the tour: the approximate and the measured distance, the waiting time and the totals.
 */
public class FareDetailModel {

    /**
     * Car type this fare belongs to. The fields from here to freeDistance come from the car fare
     * list. The fields after it are filled while the tour runs.
     */
    private String carTypeId;
    private double initialFare;
    private double minimumFare;
    private double perKmFare;
    private double perMinuteFare;
    private double bookingFees;
    private double discount;
    private double cancellationCharges;
    /**
     * Metres included in the initial fare.
     */
    private double freeDistance;
    /**
     * Key the stored fare is read back by in getEndTripFareData.
     */
    private String tourId;
    private double approximateDistance;
    private double approximateFare;
    /**
     * Metres, as text.
     */
    private String distance;
    /**
     * Milliseconds spent below walking speed.
     */
    private long waitingTime;
    private double duration;
    private double avgSpeed;
    private double subTotal;
    private double total;
    /**
     * Null until the tour has ended.
     */
    private Long endTime;
    /**
     * The stored JSON of this model, filled only when read back from the database.
     */
    private String fareJson;

    public String getCarTypeId() {
        return carTypeId;
    }

    public double getInitialFare() {
        return initialFare;
    }

    public double getMinimumFare() {
        return minimumFare;
    }

    public double getPerKmFare() {
        return perKmFare;
    }

    public double getPerMinuteFare() {
        return perMinuteFare;
    }

    public double getBookingFees() {
        return bookingFees;
    }

    public double getDiscount() {
        return discount;
    }

    public double getCancellationCharges() {
        return cancellationCharges;
    }

    public double getFreeDistance() {
        return freeDistance;
    }

    public String getTourId() {
        return tourId;
    }

    public void setTourId(String tourId) {
        this.tourId = tourId;
    }

    public void setApproximateDistance(double approximateDistance) {
        this.approximateDistance = approximateDistance;
    }

    public void setApproximateFare(double approximateFare) {
        this.approximateFare = approximateFare;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public long getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(long waitingTime) {
        this.waitingTime = waitingTime;
    }

    public double getDuration() {
        return duration;
    }

    public double getAvgSpeed() {
        return avgSpeed;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public double getTotal() {
        return total;
    }

    /**
     * Leave null while the tour runs; set it to mark the tour as ended.
     */
    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public void setFareJson(String fareJson) {
        this.fareJson = fareJson;
    }

    /**
     * Stores the fare of a tour, with the whole model as JSON. False when the DAO throws.
     */
    public static boolean insertFareData(FareDetailModel fareDetailModel) {
        // Starts false, so an exception in the DAO reports failure.
        boolean result = false;
        // Each open is paired with closeDatabase in finally, so the shared helper is released even
        // when the DAO throws.
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            result = norveLiaDAO.insertFareData(fareDetailModel);
        } catch (Exception e) {
            // Only printed and not rethrown; the caller sees nothing but the false result.
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }

    /**
     * The stored fare of this tour, or null when there is none or the DAO throws.
     */
    public static FareDetailModel getEndTripFareData(String tourId) {
        // Stays null when the DAO throws. A caller cannot tell a failure from a tour with no
        // stored fare.
        FareDetailModel result = null;
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            result = norveLiaDAO.getEndTripFareData(tourId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }
}
