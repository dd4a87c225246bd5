package com.norvelia.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvelia.application.ApplicationController;

/**
 * The app's local database (tours, GPS points, fares, notifications, job history, states and
 * cities) and its schema. One shared helper: each openDatabase() must be paired with a
 * closeDatabase(); the connection is closed when the last user closes it.
 */
public class DbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "norvelia.db";
    /**
     * Raising the version runs onUpgrade, which drops every table and its data, including unsent
     * end-of-tour requests.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Column names and order follow the SQL of NorveLiaDAO (its INSERT without a column list and
     * its "SELECT *" read by position rely on the order). Values are often written as quoted text,
     * so the numeric columns carry INTEGER or REAL affinity to be stored, summed and ordered as
     * numbers.
     */
    private static final String[] CREATE_TABLES = {
            // Recent fixes used to filter GPS jumps (average speed of the last five)
            "CREATE TABLE location_updates ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, location_time INTEGER, lat REAL, lng REAL, "
                    + "accuracy REAL, speed REAL, is_valid INTEGER)",
            // The driver's current tour
            "CREATE TABLE TOUR_TABLE ("
                    + "tour_id TEXT PRIMARY KEY, stime INTEGER, dtime REAL, slat REAL, slng REAL, "
                    + "dlat REAL, dlng REAL, status TEXT, phone TEXT, date_time TEXT, first_name TEXT, "
                    + "last_name TEXT, s_address TEXT, d_address TEXT, charges TEXT, rating REAL, "
                    + "is_acknowledged TEXT, is_surge_price_applied TEXT, surge_price REAL, "
                    + "payment_type TEXT, car_type TEXT, user_tour_id TEXT, is_start_api_called TEXT)",
            // Fare rules of a tour, kept to compute the fare at its end
            "CREATE TABLE FARE_DETAIL_TABLE ("
                    + "tour_id TEXT, approximate_distance REAL, distance REAL, fare_json TEXT)",
            // GPS points of a tour with the distance travelled so far
            "CREATE TABLE TOUR_GPS_TABLE ("
                    + "gps_id INTEGER PRIMARY KEY AUTOINCREMENT, tour_id TEXT, time INTEGER, lat REAL, "
                    + "lng REAL, accuracy REAL, speed REAL, is_valid INTEGER, distance REAL)",
            // A message received again replaces the stored one
            "CREATE TABLE NOTIFICATION_TABLE ("
                    + "notification_message_id TEXT PRIMARY KEY ON CONFLICT REPLACE, message TEXT, "
                    + "created_at INTEGER)",
            "CREATE TABLE JOB_BOOKING_HISTORY_TABLE ("
                    + "tour_id TEXT PRIMARY KEY, first_name TEXT, last_name TEXT, s_lat REAL, s_lng REAL, "
                    + "s_address TEXT, d_lat REAL, d_lng REAL, d_address TEXT, phone TEXT, email TEXT, "
                    + "date_time INTEGER, status TEXT, driver_id TEXT, passenger_id TEXT, "
                    + "user_trip_id TEXT, is_invoice TEXT, total TEXT, charges TEXT, invoice_data TEXT)",
            "CREATE TABLE STATE_TABLE ("
                    + "state_id INTEGER PRIMARY KEY, country_id INTEGER, state_name TEXT)",
            "CREATE TABLE CITY_TABLE ("
                    + "city_id INTEGER PRIMARY KEY, state_id INTEGER, country_id INTEGER, city_name TEXT, "
                    + "latitude REAL, longitude REAL)",
            // End-of-tour requests not yet accepted by the server
            "CREATE TABLE TOUR_END_TABLE (tour_id TEXT PRIMARY KEY, post_json TEXT)"
    };

    /**
     * Must name every table of CREATE_TABLES; a table left out survives an upgrade, and its CREATE
     * then fails because the table already exists.
     */
    private static final String[] TABLES = {"location_updates", "TOUR_TABLE", "FARE_DETAIL_TABLE",
            "TOUR_GPS_TABLE", "NOTIFICATION_TABLE", "JOB_BOOKING_HISTORY_TABLE", "STATE_TABLE",
            "CITY_TABLE", "TOUR_END_TABLE"};

    private static DbHelper sharedDbHelper;

    private final Context context;
    private int openCount;
    private SQLiteDatabase database;

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Makes the shared helper for the application of this context (again only if the application
     * changed).
     */
    public static synchronized void init(Context context) {
        // Falls back to the given context when it has no application context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The same application context keeps the same helper, so the open count and the connection
        // are shared.
        if (sharedDbHelper == null || sharedDbHelper.context != appContext) {
            sharedDbHelper = new DbHelper(appContext);
        }
    }

    /**
     * The shared helper; made from the application context if no screen has called init yet.
     */
    public static synchronized DbHelper sharedDbHelper() {
        if (sharedDbHelper == null) {
            // Relies on ApplicationController.onCreate having set the context; a null context here
            // fails in init.
            init(ApplicationController.getContext());
        }
        return sharedDbHelper;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Gets a fresh connection when no one holds one or it was closed elsewhere; the first
        // getWritableDatabase also creates or upgrades the schema.
        if (openCount == 0 || database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        // For example, two users open and the count is 2; the first close leaves 1 and the
        // connection open, and the second close shuts it.
        openCount++;
        return database;
    }

    public synchronized void closeDatabase() {
        // Extra closes stop at zero instead of going negative.
        if (openCount > 0) {
            openCount--;
        }
        if (openCount == 0 && database != null) {
            database.close();
            // Cleared so the next open asks for a new connection.
            database = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are made in array order; SQLiteOpenHelper runs this in a transaction, so a
        // failing statement leaves no table behind.
        for (String createTable : CREATE_TABLES) {
            db.execSQL(createTable);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
