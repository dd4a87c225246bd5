/*
 * Persists user, session, payment, trip, notification-timing and fare-calculator values as
 * key/value entries through one AppPreference object obtained in the constructor. Each value has a
 * private key constant and a getter/setter pair that passes straight through to the matching typed
 * get or put call and supplies a fixed default on reads. Getters read the store on every call
 * rather than keeping values in this class. clearAllData wipes the store but keeps two keys, and
 * clearPreferencesFareCalculator blanks only the three pick-up entries.
 */
package com.norvelia.utils;

import android.app.Activity;
import android.content.Context;

public class AppPreferenceManager {

    /**
     * These strings are the stored key names; changing one makes any data already saved under the
     * old name unreachable through this class.
     */
    private static final String USER_ROLE = "USER_ROLE";
    private static final String USER_ID = "USER_ID";
    private static final String FIRST_NAME = "FIRST_NAME";
    private static final String EMAIL = "EMAIL";
    private static final String LAST_NAME = "LAST_NAME";
    private static final String MOBILE = "MOBILE";

    private static final String CREDIT_CARD_NO = "CREDIT_CARD_NO";
    private static final String SESSION_KEY = "SESSION_KEY";
    private static final String CREDIT_BALANCE = "CREDIT_BALANCE";
    private static final String TRIP_DISTANCE = "TRIP_DISTANCE";
    private static final String IS_CARD_AVAILABLE = "IS_CARD_AVAILABLE";
    private static final String SOUND_LEVEL = "SOUND_LEVEL";
    private static final String TOUR_ID = "TOUR_ID";
    private static final String CREDIT_DETAILS_DATA = "CREDIT_DETAILS_DATA";
    private static final String CAR_DETAILS_DATA = "CAR_DETAILS_DATA";
    private static final String CAR_TYPE_DATA = "CAR_TYPE_DATA";
    private static final String NOTIFICATION_SENT = "NOTIFICATION_SENT";
    private static final String DRIVER_ON_DUTY_STATUS = "DRIVER_ON_DUTY_STATUS";
    private static final String IS_LOW_CREDIT_PROCESS = "IS_LOW_CREDIT_PROCESS";
    private static final String IS_CREDIT_LOW = "IS_CREDIT_LOW";
    private static final String USER_DATA = "USER_DATA";
    private static final String USER_IMAGE_URL = "USER_IMAGE_URL";
    private static final String TIP_VALUE = "TIP_VALUE";
    private static final String NOTIFICATION_LIST_API_CALL_TIME = "NOTIFICATION_LIST_API_CALL_TIME";
    private static final String JOB_HISTORY_LIST_API_CALL_TIME = "JOB_HISTORY_LIST_API_CALL_TIME";
    private static final String TOUR_HISTORY_AFTER_TIME = "TOUR_HISTORY_AFTER_TIME";
    private static final String NEW_JOB_TIME = "NEW_JOB_TIME";
    private static final String CARD_TYPE = "CARD_TYPE";
    private static final String FORMATED_CARD_NUMBER = "FORMATED_CARD_NUMBER";
    private static final String EMERGENCY_CONTACT = "EMERGENCY_CONTACT";
    private static final String ESTIMATED_CHARGES = "ESTIMATED_CHARGES";
    private static final String IS_FROM_FARE_CALCULATOR_PERMISSION = "IS_FROM_FARE_CALCULATOR_PERMISSION";
    private static final String PHONE_CODE = "PHONE_CODE";
    private static final String PICK_UP_ADDRESS = "PICK_UP_ADDRESS";
    private static final String PICK_UP_LATITUDE_FARE_CALCULATOR = "PICK_UP_LATITUDE_FARE_CALCULATOR";
    private static final String PICK_UP_LONGITUDE_FARE_CALCULATOR = "PICK_UP_LONGITUDE_FARE_CALCULATOR";

    private String emergencyContactData;

    /**
     * Store handle used by every accessor; set once by either constructor and never replaced.
     */
    private final AppPreference appPreference;
    /**
     * Both constructors hand their argument to AppPreference.getAppPreferences; an Activity
     * argument binds to this overload because it is the more specific type.
     */
    public AppPreferenceManager(Activity activity){
        appPreference = AppPreference.getAppPreferences(activity);
    }

    public AppPreferenceManager(Context context){
        appPreference=AppPreference.getAppPreferences(context);
    }


    /**
     * Returns 0.5f until setSoundLevel has stored a value.
     */
    public float getSoundLevel() {
        return appPreference.getFloat(SOUND_LEVEL,0.5f);
    }

    public void setSoundLevel(float soundLevel) {
        appPreference.putFloat(SOUND_LEVEL, soundLevel);
    }

    /**
     * An absent session key reads as an empty string, not null, so a null check alone does not
     * detect the unset case.
     */
    public String getSessionKey() {
        return appPreference.getString(SESSION_KEY, "");
    }

    public void setSessionKey(String session_key) {
        appPreference.putString(SESSION_KEY, session_key);
    }

    /**
     * The balance is kept as text, so any numeric parsing is left to the caller; an unset balance
     * comes back empty, which Double.parseDouble would reject.
     */
    public String getCreditBalance() {
        return appPreference.getString(CREDIT_BALANCE, "");
    }

    public void setCreditBalance(String balance) {
        appPreference.putString(CREDIT_BALANCE, balance);
    }

    public String getTripDistance() {
        return appPreference.getString(TRIP_DISTANCE, "");
    }

    public void setTripDistance(String distance) {
            appPreference.putString(TRIP_DISTANCE, distance);
    }

    /**
     * Defaults to false, so an absent entry reads as no card available.
     */
    public boolean getIsCardAvailable() {
        return appPreference.getBoolean(IS_CARD_AVAILABLE, false);
    }

    public void setIsCardAvailable(boolean status) {
        appPreference.putBoolean(IS_CARD_AVAILABLE, status);
    }

    public String getTourId() {
        return appPreference.getString(TOUR_ID, "");
    }

    public void setTourId(String tourId) {
        appPreference.putString(TOUR_ID, tourId);
    }

    public String getUserRole() {
        return appPreference.getString(USER_ROLE, "");
    }

    public void setUserRole(String user_role) {
        appPreference.putString(USER_ROLE, user_role);
    }

    public String getUserId() {
        return appPreference.getString(USER_ID, "");
    }

    public void setUserId(String user_id) {
        appPreference.putString(USER_ID, user_id);
    }

    public String getFirstName() {
        return appPreference.getString(FIRST_NAME, "");
    }

    public void setFirstName(String first_name) {
        appPreference.putString(FIRST_NAME, first_name);
    }

    public String getEmail() {
        return appPreference.getString(EMAIL, "");
    }

    public void setEmail(String email) {
        appPreference.putString(EMAIL, email);
    }

    public String getLastName() {
        return appPreference.getString(LAST_NAME, "");
    }

    public void setLastName(String last_name) {
        appPreference.putString(LAST_NAME, last_name);
    }

    public String getMobile() {
        return appPreference.getString(MOBILE, "");
    }

    public void setMobile(String mobile) {
        appPreference.putString(MOBILE, mobile);
    }

    public String getCreditCardNo() {
        return appPreference.getString(CREDIT_CARD_NO, "");
    }

    public void setCreditCardNo(String creditCardNo) {
        appPreference.putString(CREDIT_CARD_NO, creditCardNo);
    }



    public  void clearAllData(){
        // Read the two keys that must survive before clearing, because afterwards they would only
        // return their defaults; neither key is among this class's constants, so other code must
        // use these literal names.
        int version = appPreference.getInt("appVersion",0);
        String regId = appPreference.getString("registration_id","");
        appPreference.clearAllPreferences();
        // Write them back after the clear; if they were absent beforehand, this stores 0 and an
        // empty string, so the keys are present afterwards with those values.
        appPreference.putInt("appVersion",version);
        appPreference.putString("registration_id",regId);
    }

    /**
     * These three data entries hold whatever string the caller passes to the setter; this class
     * neither parses nor checks it, and an unset entry reads as an empty string.
     */
    public String getCreditDetailsData() {
        return appPreference.getString(CREDIT_DETAILS_DATA, "");
    }

    public void setCreditDetailsData(String json) {
        appPreference.putString(CREDIT_DETAILS_DATA, json);
    }

    public String getCarDetailsData() {
        return appPreference.getString(CAR_DETAILS_DATA, "");
    }

    public void setCarDetailsData(String json) {
        appPreference.putString(CAR_DETAILS_DATA, json);
    }

    public String getCarTypeData() {
        return appPreference.getString(CAR_TYPE_DATA, "");
    }

    public void setCarTypeData(String json) {
        appPreference.putString(CAR_TYPE_DATA, json);
    }

    /**
     * Stored as a String rather than a boolean, and an absent entry reads as the text "true"
     * rather than an empty string.
     */
    public String getNotificationSent() {
        return appPreference.getString(NOTIFICATION_SENT, "true");
    }

    public void setNotificationSent(String notificationSent) {
        appPreference.putString(NOTIFICATION_SENT, notificationSent);
    }

    public boolean getDriverOnDutyStatus() {
        return appPreference.getBoolean(DRIVER_ON_DUTY_STATUS, false);
    }

    public void setDriverOnDutyStatus(boolean status) {
        appPreference.putBoolean(DRIVER_ON_DUTY_STATUS, status);
    }

    /**
     * Backed by the IS_LOW_CREDIT_PROCESS key, which is a separate entry from IS_CREDIT_LOW read
     * by getLowCreditStatus; both default to false.
     */
    public boolean getIsLowCreditUpdate() {
        return appPreference.getBoolean(IS_LOW_CREDIT_PROCESS, false);
    }
    public void setIsLowCreditUpdate(boolean status) {
        appPreference.putBoolean(IS_LOW_CREDIT_PROCESS, status);
    }

    public boolean getLowCreditStatus() {
        return appPreference.getBoolean(IS_CREDIT_LOW,false);
    }
    public void setLowCreditStatus(boolean status) {
        appPreference.putBoolean(IS_CREDIT_LOW,status);
    }

    public void setUserData(String json) {
        appPreference.putString(USER_DATA,json);
    }

    /**
     * The default here is null rather than "", so callers must null-check before using the result;
     * getUserImageUrl behaves the same way.
     */
    public String getUserData(){
        return appPreference.getString(USER_DATA,null);
    }

    public void setUserImageUrl(String imageUrl){
        appPreference.putString(USER_IMAGE_URL,imageUrl);
    }

    public String getUserImageUrl(){
        return appPreference.getString(USER_IMAGE_URL,null);
    }

    /**
     * An absent tip reads as the text "20".
     */
    public String getTipValue() {
       return appPreference.getString(TIP_VALUE,"20");
    }

    public void setTipValue(String tip_value) {
         appPreference.putString(TIP_VALUE,tip_value);
    }

    /**
     * Boxes the primitive read into a Long, with 0 when no call time has been recorded;
     * getHistoryListApiCallTime does the same, while getNewJobTime returns a primitive long.
     */
    public Long getNotificationListApiCallTime() {
        return appPreference.getLong(NOTIFICATION_LIST_API_CALL_TIME,0);
    }

    public void setNotificationListApiCallTime(long time) {
        appPreference.putLong(NOTIFICATION_LIST_API_CALL_TIME,time);
    }

    public Long getHistoryListApiCallTime() {
        return appPreference.getLong(JOB_HISTORY_LIST_API_CALL_TIME,0);
    }

    public void setHistoryListApiCallTime(long time) {
        appPreference.putLong(JOB_HISTORY_LIST_API_CALL_TIME,time);
    }

    /**
     * Kept as a String whose default is "0", unlike the long-typed time entries around it.
     */
    public String getAfterTime() {
        return appPreference.getString(TOUR_HISTORY_AFTER_TIME,"0");
    }

    public void setAfterTime(String afterTime) {
        appPreference.putString(TOUR_HISTORY_AFTER_TIME,afterTime);
    }

    public long getNewJobTime() {
        return appPreference.getLong(NEW_JOB_TIME,0);
    }

    public void setNewJobTime(long newJobTime) {
        appPreference.putLong(NEW_JOB_TIME,newJobTime);
    }

    public String getCardType() {
        return appPreference.getString(CARD_TYPE,"");
    }

    public void setCardType(String cardType) {
        appPreference.putString(CARD_TYPE,cardType);
    }

    public String getFormattedCardNumber() {
        return appPreference.getString(FORMATED_CARD_NUMBER,"");
    }

    public void setFormattedCardNumber(String formattedCardNumber) {
        appPreference.putString(FORMATED_CARD_NUMBER,formattedCardNumber);
    }

    public String getEmergencyContactData() {
        return appPreference.getString(EMERGENCY_CONTACT,"");
    }

    public void setEmergencyContactData(String emergencyContactData) {
        appPreference.putString(EMERGENCY_CONTACT,emergencyContactData);
    }

    public String getPhoneCode(){
        return appPreference.getString(PHONE_CODE,"");
    }

    public void setPhoneCode(String phoneCode){appPreference.putString(PHONE_CODE,phoneCode);}

    /**
     * Estimated charges are stored as text, and an absent entry reads as an empty string.
     */
    public void setEstimatedCharges(String balance) {
        appPreference.putString(ESTIMATED_CHARGES, balance);
    }

    public String getEstimatedCharges() {
        return appPreference.getString(ESTIMATED_CHARGES, "");
    }

    /**
     * Defaults to false when never set.
     */
    public void setIsFromFareCalculatorPermission(boolean flag) {
        appPreference.putBoolean(IS_FROM_FARE_CALCULATOR_PERMISSION, flag);
    }

    public boolean getIsFromFareCalculatorPermission() {
        return appPreference.getBoolean(IS_FROM_FARE_CALCULATOR_PERMISSION, false);
    }

    public void setPickUpAddress(String pickUpAddress) {
        appPreference.putString(PICK_UP_ADDRESS, pickUpAddress);
    }

    public String getPickUpAddress() {
        return appPreference.getString(PICK_UP_ADDRESS,"");
    }

    /**
     * Coordinates are stored as strings, so conversion to and from double is left to the caller;
     * an empty string marks an unset or cleared coordinate.
     */
    public void setPickUpLatitudeFareCalculator(String latitude) {
        appPreference.putString(PICK_UP_LATITUDE_FARE_CALCULATOR, latitude);
    }

    public String getPickUpLatitudeFareCalculator() {
        return appPreference.getString(PICK_UP_LATITUDE_FARE_CALCULATOR,"");
    }

    public void setPickUpLongitudeFareCalculator(String longitude) {
        appPreference.putString(PICK_UP_LONGITUDE_FARE_CALCULATOR, longitude);
    }

    public String getPickUpLongitudeFareCalculator() {
        return appPreference.getString(PICK_UP_LONGITUDE_FARE_CALCULATOR,"");
    }

    /**
     * Writes empty strings instead of removing the keys; the three getters also default to an
     * empty string, so callers see the same value whether these entries were cleared or never set.
     */
    public void clearPreferencesFareCalculator() {
        appPreference.putString(PICK_UP_LATITUDE_FARE_CALCULATOR, "");
        appPreference.putString(PICK_UP_LONGITUDE_FARE_CALCULATOR,"");
        appPreference.putString(PICK_UP_ADDRESS,"");
    }
}
