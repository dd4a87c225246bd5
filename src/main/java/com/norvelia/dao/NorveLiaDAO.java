/*
 * Keeps a driver app's local data in one SQLiteDatabase passed to the constructor: a short buffer
 * of recent GPS fixes for speed filtering, the current tour with its GPS track and fare, pending
 * tour-end payloads, notifications, booking history, and state and city lookup lists. Writes build
 * a complete SQL statement by joining model getter values into quoted literals, and most of them
 * log it through Logger.debug before running execSQL. Reads run rawQuery, copy the first row or
 * every row into new model objects and close the cursor. The tour methods depend on each other:
 * insertTourData keeps only one tour row, and insertGpsData calls getTourGPSEntriesCount and
 * getLastRecordedDistance to keep a running distance. List readers return null, not an empty list,
 * when nothing matches.
 */
package com.norvelia.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.norvelia.model.CityModel;
import com.norvelia.model.FareDetailModel;
import com.norvelia.model.NotificationModel;
import com.norvelia.model.StateModel;
import com.norvelia.model.TourDetailModel;
import com.norvelia.model.TourEndModel;
import com.norvelia.models.GpsModel;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Every query goes through the db field inherited from AbstractDao, so one instance works against
 * exactly the database handle given to its constructor.
 */
public class NorveLiaDAO extends AbstractDao {

    public NorveLiaDAO(SQLiteDatabase db) {

        this.db = db;
    }

    /*************** USED FOR FILTERING GPS LOCATIONS START ************************* */

    public boolean insertGpsDataForFilter(GpsModel gpsModel) {

        // No column list is given, so the seven values must match the column order of
        // location_updates; the NULL goes into the first column. In SQLite a double-quoted token
        // counts as a string literal only when it does not name a column, and column affinity then
        // decides how each value is stored.
        String query = "INSERT INTO location_updates VALUES (NULL," +
                "\"" + gpsModel.getLocationTime() + "\"," +
                "\"" + gpsModel.getLat() + "\"," +
                "\"" + gpsModel.getLng() + "\"," +
                "\"" + gpsModel.getAccuracy() + "\"," +
                "\"" + gpsModel.getSpeed() + "\"," +
                "\"" + gpsModel.getIsValid() + "\")";

        Logger.debug(query);

        db.execSQL(query);

        // The result is true even when nothing changes; execSQL reports a bad statement by
        // throwing SQLException, so callers see failures as exceptions rather than as false.
        return true;
    }

    /**
     * Averages speed over at most the five newest rows by location_time; with fewer rows it
     * averages what is there. For example, stored speeds 4, 6 and 8 give total 18, count 3 and an
     * average of 6.0.
     */
    public double getAverageSpeedFromDb() {
        double average = 0.0;
        String query = "SELECT sum(speed) as total,COUNT(speed) as count FROM (SELECT speed FROM location_updates ORDER BY location_time DESC LIMIT 5) as avg";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            double total = cursor.getDouble(0);
            double count = cursor.getDouble(1);
            // COUNT is 0 when location_updates is empty, so this early return gives 0.0 instead of
            // dividing by zero.
            if (count <= 0) {
                cursor.close();
                return average;
            }

            average = total / count;


        }
        cursor.close();

        return average;
    }

    /**
     * Empties the filter buffer, so the next getAverageSpeedFromDb call only sees fixes inserted
     * after this.
     */
    public void clearLocationTable() {
        String query = "DELETE FROM location_updates";

        db.execSQL(query);
    }

    /*************** USED FOR FILTERING GPS LOCATIONS END *************************** */

    public boolean deleteTourData(String trip_id) {
        // Removes every TOUR_TABLE row whose tour_id equals the argument; the id is placed in the
        // statement exactly as given.
        String query = "DELETE FROM TOUR_TABLE WHERE tour_id=\"" + trip_id + "\"";
        Logger.debug(query);
        db.execSQL(query);

        return true;
    }

    public boolean deleteOtherTourData(String trip_id) {
        // The inverse of deleteTourData: every row except the given tour is removed, leaving at
        // most that tour's rows.
        String query = "DELETE FROM TOUR_TABLE WHERE tour_id <>\"" + trip_id + "\"";
        Logger.debug(query);
        db.execSQL(query);

        return true;
    }

    /**
     * INSERT OR IGNORE skips a row that would break a uniqueness constraint instead of replacing
     * it, so inserting a known tour again keeps its stored status and stime. stime always starts
     * as "0" here and is only set later by updateStartTime; boolean getters are written as the
     * text "true" or "false".
     */
    public boolean insertTourData(TourDetailModel tourDetailModel) {

        String query = "INSERT OR IGNORE INTO TOUR_TABLE (tour_id, stime,slat, slng,status,dlat,dlng,phone," +
                "date_time,first_name,last_name,d_address,s_address,charges,rating,is_acknowledged," +
                "is_surge_price_applied,surge_price,payment_type,car_type,user_tour_id) ";

        query += "VALUES (" +
                "\"" + tourDetailModel.getTourId() + "\"," +
                "\"0\"," +
                "\"" + tourDetailModel.getSourceLatitude() + "\"," +
                "\"" + tourDetailModel.getSourceLongitude() + "\"," +
                "\"" + tourDetailModel.getStatus() + "\"," +
                "\"" + tourDetailModel.getDestinationLatitude() + "\"," +
                "\"" + tourDetailModel.getDestinationLongitude() + "\"," +
                "\"" + tourDetailModel.getPhone() + "\"," +
                "\"" + tourDetailModel.getDateTime() + "\"," +
                "\"" + tourDetailModel.getFirstName() + "\"," +
                "\"" + tourDetailModel.getLastName() + "\"," +
                "\"" + tourDetailModel.getDestinationAddress() + "\"," +
                "\"" + tourDetailModel.getSourceAddress() + "\"," +
                "\"" + tourDetailModel.getCharges() + "\"," +
                "\"" + tourDetailModel.getRating() + "\"," +
                "\"" + tourDetailModel.isAcknowledged() + "\"," +
                "\"" + tourDetailModel.isSurgePriceApplied() + "\"," +
                "\"" + tourDetailModel.getSurgePrice() + "\"," +
                "\"" + tourDetailModel.getPaymentType() + "\"," +
                "\"" + tourDetailModel.getCarType() + "\"," +
                "\"" + tourDetailModel.getUserTourId() + "\")";

        Logger.debug(query);

        db.execSQL(query);

        // Remove all rows other than the tour just inserted

        query = "DELETE FROM TOUR_TABLE WHERE tour_id <>\"" + tourDetailModel.getTourId() + "\"";

        // This delete runs even when the INSERT was ignored, so after the call TOUR_TABLE holds
        // only rows for this tour id.
        db.execSQL(query);


        return true;

    }

    /**
     * The whole model is serialized with Gson into fare_json. getDistance() is written to both
     * approximate_distance and distance, and both values go into the statement without quotes, so
     * getDistance() must print as a plain SQL number. The tour id is single-quoted here, unlike
     * the double quotes used in most other statements.
     */
    public boolean insertFareData(FareDetailModel fareDetailModel) {
        Gson gson = new Gson();
        String fareJson = gson.toJson(fareDetailModel);

        String query = "INSERT INTO FARE_DETAIL_TABLE (tour_id, approximate_distance,distance,fare_json) ";

        query += "VALUES ('" +
                "" + fareDetailModel.getTourId() + "'," +
                "" + fareDetailModel.getDistance() + "," +
                "" + fareDetailModel.getDistance() + "," +
                "'" + fareJson + "')";

        Logger.debug(query);


        db.execSQL(query);

        return true;
    }


    /**
     * The stored distance is a running total. The incoming model carries the step since the
     * previous fix, and the distance on this tour's latest row is added to it; the model itself is
     * changed before it is written. For example, with 1.2 already stored and a step of 0.3, the
     * row gets 1.5.
     */
    public boolean insertGpsData(String tourId, GpsModel locationModel) {

        // Distance is stored cumulatively: add the last recorded distance of this tour
        if (getTourGPSEntriesCount(tourId) > 0) {

            // getLastRecordedDistance reads the row with the highest gps_id, so the total builds
            // on the most recently inserted row rather than the latest by time.
            double distance = locationModel.getDistance() + getLastRecordedDistance(tourId);
            locationModel.setDistance(distance);
        } else {

            // The first fix of a tour has no earlier point to measure from, so its own distance
            // value is replaced by 0 and the total starts there.
            locationModel.setDistance(0);
        }


        // Unlike location_updates, this insert names its columns, so the order of the VALUES list
        // must follow this list, not the table layout.
        String query = "INSERT INTO TOUR_GPS_TABLE (tour_id, time,lat,lng,accuracy,speed," +
                "is_valid,distance) ";

        query += "VALUES (" +
                "\"" + tourId + "\"," +
                "\"" + locationModel.getLocationTime() + "\"," +
                "\"" + locationModel.getLat() + "\"," +
                "\"" + locationModel.getLng() + "\"," +
                "\"" + locationModel.getAccuracy() + "\"," +
                "\"" + locationModel.getSpeed() + "\"," +
                "\"" + locationModel.getIsValid() + "\"," +
                "\"" + locationModel.getDistance() + "\")";

        Logger.debug(query);

        db.execSQL(query);

        return true;

    }

    /**
     * Only a row whose status is exactly "started" counts; with several such rows the one with the
     * largest stime wins, and null comes back when none exists.
     */
    public String getCurrentTourId() {
        String tourId = null;
        String query = "SELECT tour_id from TOUR_TABLE WHERE status=\"started\" ORDER BY stime DESC LIMIT 1";

        Cursor cursor = db.rawQuery(query, null);

        DatabaseUtils.dumpCursorToString(cursor);
        if (cursor.moveToFirst()) {

            tourId = cursor.getString(0);

        }
        cursor.close();

        return tourId;
    }


    /**
     * The status text is stored as given; getCurrentTourId afterwards finds this tour only when
     * the value is exactly "started".
     */
    public boolean updateTourStatus(String tripId, String status) {
        String query = "UPDATE TOUR_TABLE SET status=\"" + status + "\" WHERE tour_id=\"" + tripId + "\"";
        Logger.debug(query);
        db.execSQL(query);
        return true;
    }


    /**
     * The epoch value is stored as quoted text; getTourDetailModel reads it back with getLong and
     * getCurrentTourId sorts on this column.
     */
    public boolean updateStartTime(String tripId, long startTime) {

        String query = "UPDATE TOUR_TABLE SET stime=\"" + startTime + "\" WHERE tour_id=\"" + tripId + "\"";
        Logger.debug(query);
        db.execSQL(query);
        return true;
    }

    /**
     * Joining a boolean into the string writes the text "true" or "false" into
     * is_start_api_called.
     */
    public boolean updateTourIsStartApiCalled(String tripId, boolean isStartApiCalled) {

        String query = "UPDATE TOUR_TABLE SET is_start_api_called=\"" + isStartApiCalled + "\" WHERE tour_id=\"" + tripId + "\"";
        Logger.debug(query);
        db.execSQL(query);
        return false;
    }

    /**
     * All three destination fields are updated in one statement. Doubles are printed with Java's
     * default text form, so a time of 1700000000000.0 is written as 1.7E12.
     */
    public boolean updateTourDestinationData(String tripId, double dTime, double destinationLatitude, double destinationLongitude) {

        String query = "UPDATE TOUR_TABLE SET dtime=\"" + dTime + "\",dlat=\"" + destinationLatitude + "\",dlng=\"" + destinationLongitude + "\" WHERE tour_id=\"" + tripId + "\"";
        Logger.debug(query);
        db.execSQL(query);
        return false;
    }

    /**
     * Reads the first fare row for the tour and finds columns by name. Distance and fare_json come
     * back as Strings by appending "", so a NULL fare_json turns into the text "null". The result
     * is null when the tour has no fare row.
     */
    public FareDetailModel getEndTripFareData(String tourId) {

        FareDetailModel fareDetailModel = null;
        String query = "SELECT * from FARE_DETAIL_TABLE WHERE tour_id=\"" + tourId + "\"";

        Cursor cursor = db.rawQuery(query, null);

        DatabaseUtils.dumpCursorToString(cursor);
        if (cursor.moveToFirst()) {

            fareDetailModel = new FareDetailModel();
            fareDetailModel.setTourId(cursor.getString(cursor.getColumnIndex("tour_id")));
            fareDetailModel.setApproximateDistance(cursor.getDouble(cursor.getColumnIndex("approximate_distance")));
            fareDetailModel.setDistance(cursor.getDouble(cursor.getColumnIndex("distance")) + "");
            fareDetailModel.setFareJson(cursor.getString(cursor.getColumnIndex("fare_json")) + "");

        }
        cursor.close();
        return fareDetailModel;
    }

    /**
     * Builds the tour's track ordered by time, oldest first; columns are found by name, and null
     * is returned when the tour has no GPS rows.
     */
    public ArrayList<GpsModel> getTourGpsData(String tourId) {

        String query = "SELECT * from TOUR_GPS_TABLE WHERE tour_id=\"" + tourId + "\" ORDER BY time ASC";
        Cursor cursor = db.rawQuery(query, null);

        ArrayList<GpsModel> gpsList = null;

        if (cursor.moveToFirst()) {
            gpsList = new ArrayList<>();
            do {

                GpsModel gpsModel = new GpsModel();

                gpsModel.setLocationTime(cursor.getLong(cursor.getColumnIndex("time")));
                gpsModel.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
                gpsModel.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
                gpsModel.setAccuracy(cursor.getDouble(cursor.getColumnIndex("accuracy")));
                gpsModel.setAccuracy(cursor.getDouble(cursor.getColumnIndex("speed")));
                gpsModel.setIsValid(cursor.getInt(cursor.getColumnIndex("is_valid")));
                gpsModel.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));

                gpsList.add(gpsModel);

            } while (cursor.moveToNext());

        }

        cursor.close();
        return gpsList;
    }

    /**
     * Gives the largest created_at among stored notifications, or 0 when the table is empty.
     */
    public long getLastCreatedTime() {
        String query = "SELECT created_at FROM NOTIFICATION_TABLE ORDER BY created_at DESC LIMIT 1";

        long createdAt = 0;

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            createdAt = cursor.getLong(0);

        }
        cursor.close();

        return createdAt;
    }

    /**
     * Rows come oldest first. Values are read by position, so indexes 0 to 2 must follow the order
     * of the SELECT list.
     */
    public ArrayList<NotificationModel> getNotificationList() {
        String query = "SELECT notification_message_id,message,created_at from NOTIFICATION_TABLE ORDER BY created_at";

        ArrayList<NotificationModel> notificationList = null;

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            notificationList = new ArrayList<>();

            do {
                NotificationModel notificationMap = new NotificationModel();
                notificationMap.setNotificationMessageId(cursor.getString(0));
                notificationMap.setMessage(cursor.getString(1));
                notificationMap.setCreatedAt(cursor.getLong(2));
                notificationList.add(notificationMap);

            } while (cursor.moveToNext());

        }
        cursor.close();

        return notificationList;
    }

    /**
     * Each notification is a separate execSQL with no surrounding transaction, so if one statement
     * throws, the rows before it stay stored. An empty list inserts nothing and still returns
     * true.
     */
    public boolean insertNotificationData(ArrayList<NotificationModel> notificationList) {

        for (NotificationModel nm : notificationList) {

            String query = "INSERT INTO NOTIFICATION_TABLE (notification_message_id,message, created_at) ";

            query += "VALUES (" +
                    "\"" + nm.getNotificationMessageId() + "\"," +
                    "\"" + nm.getMessage() + "\"," +
                    "\"" + nm.getCreatedAt() + "\")";

            Logger.debug(query);

            db.execSQL(query);

        }


        return true;

    }

    /**
     * Deletes every stored notification; deleteNotification removes a single one by id.
     */
    public void clearNotificationTable() {
        String query = "DELETE FROM NOTIFICATION_TABLE";

        db.execSQL(query);

    }

    /**
     * COUNT(*) always yields exactly one row, so the 0 default is only kept if moveToFirst fails.
     */
    public int getHistoryCount() {
        String query = "SELECT COUNT(*) FROM JOB_BOOKING_HISTORY_TABLE";

        int count = 0;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * History rows come newest date_time first, compared as stored values. The history table uses
     * s_lat, d_lat and user_trip_id, where TOUR_TABLE uses slat, dlat and user_tour_id, so the two
     * row mappings cannot be swapped.
     */
    public ArrayList<TourDetailModel> getTourDetailList() {
        String query = "SELECT * from JOB_BOOKING_HISTORY_TABLE ORDER BY date_time DESC";
        Cursor cursor = db.rawQuery(query, null);

        ArrayList<TourDetailModel> tourDetailList = null;
        if (cursor.moveToFirst()) {
            tourDetailList = new ArrayList<>();

            do {
                TourDetailModel tourDetailModel = new TourDetailModel();
                tourDetailModel.setTourId(cursor.getString(cursor.getColumnIndex("tour_id")));
                tourDetailModel.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
                tourDetailModel.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
                tourDetailModel.setSourceLatitude(cursor.getDouble(cursor.getColumnIndex("s_lat")));
                tourDetailModel.setSourceLongitude(cursor.getDouble(cursor.getColumnIndex("s_lng")));
                tourDetailModel.setSourceAddress(cursor.getString(cursor.getColumnIndex("s_address")));
                tourDetailModel.setDestinationLatitude(cursor.getDouble(cursor.getColumnIndex("d_lat")));
                tourDetailModel.setDestinationLongitude(cursor.getDouble(cursor.getColumnIndex("d_lng")));
                tourDetailModel.setDestinationAddress(cursor.getString(cursor.getColumnIndex("d_address")));
                tourDetailModel.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                tourDetailModel.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                tourDetailModel.setDateTime(cursor.getString(cursor.getColumnIndex("date_time")));
                tourDetailModel.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                tourDetailModel.setDriverId(cursor.getString(cursor.getColumnIndex("driver_id")));
                tourDetailModel.setPassengerId(cursor.getString(cursor.getColumnIndex("passenger_id")));
                tourDetailModel.setUserTourId(cursor.getString(cursor.getColumnIndex("user_trip_id")));
                // insertHistoryData stores is_invoice as "true" or "false"; Boolean.parseBoolean
                // returns false for any other text and for null.
                tourDetailModel.setInvoice(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_invoice"))));
                tourDetailModel.setTotal(cursor.getString(cursor.getColumnIndex("total")));
                tourDetailModel.setCharges(cursor.getString(cursor.getColumnIndex("charges")));

                tourDetailList.add(tourDetailModel);

            } while (cursor.moveToNext());
        }

        cursor.close();
        return tourDetailList;
    }

    /**
     * Maps the TOUR_TABLE row for the given id by column name, or returns null when no row
     * matches.
     */
    public TourDetailModel getTourDetailModel(String tripId) {
        String query = "SELECT * from TOUR_TABLE WHERE tour_id=\"" + tripId + "\"";
        Cursor cursor = db.rawQuery(query, null);

        TourDetailModel tourDetailModel = null;
        if (cursor.moveToFirst()) {
            tourDetailModel = new TourDetailModel();
            tourDetailModel.setTourId(cursor.getString(cursor.getColumnIndex("tour_id")));
            tourDetailModel.setStartTime(cursor.getLong(cursor.getColumnIndex("stime")));
            tourDetailModel.setSourceLatitude(cursor.getDouble(cursor.getColumnIndex("slat")));
            tourDetailModel.setSourceLongitude(cursor.getDouble(cursor.getColumnIndex("slng")));
            tourDetailModel.setDestinationLatitude(cursor.getDouble(cursor.getColumnIndex("dlat")));
            tourDetailModel.setDestinationLongitude(cursor.getDouble(cursor.getColumnIndex("dlng")));
            tourDetailModel.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            tourDetailModel.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            tourDetailModel.setDateTime(cursor.getString(cursor.getColumnIndex("date_time")));
            tourDetailModel.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
            tourDetailModel.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
            tourDetailModel.setSourceAddress(cursor.getString(cursor.getColumnIndex("s_address")));
            tourDetailModel.setDestinationAddress(cursor.getString(cursor.getColumnIndex("d_address")));
            tourDetailModel.setUserTourId(cursor.getString(cursor.getColumnIndex("user_tour_id")));
            tourDetailModel.setCharges(cursor.getString(cursor.getColumnIndex("charges")));
            tourDetailModel.setRating(cursor.getFloat(cursor.getColumnIndex("rating")));
            tourDetailModel.setSurgePrice(cursor.getDouble(cursor.getColumnIndex("surge_price")));
            // insertTourData writes this column as "true" or "false". The trim and
            // case-insensitive compare also accept spacing or case variants, but a NULL value
            // makes trim() throw a NullPointerException.
            tourDetailModel.setSurgePriceApplied(cursor.getString(cursor.getColumnIndex("is_surge_price_applied")).trim().equalsIgnoreCase("true"));
            tourDetailModel.setCarType(cursor.getString(cursor.getColumnIndex("car_type")));
            tourDetailModel.setPaymentType(cursor.getString(cursor.getColumnIndex("payment_type")));

        }

        cursor.close();
        return tourDetailModel;
    }

    /**
     * Works as an upsert keyed on tour_id: a lookup for the id decides between updating the
     * existing history row and inserting a new one, so each tour keeps a single history row.
     */
    public boolean insertHistoryData(TourDetailModel tourDetailModel) {

        String query = "SELECT tour_id FROM JOB_BOOKING_HISTORY_TABLE WHERE tour_id=\"" + tourDetailModel.getTourId() + "\"";

        Logger.debug(query);

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {

            //found tour model

            query = "UPDATE JOB_BOOKING_HISTORY_TABLE SET first_name=\"" + tourDetailModel.getFirstName() + "\"" +
                    ",last_name=\"" + tourDetailModel.getLastName() + "\"" +
                    ",s_lat=\"" + tourDetailModel.getSourceLatitude() + "\"" +
                    ",s_lng=\"" + tourDetailModel.getSourceLongitude() + "\"" +
                    ",s_address=\"" + tourDetailModel.getSourceAddress() + "\"" +
                    ",d_lat=\"" + tourDetailModel.getDestinationLatitude() + "\"" +
                    ",d_lng=\"" + tourDetailModel.getDestinationLongitude() + "\"" +
                    ",d_address=\"" + tourDetailModel.getDestinationAddress() + "\"" +
                    ",phone=\"" + tourDetailModel.getPhone() + "\"" +
                    ",email=\"" + tourDetailModel.getEmail() + "\"" +
                    ",date_time=\"" + tourDetailModel.getDateTime() + "\"" +
                    ",status=\"" + tourDetailModel.getStatus() + "\"" +
                    ",driver_id=\"" + tourDetailModel.getDriverId() + "\"" +
                    ",passenger_id=\"" + tourDetailModel.getPassengerId() + "\"" +
                    ",user_trip_id=\"" + tourDetailModel.getUserTourId() + "\"" +
                    ",is_invoice=\"" + tourDetailModel.isInvoice() + "\"" +
                    ",total=\"" + tourDetailModel.getTotal() + "\"" +
                    ",charges=\"" + tourDetailModel.getCharges() + "\"" +

                    " WHERE tour_id=\"" + tourDetailModel.getTourId() + "\"";

            // The update rewrites every listed column but leaves invoice_data alone, so an invoice
            // already saved by updateInvoice survives a refresh of the history row.
            db.execSQL(query);

        } else {

            // New history rows start without invoice_data; getInvoice returns null until
            // updateInvoice fills it in.
            query = "INSERT INTO JOB_BOOKING_HISTORY_TABLE (tour_id, first_name, last_name, s_lat, s_lng, s_address, d_lat, d_lng, d_address, phone, email, date_time, status, driver_id, passenger_id,  user_trip_id, is_invoice, total, charges) ";
            query += "VALUES (" +

                    "\"" + tourDetailModel.getTourId() + "\"," +
                    "\"" + tourDetailModel.getFirstName() + "\"," +
                    "\"" + tourDetailModel.getLastName() + "\"," +
                    "\"" + tourDetailModel.getSourceLatitude() + "\"," +
                    "\"" + tourDetailModel.getSourceLongitude() + "\"," +
                    "\"" + tourDetailModel.getSourceAddress() + "\"," +
                    "\"" + tourDetailModel.getDestinationLatitude() + "\"," +
                    "\"" + tourDetailModel.getDestinationLongitude() + "\"," +
                    "\"" + tourDetailModel.getDestinationAddress() + "\"," +
                    "\"" + tourDetailModel.getPhone() + "\"," +
                    "\"" + tourDetailModel.getEmail() + "\"," +
                    "\"" + tourDetailModel.getDateTime() + "\"," +
                    "\"" + tourDetailModel.getStatus() + "\"," +
                    "\"" + tourDetailModel.getDriverId() + "\"," +
                    "\"" + tourDetailModel.getPassengerId() + "\"," +
                    "\"" + tourDetailModel.getUserTourId() + "\"," +
                    "\"" + tourDetailModel.isInvoice() + "\"," +
                    "\"" + tourDetailModel.getTotal() + "\"," +
                    "\"" + tourDetailModel.getCharges() + "\")";

            Logger.debug(query);

            db.execSQL(query);
        }

        return true;
    }

    /**
     * Empties the booking history, so getHistoryCount returns 0 and getTourDetailList returns null
     * until rows are added again.
     */
    public void clearHistoryTable() {
        String query = "DELETE FROM JOB_BOOKING_HISTORY_TABLE";

        db.execSQL(query);

    }

    /**
     * The int countryId is added without quotes; states come back sorted by name, or the method
     * returns null when the country has none.
     */
    public ArrayList<StateModel> getStatesList(int countryId) {
        String query = "SELECT state_id,country_id,state_name from STATE_TABLE where country_id = " + countryId + " ORDER BY state_name ASC";

        ArrayList<StateModel> stateList = null;

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            stateList = new ArrayList<>();

            do {
                StateModel stateModel = new StateModel();
                stateModel.setStateId(cursor.getInt(0));
                stateModel.setCountryId(cursor.getInt(1));
                stateModel.setStateName(cursor.getString(2));
                stateList.add(stateModel);

            } while (cursor.moveToNext());

        }
        cursor.close();

        return stateList;

    }

    /**
     * A row that breaks a uniqueness constraint is skipped rather than replacing the old one, so
     * changed state names only take effect after clearStateTable.
     */
    public boolean insertStateData(StateModel stateModel) {
        String query = "INSERT OR IGNORE INTO STATE_TABLE (state_id,country_id,state_name) ";

        query += "VALUES (" +
                stateModel.getStateId() + "," +
                stateModel.getCountryId() + "," +
                "\"" + stateModel.getStateName() + "\")";

        Logger.debug(query);

        db.execSQL(query);

        return true;


    }

    /**
     * Deletes every state row; getStatesList and getState return null until states are inserted
     * again.
     */
    public void clearStateTable() {
        String query = "DELETE FROM STATE_TABLE";

        db.execSQL(query);

    }

    /**
     * Cities for one state, sorted by name; the values are read by position following the SELECT
     * order, and null is returned when there are none.
     */
    public ArrayList<CityModel> getcitiesList(int stateId) {

        String query = "SELECT city_id,state_id,country_id,city_name,latitude,longitude from CITY_TABLE where state_id = " + stateId + " ORDER BY city_name ASC";

        ArrayList<CityModel> citiesList = null;

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            citiesList = new ArrayList<>();

            do {
                CityModel cityModel = new CityModel();
                cityModel.setCityId(cursor.getInt(0));
                cityModel.setStateId(cursor.getInt(1));
                cityModel.setCountryId(cursor.getInt(2));
                cityModel.setCityName(cursor.getString(3));
                cityModel.setLatitude(cursor.getDouble(4));
                cityModel.setLongitude(cursor.getDouble(5));

                citiesList.add(cityModel);

            } while (cursor.moveToNext());

        }
        cursor.close();
        return citiesList;
    }


    /**
     * The ids and coordinates are written without quotes as Java prints them; only city_name is
     * quoted. As with states, INSERT OR IGNORE keeps the old row on a conflict.
     */
    public boolean insertCityData(CityModel cityModel) {
        String query = "INSERT OR IGNORE INTO CITY_TABLE (city_id,state_id,country_id,city_name,latitude,longitude) ";

        query += "VALUES (" +
                cityModel.getCityId() + "," +
                cityModel.getStateId() + "," +
                cityModel.getCountryId() + "," +
                "\"" + cityModel.getCityName() + "\"," +
                cityModel.getLatitude() + "," +
                cityModel.getLongitude() + ")";


        Logger.debug(query);

        db.execSQL(query);

        return true;
    }

    /**
     * Deletes every city row; getcitiesList and getCity return null until cities are inserted
     * again.
     */
    public void clearCityTable() {

        String query = "DELETE FROM CITY_TABLE";

        db.execSQL(query);


    }

    /**
     * Looks up one city by id and maps it by position, the same way as getcitiesList; null when
     * the id is not stored.
     */
    public CityModel getCity(int cityId) {

        String query = "SELECT city_id,state_id,country_id,city_name,latitude,longitude FROM CITY_TABLE WHERE city_id = " + cityId;

        CityModel cityModel = null;

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            cityModel = new CityModel();
            cityModel.setCityId(cursor.getInt(0));
            cityModel.setStateId(cursor.getInt(1));
            cityModel.setCountryId(cursor.getInt(2));
            cityModel.setCityName(cursor.getString(3));
            cityModel.setLatitude(cursor.getDouble(4));
            cityModel.setLongitude(cursor.getDouble(5));

        }

        cursor.close();
        return cityModel;
    }

    /**
     * Looks up one state by id; null when the id is not stored.
     */
    public StateModel getState(int stateId) {
        String query = "SELECT state_id,country_id,state_name FROM STATE_TABLE where state_id = " + stateId;

        StateModel stateModel = null;

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            stateModel = new StateModel();
            stateModel.setStateId(cursor.getInt(0));
            stateModel.setCountryId(cursor.getInt(1));
            stateModel.setStateName(cursor.getString(2));
        }

        cursor.close();
        return stateModel;
    }

    /**
     * Removes the notification with this message id; an unknown id deletes nothing and still
     * returns true.
     */
    public boolean deleteNotification(String notificationMessageId) {
        String query = "DELETE FROM NOTIFICATION_TABLE WHERE notification_message_id=\"" + notificationMessageId + "\"";
        Logger.debug(query);
        db.execSQL(query);
        return true;

    }

    /**
     * Removes the history row for this tour, including any invoice_data saved on it.
     */
    public boolean deleteJobDetails(String tourId) {
        String query = "DELETE FROM JOB_BOOKING_HISTORY_TABLE WHERE tour_id=\"" + tourId + "\"";
        Logger.debug(query);
        db.execSQL(query);
        return true;

    }

    /**
     * The payload is URL-encoded before storing, which turns double quotes and other reserved
     * characters into percent escapes, so it cannot end the quoted literal. For example, {"a":1}
     * becomes %7B%22a%22%3A1%7D. The readers undo this with URLDecoder. The one-argument encode
     * uses the platform default charset.
     */
    public boolean insertTourEndData(TourEndModel tourEndModel) {
        String query = "INSERT OR IGNORE INTO TOUR_END_TABLE (tour_id,post_json) ";

        query += "VALUES (" +
                "\"" + tourEndModel.getTourId() + "\"," +
                "\"" + URLEncoder.encode(tourEndModel.getEndTourData()) + "\")";

        Logger.debug(query);

        db.execSQL(query);

        return true;
    }

    /**
     * Without ORDER BY, SQLite may return any pending row first. Column 0 is taken as tour_id and
     * column 1 as post_json, so the table's column order matters here.
     */
    public TourEndModel getTourEndModel() {
        TourEndModel tourEndModel = null;

        String query = "SELECT * from TOUR_END_TABLE LIMIT 1";

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            tourEndModel = new TourEndModel();
            tourEndModel.setTourId(cursor.getString(0));
            tourEndModel.setEndTourData(URLDecoder.decode(cursor.getString(1)));

        }
        cursor.close();
        return tourEndModel;
    }

    /**
     * Returns every pending payload, decoded, or null when none are stored.
     */
    public ArrayList<TourEndModel> getTourEndModelList() {


        String query = "SELECT * from TOUR_END_TABLE";

        ArrayList<TourEndModel> toureEndList = null;

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            toureEndList = new ArrayList<>();
            do {
                new TourEndModel();

                TourEndModel tourEndModel = new TourEndModel();
                tourEndModel.setTourId(cursor.getString(0));
                tourEndModel.setEndTourData(URLDecoder.decode(cursor.getString(1)));

                toureEndList.add(tourEndModel);

            } while (cursor.moveToNext());

        }
        cursor.close();

        return toureEndList;
    }

    /**
     * Deletes the pending payload for this tour, so getTourEndModel can then return another
     * pending row.
     */
    public boolean deleteTourEndData(String tourId) {

        String query = "DELETE FROM TOUR_END_TABLE WHERE tour_id=\"" + tourId + "\"";
        Logger.debug(query);
        db.execSQL(query);


        return true;
    }

    /**
     * Only changes an existing history row; if insertHistoryData has not yet run for this tour,
     * the UPDATE matches nothing and the invoice is not saved.
     */
    public boolean updateInvoice(String tourId, String invoiceJson) {

        String query = "UPDATE JOB_BOOKING_HISTORY_TABLE SET invoice_data=\"" + invoiceJson + "\" WHERE tour_id=\"" + tourId + "\"";
        Logger.debug(query);
        db.execSQL(query);

        return true;
    }

    /**
     * Returns null both when the tour has no history row and when invoice_data is still NULL.
     */
    public String getInvoice(String tourId) {

        String query = "SELECT invoice_data from JOB_BOOKING_HISTORY_TABLE WHERE tour_id=\"" + tourId + "\"";
        Cursor cursor = db.rawQuery(query, null);
        String json = null;

        if (cursor.moveToFirst()) {
            json = cursor.getString(0);

        }
        cursor.close();
        return json;

    }

    /**
     * Writes "true" or "false" into is_acknowledged, the same text form that insertTourData uses.
     */
    public boolean updateTourAcknowledgeStatus(String tourId, boolean status) {
        String query = "UPDATE TOUR_TABLE SET is_acknowledged=\"" + status + "\" WHERE tour_id=\"" + tourId + "\"";
        Logger.debug(query);
        db.execSQL(query);

        return true;
    }

    /**
     * Counts rows by fetching every GPS row for the tour and reading getCount, so a zero result
     * tells insertGpsData that the next fix is the tour's first.
     */
    public long getTourGPSEntriesCount(String tourId) {
        long count = 0;
        String query = "SELECT * FROM TOUR_GPS_TABLE where tour_id='" + tourId + "'";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * The row with the highest gps_id is taken as the latest; 0.0 is returned when the tour has no
     * GPS rows yet.
     */
    public double getLastRecordedDistance(String tourId) {

        double distance = 0.0;
        String query = "SELECT distance FROM TOUR_GPS_TABLE where tour_id='" + tourId + "' order by gps_id desc limit 1";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            distance = cursor.getDouble(0);


        }
        cursor.close();

        return distance;
    }


}
