package com.norvelia.networking;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One request for ApiCallAsyncTask (URL, query parameters, headers and JSON body) plus every
 * address the app talks to. All addresses are built from the back-end base given by the system
 * property "norvelia.server" and the socket address given by "norvelia.socket".
 */
public class AbstractApiModel {

    /** Back-end base, e.g. "http://127.0.0.1:8089/" (always ends with "/"). */
    public static final String SERVER_BASE_IP = withSlash(System.getProperty("norvelia.server", "http://127.0.0.1:8089"));
    /** Folder of the app on the back end; photo paths sent by the server are relative to SERVER_BASE_URL. */
    public static final String SERVER_BASE_PROJECT_NAME = "norvelia/";
    public static final String SERVER_BASE_URL = SERVER_BASE_IP + SERVER_BASE_PROJECT_NAME;
    public static final String SERVER_BASE_API_URL = SERVER_BASE_URL + "api/";

    /** Google web services (places, geocode, directions, distance matrix) keep Google's path shape here. */
    public static final String GOOGLE_API_BASE_URL = SERVER_BASE_IP + "maps/api/";
    /**
     * Joined into the Google addresses below when the class loads, so changing it afterwards has
     * no effect on them.
     */
    public static final String PLACE_API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";

    /** Socket server of the drivers' job messages. */
    public static final String SOCKET_URL = System.getProperty("norvelia.socket", "ws://127.0.0.1:9092/websocket");

    // Headers
    public static final String X_API_KEY = "X-Api-Key";
    public static final String X_LANGUAGE_CODE = "X-Language-Code";
    public static final String X_VENDOR_ID = "X-Vendor-Id";
    public static final String CONTENT_TYPE = "Content-Type";
    /**
     * The Content-Type value for the JSON bodies.
     */
    public static final String APPLICATION_JSON = "application/json";
    public static final String VENDOR_ID = "1";

    // Account
    public static final String LOGIN_URL = "login";
    /**
     * Relative names start without "/" because the base already ends with one. Names ending in "/"
     * take an id or flag right after.
     */
    public static final String LOGOUT_URL = "logout";
    public static final String SIGNUP_URL = "signup";
    public static final String FORGOT_PASSWORD_URL = "forgot-password";
    public static final String CHANGE_PASSWORD_URL = "user/change-password";
    public static final String GET_USER_DETAILS_URL = "user/details";
    /**
     * The profile is updated on a different path for each role.
     */
    public static final String UPDATE_USER_DETAILS_URL = "passenger/profile";
    public static final String UPDATE_DRIVER_DETAILS_URL = "driver/profile";
    public static final String NUMBER_VERIFICATION_URL = "user/verify-phone";
    public static final String RESEND_VERIFICATION_CODE_URL = "user/resend-verification-code";
    /** Ends with an open query key: the number follows, then "&phoneNoCode=". */
    public static final String UPDATE_PHONE_NUMBER = "user/phone-number?phoneNo=";
    /**
     * Ends with "/": a value is appended as the last path segment.
     */
    public static final String PUSH_NOTIFICATION_URL = "user/push-notification/";
    public static final String CREDIT_BALANCE_URL = "user/credit-balance";
    public static final String DEVICE_REGISTRATION_URL = "device/register";
    public static final String PASSENGER_VERSION_API_URL = "version/passenger";
    public static final String DRIVER_VERSION_API_URL = "version/driver";

    // Pages and lists
    public static final String PRIVACY_POLICY_URL = "pages/privacy-policy";
    public static final String ABOUT_US_URL = "pages/about-us";
    public static final String REFUND_POLICY_URL = "pages/refund-policy";
    public static final String TERMS_CONDITION_URL = "pages/terms";
    public static final String STATES_URL = "states";
    public static final String CITIES_URL = "cities";
    public static final String ADMIN_PLACE_URL = "admin-places";
    public static final String CAR_FARE_URL = "car-types/fares";

    // Notifications
    public static final String NOTIFICATION_HISTORY_URL = "notifications";
    public static final String BADGE_COUNT_URL = "notifications/badge-count";
    public static final String RESET_NOTIFICATION_COUNT_URL = "notifications/badge-count/reset";

    // Passenger bookings
    public static final String BOOK_A_CAR_URL = "passenger/book-now";
    public static final String BOOK_CAR_LATER_URL = "passenger/book-later";
    public static final String PREBOOKING_API_URL = "passenger/pre-booking";
    public static final String ESTIMATE_FARE_URL = "passenger/estimate-fare";
    public static final String PROMO_CODE_URL = "passenger/promo-code";
    public static final String NEARBY_CARS_URL = "passenger/nearby-cars";
    public static final String NEARBY_CARS_RENTAL_URL = "passenger/nearby-cars/rental";
    /**
     * Takes a value after the "/", unlike RENTAL_MIN_MAX_TIME_URL.
     */
    public static final String MIN_MAX_TIME_URL = "passenger/booking-time-window/";
    public static final String RENTAL_MIN_MAX_TIME_URL = "passenger/rental-time-window";
    public static final String GET_RENTAL_PACKAGE_URL = "passenger/rental-packages/";
    public static final String USER_HISTORY_URL = "passenger/bookings/";
    public static final String PASSENGER_BOOKING_STATUS_URL = "passenger/booking-status";
    public static final String DRIVER_CURRENT_LOCATION = "passenger/driver-location";
    public static final String PASSENGER_LOCATION_UPDATE_URL = "passenger/location";
    public static final String CANCEL_TRIP_PASSENGER_URL = "passenger/tours/cancel/";
    public static final String EXPIRE_TRIP_PASSENGER_URL = "passenger/tours/expire/";
    public static final String CANCEL_RIDE_LATER_PASSENGER_URL = "passenger/advance-bookings/cancel/";
    public static final String CANCELLATION_CHARGES_PASSENGER_URL = "passenger/cancellation-charges";
    public static final String PASSENGER_RATING_URL = "passenger/rate-driver";
    public static final String MARK_DRIVER_FAV_URL = "passenger/favourite-drivers/";
    public static final String FAV_DRIVER_LIST_URL = "passenger/favourite-driver-list/";
    public static final String GET_FAV_LOCATIONS_URL = "passenger/favourite-locations/";
    /**
     * MARK_LOCATION_FAV_URL and ADD_FAVOURITE_LOCATION share one path, so changing it moves both.
     */
    public static final String MARK_LOCATION_FAV_URL = "passenger/favourite-locations";
    public static final String ADD_FAVOURITE_LOCATION = "passenger/favourite-locations";
    /**
     * The three emergency-contact names share one path, so changing it moves all three.
     */
    public static final String EMERGENCY_DETAILS_URL = "passenger/emergency-contacts";
    public static final String ADD_EMERGENCY_CONTACT_URL = "passenger/emergency-contacts";
    public static final String DELETE_EMERGENCY_CONTACT_URL = "passenger/emergency-contacts";
    public static final String SEND_SMS_URL = "passenger/emergency-sms";
    public static final String PAYMENT_PENDING_URL = "passenger/pending-payment";

    // Tours (both roles)
    public static final String GET_TRIP_INVOICE_URL = "tours/invoice/";
    public static final String GET_LIVE_TRIP_FARE_URL = "tours/live-fare";

    // Driver
    public static final String DRIVER_DUTY_STATUS = "driver/duty/";
    public static final String CURRENT_JOBS_URL = "driver/current-job";
    public static final String ACCEPT_TOUR_URL = "driver/tours/accept/";
    public static final String ACKNOWLEDGE_TOUR_URL = "driver/tours/acknowledge/";
    public static final String START_TOUR_URL = "driver/tours/start/";
    public static final String WAITING_TOUR_URL = "driver/tours/waiting/";
    public static final String CANCEL_TOUR_URL = "driver/tours/cancel/";
    public static final String PASSENGER_UNAVAILABLE_URL = "driver/tours/passenger-unavailable/";
    /**
     * No trailing "/", unlike the tour paths around it. An id appended directly would merge into
     * the last segment.
     */
    public static final String END_TOUR_URL = "driver/tours/end";
    public static final String UPDATE_LIVE_DISTANCE_URL = "driver/tours/live-distance";
    public static final String CANCEL_TRIP_DRIVER_URL = "driver/bookings/cancel/";
    public static final String USER_DRIVER_HISTORY_URL = "driver/jobs/";
    public static final String ADVANCE_BOOKING_HISTORY_URL = "driver/advance-bookings/";
    public static final String ACCEPT_RIDE_LATER_DRIVER_URL = "driver/advance-bookings/accept/";
    public static final String CANCEL_RIDE_LATER_DRIVER_URL = "driver/advance-bookings/cancel/";
    public static final String DRIVER_RATING_URL = "driver/rate-passenger";
    public static final String DRIVER_LOCATION_UPDATE_URL = "driver/location";
    public static final String DRIVER_CAR_TYPE = "driver/car";
    public static final String DASHBOARD_SUMMARY_URL = "driver/dashboard-summary";
    public static final String DRIVER_REFERRAL_DETAILS_URL = "driver/referrals";
    public static final String DRIVER_ACCOUNT_ENCASH_URL = "driver/account/encash";
    /** Ends with an open query key: the page start follows, then "&length=10". */
    public static final String DRIVER_ACCOUNT_DETAILS_URL = "driver/account/logs?start=";

    // Files (after SERVER_BASE_IP)
    public static final String USER_IMAGE_UPLOAD = SERVER_BASE_PROJECT_NAME + "api/upload/profile-image";
    public static final String CSV_UPLOAD_URL = SERVER_BASE_PROJECT_NAME + "api/upload/tour-csv";
    public static final String CSV_DOWNLOAD_URL = SERVER_BASE_PROJECT_NAME + "files/tour-csv/";

    // Payment gateway (complete addresses)
    public static final String CCAVENUE_RSA_KEY_URL = SERVER_BASE_URL + "payment/rsa-key";
    /**
     * Complete addresses, because SERVER_BASE_URL is already joined in.
     */
    public static final String CCAVENUE_REDIRECTION_URL = SERVER_BASE_URL + "payment/response";
    /**
     * Relative, unlike the two names above: it needs a base before use, and the transaction id
     * follows the "/".
     */
    public static final String CCAVENUE_TRANSACTION_STATUS_URL = "payment/transaction-status/";

    // Google web services (complete addresses; parameters follow)
    public static final String MAP_PLACE_SUGGESSION_API = GOOGLE_API_BASE_URL + "place/autocomplete/json?key=" + PLACE_API_KEY;
    /**
     * Already holds a query, so ApiCallAsyncTask appends further parameters with "&".
     */
    public static final String MAP_GEOCODE_API_URL = GOOGLE_API_BASE_URL + "geocode/json?key=" + PLACE_API_KEY;
    /** The place id follows, then the key parameter. */
    public static final String MAP_GEOCODE_PLACEID_API_URL = GOOGLE_API_BASE_URL + "geocode/json?place_id=";

    /**
     * The complete address that ApiCallAsyncTask opens. Relative names must be joined to a base
     * first.
     */
    private String requestUrl;
    /**
     * Sent only with POST and PUT. Null sends an empty body.
     */
    private String postJsonString;
    /**
     * Entries with a null key or value are skipped when sending. setHeader replaces the whole list
     * and must not be given null, since the request loop reads it without a check.
     */
    private ArrayList<HeaderData> header = new ArrayList<HeaderData>();
    /** Query parameters in the order they were set; values go into the URL as given (not encoded). */
    private LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

    private static String withSlash(String base) {
        return base.endsWith("/") ? base : base + "/";
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getPostJsonString() {
        return postJsonString;
    }

    public void setPostJsonString(String postJsonString) {
        this.postJsonString = postJsonString;
    }

    public ArrayList<HeaderData> getHeader() {
        return header;
    }

    public void setHeader(ArrayList<HeaderData> header) {
        this.header = header;
    }

    public LinkedHashMap<String, Object> getParams() {
        return params;
    }

    /**
     * Setting a key again keeps its first position but takes the new value. A null value leaves
     * the parameter out of the URL.
     */
    public void setParam(String key, Object value) {
        params.put(key, value);
    }
}
