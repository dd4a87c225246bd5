/*
 * Turns raw server response strings into model objects with Gson, and surfaces server-reported
 * errors to the user before any parsing. Most getters first call parseIntoError; only when that
 * returns false is the text deserialized into the requested type, otherwise the getter returns
 * null. parseIntoError and showSuccessMsg read the body as a MessageModel, join its messages, and
 * show them in a CommonInfoDialog when an activity is present and dialogs are enabled, or in the
 * optional txtErrorMsg view otherwise. Dialog buttons report back through DialogDelegate, which
 * either forwards to a caller-set listener or, for an expired session, clears stored data and
 * opens LoginActivity. Setters such as setToShowErrorDailog and setTxtErrorMsg must be called
 * before the parse they should affect.
 */
package com.norvelia.networking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.LoginActivity;
import com.norvelia.R;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.googleplacemodels.GeoCodeModel;
import com.norvelia.googleplacemodels.PlaceMapModel;
import com.norvelia.model.AddLocationResponseModel;
import com.norvelia.model.AdminLocationModel;
import com.norvelia.model.BookingResponseModel;
import com.norvelia.model.BookingStatusResponseModel;
import com.norvelia.model.ChargesModel;
import com.norvelia.model.CityModel;
import com.norvelia.model.ContactUsModel;
import com.norvelia.model.DashboardModel;
import com.norvelia.model.DriverAccountDetailsLogsModel;
import com.norvelia.model.DriverLocationModel;
import com.norvelia.model.DriverReferralListModel;
import com.norvelia.model.EditProfileResponseModel;
import com.norvelia.model.ExpireResponseModel;
import com.norvelia.model.FareDetailModel;
import com.norvelia.model.FavouriteDriverModel;
import com.norvelia.model.FavouriteLocationModel;
import com.norvelia.model.LiveTripFareResponseModel;
import com.norvelia.model.MessageModel;
import com.norvelia.model.MinMaxTimeModel;
import com.norvelia.model.MixResponseModel;
import com.norvelia.model.NearbyCarsModel;
import com.norvelia.model.NotificationHistoryModel;
import com.norvelia.model.PreBookingResponseModel;
import com.norvelia.model.RSAResponseModel;
import com.norvelia.model.RentalPackageDetailsModel;
import com.norvelia.model.RentalPackageListResponseModel;
import com.norvelia.model.StateModel;
import com.norvelia.model.TourDetailModel;
import com.norvelia.model.TourResponseModel;
import com.norvelia.model.TripInvoiceModel;
import com.norvelia.model.UserModel;
import com.norvelia.models.EstimateFareResponseModel;
import com.norvelia.utils.AlertDialogMessage;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.DeviceUtils;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ResponseParser {
    /**
     * Used to build the preference store and to start LoginActivity; with the Activity constructor
     * this holds the application context, not the activity itself.
     */
    private Context context;
    /**
     * Null when built from a plain Context; the error paths test it before showing any dialog.
     */
    private Activity activity;
    /**
     * Shared Gson with default settings; some getters build a fresh default Gson instead, which
     * maps the same way.
     */
    private Gson gson;
    private AlertDialogMessage alertDialogMessage;
    /**
     * Fallback target for joined messages when no dialog is shown; it is made visible and its text
     * replaced.
     */
    private TextView txtErrorMsg;
    /**
     * Defaults to true; it governs the general error and success dialogs but not the
     * session-expired dialog shown for status 401.
     */
    private boolean isToShowErrorDailog = true;
    /**
     * The dialog this parser last showed, kept so showDialog can dismiss it before opening
     * another.
     */
    private CommonInfoDialog commonInfoDialog;
    /**
     * When set, DialogDelegate calls it on a dialog button press instead of running its own
     * session handling.
     */
    private AlertDialogMessage.AlertDialogListener alertDialogListener;

    public void setAlertDialogListener(AlertDialogMessage.AlertDialogListener alertDialogListener) {
        this.alertDialogListener = alertDialogListener;
    }

    public void setTxtErrorMsg(TextView txtErrorMsg) {
        this.txtErrorMsg = txtErrorMsg;
    }

    //Errors can be shown in a dialog
    public ResponseParser(Activity activity) {
        this.activity = activity;
        // Only the application context is kept, so intents started from it need
        // FLAG_ACTIVITY_NEW_TASK.
        context = activity.getApplicationContext();
        gson = new Gson();
        alertDialogMessage = new AlertDialogMessage();
    }

    //No activity, so no error dialog
    public ResponseParser(Context context) {
        // activity stays null, so the error paths that test it fall back to txtErrorMsg or show
        // nothing.
        this.context = context;
        gson = new Gson();
        alertDialogMessage = new AlertDialogMessage();
    }

    /*
    * Call before response parsing
    */
    public void setToShowErrorDailog(boolean toShowErrorDailog) {
        // Setting false routes non-401 errors and success messages to txtErrorMsg, or to nowhere
        // if that view is unset.
        isToShowErrorDailog = toShowErrorDailog;
    }

    /**
     * Typical getter: a body whose type is error is shown and yields null; any other object body
     * is mapped to UserModel. A null response makes parseIntoError return false through its catch,
     * and Gson then returns null for the null text.
     */
    public UserModel getUserModel(String response) {
        UserModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, UserModel.class);
        }
        return object;
    }

    public BookingStatusResponseModel getBookingStatusResponse(String response) {
        BookingStatusResponseModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, BookingStatusResponseModel.class);
        }
        return object;
    }

    public TripInvoiceModel getTripInvoiceModel(String response) {
        TripInvoiceModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, TripInvoiceModel.class);
        }
        return object;
    }

    /**
     * Reads the same MessageModel shape parseIntoError checks, so it only returns a model when the
     * type is not one of the error types.
     */
    public MessageModel getSuccessModel(String response) {
        MessageModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, MessageModel.class);
        }
        return object;
    }

    /**
     * Skips parseIntoError, so nothing is shown; any parse failure is logged and gives null,
     * letting callers read an error body quietly.
     */
    public MessageModel getErrorModel(String response) {
        MessageModel object = null;
        try {
            object = gson.fromJson(response, MessageModel.class);
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }
        return object;
    }

    /**
     * Maps a body to TourDetailModel, the same element type getPassengerBookingHistoryList reads
     * as a list.
     */
    public TourDetailModel getCurrentJobModel(String response) {
        TourDetailModel job = null;
        if (!parseIntoError(response)) {
            job = gson.fromJson(response, TourDetailModel.class);
        }
        return job;
    }

    /**
     * For a JSON array body, parseIntoError's own MessageModel parse throws JsonSyntaxException
     * and it returns false, so the array then goes to Gson with the list type. Gson builds an
     * ArrayList for a List type, which fits the declared return.
     */
    public ArrayList<NearbyCarsModel> getNearbyCarsModel(String response) {
        ArrayList<NearbyCarsModel> list = null;
        if (!parseIntoError(response)) {
            Type type = new TypeToken<List<NearbyCarsModel>>() {
            }.getType();
            list = gson.fromJson(response, type);
        }
        return list;
    }

    public ArrayList<FavouriteDriverModel> getDriverList(String response) {
        ArrayList<FavouriteDriverModel> list = null;
        if (!parseIntoError(response)) {
            Type type = new TypeToken<List<FavouriteDriverModel>>() {
            }.getType();
            list = gson.fromJson(response, type);
        }
        return list;
    }

    public ChargesModel getChargesModel(String response) {
        ChargesModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, ChargesModel.class);
        }
        return object;
    }

    public ContactUsModel getContactUsModel(String response) {
        ContactUsModel object = null;
        if (!parseIntoError(response)) {
            object = new Gson().fromJson(response, ContactUsModel.class);
        }
        return object;
    }

    public ArrayList<FareDetailModel> getCarTypeList(String response) {
        ArrayList<FareDetailModel> list = null;
        if (!parseIntoError(response)) {
            Type type = new TypeToken<List<FareDetailModel>>() {
            }.getType();
            list = gson.fromJson(response, type);
        }
        return list;
    }

    public FareDetailModel getFareModel(String response) {
        FareDetailModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, FareDetailModel.class);
        }
        return object;
    }


    public DriverLocationModel getDriverLocationModel(String response) {
        DriverLocationModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, DriverLocationModel.class);
        }
        return object;
    }


    /**
     * Same list path as getNearbyCarsModel; the elements are AdminLocationModel whatever the local
     * names say.
     */
    public ArrayList<AdminLocationModel> getAdminLocationList(String response) {
        ArrayList<AdminLocationModel> bookingHistoryList = null;
        if (!parseIntoError(response)) {
            Type bookingHistoryType = new TypeToken<List<AdminLocationModel>>() {
            }.getType();
            bookingHistoryList = gson.fromJson(response, bookingHistoryType);
        }
        return bookingHistoryList;
    }

    //Passenger booking history
    public ArrayList<TourDetailModel> getPassengerBookingHistoryList(String response) {
        ArrayList<TourDetailModel> bookingHistoryList = null;
        if (!parseIntoError(response)) {
            Type bookingHistoryType = new TypeToken<List<TourDetailModel>>() {
            }.getType();
            bookingHistoryList = gson.fromJson(response, bookingHistoryType);
        }
        return bookingHistoryList;
    }

    public MixResponseModel getResponseModel(String response) {
        MixResponseModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, MixResponseModel.class);
        }
        return object;
    }

    public TourResponseModel getTourResponseModel(String response) {
        TourResponseModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, TourResponseModel.class);
        }
        return object;
    }

    /**
     * Returns the model only when it holds at least one prediction; an empty or missing list, or a
     * null parse, shows a long toast and returns null. The toast reads from activity, so this path
     * expects the Activity constructor.
     */
    public PlaceMapModel getPlaceMapModel(String response) {
        PlaceMapModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, PlaceMapModel.class);
            if (object != null && object.getPredictionList() != null && object.getPredictionList().size() > 0) {
                return object;
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.no_place_suggestion), Toast.LENGTH_LONG).show();
            }
        }
        return null;
    }

    /**
     * Same rule as getPlaceMapModel, applied to the geocode result list: at least one result, or a
     * toast and null.
     */
    public GeoCodeModel getGeoCodeModel(String response) {
        if (!parseIntoError(response)) {
            GeoCodeModel object = new Gson().fromJson(response, GeoCodeModel.class);
            if (object != null && object.getResultGeoCodeList() != null && object.getResultGeoCodeList().size() > 0) {
                return object;
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.no_place_suggestion), Toast.LENGTH_LONG).show();
            }
        }
        return null;
    }

    //Notification Histroy
    public NotificationHistoryModel getNotificationHistoryModel(String response) {
        NotificationHistoryModel object = null;
        if (!parseIntoError(response)) {
            object = new Gson().fromJson(response, NotificationHistoryModel.class);
        }
        return object;
    }

    public ExpireResponseModel getExpireResponseModel(String response) {
        ExpireResponseModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, ExpireResponseModel.class);
        }
        return object;
    }

    //Returns true if the response is an error object, after showing its message
    private boolean parseIntoError(String response) {
        // Starts false so every early exit, including the outer catch, reports the response as not
        // an error.
        boolean status = false;
        try {
            // A response beginning with this fixed HTML server error-report page only gets a
            // generic toast; status stays false.
            if (response.contains("<!DOCTYPE html><html><head><title>Apache Tomcat/8.0.26 - Error report</title><style type=\"text/css\">H1 {font-family:Tahoma,Arial,sans")) {
                Toast.makeText(activity, activity.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            } else {
                MessageModel messageModel = null;
                try {
                    // Non-object bodies such as JSON arrays throw here and return false, which
                    // lets the list getters go on to parse them.
                    messageModel = gson.fromJson(response, MessageModel.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    return status;
                }
                // Only the types error and ERROR-BUSSINESS, in any letter case, count as errors;
                // other types, or a missing type, pass through as data.
                if (messageModel != null && messageModel.getType() != null && (messageModel.getType().equalsIgnoreCase("error") || messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS"))) {
                    String message = "";
                    // Messages are joined with commas and the trailing comma is cut: ["Bad phone",
                    // "Try again"] gives "Bad phone,Try again"; a null or empty list leaves an
                    // empty string with no comma to cut.
                    if (messageModel.getMessages() != null) {
                        for (String temp :
                                messageModel.getMessages()) {
                            message = message + temp + ",";
                        }
                    }
                    if (message.lastIndexOf(',') != -1) {
                        message = message.substring(0, message.lastIndexOf(','));
                    }
                    // Status 401 bypasses isToShowErrorDailog and txtErrorMsg: with an activity it
                    // always shows the session-expired dialog tagged invalid_session, the tag
                    // DialogDelegate checks before logging out.
                    if (messageModel.getStatusCode() == 401) {
                        //invalid user
                        if (activity != null) {
                            showDialog(activity.getString(R.string.session_expired), "invalid_session", false);
                        }
                    } else {
                        // Other errors prefer the dialog, then the text view, and otherwise are
                        // only flagged.
                        if (activity != null && isToShowErrorDailog) {
                            showDialog(message, "", false);
                        } else if (txtErrorMsg != null) {
                            txtErrorMsg.setVisibility(View.VISIBLE);
                            txtErrorMsg.setText(message);
                        }
                    }
                    // Set for every recognised error, shown or not, so the calling getter returns
                    // null.
                    status = true;
                }
            }
        } catch (Exception e) {
        }
        return status;
    }


    /**
     * Success counterpart of parseIntoError: true only for a type of SUCCESS in any case, after
     * showing the joined messages the same way. It has no HTML or 401 handling, and a body that is
     * not a JSON object gives false.
     */
    public boolean showSuccessMsg(String response) {
        boolean status = false;
        MessageModel messageModel = null;
        try {
            messageModel = gson.fromJson(response, MessageModel.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return status;
        }
        if (messageModel != null && messageModel.getType() != null && messageModel.getType().equalsIgnoreCase("SUCCESS")) {
            String message = "";
            if (messageModel.getMessages() != null) {
                for (String temp :
                        messageModel.getMessages()) {
                    message = message + temp + ",";
                }
            }
            if (message.lastIndexOf(',') != -1) {
                message = message.substring(0, message.lastIndexOf(','));
            }
            if (activity != null && isToShowErrorDailog) {
                showDialog(message, "", false);
            } else if (txtErrorMsg != null) {
                txtErrorMsg.setVisibility(View.VISIBLE);
                txtErrorMsg.setText(message);
            }
            status = true;
        }
        return status;
    }

    public BookingResponseModel getBookingResponseModel(String response) {
        BookingResponseModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, BookingResponseModel.class);
        }
        return object;
    }

    public EditProfileResponseModel getEditProfileResponseModel(String response) {
        EditProfileResponseModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, EditProfileResponseModel.class);
        }
        return object;
    }

    /**
     * Reads only the profileImageURL field with org.json; an error body, a missing field or
     * malformed JSON each leave the empty-string default.
     */
    public String getProfileImageUrl(String response) {
        String imageUrl = "";
        if (!parseIntoError(response)) {
            JSONObject json = null;
            try {
                json = (JSONObject) new JSONTokener(response).nextValue();
                imageUrl = json.getString("profileImageURL");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return imageUrl;
    }

    public PreBookingResponseModel getPreBookingResponseModel(String response) {
        PreBookingResponseModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, PreBookingResponseModel.class);
        }
        return object;
    }

    public MinMaxTimeModel getTimeModel(String response) {
        MinMaxTimeModel temp = null;
        if (!parseIntoError(response)) {
            temp = gson.fromJson(response, MinMaxTimeModel.class);
        }
        return temp;
    }

    /**
     * Same comma join as parseIntoError, for a model the caller already holds; messageModel must
     * be non-null.
     */
    public String getMessage(MessageModel messageModel) {
        String message = "";
        if (messageModel.getMessages() != null) {
            for (String temp :
                    messageModel.getMessages()) {
                message = message + temp + ",";
            }
        }
        if (message.lastIndexOf(',') != -1) {
            message = message.substring(0, message.lastIndexOf(','));
        }
        return message;
    }

    //--------------Driver Registration Parser Start--------------------
    public ArrayList<StateModel> getStateModelList(String response) {
        ArrayList<StateModel> stateList = null;
        if (!parseIntoError(response)) {
            Type stateType = new TypeToken<List<StateModel>>() {
            }.getType();
            stateList = gson.fromJson(response, stateType);
        }
        return stateList;
    }

    public ArrayList<CityModel> getCityModelList(String response) {
        ArrayList<CityModel> citiesList = null;
        if (!parseIntoError(response)) {
            Type stateType = new TypeToken<List<CityModel>>() {
            }.getType();
            citiesList = gson.fromJson(response, stateType);
        }
        return citiesList;
    }
    //--------------Driver Registration Parser End--------------------

    private void showDialog(String message, String action, boolean isCancelable) {

        // Dismissing first keeps at most one parser dialog on screen, each new message replacing
        // the last.
        dismissEarlierDialog();

        commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok)
                , message, action, new DialogDelegate());
        commonInfoDialog.show();
        // Every call here passes false, so the user must press the button to close the dialog.
        commonInfoDialog.setCancelable(isCancelable);
    }

    private void dismissEarlierDialog() {
        if (commonInfoDialog != null && commonInfoDialog.isShowing()) {
            commonInfoDialog.dismiss();
        }
    }


    /**
     * A caller-set alertDialogListener takes precedence, so with one set the invalid_session
     * logout below never runs. Otherwise only the invalid_session tag acts: stored preferences are
     * cleared, the activity stack is cleared through DeviceUtils, and LoginActivity starts in a
     * new task because context may be the application context; any other tag does nothing.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String _response) {
            if (alertDialogListener != null) {
                alertDialogListener.onAlertDialogOkButtonListener();
            } else {
                if (_response.equalsIgnoreCase("invalid_session")) {
                    AppPreferenceManager appPreferenceManager = new AppPreferenceManager(context);
                    appPreferenceManager.clearAllData();
                    new DeviceUtils().clearActivityStack();
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }

        }
    }

    /**
     * Does the same preference clearing and LoginActivity start as DialogDelegate's
     * invalid_session branch, but without clearing the activity stack.
     */
    private class InvalidSessionAlertDialogOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        @Override
        public void onAlertDialogOkButtonListener() {

            AppPreferenceManager appPreferenceManager = new AppPreferenceManager(context);
            appPreferenceManager.clearAllData();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }
    }

    /**
     * These getters build a new default Gson per call; the mapping is the same as with the shared
     * field.
     */
    public DashboardModel getDriverDashboardModel(String response) {
        DashboardModel object = null;
        if (!parseIntoError(response)) {
            object = new Gson().fromJson(response, DashboardModel.class);
        }
        return object;
    }

    public EstimateFareResponseModel getEstimateFareResponseModel(String response) {
        EstimateFareResponseModel object = null;
        if (!parseIntoError(response)) {
            object = new Gson().fromJson(response, EstimateFareResponseModel.class);
        }
        return object;
    }

    public LiveTripFareResponseModel getLiveTripFareResponseModel(String response) {
        LiveTripFareResponseModel object = null;
        if (!parseIntoError(response)) {
            object = new Gson().fromJson(response, LiveTripFareResponseModel.class);
        }
        return object;
    }

    public RSAResponseModel getRSAResponseModel(String response) {
        RSAResponseModel object = null;
        if (!parseIntoError(response)) {
            object = new Gson().fromJson(response, RSAResponseModel.class);
        }
        return object;
    }

    public RentalPackageListResponseModel getRentalPackageListModel(String response) {
        RentalPackageListResponseModel object = null;
        if (!parseIntoError(response)) {
            object = new Gson().fromJson(response, RentalPackageListResponseModel.class);
        }
        return object;
    }

    public RentalPackageDetailsModel getRentalPackageModel(String response) {
        RentalPackageDetailsModel object = null;
        if (!parseIntoError(response)) {
            object = new Gson().fromJson(response, RentalPackageDetailsModel.class);
        }
        return object;
    }


    public DriverReferralListModel getDriverReferralListModel(String response) {
        DriverReferralListModel object = null;
        if (!parseIntoError(response)) {
            object = new Gson().fromJson(response, DriverReferralListModel.class);
        }
        return object;
    }

    /**
     * Same array path as getNearbyCarsModel, here for saved favourite locations.
     */
    public ArrayList<FavouriteLocationModel> getFavLocationsList(String response) {
        ArrayList<FavouriteLocationModel> list = null;
        if (!parseIntoError(response)) {
            Type type = new TypeToken<List<FavouriteLocationModel>>() {
            }.getType();
            list = gson.fromJson(response, type);
        }
        return list;
    }


    public AddLocationResponseModel getAddLocationResponseModel(String response) {
        AddLocationResponseModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, AddLocationResponseModel.class);
        }
        return object;
    }

    /**
     * Same guard-then-parse path as the other single-object getters, so an error body yields null
     * after it is shown.
     */
    public DriverAccountDetailsLogsModel getDriverAccountDetailsLogsModel(String response) {
        DriverAccountDetailsLogsModel object = null;
        if (!parseIntoError(response)) {
            object = gson.fromJson(response, DriverAccountDetailsLogsModel.class);
        }
        return object;
    }


}
