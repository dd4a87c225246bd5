/*
 * Builds one configured HTTP request task per server or map-service operation. Each public static
 * factory fills a fresh AbstractApiModel with a URL (base URL plus an endpoint constant and any
 * path or query values), an optional JSON body and optional params. It then calls addHeader to
 * attach the session, language, content-type and vendor headers, and wraps the model in an
 * ApiCallAsyncTask with the caller's delegate, HTTP method and progress-dialog settings. The
 * factories do not start the task; the caller runs it and receives the outcome through the
 * delegate it passed in. Apart from addHeader reading stored preferences, no state is shared
 * between calls.
 */
package com.norvelia.networking;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.model.AddLocationModel;
import com.norvelia.model.BookACarModel;
import com.norvelia.model.DriverEncashRequestModel;
import com.norvelia.model.EndTripModel;
import com.norvelia.model.PreBookingModel;
import com.norvelia.model.PromoCodeModel;
import com.norvelia.model.RegisterModel;
import com.norvelia.model.RentalPackageInputModel;
import com.norvelia.model.UserModel;
import com.norvelia.models.EstimateFareRequestModel;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.DeviceUtils;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**************************************************************
 * @file AsyncTaskForRequest
 * @brief
 *      It is a class for generating network Task.
 *      It prepares the API url with required parameters,
 *      header values and Post json details.
 *************************************************************/

public class AsyncTaskForRequest {

    /**
     * Serializes the whole UserModel by its runtime type as the POST body. The progress dialog
     * cannot be dismissed. The activity must be non-null, because both the header lookup and the
     * progress text come from it.
     */
    public static ApiCallAsyncTask getLoginApiTask(
            final UserModel        userModel,
            final Activity mActivity , ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setPostJsonString(new Gson().toJson(userModel));
        // Logs only the size of the serialized model, not its contents.
        Logger.debug("PostJsonString length---->" + abstractApiModel.getPostJsonString().length());
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.LOGIN_URL);
        // The URL is logged together with the email, but the request body itself is not logged.
        Logger.debug(abstractApiModel.getRequestUrl()+" Username : "+userModel.getEmail());
        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        addHeader(mActivity, abstractApiModel);

        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.authorize_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Sends a DELETE to the logout endpoint with no body. The session key that addHeader reads
     * from preferences identifies which session the server should end.
     */
    public static ApiCallAsyncTask getLogoutApiTask(Activity  currentActivity,
            ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.LOGOUT_URL);
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(currentActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(currentActivity, abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.DELETE_METHOD);
        myTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.signout_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Posts the UserModel serialized by its runtime type, unlike the profile-edit builders, which
     * pass UserModel.class. The headers are attached by addHeader on the same model that the task
     * receives.
     */
    public static ApiCallAsyncTask getSignUpApiTask(final UserModel userModel,
            final Activity currentActivity,ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setPostJsonString(new Gson().toJson(userModel));
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.SIGNUP_URL);
        Logger.debug(abstractApiModel.getRequestUrl());
        Logger.debug("PostJsonString length---->" + abstractApiModel.getPostJsonString().length());
        addHeader(currentActivity,abstractApiModel);
        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(currentActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(currentActivity, abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);

        myTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.register_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Sends a PUT with the profile. Gson is given UserModel.class as the type, so only fields
     * declared for UserModel are written, even if a subclass instance is passed. The same JSON is
     * built a second time only for the debug log.
     */
    public static ApiCallAsyncTask getEditProfileApiTask(
            final UserModel userModel,
            final Activity currentActivity,ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setPostJsonString(new Gson().toJson(userModel, UserModel.class));
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.UPDATE_USER_DETAILS_URL);
        Logger.debug(abstractApiModel.getRequestUrl());
        Logger.debug("post json"+new Gson().toJson(userModel, UserModel.class));
        addHeader(currentActivity,abstractApiModel);
        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(currentActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(currentActivity, abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        myTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.save_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Performs a GET to one of the two version endpoints with the progress dialog shown. The
     * response is handed to the delegate.
     */
    public static ApiCallAsyncTask getVersionApiCallAsyncTask(Activity activity,ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        if ("5".equals("5")) {
            abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                    + AbstractApiModel.PASSENGER_VERSION_API_URL);
        } else {
            abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                    + AbstractApiModel.DRIVER_VERSION_API_URL);
        }
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);
        // The progress dialog is switched on explicitly here, while many other builders leave the
        // visibility at the task's default.
        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.loading_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Sends a plain GET for car fares with no body or params. No progress message is set, so the
     * task uses whatever text it shows by default.
     */
    public static ApiCallAsyncTask getCarFareApiTask(Activity mActivity,ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.CAR_FARE_URL);
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * The endpoint name is a literal file name appended to the base URL rather than an
     * AbstractApiModel constant. As with the fare lookup, no progress message is set.
     */
    public static ApiCallAsyncTask getContactApiTask(final Activity mActivity,ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + "vendor-contact-us.json");
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Requests one page of passenger history. The start value sits in the path before a fixed page
     * size of 10, so start 20 produces USER_HISTORY_URL + "20/10.json".
     */
    public static ApiCallAsyncTask getPassengerHistoryApiTask(Activity mActivity,int start,
            ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.USER_HISTORY_URL+start+"/10.json");
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);

        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.book_history_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Uses the same start/10 paging as the passenger history but against the combined user/driver
     * history endpoint. It also adds an afterTime param so the server can limit results to entries
     * after that point.
     */
    public static ApiCallAsyncTask getUserHistoryApiTask(Activity mActivity, int start,
                                                         ApiCallAsyncTaskDelegate delegate, String afterTime) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.USER_DRIVER_HISTORY_URL + start + "/10.json");

        // afterTime is passed through exactly as the caller supplied it; this builder neither
        // parses nor checks the format.
        abstractApiModel.setParam("afterTime", afterTime);

        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);

        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.book_history_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Collects device facts and posts them to register this install and its push token. It takes a
     * plain Context instead of an Activity, so it can run where no screen exists, and it keeps the
     * progress dialog hidden.
     */
    public static ApiCallAsyncTask getRegisterDeviceAsyncTask(Context context,String registrationId,ApiCallAsyncTaskDelegate delegate) {

        String manufacturer=Build.MANUFACTURER;
        String model = Build.MODEL;
        // The OS version is sent as the SDK level turned into a string, for example "28", not as
        // the marketing release name.
        String androidOS = ""+ Build.VERSION.SDK_INT;
        Logger.debug("Device os "+androidOS);

        RegisterModel mRegisterModel = new RegisterModel();

        mRegisterModel.setDeviceType("android");
        mRegisterModel.setAppName(context.getResources().getString(R.string.app_name));

        if("5".equalsIgnoreCase("5")){
            mRegisterModel.setAppVersion("1.08");
        }else{
            mRegisterModel.setAppVersion("1.13");
        }
        // The device UID comes from DeviceUtils, and registrationId is the push token the caller
        // obtained earlier.
        mRegisterModel.setDeviceUid(DeviceUtils.getDeviceId(context));
        mRegisterModel.setDeviceToken(registrationId);
        mRegisterModel.setDeviceName(manufacturer);
        mRegisterModel.setDeviceModel(model);
        mRegisterModel.setDeviceVersion(androidOS);
        // Sends the zone ID from the default time zone, for example "Europe/Berlin", not an
        // offset. The server therefore gets a name that still applies when daylight saving
        // changes.
        TimeZone tz = TimeZone.getDefault();
        mRegisterModel.setTimezone(tz.getID());
        // The push-alert flag is the stored notification preference turned into a string, while
        // badge and sound are always sent as "true".
        mRegisterModel.setPushAlert(""+new AppPreferenceManager(context).getNotificationSent());
        mRegisterModel.setPushBadge("true");
        mRegisterModel.setPushSound("true");

        Gson gson = new Gson();
        String postJson = gson.toJson(mRegisterModel);
        Logger.debug("Register post json"+postJson);

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
            + AbstractApiModel.DEVICE_REGISTRATION_URL);
        abstractApiModel.setPostJsonString(postJson);

        addHeader(context, abstractApiModel);
        ApiCallAsyncTask registerApiCallAsyncTask = new ApiCallAsyncTask(context);
        registerApiCallAsyncTask.setApiCallAsyncTaskDelegate(delegate);
        registerApiCallAsyncTask.setHttpMethod(AppConstants.POST_METHOD);
        registerApiCallAsyncTask.setApiModel(abstractApiModel);
        // No progress message or cancel flag is set here, since the dialog is hidden.
        registerApiCallAsyncTask.setProgressBarVisible(false);


        return registerApiCallAsyncTask;
    }

    /**
     * Fetches the admin-defined places with a GET. A progress message is set even though the
     * dialog is hidden, so the text only matters if visibility is changed later.
     */
    public static ApiCallAsyncTask getAdminPlacesAsyncTaskModel(final Activity mActivity,
            ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.ADMIN_PLACE_URL);
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask placeTypeAsyncTask = new ApiCallAsyncTask(mActivity);
        placeTypeAsyncTask.setApiCallAsyncTaskDelegate(delegate);
        placeTypeAsyncTask.setApiModel(abstractApiModel);
        placeTypeAsyncTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);
        placeTypeAsyncTask.setProgressBarVisible(false);
        placeTypeAsyncTask.setProgressBarMessage(mActivity.getResources().getString(R.string.category_wait));
        placeTypeAsyncTask.setProgressBarCancellable(false);
        return placeTypeAsyncTask;

    }

    /**
     * Chooses the content page by matching screenName without regard to case. Any value other than
     * the three named ones, an unknown one included, falls through to terms and conditions. A null
     * screenName throws a NullPointerException at the first comparison.
     */
    public static ApiCallAsyncTask getAboutUsAsyncTaskModel(final Activity mActivity,
            String screenName,ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel = new AbstractApiModel();

        if(screenName.equalsIgnoreCase("PRIVACY_POLICY")){
            abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                    + AbstractApiModel.PRIVACY_POLICY_URL);
        }else if(screenName.equalsIgnoreCase("ABOUT_US")){
            abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                    + AbstractApiModel.ABOUT_US_URL);
        }else if (screenName.equalsIgnoreCase("REFUND_POLICY")){
            abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                    + AbstractApiModel.REFUND_POLICY_URL);
        }else{
            abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                    +AbstractApiModel.TERMS_CONDITION_URL);
        }

        Logger.debug(abstractApiModel.getRequestUrl());
        // No body is ever set in this method, so this logs whatever the model holds by default.
        Logger.debug(abstractApiModel.getPostJsonString());

        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);

        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.loading));
        myTask.setProgressBarCancellable(false);
        return myTask;

    }

    /**
     * Queries the map autocomplete endpoint with the typed text as the "input" param. The progress
     * dialog is hidden so that suggestions can refresh while the user types.
     */
    public static ApiCallAsyncTask getPlaceSearchAsyncTaskModel(final Activity mActivity,
            String placeToSearch,ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();

        abstractApiModel.setRequestUrl(AbstractApiModel.MAP_PLACE_SUGGESSION_API);
        // Uses the one-argument URLEncoder.encode, which takes the platform default charset and
        // turns spaces into '+', so "MG Road" becomes "MG+Road". A null search string throws a
        // NullPointerException.
        abstractApiModel.setParam("input", URLEncoder.encode(placeToSearch));

        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask mapSearchAsynTaskModel = new ApiCallAsyncTask(mActivity);
        mapSearchAsynTaskModel.setApiCallAsyncTaskDelegate(delegate);
        mapSearchAsynTaskModel.setApiModel(abstractApiModel);
        mapSearchAsynTaskModel.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);
        mapSearchAsynTaskModel.setProgressBarVisible(false);
        mapSearchAsynTaskModel.setProgressBarMessage(mActivity.getResources().getString(R.string.category_wait));
        mapSearchAsynTaskModel.setProgressBarCancellable(false);


        return mapSearchAsynTaskModel;
    }

    /**
     * Resolves a place ID to coordinates. The ID is appended straight to the geocode URL without
     * encoding, while the API key goes in as a separately encoded "key" param.
     */
    public static ApiCallAsyncTask getGeoCodeFromMapApi(final Activity mActivity,
            String newsPlace,ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();

        abstractApiModel.setRequestUrl(AbstractApiModel.MAP_GEOCODE_PLACEID_API_URL +newsPlace);
         abstractApiModel.setParam("key",URLEncoder.encode(AbstractApiModel.PLACE_API_KEY));


        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);

        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.loading_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Reverse-geocodes a point. The two Doubles are joined as "lat,lng" and then encoded, so 12.97
     * and 77.59 become the param value "12.97%2C77.59". A null Double is concatenated as the text
     * "null" rather than causing an exception.
     */
    public static ApiCallAsyncTask getReverseGeoCodeFromMapApi(final Activity mActivity,Double lat,
            Double lng,ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();

        abstractApiModel.setRequestUrl(AbstractApiModel.MAP_GEOCODE_API_URL);
        abstractApiModel.setParam("latlng",URLEncoder.encode(lat+","+lng));

        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);

        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.loading_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Puts the notification on/off state into the path. A Boolean true gives PUSH_NOTIFICATION_URL
     * + "true.json", and a null Boolean gives "null.json", because concatenation does not check
     * for null.
     */
    public static ApiCallAsyncTask pushNotificationApiTask(Boolean notifStatus,
            final Activity mActivity, ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.PUSH_NOTIFICATION_URL+notifStatus+".json");
        Logger.debug(abstractApiModel.getRequestUrl());
        addHeader(mActivity, abstractApiModel);
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(mActivity, abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Builds the POST body with org.json. In that library, putting a null value removes the key,
     * so a null phoneNoCode, for instance, leaves the key out of the body entirely instead of
     * sending null.
     */
    public static ApiCallAsyncTask getForgotPasswordApiTask(String email,
            String phoneNoCode, String roleId, Activity activity,ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("phoneNoCode",phoneNoCode);
            jsonObject.put("roleId", roleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        abstractApiModel.setPostJsonString(jsonObject.toString());
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.FORGOT_PASSWORD_URL);

        Logger.debug(abstractApiModel.getRequestUrl());
        addHeader(activity, abstractApiModel);

        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(activity, abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.loading_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Posts the full booking model serialized by Gson to request an immediate ride. The body is
     * logged for debugging.
     */
    public static ApiCallAsyncTask getBookACarApiTask(
            final BookACarModel bookACarModel,
            Activity mActivity,ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setPostJsonString(new Gson().toJson(bookACarModel));
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.BOOK_A_CAR_URL);
        Logger.debug(abstractApiModel.getRequestUrl());
        Logger.debug(abstractApiModel.getPostJsonString());
        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        addHeader(mActivity, abstractApiModel);

        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.search_cab_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Posts the promo-code model for validation. The progress dialog uses the generic please-wait
     * text.
     */
    public static ApiCallAsyncTask getPromoCodeApiTask(
            final PromoCodeModel promoCodeModel,
            Activity mActivity,ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setPostJsonString(new Gson().toJson(promoCodeModel));
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.PROMO_CODE_URL);
        Logger.debug(abstractApiModel.getRequestUrl());
        Logger.debug(abstractApiModel.getPostJsonString());
        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        addHeader(mActivity, abstractApiModel);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Switches the driver's duty state with a PUT whose path ends in the primitive boolean, so it
     * is always "true.json" or "false.json".
     */
    public static ApiCallAsyncTask getDriverDutyStatusAysncTask(Activity mActivity,boolean status, ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.DRIVER_DUTY_STATUS+status+".json");
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask placeTypeAsyncTask = new ApiCallAsyncTask(mActivity);
        placeTypeAsyncTask.setApiCallAsyncTaskDelegate(delegate);
        placeTypeAsyncTask.setApiModel(abstractApiModel);
        placeTypeAsyncTask.setHttpMethod(AppConstants.PUT_METHOD);
        addHeader(mActivity, abstractApiModel);
        placeTypeAsyncTask.setProgressBarMessage(mActivity.getResources().getString(R.string.loading_wait));
        placeTypeAsyncTask.setProgressBarCancellable(false);
        return placeTypeAsyncTask;

    }

    /**
     * Cancels a trip from the passenger side with a PUT to the cancel URL plus tourId and ".json".
     * The progress message is set only when an activity is given. Without one, no message is set,
     * although the header lookup and the task still receive the null activity.
     */
    public static ApiCallAsyncTask getCancelTripPassengerApiTask(String tourId,
            final Activity mActivity,ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.CANCEL_TRIP_PASSENGER_URL+tourId+".json");
        Logger.debug(abstractApiModel.getRequestUrl());
        addHeader(mActivity,abstractApiModel);
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        if(mActivity != null) {
            myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.cancel_trip_wait));
        }
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Driver-side counterpart of the passenger cancel, using tourNo in the path. Unlike the
     * passenger version, it reads the progress text from the activity without a null check, so the
     * activity must be non-null.
     */
    public static ApiCallAsyncTask getCancelTripDriverApiTask( String tourNo,
            final Activity mActivity,ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.CANCEL_TRIP_DRIVER_URL+ tourNo +".json");
        Logger.debug(abstractApiModel.getRequestUrl());
        addHeader(mActivity,abstractApiModel);
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(mActivity,abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);

        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.cancel_trip_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Fetches notification history, always asking for page 1 and sending lastCreatedTime as
     * afterTime, so the server can return only entries newer than that timestamp.
     */
    public static ApiCallAsyncTask getNotificationApiTask(Activity mActivity,ApiCallAsyncTaskDelegate delegate, long lastCreatedTime){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.NOTIFICATION_HISTORY_URL);
        abstractApiModel.setParam("pageNo", 1);
        abstractApiModel.setParam("afterTime", lastCreatedTime);

        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);

        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.loading_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Asks the server whether the user has a job in progress. It takes a FragmentActivity, which
     * is also accepted wherever a Context is needed.
     */
    public static ApiCallAsyncTask getCurrentJobAsyncTask(final FragmentActivity mActivity,ApiCallAsyncTaskDelegate delegate){

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.CURRENT_JOBS_URL);
        Logger.debug(abstractApiModel.getRequestUrl());
        addHeader(mActivity,abstractApiModel);
        ApiCallAsyncTask placeTypeAsyncTask = new ApiCallAsyncTask(mActivity);
        placeTypeAsyncTask.setApiCallAsyncTaskDelegate(delegate);
        placeTypeAsyncTask.setApiModel(abstractApiModel);
        placeTypeAsyncTask.setHttpMethod(AppConstants.GET_METHOD);

        placeTypeAsyncTask.setProgressBarMessage(mActivity.getResources().getString(R.string.check_job_wait));
        placeTypeAsyncTask.setProgressBarCancellable(false);
        return placeTypeAsyncTask;
    }

    /**
     * Builds a driving-route request against the map directions service. The coordinates go into
     * the query as Double text, for example origin=12.97,77.59. No key param is added here, unlike
     * the distance builders below.
     */
    public static ApiCallAsyncTask getRouteAsyncTask(Double pickUpLat,Double pickUpLng,
            Double destLat,Double destLng,Activity activity,
            ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();

        abstractApiModel.setRequestUrl(AbstractApiModel.GOOGLE_API_BASE_URL + "directions/json?origin="
                + pickUpLat + "," + pickUpLng + "&destination=" + destLat + "," + destLng
                + "&mode=driving&sensor=false");

        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask routeAsyncTask = new ApiCallAsyncTask(activity);
        routeAsyncTask.setApiCallAsyncTaskDelegate(delegate);
        routeAsyncTask.setApiModel(abstractApiModel);
        routeAsyncTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);
        routeAsyncTask.setProgressBarVisible(true);
        routeAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.calculate_wait));
        routeAsyncTask.setProgressBarCancellable(false);
        return routeAsyncTask;

    }

    /**
     * Requests road distance and duration from the distance-matrix service in driving mode, with
     * the place API key appended to the query. The progress dialog shows the calculating message.
     */
    public static ApiCallAsyncTask getDistanceAsyncTask(Double pickUpLat,Double pickUpLng,
            Double destLat,Double destLng,Activity activity,
            ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();

        abstractApiModel.setRequestUrl(AbstractApiModel.GOOGLE_API_BASE_URL + "distancematrix/json?origins="
                + pickUpLat + "," + pickUpLng + "&destinations=" + destLat + "," + destLng
                + "&mode=driving&key=" + AbstractApiModel.PLACE_API_KEY);

        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask distanceAsyncTask = new ApiCallAsyncTask(activity);
        distanceAsyncTask.setApiCallAsyncTaskDelegate(delegate);
        distanceAsyncTask.setApiModel(abstractApiModel);
        distanceAsyncTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);
        distanceAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.calculate_wait));
        distanceAsyncTask.setProgressBarCancellable(false);
        return distanceAsyncTask;

    }

    /**
     * Sends the same distance-matrix request as getDistanceAsyncTask but hides the progress dialog
     * and sets no message, so it can run quietly, for example while iterating over admin
     * locations.
     */
    public static ApiCallAsyncTask getAdminLocationDistanceAsyncTask(Double pickUpLat,Double pickUpLng,
                                               Double destLat,Double destLng,Activity activity,
                                               ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();

        abstractApiModel.setRequestUrl(AbstractApiModel.GOOGLE_API_BASE_URL + "distancematrix/json?origins="
                + pickUpLat + "," + pickUpLng + "&destinations=" + destLat + "," + destLng
                + "&mode=driving&key=" + AbstractApiModel.PLACE_API_KEY);

        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask distanceAsyncTask = new ApiCallAsyncTask(activity);
        distanceAsyncTask.setApiCallAsyncTaskDelegate(delegate);
        distanceAsyncTask.setApiModel(abstractApiModel);
        distanceAsyncTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);
        distanceAsyncTask.setProgressBarVisible(false);
        distanceAsyncTask.setProgressBarCancellable(false);
        return distanceAsyncTask;

    }

    /**
     * Marks the trip as started with a PUT whose path carries tourId and ends in ".json". It has
     * no body; the trip is identified only by the path.
     */
    public static ApiCallAsyncTask getDriverStartTripApiAsyncTask(Activity activity, String tourId, ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel=new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL+
                AbstractApiModel.START_TOUR_URL+tourId+".json");
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.loading_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Driver accepts the trip, using the same PUT-with-tourId pattern as starting one.
     */
    public static ApiCallAsyncTask getDriverAcceptTripApiAsyncTask(Activity activity, String tourId,ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel=new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.ACCEPT_TOUR_URL+tourId+".json");
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.loading_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Driver cancels the trip, using tourNo in the path. This is separate from
     * getCancelTripDriverApiTask, which targets a different endpoint constant.
     */
    public static ApiCallAsyncTask getDriverCancelTripApiAsyncTask(Activity activity,String tourNo,ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel=new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.CANCEL_TOUR_URL +tourNo+".json");
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.loading_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Posts the final fare details to end the trip. When no activity is available, the application
     * context is used instead for the task, the header lookup and the progress text, so the trip
     * can be closed from a background context.
     */
    public static ApiCallAsyncTask getTripEndApiCallAsyncTask(EndTripModel fareDetailModel, Activity currentActivity,ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.END_TOUR_URL);

        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask  myTask = null;
        if(currentActivity == null){
            myTask = new ApiCallAsyncTask(ApplicationController.getContext());
        }else{
            myTask = new ApiCallAsyncTask(currentActivity);
        }
        // The body is set after the task is created, which is harmless because the task is not run
        // until the caller executes it.
        abstractApiModel.setPostJsonString(new Gson().toJson(fareDetailModel));
        Logger.debug(new Gson().toJson(fareDetailModel));
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        if(currentActivity == null){
            addHeader(ApplicationController.getContext(), abstractApiModel);
            myTask.setProgressBarVisible(true);
            myTask.setProgressBarMessage(ApplicationController.getContext().getResources().getString(R.string.end_trip_wait));
        }else {
            addHeader(currentActivity, abstractApiModel);
            myTask.setProgressBarVisible(true);
            myTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.end_trip_wait));
        }
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Searches for nearby cars of one type. Latitude, longitude and car type go in as the params
     * "lati", "longi" and "carTypeId". The progress dialog is hidden so that repeated polling does
     * not block the screen.
     */
    public static ApiCallAsyncTask getNearByCarsApiCallAsyncTask(Double lat, Double lng, Activity activity, ApiCallAsyncTaskDelegate delegate,String carTypeId){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.NEARBY_CARS_URL);
        abstractApiModel.setParam("lati", lat);
        abstractApiModel.setParam("longi", lng);
        abstractApiModel.setParam("carTypeId", carTypeId);
        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarVisible(false);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.loading_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Fetches the unread badge count with a hidden progress dialog. It takes a Context, so it can
     * be called outside an activity.
     */
    public static ApiCallAsyncTask getBadgeCountApiCallAsyncTask(Context activity, ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.BADGE_COUNT_URL);

        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarVisible(false);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.loading_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;

    }

    /**
     * Uses the same URL as the notification history fetch but with DELETE, and names the message
     * to remove through the apnsNotificationMessageId param.
     */
    public static ApiCallAsyncTask getDeleteNotificationMessageApiTask(String notificationMessageId,final Activity mActivity, ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.NOTIFICATION_HISTORY_URL);
        abstractApiModel.setParam("apnsNotificationMessageId", notificationMessageId);

        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(mActivity, abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.DELETE_METHOD);

        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.deleting_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Builds the body with Gson's JsonObject instead of org.json, holding the old and new
     * password. The body is not logged, only the URL.
     */
    public static ApiCallAsyncTask getChangePasswordApiCallAsyncTask(String oldPassword, String newPassword,
            Activity context, ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("oldPassword",oldPassword);
        jsonObject.addProperty("newPassword", newPassword);

        abstractApiModel.setPostJsonString(jsonObject.toString());
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.CHANGE_PASSWORD_URL);

        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask myTask = new ApiCallAsyncTask(context);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        addHeader(context, abstractApiModel);

        myTask.setProgressBarMessage(context.getResources().getString(R.string.password_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Resets the server-side notification counter with a bodyless POST and no visible progress
     * dialog.
     */
    public static ApiCallAsyncTask resetNotificationCountApiTask(Activity activity, ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.RESET_NOTIFICATION_COUNT_URL);
        Logger.debug(abstractApiModel.getRequestUrl());
        addHeader(activity,abstractApiModel);
        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
        addHeader(activity, abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        myTask.setProgressBarVisible(false);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;

    }

    /**
     * Driver profile update. It mirrors getEditProfileApiTask, including serializing by the
     * declared UserModel type, but targets the driver details endpoint.
     */
    public static ApiCallAsyncTask getDriverEditProfileApiTask(UserModel userModel,
            final Activity currentActivity, ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setPostJsonString(new Gson().toJson(userModel, UserModel.class));
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.UPDATE_DRIVER_DETAILS_URL);
        Logger.debug(abstractApiModel.getRequestUrl());
        Logger.debug("post json"+new Gson().toJson(userModel, UserModel.class));
        addHeader(currentActivity,abstractApiModel);
        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(currentActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(currentActivity, abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        myTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.save_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Tells the server that a passenger's pending trip has expired, with a PUT carrying tourId.
     * The progress dialog is hidden, and no message or cancel flag is set.
     */
    public static ApiCallAsyncTask getExpireTripPassengerApiTask(String tourId,
            final Activity mActivity,ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.EXPIRE_TRIP_PASSENGER_URL+tourId+".json");
        Logger.debug(abstractApiModel.getRequestUrl());
        addHeader(mActivity,abstractApiModel);
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        myTask.setProgressBarVisible(false);
        return myTask;
    }

    /**
     * Driver reports waiting for the passenger, with the same PUT-with-tourId pattern used for
     * start and accept.
     */
    public static ApiCallAsyncTask getDriverWaitingTripApiAsyncTask(Activity activity, String tourId,ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel=new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.WAITING_TOUR_URL+tourId+".json");
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.loading_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Posts a driver's rating of a trip with the keys tripId, note and rate. The rating stays a
     * string in the JSON, so "4" is sent as text, not as a number.
     */
    public static ApiCallAsyncTask getRatingByDriverApiTask(String tripId,String note,String rating,
            Activity mActivity,ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("tripId",tripId);
        jsonObject.addProperty("note", note);
        jsonObject.addProperty("rate",rating);

        abstractApiModel.setPostJsonString(jsonObject.toString());
        Logger.debug(jsonObject.toString());
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.DRIVER_RATING_URL);

        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        addHeader(mActivity, abstractApiModel);

        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.submit_rating_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Passenger's rating of a trip. It has the same body shape as the driver rating but is posted
     * to the passenger rating endpoint.
     */
    public static ApiCallAsyncTask getRatingByPassengerApiTask(String tripId,String note,String rating,
            Activity mActivity,ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("tripId",tripId);
        jsonObject.addProperty("note", note);
        jsonObject.addProperty("rate",rating);

        abstractApiModel.setPostJsonString(jsonObject.toString());
        Logger.debug(jsonObject.toString());
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.PASSENGER_RATING_URL);

        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        addHeader(mActivity, abstractApiModel);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.submit_rating_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Marks a driver as a favourite with a POST to the favourite URL plus driverId.
     * unmarkDriverFavApiTask sends a DELETE to the very same URL, so only the HTTP method tells
     * the two apart.
     */
    public static ApiCallAsyncTask markDriverFavApiTask(Activity activity,
            String driverId,ApiCallAsyncTaskDelegate delegate){

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.MARK_DRIVER_FAV_URL+driverId+".json");

        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Removes the favourite mark with a DELETE to the same URL that markDriverFavApiTask posts to.
     */
    public static ApiCallAsyncTask unmarkDriverFavApiTask(Activity activity,
            String driverId,ApiCallAsyncTaskDelegate delegate){

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.MARK_DRIVER_FAV_URL+driverId+".json");

        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.DELETE_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Fetches favourite drivers with the paging fixed at "0/10.json", so only the first ten
     * entries are ever requested.
     */
    public static ApiCallAsyncTask getFavDriverApiTask(Activity activity, ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.FAV_DRIVER_LIST_URL+"0/10.json");

        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Fetches the credit balance quietly, with the progress dialog hidden.
     */
    public static ApiCallAsyncTask getCreditBalanceApiTask(Activity activity, ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.CREDIT_BALANCE_URL);

        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarCancellable(false);
        myTask.setProgressBarVisible(false);
        return myTask;
    }

    /**
     * Fetches the invoice for a trip with a GET that carries tourId in the path.
     */
    public static ApiCallAsyncTask getTripInvoiceApiTask(String tourId,
            final Activity mActivity, ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.GET_TRIP_INVOICE_URL+tourId+".json");
                Logger.debug(abstractApiModel.getRequestUrl());
                addHeader(mActivity, abstractApiModel);
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
                myTask.setApiCallAsyncTaskDelegate(delegate);
                addHeader(mActivity, abstractApiModel);
        myTask.setApiModel(abstractApiModel);
                myTask.setHttpMethod(AppConstants.GET_METHOD);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.fetching_wait));
                myTask.setProgressBarCancellable(false);
                return myTask;
    }

    /**
     * Fetches the logged-in user's details with a visible progress dialog.
     */
    public static ApiCallAsyncTask getUserInfoAsyncTask(Activity activity, ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.GET_USER_DETAILS_URL);

        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);

        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.user_details_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Fetches states for a country with a GET to STATES_URL + "/" + countryId + ".json", so
     * country 5 gives ".../5.json". The progress text is a fixed English string, not a resource,
     * so it is not localized.
     */
    public static ApiCallAsyncTask getStatesApiCallAsyncTask(Activity activity, ApiCallAsyncTaskDelegate delegate, int countryId) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.STATES_URL+"/"+countryId+".json");

        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);

        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage("Loading state list, please wait...");
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Fetches the passenger cancellation charges, usually before a cancellation is confirmed.
     */
    public static ApiCallAsyncTask getCancellationChargesApiTask( Activity mActivity,ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.CANCELLATION_CHARGES_PASSENGER_URL);
        Logger.debug(abstractApiModel.getRequestUrl());
        addHeader(mActivity,abstractApiModel);
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Submits a verification code with a PUT. The code travels as the "verificationCode" param
     * rather than in a body.
     */
    public static ApiCallAsyncTask getNumberVerificationAsyncTask( final Activity mActivity, String verificationCode,ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.NUMBER_VERIFICATION_URL);
        abstractApiModel.setParam("verificationCode",verificationCode);
        Logger.debug(abstractApiModel.getRequestUrl());
        addHeader(mActivity, abstractApiModel);
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(mActivity, abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.verifying_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Asks the server to resend the verification code with a bodyless POST.
     */
    public static ApiCallAsyncTask getResendApiCallAsyncTask(Activity activity,ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.RESEND_VERIFICATION_CODE_URL);
        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.loading_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * UPDATE_PHONE_NUMBER is followed directly by the number, then "&phoneNoCode=" and the country
     * code. Both values are appended as given, without URL encoding.
     */
    public static ApiCallAsyncTask getUpdatePhoneNumberAsyncTask(Activity activity,
            ApiCallAsyncTaskDelegate delegate,String number,String countryCode){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.UPDATE_PHONE_NUMBER + number+"&phoneNoCode="+countryCode);

        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.update_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Fetches the driver's current location with no progress dialog and no message.
     */
    public static ApiCallAsyncTask  getDriverLocationApi(Activity activity,ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.DRIVER_CURRENT_LOCATION);
        Logger.debug(abstractApiModel.getRequestUrl());
        addHeader(activity,abstractApiModel);
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(activity,abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        myTask.setProgressBarVisible(false);
        return myTask;

    }

    /**
     * Driver reports the passenger as unavailable for a trip with a PUT carrying tourId. It reuses
     * the cancel-trip progress text.
     */
    public static ApiCallAsyncTask getpassengerUnavailableApiTask(String tourId,
            final Activity mActivity,ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.PASSENGER_UNAVAILABLE_URL+tourId+".json");
        Logger.debug(abstractApiModel.getRequestUrl());
        addHeader(mActivity,abstractApiModel);
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(mActivity,abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.cancel_trip_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }


    /**
     * Creates a fresh list of four headers and sets it on the given model. The order is session
     * key, language, content type, vendor ID. The session key is read from AppPreferenceManager on
     * each call, so a key stored after login applies to tasks built afterwards.
     */
    private static void addHeader(Context context, AbstractApiModel abstractApiModel){
        AppPreferenceManager preferenceMeanger = new AppPreferenceManager(context);

        HeaderData headerData = new HeaderData();
        headerData.setHeaderKey(AbstractApiModel.X_API_KEY);
        headerData.setHeaderValue(preferenceMeanger.getSessionKey());

        HeaderData headerLanguageData = new HeaderData();
        headerLanguageData.setHeaderKey(AbstractApiModel.X_LANGUAGE_CODE);
        // This first value is overwritten right away by the check below.
        headerLanguageData.setHeaderValue(Locale.getDefault().getLanguage());
        // Sends the device language only if the language followed by a comma appears in "en,".
        // "en" gives "en,", which matches, and "fr" gives "fr,", which does not and becomes "en".
        // The test is a substring test: an empty language gives ",", and "n" gives "n,", and both
        // match and are sent unchanged.
        if(("en,").contains(Locale.getDefault().getLanguage() + ",")){
            headerLanguageData.setHeaderValue(Locale.getDefault().getLanguage());
        } else {
            headerLanguageData.setHeaderValue("en");
        }

        HeaderData headerDataVendorId = new HeaderData();
        headerDataVendorId.setHeaderKey(AbstractApiModel.X_VENDOR_ID);
        headerDataVendorId.setHeaderValue(AbstractApiModel.VENDOR_ID);

        HeaderData headerDataContentType = new HeaderData();
        headerDataContentType.setHeaderKey(AbstractApiModel.CONTENT_TYPE);
        headerDataContentType.setHeaderValue(AbstractApiModel.APPLICATION_JSON);

        ArrayList<HeaderData> headerList = new ArrayList<HeaderData>();
        headerList.add(headerData);
        headerList.add(headerLanguageData);
        headerList.add(headerDataContentType);
        headerList.add(headerDataVendorId);

        abstractApiModel.setHeader(headerList);

    }

    /**
     * Fetches cities for a state with a GET to CITIES_URL + "/" + stateId + ".json", the same
     * pattern as the state list.
     */
    public static ApiCallAsyncTask getCitiesApiCallAsyncTask(Activity activity, ApiCallAsyncTaskDelegate delegate,
                                                             int stateId) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.CITIES_URL + "/" + stateId + ".json");

        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);

        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.loading_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Polls the passenger's booking status. It takes a Context and keeps the progress dialog
     * hidden, so it can be called repeatedly in the background.
     */
    public static ApiCallAsyncTask getRequestStatusApiCallAsyncTask(final Context mActivity,
            ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();

        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
            + AbstractApiModel.PASSENGER_BOOKING_STATUS_URL);           //Fetch Request status

        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask mapSearchAsynTaskModel = new ApiCallAsyncTask(mActivity);
        mapSearchAsynTaskModel.setApiCallAsyncTaskDelegate(delegate);
        mapSearchAsynTaskModel.setApiModel(abstractApiModel);
        mapSearchAsynTaskModel.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);
        mapSearchAsynTaskModel.setProgressBarVisible(false);
        mapSearchAsynTaskModel.setProgressBarCancellable(false);


        return mapSearchAsynTaskModel;
    }


    /**
     * Fetches the saved emergency contacts and details, with the progress dialog shown.
     */
    public static ApiCallAsyncTask getEmergencyCallAsyncTask(Activity mActivity,
            ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
            + AbstractApiModel.EMERGENCY_DETAILS_URL);
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);
        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Deletes one emergency contact with a DELETE to the delete URL + "/" + contactId + ".json".
     */
    public static ApiCallAsyncTask deleteEmergencyContactApiTask(Activity mActivity,
            String contactId,ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.DELETE_EMERGENCY_CONTACT_URL + "/" + contactId+".json");
        Logger.debug(abstractApiModel.getRequestUrl());

        addHeader(mActivity,abstractApiModel);
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(mActivity,abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.DELETE_METHOD);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Triggers an emergency SMS with a POST. The contact ID goes into the query as
     * emergencyNumberPersonalId without URL encoding.
     */
    public static ApiCallAsyncTask sendSMSApiTask( Activity mActivity,String contactId,
            ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();

        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
            + AbstractApiModel.SEND_SMS_URL+"?emergencyNumberPersonalId="+contactId);

        Logger.debug(abstractApiModel.getRequestUrl());

        addHeader(mActivity,abstractApiModel);
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(mActivity,abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);

        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.sending_sms_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Serializes the list of maps with Gson, parses that text back into an org.json JSONArray and
     * wraps it as {"contactNumberList":[...]}. A null list serializes to "null", which cannot be
     * parsed as an array. The resulting JSONException is caught and printed, and the body is sent
     * as "{}".
     */
    public static ApiCallAsyncTask addEmergencyContactApiTask(Activity mActivity,
            List<HashMap<String,Object>> contactList,ApiCallAsyncTaskDelegate delegate) {

        Gson gson = new Gson();

        AbstractApiModel abstractApiModel = new AbstractApiModel();

        JSONObject obj = new JSONObject();
        try {
            JSONArray objArray = new JSONArray(gson.toJson(contactList).toString());
            obj.put("contactNumberList", objArray);
        } catch(JSONException e){
            e.printStackTrace();
        }

        abstractApiModel.setPostJsonString(obj.toString());
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
            + AbstractApiModel.ADD_EMERGENCY_CONTACT_URL);

        Logger.debug(abstractApiModel.getRequestUrl());
        Logger.debug("PostJsonString---->" + gson.toJson(contactList) + "\nobj to string: " + obj.toString());

        addHeader(mActivity,abstractApiModel);
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(mActivity,abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);

        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Driver accepts a ride-later booking with a PUT carrying tourId.
     */
    public static ApiCallAsyncTask getAcceptRidelaterApiTask(String tourId,
            final Activity mActivity,ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.ACCEPT_RIDE_LATER_DRIVER_URL+tourId+".json");
        Logger.debug(abstractApiModel.getRequestUrl());
        addHeader(mActivity,abstractApiModel);
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(mActivity,abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);

        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Driver cancels a ride-later booking with a PUT carrying tourNo, and shows the cancel-trip
     * progress text.
     */
    public static ApiCallAsyncTask getCancelRideLaterTripDriverApiTask( String tourNo,
            final Activity mActivity,ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.CANCEL_RIDE_LATER_DRIVER_URL+ tourNo +".json");
        Logger.debug(abstractApiModel.getRequestUrl());
        addHeader(mActivity,abstractApiModel);
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(mActivity,abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);

        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.cancel_trip_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Fetches advance bookings one page at a time, with start before a fixed page size of 10, as
     * in the history builders.
     */
    public static ApiCallAsyncTask getAdvanceBookingApiTask(Activity mActivity,int start,ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.ADVANCE_BOOKING_HISTORY_URL+start+"/10.json");
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);

        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.book_history_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Posts a booking for a later time. It uses the same BookACarModel as getBookACarApiTask but
     * targets the book-later endpoint.
     */
    public static ApiCallAsyncTask getBookACarLaterApiTask(
            final BookACarModel bookACarModel,
            Activity mActivity,ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setPostJsonString(new Gson().toJson(bookACarModel));
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.BOOK_CAR_LATER_URL);
        Logger.debug(abstractApiModel.getRequestUrl());
        Logger.debug(abstractApiModel.getPostJsonString());
        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        addHeader(mActivity, abstractApiModel);

        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Posts the pre-booking model. No progress message is set here.
     */
    public static ApiCallAsyncTask getPreBookingApiTask(Activity mActivity,PreBookingModel preBookingModel,
            ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel=new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.PREBOOKING_API_URL);
        abstractApiModel.setPostJsonString(new Gson().toJson(preBookingModel));
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        addHeader(mActivity, abstractApiModel);
        myTask.setProgressBarCancellable(false);
        return myTask;

    }

    /**
     * Fetches the allowed booking time range for the car ID in the path, for example
     * MIN_MAX_TIME_URL + "7.json".
     */
    public static ApiCallAsyncTask getMinMaxTimeApiTask(Activity mActivity,
            ApiCallAsyncTaskDelegate delegate, String carId){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.MIN_MAX_TIME_URL+carId+".json");
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Passenger cancels a ride-later booking. Like the passenger trip cancel, it guards only the
     * progress text against a null activity.
     */
    public static ApiCallAsyncTask getCancelRideLaterTripPassengerApiTask( String tourNo,
            final Activity mActivity,ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.CANCEL_RIDE_LATER_PASSENGER_URL+ tourNo +".json");
        Logger.debug(abstractApiModel.getRequestUrl());
        addHeader(mActivity,abstractApiModel);
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        if(mActivity != null) {
            myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.cancel_trip_wait));
        }
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Builds the query string by hand, so offset 0, length 10 and year Y give
     * "?offset=0&length=10&summaryType=...&year=Y". The values are not encoded, so text values
     * must already be URL-safe.
     */
    public static ApiCallAsyncTask getDashboardSummaryApiTask(int offset,int length, String summaryType,String year,
            final Activity mActivity, ApiCallAsyncTaskDelegate delegate){
        String parameters="?offset="+offset+"&length="+length+"&summaryType="+summaryType+"&year="+year;

        AbstractApiModel abstractApiModel=new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL+
                AbstractApiModel.DASHBOARD_SUMMARY_URL+parameters);
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);
        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;

    }

    /**
     * Fetches the car types available to the driver, quietly with the progress dialog hidden.
     */
    public static ApiCallAsyncTask getDriverCarTypeApiTask(Activity activity, ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.DRIVER_CAR_TYPE);
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarVisible(false);
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Driver acknowledges a trip with a PUT carrying tourId, with the progress dialog shown.
     */
    public static ApiCallAsyncTask getAcknowledgeTripApiAsyncTask(Activity activity, String tourId,
            ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel=new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.ACKNOWLEDGE_TOUR_URL+tourId+".json");
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Posts the fare-estimate request. The caller decides whether the progress dialog shows, so a
     * background re-estimate can pass false while a user-started one passes true.
     */
    public static ApiCallAsyncTask getEstimateFareApiTask(EstimateFareRequestModel estimateFareRequestModel,
            Activity activity, ApiCallAsyncTaskDelegate delegate,boolean isProgressBarVisible) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setPostJsonString(new Gson().toJson(estimateFareRequestModel));
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.ESTIMATE_FARE_URL);
        Logger.debug("RequestUrl" + abstractApiModel.getRequestUrl() + " " + abstractApiModel.getPostJsonString());
        Logger.debug(abstractApiModel.getPostJsonString());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarVisible(isProgressBarVisible);
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Sends the passenger position with a PUT. Latitude and longitude are put as strings, so the
     * JSON holds quoted values such as "12.97" rather than numbers.
     */
    public static ApiCallAsyncTask updateLocationAPIAsyncTask(Activity activity, ApiCallAsyncTaskDelegate delegate, String latitude, String longitude) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
            + AbstractApiModel.PASSENGER_LOCATION_UPDATE_URL);
        JSONObject obj = new JSONObject();
        try {
            obj.put("latitude",latitude);
            obj.put("longitude",longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        abstractApiModel.setPostJsonString(obj.toString());
        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarVisible(false);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Fetches the current fare of a live trip. tourId and multicityCountryId are placed in a
     * hand-built query string without encoding.
     */
    public static ApiCallAsyncTask getLiveTripFareAPIAsyncTask(Activity activity, ApiCallAsyncTaskDelegate delegate, String tourId, String multicityCountryId) {

        String parameters = "?tourId=" + tourId + "&multicityCountryId=" + multicityCountryId;

        AbstractApiModel abstractApiModel=new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.GET_LIVE_TRIP_FARE_URL + parameters);
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.fetching_fare));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Pushes the distance covered so far on a trip with a PUT. It takes a Context so it can run
     * from a background component, and keeps the progress dialog hidden.
     */
    public static ApiCallAsyncTask updateLiveDistanceAPIAsyncTask(Context activity, ApiCallAsyncTaskDelegate delegate, String tourId, String distanceLive) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
            + AbstractApiModel.UPDATE_LIVE_DISTANCE_URL);
        JSONObject obj = new JSONObject();
        try {
            obj.put("tourId", tourId);
            obj.put("distanceLive", distanceLive);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        abstractApiModel.setPostJsonString(obj.toString());
        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarVisible(false);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.fetching_fare));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Checks the payment transaction status for a trip. tourId is appended directly to the URL
     * constant with no ".json" suffix, unlike most tour endpoints here.
     */
    public static ApiCallAsyncTask getCCAvenueTransactionStatusApiTask(String tourId, Activity activity, ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.CCAVENUE_TRANSACTION_STATUS_URL + tourId);
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.loading_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Fetches any payment still pending for the user, with the generic please-wait text.
     */
    public static ApiCallAsyncTask getPendingPaymentApiTask(Activity mActivity,ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();

        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
            + AbstractApiModel.PAYMENT_PENDING_URL);
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;

    }

    /**
     * Uses a complete URL constant instead of the server base URL and posts accessCode,
     * environment and orderId. Note that the accessKey argument is sent under the key
     * "accessCode". The four standard headers are attached to this request as well.
     */
    public static ApiCallAsyncTask getCCAVENUERSAKey(Activity activity, ApiCallAsyncTaskDelegate delegate, String accessKey, String orderId, String environment){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.CCAVENUE_RSA_KEY_URL);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("accessCode", accessKey);
            jsonObject.put("environment", environment);
            jsonObject.put("orderId",orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        abstractApiModel.setPostJsonString(jsonObject.toString());
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarVisible(true);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Sends the driver position as JSON numbers with a PUT. org.json rejects NaN or infinite
     * doubles with a JSONException, which is caught. That leaves out the failing key and any key
     * after it, and the update is still sent.
     */
    public static ApiCallAsyncTask updateDrivererLocationApi(Context activity,ApiCallAsyncTaskDelegate delegate,double lat,double lng){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.DRIVER_LOCATION_UPDATE_URL);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("latitude",lat);
            jsonObject.put("longitude", lng);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        abstractApiModel.setPostJsonString(jsonObject.toString());
        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        addHeader(activity, abstractApiModel);

        myTask.setProgressBarVisible(false);
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Posts the rental search model while paging through the URL path: start, then a fixed size of
     * 10.
     */
    public static ApiCallAsyncTask getRentalPackageDetailsApiTask(Activity mActivity,
            int start, RentalPackageInputModel rentalPackageInputModel, ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.GET_RENTAL_PACKAGE_URL + start + "/10.json");
        abstractApiModel.setPostJsonString(new Gson().toJson(rentalPackageInputModel));
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        addHeader(mActivity, abstractApiModel);

        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Rental counterpart of the nearby-cars search. It sends only "lati" and "longi", with no car
     * type, to the rental endpoint.
     */
    public static ApiCallAsyncTask getRentalNearByCarsApiCallAsyncTask(Double lat, Double lng, Activity activity, ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.NEARBY_CARS_RENTAL_URL);
        abstractApiModel.setParam("lati", lat);
        abstractApiModel.setParam("longi", lng);
        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarVisible(false);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.loading_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Requests the rental time range from a fixed endpoint. carId is accepted but does not appear
     * in the URL or params.
     */
    public static ApiCallAsyncTask getRentalMinMaxTimeApiTask(Activity mActivity,
            ApiCallAsyncTaskDelegate delegate, String carId){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.RENTAL_MIN_MAX_TIME_URL);
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(mActivity, abstractApiModel);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Pages through referral details with "/offset/length.json" in the path, so offset 10 and
     * length 10 give "/10/10.json".
     */
    public static ApiCallAsyncTask getDriverReferralDetailsApiTask(int offset, int length, Activity activity, ApiCallAsyncTaskDelegate delegate){
        String parameters = "/"+offset+"/"+length+".json";

        AbstractApiModel abstractApiModel=new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL+
            AbstractApiModel.DRIVER_REFERRAL_DETAILS_URL+parameters);
        Logger.debug(abstractApiModel.getRequestUrl());
        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        addHeader(activity, abstractApiModel);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;

    }

    /**
     * Fetches favourite locations one page at a time with a page size of 10. The URL always ends
     * in "?searchText=" with nothing after it, so no search filter is applied from here.
     */
    public static ApiCallAsyncTask getFavLocationsApiTask(Activity context, int start,
            ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.GET_FAV_LOCATIONS_URL + start+"/10.json?searchText=");

        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(context);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(context,abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        myTask.setProgressBarMessage(context.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Updates a saved location with a PUT of the AddLocationModel JSON to the mark-favourite
     * endpoint.
     */
    public static ApiCallAsyncTask updateLocationsApiTask(Activity activity, AddLocationModel addLocationModel, ApiCallAsyncTaskDelegate delegate){
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setPostJsonString(new Gson().toJson(addLocationModel));

        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.MARK_LOCATION_FAV_URL);

        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(activity, abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.PUT_METHOD);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Removes a favourite location with a DELETE to the favourite-locations URL + locationId +
     * ".json". The same base constant also serves the paged list.
     */
    public static ApiCallAsyncTask removeLocationsApiTask(Activity activity, String locationId, ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.GET_FAV_LOCATIONS_URL+locationId+".json");

        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask  myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(activity, abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.DELETE_METHOD);
        myTask.setProgressBarMessage(activity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Adds a new favourite location with a POST of the AddLocationModel JSON. This differs from
     * updateLocationsApiTask, which sends the same model type with a PUT.
     */
    public static ApiCallAsyncTask addLocationApiTask(Activity activity,
            ApiCallAsyncTaskDelegate delegate, AddLocationModel addLocationModel) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.ADD_FAVOURITE_LOCATION);
        abstractApiModel.setPostJsonString(new Gson().toJson(addLocationModel));
        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask myTask = new ApiCallAsyncTask(activity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);

        addHeader(activity, abstractApiModel);
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * Posts a driver's cash-out request serialized from DriverEncashRequestModel, and logs the
     * body.
     */
    public static ApiCallAsyncTask addDriverAccountEncashApiTask(DriverEncashRequestModel driverEncashRequestModel,
            final Activity mActivity, ApiCallAsyncTaskDelegate delegate) {

        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setPostJsonString(new Gson().toJson(driverEncashRequestModel));
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.DRIVER_ACCOUNT_ENCASH_URL);

        Logger.debug(abstractApiModel.getRequestUrl());
        Logger.debug(abstractApiModel.getPostJsonString());

        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.POST_METHOD);
        addHeader(mActivity, abstractApiModel);
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

    /**
     * DRIVER_ACCOUNT_DETAILS_URL is followed directly by start and then "&length=10", so the
     * constant has to end where the start value belongs in the query. For example, start 30 gives
     * "...30&length=10".
     */
    public static ApiCallAsyncTask getDriverAccountDetailsApiTask(Activity mActivity,
            int start, ApiCallAsyncTaskDelegate delegate) {
        AbstractApiModel abstractApiModel = new AbstractApiModel();
        abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
                + AbstractApiModel.DRIVER_ACCOUNT_DETAILS_URL + start + "&length=10");
        Logger.debug(abstractApiModel.getRequestUrl());

        ApiCallAsyncTask myTask = new ApiCallAsyncTask(mActivity);
        myTask.setApiCallAsyncTaskDelegate(delegate);
        addHeader(mActivity, abstractApiModel);
        myTask.setApiModel(abstractApiModel);
        myTask.setHttpMethod(AppConstants.GET_METHOD);
        myTask.setProgressBarMessage(mActivity.getResources().getString(R.string.please_wait));
        myTask.setProgressBarCancellable(false);
        return myTask;
    }

}
