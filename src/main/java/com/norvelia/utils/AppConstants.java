/*
 * Collects the app's shared string keys, status texts, user and vehicle codes, date patterns,
 * broadcast actions, request codes and numeric limits as interface constants. Every field is
 * implicitly public, static and final. Each String or primitive initializer here is a compile-time
 * constant, so the compiler copies the value into each class that reads it, and a changed value
 * reaches only classes that are recompiled. There is no state or behavior: classes either write
 * AppConstants.NAME or implement the interface to use the names unqualified.
 */
package com.norvelia.utils;

public interface AppConstants {

    /**
     * Stored with its leading plus sign, so it is already in international form when put in front
     * of a number's digits.
     */
    String DEFAULT_COUNTRY_CODE = "+91";
    int PASSWORD_LENGHT = 6;

    /**
     * Message Type
     */
    String TRIP_DATE_TIME = "tripDateTime";
    /**
     * As plain strings these compare case-sensitively with equals, so "success" would not match
     * SUCCESS_MSG.
     */
    String SUCCESS_MSG = "SUCCESS";
    String ERROR_TECHNICAL = "ERROR-TECHNICAL";
    String ERROR_MSG = "ERROR-BUSSINESS";

    /**
     * Message Status
     */
    String STATUS_PENDING = "pending";
    /**
     * Status texts mix lowercase words, spaces and an ampersand, and ABORTED alone starts with a
     * capital, so a value must match the exact text, spaces included, to equal one of these.
     */
    String STATUS_NEW = "new";
    String STATUS_ASSIGNED = "assigned";
    String STATUS_ACCEPTED = "accepted";
    String STATUS_STARTED = "started";
    String STATUS_ENDED = "ended";
    String STATUS_EXPIRED = "expired";
    String STATUS_CANCELLED_BY_PASSENGER = "cancelled by passenger";
    String STATUS_CANCELLED_BY_DRIVER = "cancelled by driver";
    String STATUS_IN_PROGRESS = "inprogress";
    String STATUS_WAITING = "arrived & waiting";
    String STATUS_PASSENGER_UNAVALIABLE = "passenger unavailable";
    String ABORTED = "Aborted";
    String PENDING_PAYMENT = "pending payment";
    /**
     * EXPIRED holds the same text as STATUS_EXPIRED, so either constant matches the same value.
     */
    String EXPIRED = "expired";
    String RL_NEW = "rl-new";
    String RL_ASSIGNED = "rl-assigned";
    String RL_ACCEPTED = "rl-accepted";
    String RL_REASSIGNED = "rl-reassigned";

    /**
     * Types of users
     */
    String DRIVER = "6";
    /**
     * User type codes are strings, not numbers; PASSENGER shares the text "5" with
     * VEHICLE_TYPE_ONE, so a value alone does not show which kind of code it is.
     */
    String PASSENGER = "5";
    String ANDROID = "android";
    String BUSINESS_OWNER_ROLE = "business owner";
    String OPERATOR_ROLE = "operator";
    /**
     * Ride Types
     */
    String RENTAL_INTERCITY = "0";
    String RENTAL_OUTSTATION = "1";

    /**
     * Vehicle Types
     */
    String VEHICLE_TYPE_ONE = "5";
    String VEHICLE_TYPE_TWO = "2";
    String VEHICLE_TYPE_THREE = "3";
    String VEHICLE_TYPE_FOUR = "4";
    String VEHICLE_TYPE_FIVE = "1";
    String VEHICLE_TYPE_SIX = "6";

    String DRIVER_WITH_AUTO_TRANSMISSION_CAR = "1";
    String DRIVER_WITH_NON_AUTO_TRANSMISSION_CAR = "2";

    /**
     * App Versions for Drivers and Passengers
     */
    float DRIVER_APP_VERSION = 1.13f;
    /**
     * As floats these compare numerically, so 1.13f is greater than 1.08f, but a version written
     * as 1.2 would also count as greater than 1.13.
     */
    float PASSENGER_APP_VERSION = 1.08f;

    /**
     * Static Values
     */

    String SYMBOL_MINUS = "-";
    String SYMBOL_PLUS = "+";

    /**
     * IDs and Keys
     */
    String BADGE_COUNT = "badge_count";
    String SOCKET_STATUS = "SOCKET_BROADCAST_STATUS";

    String PROFILE_IMAGE = "profile_image";
    String USER_TOUR_ID = "userTourId";
    String USER_TOUR_JSON = "userTourJson";
    String ACCURACY = "ACCURACY";
    String TRANSACTION_TYPE_CREDIT = "CREDIT";
    String TRANSACTION_TYPE_DEBIT = "DEBIT";
    /**
     * The CREDIT and DEBIT statuses hold the same text as the transaction type constants, so one
     * value matches both.
     */
    String TRANSACTION_STATUS_CREDIT = "CREDIT";
    String TRANSACTION_STATUS_DEBIT = "DEBIT";
    String TRANSACTION_STATUS_APPROVED = "APPROVED";
    String TRANSACTION_STATUS_REJECTED = "REJECTED";
    String TRANSACTION_STATUS_HOLD = "HOLD";
    String TRANSACTION_STATUS_TRANSFERRED = "TRANSFERRED";
    String IS_ONLINE = "IS_ONLINE";
    String IS_OFFLINE = "IS_OFFLINE";
    String CURRENT_EMERGENCY_CONTACT_COUNT = "EMERGENCY_CONTACT_COUNT";


    /**
     * Together these two values form one default point, so change them as a pair.
     */
    double DEFAULT_LATTITUDE = 17.424775;
    double DEFAULT_LONGITUDE = 78.449299;
    String TERMS_AND_CONDITION = "TERMS_AND_CONDITION";
    String ADD = "ADD";
    String UPDATE = "UPDATE";
    String ABOUT_US = "ABOUT_US";
    String PRIVACY_POLICY = "PRIVACY_POLICY";
    String REFUND_POLICY = "REFUND_POLICY";
    String CANCEL_JOB_BY_PASSENGER_NOTIFICATION = "CANCEL_JOB_BY_PASSENGER_NOTIFICATION";
    String CASH_COLLECTED = "CASH_COLLECTED";
    String CASH_NOT_RECEIVED = "CASH_NOT_RECEIVED";
    /**
     * Android's media scanner skips any folder holding a file with this name, which keeps its
     * images out of gallery apps.
     */
    String NOMEDIA_FILE = ".nomedia";
    String NEW_RIDE_LATER_JOB_NOTIFICATION = "NEW_RIDE_LATER_JOB_NOTIFICATION";
    String NEW_JOB_NOTIFICATION = "NEW_JOB_NOTIFICATION";
    /**
     * ISO 639-1 language code, the form Locale.getLanguage() returns.
     */
    String ARABIC_LOCALE_CONSTANT = "ar";
    String PASSENGER_CURRENT_BOOKING_JSON = "PASSENGER_CURRENT_BOOKING_JSON";
    String END_TRIP_JSON = "END_TRIP_JSON";
    String TRIP_STATUS = "trip_status";
    String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    String NOTIFICATION_TYPE_NEW_JOB = "MB_NEW_JOB";
    String NOTIFICATION_TYPE_GENERAL = "GENERAL";

    int NOTIFICATION_COUNT_DRIVER_POSITION = 6;
    int NOTIFICATION_COUNT_POSITION = 7;
    int MAX_NOTIFICATION_COUNT_TO_DISPLAY = 99;
    String MY_BOOKING_HISTORY = "MY_BOOKING_HISTORY";
    String CURRENT_BOOKING = "CURRENT_BOOKING";
    String SCREEN_NAME = "SCREEN_NAME";
    int AIRPORT_FARE_STATUS_CODE = 203;
    int PENDING_PAYMENT_STATUS_CODE = 202;
    int VALID_ACCURACY_THRESHOLD = 20;
    int VALID_MAX_SPEED_THRESHOLD = 70;
    double VALID_DISTANCE_THRESHOLD = 0.028;
    String AIRPORT_FARE = "AIRPORT_FARE";

    /**
     * In SimpleDateFormat letters, hh is the 12-hour clock and aa the AM or PM marker, while
     * RIDE_LATER_DATE_FORMAT uses HH, the 24-hour clock, with no marker.
     */
    String DATE_FORMAT = "dd/MM/yyyy, hh:mm aa";
    String SHORT_DATE_FORMAT = "hh:mm aa";
    /**
     * Equal to 24 × 60 × 60 × 1000. It is declared long so that a product such as days times this
     * value is computed in long; in int, 25 days (2160000000) would already overflow.
     */
    long ONE_DAY_MILLISECONDS = 86400000;
    /**
     * The trailing space is part of each of these patterns, so every formatted string ends with a
     * space.
     */
    String DAILY_DATE_FORMAT = "MMMM d, yyyy ";
    String WEEKLY_DATE_FORMAT = "MMMM dst, yyyy ";
    String MONTHLY_DATE_FORMAT = "MMMM, yyyy ";
    String SUMMARY_DAILY = "DAY";
    String SUMMARY_WEEKLY = "WEEK";
    String SUMMARY_MONTHLY = "MONTH";
    String RIDE_LATER_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";
    int STARTING_YEAR = 2016;

    String IS_TO_NOTIFICATION = "IS_TO_NOTIFICATION";
    String IS_FROM_FARE_CALCULATOR = "IS_FROM_FARE_CALCULATOR";
    String FARE_BREAKDOWN = "FareBreakdown";
    String CARD_PAYMENT_SUCESSFULL = "card_payment_sucessfull";

    /**
     * Http Methods
     */
    int GET_METHOD = 0;
    int POST_METHOD = 1;
    int PUT_METHOD = 2;
    int DELETE_METHOD = 3;

    int MENU_EMERGENCY_POSITION = 5;

    /**
     * Intent Keys
     */
    String IS_FOREGROUND_NOTIFICATION = "IS_FOREGROUND_NOTIFICATION";
    String LATITUDE = "latitude";
    String LONGITUDE = "longitude";
    /**
     * The request and result codes in this file, namely 1020, 1121, 1234, 1235, 4328, 5453, 8080,
     * 9090, 9292, 12346 and 22222, all differ from one another, so a returned result can be told
     * apart by its code; a new code should reuse none of them.
     */
    int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1020;
    int FAV_LOCATION_REQUEST_CODE = 1121;
    int RESULT_GET_DESTINATION = 1234;
    int RESULT_BOOKING_SUCCESS = 4328;
    int RESULT_GET_DESTINATION_FARE_CALCULATOR = 1235;

    String IS_FROM_INVOICE = "IS_FROM_INVOICE";
    String IS_JOB_STARTED = "IS_JOB_STARTED";
    String IS_DESTINATION = "IS_DESTINATION";
    String ADDRESS = "ADDRESS";
    String TRIP_INVOICE_DATA = "TRIP_INVOICE_DATA";
    String TELECALLER_SUPPORT_CONTACT = "+911234567890";
    String LOCATION_TIME = "location_time";
    String PICKUP_LATITUDE = "pickup_latitude";
    String PICKUP_LONGITUDE = "pickup_longitude";
    String PICKUP_PLACE = "pickup_place";
    String S_LAT = "S_LAT";
    String S_LNG = "S_LNG";
    String D_LAT = "D_LAT";
    String D_LNG = "D_LNG";
    String PASSENGER_FIRST_NAME = "PASSENGER_FIRST_NAME";
    String PASSENGER_LAST_NAME = "PASSENGER_LAST_NAME";

    String FONT_TYPE_VARELA_REGULAR = "Varela-Regular.ttf";
    String FONT_TYPE_VARELA_ROUND = "VarelaRound-Regular.ttf";
    /**
     * An intent filter matches an action by its exact string, so changing any of these values
     * stops delivery between sender and receiver unless both use the new text.
     */
    String LOCATION_BROADCAST = "com.example.passengers.LocationBroadcast";
    String DRIVER_ONLINE_BROADCAST = "com.example.passengers.DriverOnlineBroadcast";
    String GPS_STATUS_CHANGE_BROADCAST = "com.example.passengers.GpsStatusChangingBroadcast";
    String GPS_STATUS_TRACKING_BROADCAST = "com.example.passengers.GpsStatusTrackingBroadcast";
    String TAG_CREDITS = "CreditsCall";
    String REQUEST_PROCESS_BROADCAST = "com.example.passengers.RequestProcessBroadcastReceiver";
    String NEW_JOB_BROADCAST = "com.example.passengers.NewJobBroadCast";
    String DRIVER_VALID_LOCATION_BROADCAST = "com.example.passengers.DriverValidLocationBroadcast";
    String CREDIT_UPDATE_BROADCAST = "com.example.passengers.CreditUpdateBrodcast";
    String BADGE_COUNT_BROADCAST = "com.example.passengers.BadgeCountBroadcast";
    String SOCKET_STATUS_BROADCAST = "com.example.passengers.SocketStatusBroadcast";
    String PASSENGER_CURRENT_BOOKING_BROADCAST = "com.example.passengers.PassengerCurrentBookingBrodcast";
    String FCM_TOKEN_REFRESH = "fcmTokenRefresh";
    String FCM_TOKEN_VALUE = "fcmTokenValue";
    String FCM_TAG = "PushToken";
    String ACTION_MSG_ENCASH = "ENCASH";
    String ADVANCE_BOOKING_BROADCAST = "com.example.passengers.AdvanceBookingBroadcast";
    String IS_PASSENGER = "IS_PASSENGER";
    String CONTACT_ADDED = "CONTACT_ADDED";
    String CANCEL_JOB_BROADCAST = "com.example.passengers.CancelJobBroadcast";
    String PASSENGER_PROFILE_UPDATE_BROADCAST = "com.example.passengers.UserProfieUpdateBroadcastReceiver";
    String DRIVER_DELETE_BROADCAST = "DRIVER_DELETE_BROADCAST";

    /**
     * Result Codes
     */
    int EMERGENCY_CONTACT_MAX_COUNT = 2;
    int PAYMENT_PROCESS_RESULT = 9090;
    int RATE_TRIP_PROCESS = 9292;
    int PASSENGER_LOCATION_UPDATE_INTERVAL = 10000;
    int DRIVER_LOCATION_UPDATE_INTERVAL = 10000;
    int LIVE_TRIP_DISTANCE_UPDATE_INTERVAL = 10000;

    int MAX_PHONE_NUMBER = 6;
    int CONTACT_SUCCESS = 12346;
    int CUSTOM_KEYBOARD_NUMBER_INPUT = 5453;
    int LOW_CREDIT_UPDATE = 22222;
    int RIDE_LATER_BOOKING = 8080;

    /**
     * Payments
     */
    String TOUR_MODEL = "TOUR_MODEL";
    String TOUR_ID = "tourId";
    /**
     * Payment methods are int codes 1 to 3; CARD is a separate string and never equals the int
     * PAYMENT_CARD.
     */
    int PAYMENT_CASH = 1;
    int PAYMENT_CARD = 2;
    int PAYMENT_WALLET = 3;
    String CARD = "CARD";
    String CCAVENUE_MERCHANT_ID = "YOUR_CCAVENUE_MERCHANT_ID";




}
