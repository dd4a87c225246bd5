/*
 * Describes a city by name, by its own id and those of its state and country, and by coordinates,
 * and also offers static helpers that read and write cities in the local SQLite database. Each
 * helper opens the database from the shared DbHelper, wraps it in a new NorveLiaDAO, makes one DAO
 * call and closes the database in a finally block, so every open is paired with a close even when
 * the DAO throws. Exceptions are printed, not rethrown, so a caller sees a failure only as the
 * helper's starting result.
 */
package com.norvelia.model;

import android.database.sqlite.SQLiteDatabase;

import com.norvelia.dao.NorveLiaDAO;
import com.norvelia.dao.DbHelper;

import java.util.ArrayList;

public class CityModel {

    private String cityName;
    private int cityId;
    private int stateId;
    private int countryId;
    private double latitude;
    private double longitude;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public int getStateId() {
        return stateId;
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns the DAO's list for the given id, or null if the DAO call throws, because citiesList
     * starts as null and is then returned unchanged.
     */
    public static ArrayList<CityModel> getCitiesList(int id) {
        ArrayList<CityModel> citiesList = null;
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO dao = new NorveLiaDAO(database);
            citiesList = dao.getcitiesList(id);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return citiesList;
    }

    /**
     * Returns false when the insert throws, since status keeps its starting value.
     */
    public static boolean insertCityData(CityModel model) {
        boolean status = false;
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO dao = new NorveLiaDAO(database);
            status = dao.insertCityData(model);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return status;
    }

    /**
     * Empties the city table through clearCityTable; an error is printed and swallowed, so the
     * caller gets no sign that it failed.
     */
    public static void cleareStateTable() {
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO dao = new NorveLiaDAO(database);
            dao.clearCityTable();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }

    }

    /**
     * Gives the bare city name, so wherever the object is turned into text only that name appears,
     * or null if it was never set.
     */
    @Override
    public String toString() {
        return cityName;
    }

    /**
     * Returns null if the DAO call throws; otherwise it returns whatever the DAO gives back for
     * that id.
     */
    public static CityModel getCity(int id) {
        CityModel model = null;
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO dao = new NorveLiaDAO(database);
            model = dao.getCity(id);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return model;
    }

}
