/*
 * Carries one location sample (time, coordinates, speed, accuracy, a validity flag and a distance)
 * and provides static wrappers that open the shared database through DbHelper, pass it to a new
 * NorveLiaDAO, and close it in a finally block. Each wrapper catches any exception and prints its
 * stack trace. The value-returning wrappers then fall back to false, 0 or null rather than
 * throwing. getCsvMessage formats a sample as one comma-separated line.
 */
package com.norvelia.models;

import android.database.sqlite.SQLiteDatabase;

import com.norvelia.dao.NorveLiaDAO;
import com.norvelia.dao.DbHelper;

import java.util.ArrayList;

/**
 * One GPS fix, plus static helpers that run each database operation through NorveLiaDAO.
 */
public class GpsModel {
    /**
     * Stored exactly as supplied; it becomes the first CSV column in getCsvMessage.
     */
    private long locationTime;
    private double lat;
    private double lng;
    private double speed;
    /**
     * An int flag rather than a boolean; it travels with the model to the DAO.
     */
    private int isValid;
    /**
     * Neither constructor sets it, so it stays 0.0 until setDistance is called.
     */
    private double distance;
    private double accuracy;

    public GpsModel() {
    }

    /**
     * Takes accuracy before speed, unlike the field order. Swapping those two arguments still
     * compiles, because both are double.
     */
    public GpsModel(long locationTime, double lat, double lng, double accuracy, double speed, int isValid) {
        this.locationTime = locationTime;
        this.lat = lat;
        this.lng = lng;
        this.accuracy = accuracy;
        this.speed = speed;
        this.isValid = isValid;
    }

    public long getLocationTime() {
        return locationTime;
    }

    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public int getIsValid() {
        return isValid;
    }

    public void setIsValid(int isValid) {
        this.isValid = isValid;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public static void insertGpsDataForFilter(GpsModel gpsModel) {
        SQLiteDatabase db = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO dao = new NorveLiaDAO(db);
            // A DAO is built on each call from the freshly opened handle, and closeDatabase in
            // finally runs whether or not the insert throws.
            dao.insertGpsDataForFilter(gpsModel);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
    }

    public static double getAverageSpeedFromDb() {
        double result = 0;
        SQLiteDatabase db = null;
        try {
            // Opened inside the try, so a failure here is also caught and the method returns 0.
            db = DbHelper.sharedDbHelper().openDatabase();
            NorveLiaDAO dao = new NorveLiaDAO(db);
            result = dao.getAverageSpeedFromDb();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }

    public static void clearLocationTable() {
        SQLiteDatabase db = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO dao = new NorveLiaDAO(db);
            dao.clearLocationTable();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
    }

    /**
     * Returns the DAO's result, or false if the DAO throws; the exception is printed, not
     * rethrown.
     */
    public static boolean insertGpsData(String tourId, GpsModel model) {
        boolean isInserted = false;
        SQLiteDatabase db = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO dao = new NorveLiaDAO(db);
            isInserted = dao.insertGpsData(tourId, model);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return isInserted;
    }

    /**
     * Returns null rather than an empty list when the DAO throws, so callers must check for null.
     */
    public static ArrayList<GpsModel> getTourGpsData(String tourId) {
        ArrayList<GpsModel> list = null;
        SQLiteDatabase db = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO dao = new NorveLiaDAO(db);
            list = dao.getTourGpsData(tourId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return list;
    }

    /**
     * Writes only time, latitude and longitude; for example, time 1000, lat 12.5 and lng 77.25
     * give "1000,12.5,77.25". Speed, accuracy, validity and distance are left out, and no line
     * break is added.
     */
    public static String getCsvMessage(GpsModel model) {
        StringBuffer msg = new StringBuffer();
        msg.append(model.getLocationTime());
        msg.append(",");
        msg.append(model.getLat());
        msg.append(",");
        msg.append(model.getLng());
        return msg.toString();
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Falls back to 0 on any exception, which looks the same as a recorded distance of 0.
     */
    public static double getLastRecordedDistance(String tourId) {
        SQLiteDatabase db = DbHelper.sharedDbHelper().openDatabase();
        double distance = 0;
        try {
            NorveLiaDAO dao = new NorveLiaDAO(db);
            distance = dao.getLastRecordedDistance(tourId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return distance;
    }

}
