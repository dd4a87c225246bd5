/*
 * Shows the driver's current job on a map and moves it through its statuses: assigned, accepted
 * and acknowledged, arrived & waiting, started, then ended. callCurrentJobsApi fetches the job,
 * and CurrentJobsApiResult stores it in the shared field tourDetailModel, which most other methods
 * read. showMapInfoWindow then renders the panel and action buttons for that status. Button taps
 * and confirm dialogs call the accept, waiting, start or cancel APIs, and their result handlers
 * update the local tables, the stored tour id and the panel. Ending a trip computes distance and
 * waiting time from stored GPS points, writes and uploads a CSV, then calls the end-trip API. Two
 * broadcast receivers move the driver marker and react to duty changes, and the map callback
 * onMapReady starts the first fetch.
 */
package com.norvelia.fragment.driver;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.Manifest;
import com.norvelia.R;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.CommonMessageDialog;
import com.norvelia.dialogs.RentalPackageInfoDialog;
import com.norvelia.dialogs.TwoButtonDialogVertical;
import com.norvelia.driver.CashCollectActivity;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.driver.JobHistoryInvoiceActivity;
import com.norvelia.filedownload.FileDownloadModel;
import com.norvelia.filedownload.FileLoadAsyncTaskListDelegate;
import com.norvelia.filedownload.FileLoadAsynkTask;
import com.norvelia.fileupload.FileUploadApiDelegate;
import com.norvelia.fileupload.FileUploadAsyncTask;
import com.norvelia.model.CarWiseRentalFareModel;
import com.norvelia.model.DriverCarModel;
import com.norvelia.model.EndTripModel;
import com.norvelia.model.EndTripProcessModel;
import com.norvelia.model.FareDetailModel;
import com.norvelia.model.MessageModel;
import com.norvelia.model.TourDetailModel;
import com.norvelia.model.TourEndModel;
import com.norvelia.model.TripInvoiceModel;
import com.norvelia.model.UserModel;
import com.norvelia.models.GpsModel;
import com.norvelia.models.PathJSONParser;
import com.norvelia.models.ResponseModel;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.networking.DriverOnDutyApi;
import com.norvelia.permissions.PermissionUtil;
import com.norvelia.socket.SocketHelper;
import com.norvelia.ui.AbstractFragment;
import com.norvelia.utils.AlertDialogMessage;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.FileUtils;
import com.norvelia.utils.GPSTracker;
import com.norvelia.utils.Logger;
import com.norvelia.utils.UiUtils;
import com.norvelia.views.CustomProgressBar;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class CurrentJobsFragment extends AbstractFragment implements AppConstants, OnMapReadyCallback {

    /**
     * Request code for the phone-call permission; PhoneCallOnClickListener passes it to
     * permissionUtil, which maps it to the permission name and requests that permission.
     */
    public static final int PERMISSION_REQUEST_CALL = 108;
    /**
     * Request code for fine location, shared by onMapReady, setLocationPermissionDriver and the
     * my-location button listener, so a grant result for any of them arrives under the same code.
     */
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 113;
    /**
     * Fare data for the current job, replaced by the accept and waiting responses and by
     * insertTourData. gotoCashCollectedActivity overwrites it with the end-trip fare row read from
     * the local table.
     */
    public FareDetailModel fareDetailModel;
    /**
     * The job shown on screen; null means the driver has no current job. CurrentJobsApiResult sets
     * it, and cancel handling and the invoice navigations clear it. Nearly every handler reads it,
     * so any code path that nulls it must not run code that dereferences it afterwards.
     */
    public TourDetailModel tourDetailModel;
    /**
     * When true at map setup, setLocationPermissionDriver renders the tourDetailModel already
     * placed here instead of fetching the job from the server, then sets this back to false so
     * later map setups fetch normally.
     */
    public boolean isFromNewJob;
    List<Marker> markersList = new ArrayList<>();
    LatLngBounds.Builder builder;
    CameraUpdate cu;
    private ImageView ibtnRoute, imgPickupBullet, imgDestinationBullet, imgPassenger;
    /**
     * Set by JobExpireCountDownTimer.onFinish just before it calls the cancel API.
     * CancelTaskApiCallResult reads it to show the "request expired" dialog instead of the server
     * message, then resets it.
     */
    private boolean isCounterEnded = false;
    /**
     * Lets the first map setup made while the driver is on duty fetch the current job exactly
     * once. Later setups take the resetMap path instead.
     */
    public boolean isFirstTimeCurrentJobCall = true;
    private FocusOnCarCountDownTimer focusOnCarCountDownTimer;
    private RelativeLayout rltLayoutMapCurrentBookingOverLay,
            rltLayoutDriverButtons, rltItemMapInfoWindow, rltLayoutDetailsLayout, rltLayoutTripReachingTime, rltLayoutRentalBooking;
    private double distance;
    private LinearLayout prlAcceptRejectTrip, prlStartTrip, prlEndTrip, prlArrivedWaitingTrip,
            lnrLayoutAcknowledgeTrip;
    /**
     * False while the user is touching the map overlay. FocusOnCarCountDownTimer sets it back to
     * true five seconds after the last touch.
     */
    private boolean focusOnCar = true;
    private ImageView imgUpArrow, imgDownArrow, imgVerticalLine;
    private ImageView imgLineBelowDetailsLayout;
    private TextView txtTimeToReach, txtPassengerName, txtEstimatedChargesValue, txtEstimatedChargesText,
            txtPickupAddress, txtDestinationAddress, txtNoRatingAvailable, txtSurgePrice, txtCarType, txtPaymentType, txtRentalBooking;
    private RatingBar rbPassenger;
    private Button btnCallArrivedWaiting, btnCallStart, btnRejectTrip,
            btnAcceptTrip, btnRejectArrivedWaitingTrip,
            btnArrivedWaitingTrip, btnCancelTrip, btnStartTrip, btnEndTrip,
            btnAcknowledgeTrip;
    private Marker pickUpMarker, driverMarker, dropMarker;
    /**
     * Cleared when a location update lands outside the visible map region; MapCameraChangeListener
     * passes it to showMapInfoWindow and then sets it back to true.
     */
    private boolean isFocusOnPassengerMarker = true;
    /**
     * Destination coordinates, copied from the job only when the job is shown with status
     * "started".
     */
    private double dropLat, dropLng;
    /**
     * These six tags identify the confirm dialog that was answered. They are passed to
     * CommonMessageDialog and compared case-insensitively in DialogCommunicationDelegate, so
     * changing one string needs no other edit.
     */
    private String TRIP_START = "TRIP_START";
    private String TRIP_END = "TRIP_END";
    private String TRIP_REFUSE = "TRIP_REFUSE";
    private String TRIP_WAITING = "TRIP_WAITING";
    private String TRIP_CANCEL = "TRIP_CANCEL";
    private String TRIP_ACCEPT = "TRIP_ACCEPT";
    /**
     * Guards the new-job alert sound. playAlert only plays while this is empty and then records
     * the tour id, so a job rings once. The accept, start and arrived actions set it to the tour
     * id, and dialog completion resets it to "".
     */
    private String ringedForTripId = "";
    private DriverMenuActivity driverMenuActivity;
    private MediaPlayer mPlayer;
    private DialogCommunicationDelegate dialogCommunicationDelegate;
    private Handler handler;
    private CustomProgressBar customProgressWheel;
    /**
     * Accept-window countdown. It is replaced each time an assigned job is rendered, and cancelled
     * on accept, on waiting and in onDestroyView so that its onFinish cannot cancel a job the
     * driver already took.
     */
    private JobExpireCountDownTimer jobExpireCountDownTimer;
    private GoogleMap mapCurrentBooking;
    private SlidingFragmentActivity slidingFragmentActivity;
    private CommonInfoDialog commonInfoDialog;
    private CommonMessageDialog commonMessageDialog;
    private DriverOnlineBroadcastReceiver driverOnlinBroadcastReceiver;
    private DriverValidLocationBroadcastReceiver driverValidLocationBroadcastReceiver;
    private IntentFilter driverOnlineIntentFilter;
    private IntentFilter driverValidLocationIntentFilter;
    private NumberFormat formatter;
    private DecimalFormat decimalFormat;
    private Activity activity;
    private TwoButtonDialogVertical twoButtonDialogVertical;
    private CarWiseRentalFareModel carWiseRentalFareModel;
    private Ringtone ringtone;
    private PermissionUtil permissionUtil;
    private SupportMapFragment mapFragment;
    /**
     * Directions request built in setPickUpMarker. DirectionApiCalling reads it on a background
     * thread, so it must be assigned before that task is executed.
     */
    private String directionsUrl;
    private ArrayList<LatLng> pointsC = new ArrayList<>();
    private Polyline polyline;
    /**
     * Scratch state for DirectionApiCalling: doInBackground writes the response text, the parsed
     * JSON and the route list, and onPostExecute reads routes on the main thread.
     */
    private String response = null;
    private JSONObject jObject;
    private String jsonData;
    List<List<HashMap<String, String>>> routes = null;
    /**
     * Holds the job status when a started job is rendered, and is set to a single space when the
     * End button is pressed.
     */
    private String st = null;
    private int count = 0;
    private int ctt = 0;
    private int distanceInMts;
    /**
     * Stops the ringtone when it is playing; any exception from the ringtone is ignored.
     */
    final Runnable runnableThread = new Runnable() {

        @Override
        public void run() {
            try {
                if (ringtone != null && ringtone.isPlaying()) {
                    ringtone.stop();
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * The order of steps matters here. Receivers are registered before the last valid location is
     * rebroadcast, and the map is requested before initUI, but the map only arrives later in
     * onMapReady, which is where the job fetch starts. Both casts of getActivity() require the
     * host to be a DriverMenuActivity that is also a SlidingFragmentActivity.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        formatter = ApplicationController.getNumberFormatter();
        registerBroadCast();
        View view = inflater.inflate(R.layout.fragment_current_jobs, null);

        slidingFragmentActivity = (SlidingFragmentActivity) getActivity();
        driverMenuActivity = (DriverMenuActivity) getActivity();
        // US symbols with '.' as the separator make "0.00" independent of the device locale. For
        // example, 12.5 is shown as "12.50" and 3.456 as "3.46".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        decimalFormat = new DecimalFormat("0.00", otherSymbols);

        decimalFormat.setMaximumFractionDigits(2);

        // The map fragment lives in this fragment's child manager. getMapAsync calls onMapReady
        // later on the main thread, and mapCurrentBooking stays null until then.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
        mapFragment.getMapAsync(this);
        String csvFileName = TourDetailModel.getCurrentTourId();

        // A locally stored current tour id means a trip is still in progress, so the duty flag is
        // forced on. This lets setLocationPermissionDriver fetch the job instead of showing the
        // go-online toast.
        if (csvFileName != null) {
            appPreferenceManager.setDriverOnDutyStatus(true);
        }

        // Replays the last valid fix to the location receiver registered above. Delivery happens
        // later on the main thread, after this method returns, so the views bound by initUI exist
        // by the time the marker code runs.
        if (ApplicationController.VALID_LAST_LAT != null && ApplicationController.VALID_LAST_LNG != null) {
            Intent intent = new Intent();
            intent.setAction("com.example.passengers.DriverValidLocationBroadcast");
            intent.setPackage(getActivity().getPackageName());
            intent.putExtra("latitude", ApplicationController.VALID_LAST_LAT);
            intent.putExtra("longitude", ApplicationController.VALID_LAST_LNG);
            getActivity().getApplicationContext().sendBroadcast(intent);
        }

        // Removes every notification this app has posted, such as a pending new-job notification,
        // because the job is now shown on screen.
        clearNotifications();
        dialogCommunicationDelegate = new DialogCommunicationDelegate();
        permissionUtil = new PermissionUtil();
        initUI(view);
        // Refreshes the driver's car type. DriverCarTypeApiCallResult writes it into the stored
        // user data, and the marker icon code reads it from there.
        getDriverCarTypeApi();
        return view;
    }

    /**
     * Both receivers are registered on the application context, so they outlive this view and must
     * be removed in onDestroyView. The location receiver only accepts broadcasts whose sender
     * holds the DRIVER_LOCATION permission.
     */
    private void registerBroadCast() {
        driverOnlinBroadcastReceiver = new DriverOnlineBroadcastReceiver();
        driverOnlineIntentFilter = new IntentFilter(DRIVER_ONLINE_BROADCAST);
        getActivity().getApplicationContext().registerReceiver(driverOnlinBroadcastReceiver, driverOnlineIntentFilter);
        driverValidLocationBroadcastReceiver = new DriverValidLocationBroadcastReceiver();
        driverValidLocationIntentFilter = new IntentFilter("com.example.passengers.DriverValidLocationBroadcast");
        getActivity().getApplicationContext()
                .registerReceiver(driverValidLocationBroadcastReceiver, driverValidLocationIntentFilter,
                        Manifest.permission.DRIVER_LOCATION, null);

    }

    /**
     * Must run once for each registerBroadCast call; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private void unRegisterBroadcastReceiver() {
        getActivity().getApplicationContext().unregisterReceiver(driverOnlinBroadcastReceiver);
        getActivity().getApplicationContext().unregisterReceiver(driverValidLocationBroadcastReceiver);
    }

    /**
     * Re-applies the keep-screen-on flag on every resume; onDestroy clears it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        keepScreenOn();
    }

    /**
     * The central refresh that most result handlers and dialog actions fall back to. It does
     * nothing while detached. It first dismisses the shared AlertDialogMessage dialog so that a
     * stale error alert is not stacked under the new result, and CurrentJobsApiResult receives the
     * response.
     */
    public void callCurrentJobsApi() {

        if (getActivity() != null) {
            if (AlertDialogMessage.alertDialog != null) {
                AlertDialogMessage.alertDialog.dismiss();
            }
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest
                    .getCurrentJobAsyncTask(getActivity(), new CurrentJobsApiResult());

            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Hides the job panel and drops the pickup marker but keeps the driver marker, so the map
     * stays usable while the job is re-rendered or fetched again.
     */
    private void resetMap() {
        if (rltItemMapInfoWindow != null) {
            rltItemMapInfoWindow.setVisibility(View.GONE);
        }

        if (pickUpMarker != null) {
            pickUpMarker.remove();
        }
    }

    /**
     * Downloads the server copy of a started trip's GPS CSV into the local CSV folder under the
     * same name. For tour id "42", the local path is CSV_DIR_PATH + "42.csv" and the same file
     * name is appended to the download URL.
     */
    private void loadTripCsv(String tourId) {

        String csvDirPath = ApplicationController.CSV_DIR_PATH;
        String csvFileName = tourId + ".csv";

        String csvLocalPath = csvDirPath + csvFileName;

        FileDownloadModel fileDownloadModel = new FileDownloadModel();
        fileDownloadModel.setImageLocalPath(csvLocalPath);
        fileDownloadModel.setImageUrl(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.CSV_DOWNLOAD_URL + csvFileName);

        // Nothing waits for the download; CSVDownloadCompleteResult ignores both callbacks.
        FileLoadAsynkTask imageLoadAsynkTask = new FileLoadAsynkTask(new CSVDownloadCompleteResult(csvLocalPath),
                fileDownloadModel, csvDirPath, getActivity());
        imageLoadAsynkTask.execute(imageLoadAsynkTask);

    }

    /**
     * Stores a started job that is not the locally stored current tour. It normalizes the phone
     * numbers, writes the tour row and its start time, parses and saves the fare from the same
     * response, fetches the trip CSV, and marks the tour started. The insert must come first
     * because the later calls update that row.
     */
    private void insertTourData(String json, TourDetailModel model) {
        // A number without '+' gets its code prefixed by plain string joining, e.g. code "+44" and
        // number "7000" give "+447000". Numbers that already contain '+' are kept, and null
        // numbers are skipped.
        if (model.getPhone() != null) {
            if (!model.getPhone().contains("+")) {

                model.setPhone(model.getPhoneCode() + model.getPhone());
            } else {
                model.setPhone(model.getPhone());
            }
        }
        if (model.getpPhone() != null) {
            if (!model.getpPhone().contains("+")) {
                model.setpPhone(model.getpPhoneCode() + model.getpPhone());
            } else {
                model.setpPhone(model.getpPhone());
            }
        }
        TourDetailModel.insertTourData(model);
        TourDetailModel.updateStartTime(model.getTourId(), model.getUpdatedAt());
        // The fare is parsed from the whole current-job response and linked to the tour id before
        // it is saved, so getEndTripFareData can later find it by tour id.
        fareDetailModel = responseParser.getFareModel(json);

        fareDetailModel.setTourId(model.getTourId());
        FareDetailModel.insertFareData(fareDetailModel);
        loadTripCsv(model.getTourId());
        TourDetailModel.updateTourStatus(model.getTourId(), "started");

    }

    /**
     * Renders the job panel for the model's status. It resets the shared button groups and then
     * re-shows only the group that fits the status. It also places the pickup marker, which needs
     * mapCurrentBooking to be ready, and deletes every other tour from the local table. The second
     * parameter is not read in the body.
     */
    public void showMapInfoWindow(final TourDetailModel tourDetailModel, boolean isFocusOnPassengerMarker) {
        if (tourDetailModel != null) {
            if (rltItemMapInfoWindow != null) {
                rltItemMapInfoWindow.setVisibility(View.VISIBLE);
                showDriverInfoDetailsViewWindow();
                setPickUpMarker();
                // Only this job stays in the local tour table, so getCurrentTourId and later
                // end-trip lookups refer to it.
                TourDetailModel.deleteOtherTourData(tourDetailModel.getTourId());
                // Destination, charges and the route line stay hidden until the trip has started;
                // the "started" branch below shows them again.
                hideViewsBeforeStartTrip(true);

                if (tourDetailModel.getPhone() != null) {
                    if (!tourDetailModel.getPhone().contains("+")) {

                        tourDetailModel.setPhone(tourDetailModel.getPhoneCode() + tourDetailModel.getPhone());
                    } else {
                        tourDetailModel.setPhone(tourDetailModel.getPhone());
                    }
                }
                boolean isAcknowledged = tourDetailModel.isAcknowledged();

                String status = tourDetailModel.getStatus();

                txtPassengerName.setText(tourDetailModel.getFirstName() + " " + tourDetailModel.getLastName());

                // A rating of zero or less counts as "no rating yet" and shows the text label
                // instead of the stars.
                if (tourDetailModel.getRating() > 0.0f) {
                    txtNoRatingAvailable.setVisibility(View.GONE);
                    rbPassenger.setVisibility(View.VISIBLE);
                    rbPassenger.setRating(tourDetailModel.getRating());
                } else {
                    txtNoRatingAvailable.setVisibility(View.VISIBLE);
                    rbPassenger.setVisibility(View.GONE);
                }

                // Double.valueOf throws if the charges string is null or not numeric. With the
                // default layout, "7.5" is shown as the currency name followed by "7.50".
                txtEstimatedChargesValue.setText(
                        getActivity().getResources().getString(R.string.currency_name) + " " + decimalFormat.format(Double.valueOf(tourDetailModel.getCharges())));

                txtPickupAddress.setText(tourDetailModel.getSourceAddress());

                // An empty destination leaves the text view unchanged. Any destination containing
                // "Not defined" is replaced with the localized string.
                if (!TextUtils.isEmpty(tourDetailModel.getDestinationAddress())) {
                    if (tourDetailModel.getDestinationAddress().contains("Not defined")) {
                        txtDestinationAddress.setText(getString(R.string.not_defined));
                    } else {
                        txtDestinationAddress.setText(tourDetailModel.getDestinationAddress());
                    }

                }

                showSurgePrice();
                showRentalDetails();

                // The car label is built only when both the car type id and the payment type are
                // present. Ids "5", "2", "3" and "4" map to the cartype_1 to cartype_4 strings,
                // and any other id uses the server's car type name. Payment "2" adds card and "1"
                // adds cash; any other payment value leaves the previous text.
                if (!TextUtils.isEmpty(tourDetailModel.getCarTypeId()) && !TextUtils.isEmpty(tourDetailModel.getPaymentType())) {
                    txtCarType.setVisibility(View.VISIBLE);
                    String carType = "";
                    if (tourDetailModel.getCarTypeId().trim().equalsIgnoreCase(String.valueOf(5))) {
                        carType = activity.getString(R.string.cartype_1);
                    } else if (tourDetailModel.getCarTypeId().trim().equalsIgnoreCase(String.valueOf(2))) {
                        carType = activity.getString(R.string.cartype_2);
                    } else if (tourDetailModel.getCarTypeId().trim().equalsIgnoreCase(String.valueOf(3))) {
                        carType = activity.getString(R.string.cartype_3);
                    } else if (tourDetailModel.getCarTypeId().trim().equalsIgnoreCase(String.valueOf(4))) {
                        carType = activity.getString(R.string.cartype_4);
                    } else {
                        carType = tourDetailModel.getCarType();
                    }
                    if (tourDetailModel.getPaymentType().trim().equalsIgnoreCase(String.valueOf(2))) {
                        txtCarType.setText("(" + carType + " - " + getActivity().getString(R.string.card) + ")");
                    } else if (tourDetailModel.getPaymentType().trim().equalsIgnoreCase(String.valueOf(1))) {
                        txtCarType.setText("(" + carType + " - " + getActivity().getString(R.string.cash) + ")");
                    }
                } else {
                    txtCarType.setVisibility(View.GONE);
                }

                // An airport fixed fare relabels the charge as fixed; otherwise it is labelled as
                // an estimate.
                if (tourDetailModel.isAirportFixedFareApplied()) {
                    txtEstimatedChargesText.setText(activity.getString(R.string.fixed_fare));
                } else {
                    txtEstimatedChargesText.setText(activity.getString(R.string.estimated_charges_trip_details_window));
                }

                // New job offer: the old countdown is cancelled, the alert plays, the
                // accept/reject row appears, and the duty button is hidden until the offer is
                // answered.
                if (status.equalsIgnoreCase("assigned")) {
                    if (jobExpireCountDownTimer != null) {
                        jobExpireCountDownTimer.cancel();
                    }
                    playAlert();
                    txtCarType.setVisibility(View.GONE);
                    prlAcceptRejectTrip.setVisibility(View.VISIBLE);
                    ibtnRight.setVisibility(View.INVISIBLE);

                    // Despite its name, remainingTime holds the milliseconds elapsed since the job
                    // arrived, measured from the time stored by the new-job code.
                    long assignedTime = appPreferenceManager.getNewJobTime();
                    Logger.debug("progress assignedTime: " + assignedTime);
                    long remainingTime = System.currentTimeMillis() - assignedTime;
                    Logger.debug("progress remainingTime: " + remainingTime);

                    int jobExpireTime = 0;
                    if (tourDetailModel.getJobExpireTime() != null) {
                        jobExpireTime = tourDetailModel.getJobExpireTime();
                    }
                    Logger.debug("progress jobExpireTime: " + jobExpireTime);
                    // This branch is taken when the elapsed seconds are within twice the expiry
                    // time. For example, with a 30 s expiry and 10000 ms elapsed, |30−10| = 20 ≤
                    // 30, so the wheel max is (30000−10000)/1000 = 20 and the timer runs 20000 ms.
                    // With 70000 ms elapsed, |30−70| = 40 > 30, so the else branch runs.
                    if (Math.abs(jobExpireTime - (long) (remainingTime / 1000)) <= jobExpireTime) {
                        int val = (int) (((long) (jobExpireTime * 1000) - remainingTime) / 1000);
                        Logger.debug("progress Max value 1: " + val);
                        customProgressWheel.setMax((int) (((long) (jobExpireTime * 1000) - remainingTime) / 1000));
                        jobExpireCountDownTimer = new JobExpireCountDownTimer(
                                ((jobExpireTime * 1000) - remainingTime), 1000);

                        jobExpireCountDownTimer.start();

                    } else {
                        // A job past its window gets a zero-length timer whose onFinish fires at
                        // once and cancels the trip. With an expiry of 0 and at least 1 s elapsed,
                        // no timer is started.
                        if (jobExpireTime > 0) {
                            jobExpireCountDownTimer = new JobExpireCountDownTimer(0, 1000);
                            jobExpireCountDownTimer.start();
                        }
                    }

                    // Only assigned jobs show the time-to-pickup row, and the arrows are hidden so
                    // the details panel cannot be collapsed while an offer is pending.
                    rltLayoutTripReachingTime.setVisibility(View.VISIBLE);
                    getReachingTime();
                    imgDownArrow.setVisibility(View.GONE);
                    imgUpArrow.setVisibility(View.GONE);
                } else {
                    // For every other status, the time row is hidden and the down arrow collapses
                    // the details panel.
                    rltLayoutTripReachingTime.setVisibility(View.GONE);
                    imgDownArrow.setVisibility(View.VISIBLE);
                }

                showReachingTime();

                // The four groups are hidden here and the status checks below re-show the matching
                // one. The accept/reject row is not touched here, so it keeps the visibility set
                // above.
                prlStartTrip.setVisibility(View.GONE);
                prlEndTrip.setVisibility(View.GONE);
                prlArrivedWaitingTrip.setVisibility(View.GONE);
                lnrLayoutAcknowledgeTrip.setVisibility(View.GONE);
                ibtnRoute.setVisibility(View.VISIBLE);
                showDriverInfoWindow();

                // The unacknowledged case must be tested before plain "accepted". An accepted job
                // that was not acknowledged rings and asks for acknowledgement; once acknowledged,
                // the same status falls through to the arrived/cancel row.
                if ((status.equalsIgnoreCase("accepted") && !isAcknowledged)) {
                    playAlert();
                    prlAcceptRejectTrip.setVisibility(View.GONE);
                    lnrLayoutAcknowledgeTrip.setVisibility(View.VISIBLE);
                    txtCarType.setVisibility(View.GONE);
                } else if (status.equalsIgnoreCase("arrived & waiting")) {//Call only when arrived and waiting
                    prlStartTrip.setVisibility(View.VISIBLE);
                    ibtnRoute.setVisibility(View.GONE);
                    btnCallStart.setVisibility(View.VISIBLE);
                    btnCallStart.setOnClickListener(new PhoneCallOnClickListener(tourDetailModel.getPhone()));
                } else if (status.equalsIgnoreCase("accepted")) {
                    ibtnRight.setVisibility(View.INVISIBLE);
                    prlArrivedWaitingTrip.setVisibility(View.VISIBLE);
                    if (tourDetailModel != null && tourDetailModel.getPhone() != null) {
                        btnCallArrivedWaiting.setVisibility(View.VISIBLE);
                        btnCallArrivedWaiting
                                .setOnClickListener(new PhoneCallOnClickListener(tourDetailModel.getPhone()));
                    }
                } else if (status.equalsIgnoreCase("started")) {
                    prlEndTrip.setVisibility(View.VISIBLE);

                    dropLat = tourDetailModel.getDestinationLatitude();
                    dropLng = tourDetailModel.getDestinationLongitude();

                    st = tourDetailModel.getStatus();

                    hideViewsBeforeStartTrip(false);
                    if (tourDetailModel.isRentalBooking()) {
                        hideDestinationForRental();
                    }
                }
            }
        }
    }

    /**
     * Refreshes the panel text from the current job, and does nothing until both the driver marker
     * and a job exist. Started, accepted and arrived jobs re-show the charges and rating. Assigned
     * jobs get a travel-time estimate to the pickup.
     */
    private void showReachingTime() {
        if (driverMarker != null && tourDetailModel != null) {
            if (tourDetailModel.getStatus().equalsIgnoreCase("started")) {

                txtEstimatedChargesValue.setText(
                        getActivity().getResources().getString(R.string.currency_name) + " " + decimalFormat.format(Double.valueOf(tourDetailModel.getCharges())));
                rbPassenger.setRating(tourDetailModel.getRating());
            } else if (tourDetailModel.getStatus().equalsIgnoreCase("assigned")) {

                // Straight-line distance from the driver marker to the pickup point; road distance
                // is not used.
                double distanceInMeters = CommonUtils.distFrom(driverMarker.getPosition().latitude,
                        driverMarker.getPosition().longitude, tourDetailModel.getSourceLatitude(),
                        tourDetailModel.getSourceLongitude());

                // assumed average driving speed
                double speedMeterPerSec = 4.91744;

                // At 4.91744 m/s (about 17.7 km/h), 1500 m takes about 305 s, so the text reads "5
                // <min> <away>". Any distance under about 295 m gives 0 minutes, which shows the
                // "less than a minute away" string instead.
                double timeInSeconds = distanceInMeters / speedMeterPerSec;
                int minRequired = (int) (timeInSeconds / 60);
                int seconds = (int) (timeInSeconds % 60);
                String reachingTime = minRequired + " "
                        + getActivity().getResources().getString(R.string.unit_minute_small);

                reachingTime = reachingTime + " " + getActivity().getResources().getString(R.string.away);
                if (minRequired == 0) {
                    reachingTime = getActivity().getResources().getString(R.string.less_than_minute_away);
                }
                rltLayoutTripReachingTime.setVisibility(View.VISIBLE);

                txtTimeToReach.setText(reachingTime);
            } else if (tourDetailModel.getStatus().equalsIgnoreCase("accepted")
                    || tourDetailModel.getStatus().equalsIgnoreCase("arrived & waiting")) {

                txtEstimatedChargesValue.setText(
                        getActivity().getResources().getString(R.string.currency_name) + " " + decimalFormat.format(Double.valueOf(tourDetailModel.getCharges())));
                rbPassenger.setRating(tourDetailModel.getRating());
            }
        }
    }

    /**
     * Binds every view and then wires the listeners. txtHeader, ibtnLeft, ibtnRight and
     * typefaceRegularRound are not declared in this class; they are inherited from
     * AbstractFragment.
     */
    @Override
    public void initUI(View view) {

        super.initUI(view);
        txtHeader.setText(getActivity().getResources().getString(R.string.current_jobs));
        rltLayoutMapCurrentBookingOverLay = (RelativeLayout) view
                .findViewById(R.id.rlt_layout_map_current_booking_overlay);
        rltItemMapInfoWindow = (RelativeLayout) view.findViewById(R.id.layout_item);

        txtTimeToReach = (TextView) view.findViewById(R.id.txt_reaching_time);
        txtPassengerName = (TextView) view.findViewById(R.id.txt_passenger_name);
        txtPickupAddress = (TextView) view.findViewById(R.id.txt_pickup_address);
        txtDestinationAddress = (TextView) view.findViewById(R.id.txt_destination_address);
        txtEstimatedChargesValue = (TextView) view.findViewById(R.id.txt_estimated_charges_value);
        txtEstimatedChargesText = (TextView) view.findViewById(R.id.txt_estimated_charges_text);
        imgPassenger = (ImageView) view.findViewById(R.id.img_passenger_image);
        rbPassenger = (RatingBar) view.findViewById(R.id.rb_passenger);
        imgPickupBullet = (ImageView) view.findViewById(R.id.img_pickup_location_bullet);
        imgVerticalLine = (ImageView) view.findViewById(R.id.img_vertical_line);
        imgDestinationBullet = (ImageView) view.findViewById(R.id.img_destination_location_bullet);
        prlAcceptRejectTrip = (LinearLayout) view.findViewById(R.id.prl_driver_accept_reject);
        prlArrivedWaitingTrip = (LinearLayout) view.findViewById(R.id.prl_driver_arrived_waiting);
        prlStartTrip = (LinearLayout) view.findViewById(R.id.prl_driver_start);
        prlEndTrip = (LinearLayout) view.findViewById(R.id.prl_driver_end_trip);
        btnRejectTrip = (Button) view.findViewById(R.id.btn_reject_trip);
        btnAcceptTrip = (Button) view.findViewById(R.id.btn_accept_trip);
        btnRejectArrivedWaitingTrip = (Button) view.findViewById(R.id.btn_reject_waiting);
        btnArrivedWaitingTrip = (Button) view.findViewById(R.id.btn_arrived_waiting);
        btnCancelTrip = (Button) view.findViewById(R.id.btn_cancel_trip);
        btnStartTrip = (Button) view.findViewById(R.id.btn_start_trip);
        btnEndTrip = (Button) view.findViewById(R.id.btn_end_trip);
        imgDownArrow = (ImageView) view.findViewById(R.id.img_arrow);
        imgUpArrow = (ImageView) view.findViewById(R.id.img_arrow_up);
        ibtnRoute = (ImageView) view.findViewById(R.id.ibtn_route);
        btnCallArrivedWaiting = (Button) view.findViewById(R.id.btn_call_arrived_waiting);
        btnCallStart = (Button) view.findViewById(R.id.btn_call_start_trip);

        rltLayoutDriverButtons = (RelativeLayout) view.findViewById(R.id.layout_driver_buttons);

        rltLayoutTripReachingTime = (RelativeLayout) view.findViewById(R.id.rlt_layout_reaching_time);
        rltLayoutDetailsLayout = (RelativeLayout) view.findViewById(R.id.rlt_layout_details_layout);
        imgLineBelowDetailsLayout = (ImageView) view.findViewById(R.id.img_horizontal_separator_1);

        // Progress wheel for the accept window; JobExpireCountDownTimer sets its max and its
        // value.
        customProgressWheel = (CustomProgressBar) view.findViewById(R.id.progress_wheel_value);

        customProgressWheel.setTextColor(getResources().getColor(R.color.black));

        customProgressWheel.setColor(getResources().getColor(R.color.menu_selector_color));
        lnrLayoutAcknowledgeTrip = (LinearLayout) view.findViewById(R.id.lnr_layout_acknowledge_trip);
        btnAcknowledgeTrip = (Button) view.findViewById(R.id.btn_acknowledge_trip);
        txtNoRatingAvailable = (TextView) view.findViewById(R.id.txt_no_rating_available);
        txtSurgePrice = (TextView) view.findViewById(R.id.txt_surge_price);
        txtCarType = (TextView) view.findViewById(R.id.txt_car_type);
        txtPaymentType = (TextView) view.findViewById(R.id.txt_payment_type);
        txtCarType.setTypeface(typefaceRegularRound, Typeface.BOLD);
        txtPassengerName.setTypeface(typefaceRegularRound, Typeface.BOLD);

        // Rental booking views
        rltLayoutRentalBooking = (RelativeLayout) view.findViewById(R.id.rlt_layout_rental_booking);
        txtRentalBooking = (TextView) view.findViewById(R.id.txt_rental_booking);
        // Must run after every findViewById above, because setListener dereferences each button
        // and view.
        setListener();
        setButtonTypeFace();

    }

    /**
     * Applies the bundled round font to the seven trip-action buttons; the call buttons keep their
     * default font.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setButtonTypeFace() {
        Typeface face = UiUtils.getInstance().createTypeFace(getActivity(), "VarelaRound-Regular.ttf");
        btnRejectTrip.setTypeface(face);
        btnAcceptTrip.setTypeface(face);
        btnRejectArrivedWaitingTrip.setTypeface(face);
        btnArrivedWaitingTrip.setTypeface(face);
        btnCancelTrip.setTypeface(face);
        btnStartTrip.setTypeface(face);
        btnEndTrip.setTypeface(face);
    }

    private void setListener() {
        ibtnRoute.setOnClickListener(new RouteButtonClickListener());
        btnRejectTrip.setOnClickListener(new RejectTripButtonOnClickListener());
        btnAcceptTrip.setOnClickListener(new AcceptButtonOnClickListener());
        btnRejectArrivedWaitingTrip.setOnClickListener(new CancelTripButtonOnClickListener());
        btnArrivedWaitingTrip.setOnClickListener(new ArrivedWaitingClickListener());
        btnCancelTrip.setOnClickListener(new CancelTripAfterArrivedOnClickListener());
        btnStartTrip.setOnClickListener(new StartButtonOnClickListener());
        // The End button is always built with isGoOffline false. Only a caller of
        // callTripEndApi(true) ends a trip and then goes off duty.
        btnEndTrip.setOnClickListener(new EndTripButtonOnClickListener(false));
        imgDownArrow.setOnClickListener(new ArrowDownClickListner());
        imgUpArrow.setOnClickListener(new ArrowUpClickListner());
        ibtnLeft.setOnClickListener(new MenuButtonOnClickListener());
        btnAcknowledgeTrip.setOnClickListener(new AcknowlegeTripButtonOnClickListener());
        rltLayoutMapCurrentBookingOverLay.setOnTouchListener(new MapOverlayOnTouchListener());
        txtRentalBooking.setOnClickListener(new ShowRentalPackageInfo());
        // The duty button's selected state mirrors the stored duty flag when the screen opens.
        ibtnRight.setSelected(appPreferenceManager.getDriverOnDutyStatus());
        ibtnRight.setOnClickListener(new DutyButtonOnClickListener());
    }

    /** The header's duty button: puts the driver on duty, or off duty when he is on it. */
    private class DutyButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (appPreferenceManager.getDriverOnDutyStatus()) {
                new DriverOnDutyApi(getActivity(), ibtnRight).callDriverOfflineApi();
            } else {
                new DriverOnDutyApi(getActivity(), ibtnRight).callDriverOnlineApi();
            }
        }
    }

    /**
     * Does nothing without a job. StartTaskApiCallResult clears the GPS table and marks the tour
     * started.
     */
    private void callStartTripApi() {
        if (tourDetailModel != null) {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverStartTripApiAsyncTask(getActivity(),
                    tourDetailModel.getTourId(), new StartTaskApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Reports arrival at pickup; WaitingTripApiCallResult moves the job to "arrived & waiting".
     */
    private void callWaitingTripApi() {
        if (tourDetailModel != null) {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverWaitingTripApiAsyncTask(getActivity(),
                    tourDetailModel.getTourId(), new WaitingTripApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }

    }

    /**
     * One call serves reject, cancel, cancel-after-arrival and offer expiry.
     * CancelTaskApiCallResult uses isCounterEnded to tell expiry apart from the others.
     */
    private void callCancelTripApi() {
        if (tourDetailModel != null) {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverCancelTripApiAsyncTask(getActivity(),
                    tourDetailModel.getTourId(), new CancelTaskApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * The countdown is cancelled before the request, even without a job, so an expiry cannot fire
     * a cancel while the accept response is pending.
     */
    private void callAcceptTripApi() {
        if (jobExpireCountDownTimer != null) {
            jobExpireCountDownTimer.cancel();
        }

        if (tourDetailModel != null) {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverAcceptTripApiAsyncTask(getActivity(),
                    tourDetailModel.getTourId(), new AcceptTaskApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Cancelling the timer first stops a late onFinish from touching detached views or cancelling
     * the trip. Receivers are then removed because they were registered on the application
     * context.
     */
    @Override
    public void onDestroyView() {
        if (jobExpireCountDownTimer != null) {
            jobExpireCountDownTimer.cancel();
        }

        unRegisterBroadcastReceiver();
        removeMapFragment();

        stopMediaPlayer();
        super.onDestroyView();
    }

    /**
     * Entry point for ending a trip. isGoOffline is carried through the fare task and the CSV
     * upload to EndTripApiCallResult, which puts the driver off duty after a successful payment.
     */
    public void callTripEndApi(boolean isGoOffline) {
        if (tourDetailModel != null) {
            CalualateFareAndCreateCsvAsyncTask calualateFareAndCreateCsvAsyncTask = new CalualateFareAndCreateCsvAsyncTask();
            calualateFareAndCreateCsvAsyncTask.setGoOffline(isGoOffline);
            calualateFareAndCreateCsvAsyncTask.execute(calualateFareAndCreateCsvAsyncTask);
        }

    }

    /**
     * The end-trip request carries only the tour id, the waiting time and the distance taken from
     * the computed fare model.
     */
    private void callEndTripApi(FareDetailModel endTripFareDetailModel, boolean isGoOffline) {

        EndTripModel endTripForApi = setEndTripModel(endTripFareDetailModel);

        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getTripEndApiCallAsyncTask(endTripForApi,
                getActivity(), new EndTripApiCallResult(isGoOffline, endTripForApi));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private EndTripModel setEndTripModel(FareDetailModel fareDetailModel) {
        EndTripModel endModel = new EndTripModel();
        endModel.setTourId(fareDetailModel.getTourId());
        endModel.setWaitingTime(fareDetailModel.getWaitingTime());
        endModel.setDistance(fareDetailModel.getDistance());

        return endModel;
    }

    /**
     * Walks consecutive GPS point pairs, adding each leg's distance and counting as waiting time
     * every leg whose average speed is under 4.444444 m/s (16 km/h). With fewer than two points,
     * both totals stay 0. The returned model holds only the tour id, the distance in metres and
     * the waiting time in milliseconds; the fareDetailModel argument is not read.
     */
    private FareDetailModel calculateFareEndTrip(FareDetailModel fareDetailModel, ArrayList<GpsModel> gpsList) {
        String fileName = "TaxiApp_LOGS_" + tourDetailModel.getUserTourId() + "_fare_details.txt";
        double totalDistance = 0;
        long waitingTime = 0;
        // Writes a header row and one row per leg through Logger, so the computed speeds and
        // waiting time can be checked afterwards.
        if (gpsList != null && !gpsList.isEmpty()) {
            Logger.write("Latitude,Longitude,Speed,Location Time,DistanceInMeters,Speed,Time,WaitingTime,LiveDistance,Accuracy");
            if (gpsList != null && gpsList.size() - 1 > 0) {
                for (int i = 0; i < gpsList.size() - 1; i++) {
                    double distance = CommonUtils.distFrom(gpsList.get(i).getLat(), gpsList.get(i).getLng(),
                            gpsList.get(i + 1).getLat(), gpsList.get(i + 1).getLng());
                    totalDistance += distance;

                    // Location times are in milliseconds, so the gap becomes seconds. Two fixes 10
                    // s apart that are 30 m apart give 3 m/s and add 10000 ms of waiting; the same
                    // gap over 100 m gives 10 m/s and adds nothing.
                    double time = gpsList.get(i + 1).getLocationTime() - gpsList.get(i).getLocationTime();
                    time = time / 1000;
                    double distanceM = distance;
                    // Two fixes with the same timestamp give an infinite or NaN speed. The
                    // threshold comparison below is false for both, so such legs add distance but
                    // no waiting time.
                    double speed = distanceM / time;
                    // intervals slower than this speed (m/s) count as waiting time
                    if (speed < 4.444444) {
                        waitingTime = waitingTime + (long) (1000 * time);
                    }
                    Logger.write(gpsList.get(i + 1).getLat() + "," + gpsList.get(i + 1).getLng() + ","
                            + gpsList.get(i + 1).getSpeed() + "," + gpsList.get(i + 1).getLocationTime() + ","
                            + distanceM + "," + speed + "," + time + "," + waitingTime + ","
                            + gpsList.get(i).getDistance() + "," + gpsList.get(i).getAccuracy());
                }
            }
        }
        FareDetailModel fareDetailModelEndTrip = new FareDetailModel();
        fareDetailModelEndTrip.setTourId(tourDetailModel.getTourId());
        // The distance is kept as a decimal string in metres, e.g. 1234.5 becomes "1234.5".
        fareDetailModelEndTrip.setDistance(totalDistance + "");
        fareDetailModelEndTrip.setWaitingTime(waitingTime);
        return fareDetailModelEndTrip;
    }

    /**
     * Formats with at least two integer digits and exactly two decimals, with '.' in every locale.
     * For example, 7.5 gives "07.50" and 123.456 gives "123.46". Rounding uses DecimalFormat's
     * default half-even mode.
     */
    public String formatFigureToTwoPlaces(double travelDistance) {
        Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');

        DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);

        String formattedString = myFormatter.format(travelDistance);
        return formattedString;
    }

    /**
     * Uploads only when the CSV exists, otherwise it does nothing.
     * CalualateFareAndCreateCsvAsyncTask checks existence first and calls the end-trip API
     * directly when there is no file.
     */
    private void uploadCsvFile(String csvFileToUpload, FareDetailModel endTripFareDetailModel, boolean isGoOffline) {
        if (new File(csvFileToUpload).exists()) {
            FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask();
            fileUploadAsyncTask.setDelegate(new CsvUploadApiCallResult(endTripFareDetailModel, isGoOffline));
            // The file is sent as the multipart part named "fileName"; CsvUploadApiCallResult
            // continues with the end-trip call when the upload finishes.
            fileUploadAsyncTask.addFilePart("fileName", csvFileToUpload);
            fileUploadAsyncTask.setActivity(getActivity());
            fileUploadAsyncTask.setFileUploadUrl(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.CSV_UPLOAD_URL);
            fileUploadAsyncTask.execute(fileUploadAsyncTask);
        }
    }

    /**
     * Opens the cash-collection screen after the end-trip API returned 400 or 201. The bundle keys
     * above are read from the job as shown. The invoice then reads the end-trip fare row for that
     * tour and the total from endTripJson. The job is then cleared and fetched again.
     */
    private void gotoCashCollectedActivity(String endTripJson) {
        Bundle bundle = new Bundle();
        bundle.putString("tripDateTime", this.tourDetailModel.getDateTime());
        bundle.putString("tourId", this.tourDetailModel.getTourId());
        bundle.putString("userTourId", this.tourDetailModel.getUserTourId());
        bundle.putString("PASSENGER_FIRST_NAME", this.tourDetailModel.getFirstName());
        bundle.putString("PASSENGER_LAST_NAME", this.tourDetailModel.getLastName());
        bundle.putDouble("S_LAT", this.tourDetailModel.getSourceLatitude());
        bundle.putDouble("S_LNG", this.tourDetailModel.getSourceLongitude());
        bundle.putDouble("D_LAT", this.tourDetailModel.getDestinationLatitude());
        bundle.putDouble("D_LNG", this.tourDetailModel.getDestinationLongitude());
        bundle.putString("END_TRIP_JSON", endTripJson);
        EndTripModel endModel = new Gson().fromJson(endTripJson, EndTripModel.class);

        TripInvoiceModel tripInvoiceModel = new TripInvoiceModel();
        // While on duty, the job is reloaded from the local table by the stored current tour id,
        // so the invoice uses the persisted row rather than the in-memory one.
        String currentTourId = TourDetailModel.getCurrentTourId();
        if (appPreferenceManager.getDriverOnDutyStatus()) {
            TourDetailModel tourDetailModel = TourDetailModel.getTourDetailModel(currentTourId);
            this.tourDetailModel = tourDetailModel;
        }
        // Fare details come from the local fare table; the end-trip JSON only supplies the total.
        fareDetailModel = FareDetailModel.getEndTripFareData(this.tourDetailModel.getTourId());
        tripInvoiceModel.setTourId(this.tourDetailModel.getTourId());
        tripInvoiceModel.setFirstName(this.tourDetailModel.getFirstName());
        tripInvoiceModel.setLastName(this.tourDetailModel.getLastName());
        tripInvoiceModel.setPhoneNo(this.tourDetailModel.getPhone());
        tripInvoiceModel.setPhotoUrl("");
        tripInvoiceModel.setSourceAddress(this.tourDetailModel.getSourceAddress());
        tripInvoiceModel.setDestinationAddress(this.tourDetailModel.getDestinationAddress());
        tripInvoiceModel.setTotal(endModel.getTotal());
        tripInvoiceModel.setInitialFare(fareDetailModel.getInitialFare());
        tripInvoiceModel.setPerMinuteFare(fareDetailModel.getPerMinuteFare());

        tripInvoiceModel.setPerMinuteFare(fareDetailModel.getPerMinuteFare());

        tripInvoiceModel.setDiscount(fareDetailModel.getDiscount());
        tripInvoiceModel.setDuration(fareDetailModel.getDuration());
        tripInvoiceModel.setDistance(fareDetailModel.getDistance());
        tripInvoiceModel.setAvgSpeed(fareDetailModel.getAvgSpeed());
        tripInvoiceModel.setSubTotal(fareDetailModel.getSubTotal());

        bundle.putString("TRIP_INVOICE_DATA", new Gson().toJson(tripInvoiceModel));

        goToActivity(getActivity(), CashCollectActivity.class, bundle);
        // From here tourDetailModel is null, so the steps that follow must not use it.
        this.tourDetailModel = null;
        callCurrentJobsApi();
        rltItemMapInfoWindow.setVisibility(View.GONE);
        sendGpsStatusTrackingBroadcast(false);
    }

    /**
     * Opens the invoice screen using only local data, marked with IS_OFFLINE. The fare comes from
     * the caller's model and the car type from the stored user data. Afterwards it clears the map
     * and the job, fetches again and stops GPS tracking.
     */
    private void gotoTourInvoiceActivityInOfflineMode(FareDetailModel endFareDetailModel) {
        Bundle bundle = new Bundle();
        bundle.putString("tripDateTime", tourDetailModel.getDateTime());
        bundle.putString("tourId", tourDetailModel.getTourId());
        bundle.putString("userTourId", tourDetailModel.getUserTourId());
        bundle.putDouble("S_LAT", tourDetailModel.getSourceLatitude());
        bundle.putDouble("S_LNG", tourDetailModel.getSourceLongitude());
        bundle.putDouble("D_LAT", tourDetailModel.getDestinationLatitude());
        bundle.putDouble("D_LNG", tourDetailModel.getDestinationLongitude());
        bundle.putBoolean("IS_OFFLINE", true);
        bundle.putString("PASSENGER_FIRST_NAME", tourDetailModel.getFirstName());
        bundle.putString("PASSENGER_LAST_NAME", tourDetailModel.getLastName());

        TripInvoiceModel tripInvoiceModel = new TripInvoiceModel();
        tripInvoiceModel.setTourId(tourDetailModel.getTourId());
        tripInvoiceModel.setFirstName(tourDetailModel.getFirstName());
        tripInvoiceModel.setLastName(tourDetailModel.getLastName());
        tripInvoiceModel.setPhoneNo(tourDetailModel.getPhone());
        tripInvoiceModel.setPhotoUrl("");
        tripInvoiceModel.setSourceAddress(tourDetailModel.getSourceAddress());
        tripInvoiceModel.setDestinationAddress(tourDetailModel.getDestinationAddress());
        tripInvoiceModel.setTotal(endFareDetailModel.getTotal());
        tripInvoiceModel.setInitialFare(endFareDetailModel.getInitialFare());

        tripInvoiceModel.setPerMinuteFare(endFareDetailModel.getPerKmFare());

        tripInvoiceModel.setPerMinuteFare(endFareDetailModel.getPerMinuteFare());

        tripInvoiceModel.setDiscount(endFareDetailModel.getDiscount());
        tripInvoiceModel.setDuration(endFareDetailModel.getDuration());
        tripInvoiceModel.setDistance(endFareDetailModel.getDistance());
        tripInvoiceModel.setAvgSpeed(endFareDetailModel.getAvgSpeed());
        tripInvoiceModel.setSubTotal(endFareDetailModel.getSubTotal());
        // Requires the stored user data to parse into a UserModel that has a car model; otherwise
        // getCarModel() throws.
        UserModel userModel = new Gson().fromJson(appPreferenceManager.getUserData(), UserModel.class);
        tripInvoiceModel.setCarTypeId(userModel.getCarModel().getCarTypeId());
        bundle.putString("TRIP_INVOICE_DATA", new Gson().toJson(tripInvoiceModel));

        goToActivity(getActivity(), JobHistoryInvoiceActivity.class, bundle);
        mapCurrentBooking.clear();
        tourDetailModel = null;
        callCurrentJobsApi();
        sendGpsStatusTrackingBroadcast(false);

    }

    /**
     * Reached from DialogDelegate when the "card_payment_sucessfull" dialog is confirmed. This
     * depends on EndTripApiCallResult leaving tourDetailModel set until then.
     */
    private void gotoTourInvoiceActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("tripDateTime", tourDetailModel.getDateTime());
        bundle.putString("tourId", tourDetailModel.getTourId());
        bundle.putString("userTourId", tourDetailModel.getUserTourId());

        bundle.putString("PASSENGER_FIRST_NAME", tourDetailModel.getFirstName());
        bundle.putString("PASSENGER_LAST_NAME", tourDetailModel.getLastName());

        bundle.putDouble("S_LAT", tourDetailModel.getSourceLatitude());
        bundle.putDouble("S_LNG", tourDetailModel.getSourceLongitude());
        bundle.putDouble("D_LAT", tourDetailModel.getDestinationLatitude());
        bundle.putDouble("D_LNG", tourDetailModel.getDestinationLongitude());
        // Card payment was taken, so the invoice screen is told there is no cash to collect.
        bundle.putBoolean("CARD", true);
        bundle.putBoolean("CASH_NOT_RECEIVED", false);
        goToActivity(getActivity(), JobHistoryInvoiceActivity.class, bundle);
        tourDetailModel = null;
        callCurrentJobsApi();
        sendGpsStatusTrackingBroadcast(false);
    }

    /**
     * Tells receivers of this action whether a trip is running. It is sent with true after a start
     * or a resumed started job, and with false after every end path.
     */
    private void sendGpsStatusTrackingBroadcast(boolean isJobStarted) {
        Logger.debug("GPS status tracking broadcast---->");
        Intent intent = new Intent();
        intent.putExtra("IS_JOB_STARTED", isJobStarted);
        intent.setAction("com.example.passengers.GpsStatusTrackingBroadcast");
        getActivity().sendBroadcast(intent);

    }

    /**
     * Detaches the map fragment while the view is being destroyed. Any failure of the transaction
     * is swallowed, for example the IllegalStateException from committing after the state was
     * saved.
     */
    public void removeMapFragment() {
        SupportMapFragment mapBookCar = (SupportMapFragment) getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.mapView);
        if (mapBookCar != null) {

            try {
                getFragmentManager().beginTransaction().remove(mapBookCar).commit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces the pickup marker so repeated renders leave only one. For a started trip, it also
     * adds a destination marker and asks the directions task to draw the route from pickup to
     * destination. It needs mapCurrentBooking to be ready.
     */
    private void setPickUpMarker() {
        if (tourDetailModel != null
                && (tourDetailModel.getSourceLatitude() != 0 || tourDetailModel.getDestinationLongitude() != 0)) {

            LatLng locationLatLng = new LatLng(tourDetailModel.getSourceLatitude(),
                    tourDetailModel.getSourceLongitude());

            LatLng dropLocation = new LatLng(tourDetailModel.getDestinationLatitude(),
                    tourDetailModel.getDestinationLongitude());
            if (locationLatLng != null) {
                if (pickUpMarker != null) {
                    pickUpMarker.remove();
                }

                pickUpMarker = mapCurrentBooking
                        .addMarker(new MarkerOptions().position(locationLatLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup)).draggable(false));
                // The fresh click listener does not ignore pickup taps, which undoes any one-shot
                // ignore set by InfoWindowOutSideOnTouchListener.
                mapCurrentBooking.setOnMarkerClickListener(new MarkerClickListener(false));
            }


            if (tourDetailModel.getStatus().equalsIgnoreCase("started")) {
                dropMarker = mapCurrentBooking
                        .addMarker(new MarkerOptions().position(dropLocation)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.destination)).draggable(false));

                // The origin is the pickup point, not the driver's position, so the line shows the
                // whole trip.
                directionsUrl = AbstractApiModel.GOOGLE_API_BASE_URL + "directions/json?origin=" + locationLatLng.latitude + ","
                        + locationLatLng.longitude + "&destination=" + dropLocation.latitude + ","
                        + dropLocation.longitude
                        + "&key=YOUR_GOOGLE_MAPS_API_KEY";

                new DirectionApiCalling().execute();
            }
        }
    }

    /**
     * Moves the camera to the point at zoom 16 with north up.
     */
    private void animateCameraOnMarker(LatLng latLng) {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16).bearing(0).build();
        mapCurrentBooking.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Cancels every notification this app has posted, not only the new-job one.
     */
    private void clearNotifications() {
        NotificationManager notificationManager = (NotificationManager) getActivity()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Only one info dialog is shown at a time. The action string reaches DialogDelegate when OK is
     * pressed; for example "cancel_trip" fetches the job again and "" only stops the sound.
     */
    private void showDialog(String message, String action, boolean isCancelable) {
        dismissEarlierDialog();
        commonInfoDialog = new CommonInfoDialog(getActivity(), getActivity().getResources().getString(R.string.ok),
                message, action, new DialogDelegate());

        commonInfoDialog.show();
        commonInfoDialog.setCancelable(isCancelable);
    }

    private void dismissEarlierDialog() {
        if (commonInfoDialog != null && commonInfoDialog.isShowing()) {
            commonInfoDialog.dismiss();
        }
    }

    /**
     * Stops the alert started by playAlert; both go through the CommonUtils singleton.
     */
    private void stopMediaPlayer() {
        CommonUtils.getInstance().stopMediaPlayer();
    }

    /**
     * Plays at most once per job. The first call records the tour id and rings; later calls do
     * nothing until ringedForTripId is reset to "". When there is no job, it still rings but
     * leaves the guard empty.
     */
    public void playAlert() {
        if (ringedForTripId == null || ringedForTripId.length() == 0) {
            if (tourDetailModel != null) {
                ringedForTripId = tourDetailModel.getTourId();
            }

            CommonUtils.getInstance().playAlert(activity);
        }
    }

    /**
     * Slides the details panel down by its own height; InfoWindowHiddenListner hides the views
     * when the animation ends.
     */
    private void hideDriverInfoWindow() {
        rltLayoutDetailsLayout.animate().translationY(rltLayoutDetailsLayout.getHeight()).setDuration(250)
                .setListener(new InfoWindowHiddenListner());
    }

    /**
     * Slides the whole info window back to its resting place; the end listener makes it visible
     * and refreshes the surge and rental rows.
     */
    private void showDriverInfoWindow() {
        rltItemMapInfoWindow.animate().translationY(0).setDuration(250).setListener(new InfoWindowVisibleListner());
    }

    /**
     * Slides the details panel back up; InfoDetailsWindowVisibleListner restores its views and the
     * arrow when the animation ends.
     */
    private void showDriverInfoDetailsViewWindow() {
        rltLayoutDetailsLayout.animate().translationY(0).setDuration(250)
                .setListener(new InfoDetailsWindowVisibleListner());
    }

    private void hideDriverInfoDetailsViewWindow() {
        rltLayoutDetailsLayout.animate().translationY(rltLayoutDetailsLayout.getHeight()).setDuration(250)
                .setListener(new InfoWindowHiddenListner());
    }

    /**
     * Uses the same straight-line estimate as the assigned branch of showReachingTime, but only
     * sets the text and leaves the row's visibility alone.
     */
    private void getReachingTime() {
        if (driverMarker != null && tourDetailModel != null) {

            double distanceInMeters = CommonUtils.distFrom(driverMarker.getPosition().latitude,
                    driverMarker.getPosition().longitude, tourDetailModel.getSourceLatitude(),
                    tourDetailModel.getSourceLongitude());

            double speedMeterPerSec = 4.91744;

            double timeInSeconds = distanceInMeters / speedMeterPerSec;
            int minRequired = (int) (timeInSeconds / 60);
            int seconds = (int) (timeInSeconds % 60);
            String reachingTime = minRequired + " " + getActivity().getResources().getString(R.string.unit_minute_small);

            reachingTime = reachingTime + " " + getActivity().getResources().getString(R.string.away);
            if (minRequired == 0) {
                reachingTime = getActivity().getResources().getString(R.string.less_than_minute_away);
            }

            txtTimeToReach.setText(reachingTime);
        }
    }

    /**
     * Fetches the driver's current car type; DriverCarTypeApiCallResult saves it into the stored
     * user data.
     */
    private void getDriverCarTypeApi() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest
                .getDriverCarTypeApiTask(getActivity(), new DriverCarTypeApiCallResult());

        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Does nothing without a job; AcknowledgeTourTaskApiCallResult marks the tour acknowledged
     * locally.
     */
    private void callAcknowledgeTripApi() {
        if (tourDetailModel != null) {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest
                    .getAcknowledgeTripApiAsyncTask(getActivity(), tourDetailModel.getTourId(), new AcknowledgeTourTaskApiCallResult());

            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Relative photo paths are joined to the server base; an empty path leaves the current image.
     * The placeholder shows while loading and the profile drawable on error.
     */
    private void loadPassengerImage(String path) {
        String imageUrl = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + path;
        if (!TextUtils.isEmpty(path)) {
            Picasso.with(getActivity()).load(imageUrl).fit().error(R.drawable.img_profile_pic)
                    .placeholder(R.drawable.progress_animation).into(imgPassenger);
        }
    }

    /**
     * Refreshes the stored driver profile with no progress bar, and is skipped while the activity
     * is finishing.
     */
    private void getDriverInfo() {
        if (!getActivity().isFinishing()) {
            ApiCallAsyncTask driverInfoApiCallAsyncTask = AsyncTaskForRequest.getUserInfoAsyncTask(getActivity(),
                    new GetDriverProfileApiCallResult());
            // The request runs without a visible spinner, so the refresh does not block the map
            // screen.
            driverInfoApiCallAsyncTask.setProgressBarVisible(false);
            driverInfoApiCallAsyncTask.execute(driverInfoApiCallAsyncTask);
        }
    }

    /**
     * Reports that the passenger did not show; PassengerUnavailableApiCallResult clears the stored
     * tour id on success.
     */
    private void callPassengerUnavailableApi() {
        ApiCallAsyncTask passengerUnavailableApiCallAsyncTask = AsyncTaskForRequest.getpassengerUnavailableApiTask(tourDetailModel.getTourId(), getActivity(), new PassengerUnavailableApiCallResult());
        passengerUnavailableApiCallAsyncTask.execute(passengerUnavailableApiCallAsyncTask);
    }

    /**
     * true hides the charges, destination, bullet and connector line; false restores them. The
     * destination views become INVISIBLE so the layout keeps its space, while the line becomes
     * GONE.
     */
    private void hideViewsBeforeStartTrip(boolean isHide) {
        if (isHide) {
            txtEstimatedChargesText.setVisibility(View.GONE);
            txtEstimatedChargesValue.setVisibility(View.GONE);
            txtDestinationAddress.setVisibility(View.INVISIBLE);
            imgDestinationBullet.setVisibility(View.INVISIBLE);
            imgVerticalLine.setVisibility(View.GONE);
        } else {
            txtEstimatedChargesText.setVisibility(View.VISIBLE);
            txtEstimatedChargesValue.setVisibility(View.VISIBLE);
            txtDestinationAddress.setVisibility(View.VISIBLE);
            imgDestinationBullet.setVisibility(View.VISIBLE);
            imgVerticalLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A rental booking has no destination, so only those views are hidden.
     */
    private void hideDestinationForRental() {
        txtDestinationAddress.setVisibility(View.INVISIBLE);
        imgDestinationBullet.setVisibility(View.INVISIBLE);
        imgVerticalLine.setVisibility(View.GONE);
    }

    /**
     * The surge row appears only when surge applies and a price is present; the price is inserted
     * into the format string as text.
     */
    private void showSurgePrice() {
        if (tourDetailModel != null && tourDetailModel.isSurgePriceApplied() && tourDetailModel.getSurgePrice() != null) {
            txtSurgePrice.setVisibility(View.VISIBLE);
            txtSurgePrice.setText(String.format(getActivity().getString(R.string.msg_surge_applied), "" + tourDetailModel.getSurgePrice()));
        } else {
            txtSurgePrice.setVisibility(View.GONE);
        }

    }

    /**
     * Dereferences tourDetailModel without a null check, so callers, including the animation
     * listeners, must have a job set. The package is kept for the rental info tap.
     */
    private void showRentalDetails() {
        if (tourDetailModel.isRentalBooking() && tourDetailModel.getRentalPackageDetails() != null) {
            rltLayoutRentalBooking.setVisibility(View.VISIBLE);
            carWiseRentalFareModel = tourDetailModel.getRentalPackageDetails();
            txtDestinationAddress.setVisibility(View.INVISIBLE);
            imgDestinationBullet.setVisibility(View.INVISIBLE);
            imgVerticalLine.setVisibility(View.GONE);
        } else {
            rltLayoutRentalBooking.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the activity because keepScreenOn, playAlert and the permission checks use this field
     * directly.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Clears the keep-screen-on flag that onResume and onMapReady set, so the screen can sleep
     * after this fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        keepScreenOff();
    }

    private void keepScreenOn() {
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void keepScreenOff() {
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside it; it closes only through its own
     * button.
     */
    private void showRentalPackageInfoDialog(CarWiseRentalFareModel carWiseRentalFareModel) {
        RentalPackageInfoDialog packageInfoDialog = new RentalPackageInfoDialog(activity, carWiseRentalFareModel);
        packageInfoDialog.show();
        packageInfoDialog.setCancelable(false);
    }

    /**
     * Returns false when the map or the point is null, so the location receiver treats a missing
     * map as out of bounds.
     */
    private boolean isMarkerWithinBounds(LatLng latLng) {
        boolean contains = false;
        if (mapCurrentBooking != null && latLng != null) {
            // Compares against the region currently visible on screen, which changes with every
            // pan and zoom.
            LatLngBounds latLngBounds = mapCurrentBooking.getProjection().getVisibleRegion().latLngBounds;
            contains = latLngBounds.contains(latLng);
        }
        return contains;
    }

    /**
     * Simulates a tap on the arrived-state call button. It dials only when showMapInfoWindow gave
     * that button a listener, which needs an accepted job with a phone number.
     */
    public void callPassengerNumber() {
        btnCallArrivedWaiting.performClick();
    }

    /**
     * On Android M and later, a missing location permission triggers a request and returns early,
     * so setLocationPermissionDriver has to be called again once it is granted. Below M, the
     * manifest permission is enough and setup continues at once.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapCurrentBooking = googleMap;
        keepScreenOn();
        if (mapCurrentBooking != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
                    permissionUtil.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION), PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
                    return;
                }
                mapCurrentBooking.setMyLocationEnabled(true);
            }
            setLocationPermissionDriver();
            mapCurrentBooking.setOnMyLocationButtonClickListener(new GoogleMapMyLocationButtonClickListener());
        }
    }

    /**
     * Enables the location layer and places the driver marker, then decides what to show. A job
     * handed over by the new-job path is rendered directly. Otherwise the profile is refreshed and
     * the job is either fetched or re-rendered, or a go-online toast appears when off duty. Any
     * exception in that step is swallowed.
     */
    public void setLocationPermissionDriver() {
        if (mapCurrentBooking != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
                permissionUtil.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION), PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
            } else {
                mapCurrentBooking.setMyLocationEnabled(true);

                mapCurrentBooking.getUiSettings().setMyLocationButtonEnabled(true);
                mapCurrentBooking.setTrafficEnabled(false);

                mapCurrentBooking.setOnMyLocationButtonClickListener(new GoogleMapMyLocationButtonClickListener());

                setDriverLocationMarker();

                formatter = ApplicationController.getNumberFormatter();
                try {
                    if (isFromNewJob && tourDetailModel != null) {
                        try {
                            if (tourDetailModel.getCharges() != null) {
                                // Charges are reformatted before rendering, e.g. "7.5" becomes
                                // "07.50". A bad number skips the photo too, because both share
                                // the try block.
                                tourDetailModel.setCharges(formatFigureToTwoPlaces(Double.parseDouble(tourDetailModel.getCharges())));
                            }

                            if (!TextUtils.isEmpty(tourDetailModel.getPhotoUrl())) {
                                loadPassengerImage(tourDetailModel.getPhotoUrl());
                            }
                        } catch (Exception e) {
                        }
                        showMapInfoWindow(tourDetailModel, true);
                        isFromNewJob = false;
                    } else {
                        // The silent profile refresh runs on every path except the handed-over
                        // job.
                        getDriverInfo();

                        // The first setup made while on duty always fetches, even if a job is
                        // already in memory.
                        if (isFirstTimeCurrentJobCall && appPreferenceManager.getDriverOnDutyStatus()) {
                            callCurrentJobsApi();
                            isFirstTimeCurrentJobCall = false;
                        } else {
                            // Later setups drop the pickup marker, then re-render the job in
                            // memory or fetch when there is none.
                            resetMap();
                            if (appPreferenceManager.getDriverOnDutyStatus()) {
                                if (tourDetailModel == null) {
                                    callCurrentJobsApi();
                                } else {
                                    showMapInfoWindow(tourDetailModel, true);
                                }
                            } else {
                                displayToastMessage(getActivity().getResources().getString(R.string.driver_online_msg));
                            }
                        }
                    }

                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Places the car marker at the map's my-location fix, falling back to GPSTracker when that has
     * nonzero coordinates. The marker is drawn only while on duty, and any exception is swallowed.
     */
    private void setDriverLocationMarker() {
        System.out.println("SetDriver");
        try {
            // Parses the stored user data first because the car type id inside it picks the icon.
            UserModel userModel = new Gson().fromJson(appPreferenceManager.getUserData(), UserModel.class);
            GPSTracker gpsTracker = new GPSTracker(activity);
            Location location = gpsTracker.getLocation();

            // The old marker is removed before a new position is known; if later steps fail, no
            // car marker remains.
            if (driverMarker != null) {
                driverMarker.remove();
            }
            LatLng latLng = null;
            try {
                if (mapCurrentBooking != null && mapCurrentBooking.getMyLocation() != null) {
                    latLng = new LatLng(mapCurrentBooking.getMyLocation().getLatitude(), mapCurrentBooking.getMyLocation().getLongitude());
                }
            } catch (Exception e) {
            }

            try {
                // A 0,0 fix from GPSTracker is treated as no fix.
                if (latLng == null && location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                    latLng = new LatLng(location.getLatitude(), location.getLongitude());
                }
            } catch (Exception exp) {
                return;
            }

            if (userModel != null) {
                if (appPreferenceManager.getDriverOnDutyStatus()) {
                    // Car type id "5" or any unknown id uses pin_vehicle_type_1, "2" uses mini,
                    // "3" sedan and "4" suv. The same mapping appears in the location receiver.
                    driverMarker = mapCurrentBooking.addMarker(new MarkerOptions().position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(userModel.getCarModel().getCarTypeId().equalsIgnoreCase("5") ? R.drawable.pin_vehicle_type_1 :
                                    userModel.getCarModel().getCarTypeId().equalsIgnoreCase("2") ? R.drawable.mini :
                                            userModel.getCarModel().getCarTypeId().equalsIgnoreCase("3") ? R.drawable.sedan :
                                                    userModel.getCarModel().getCarTypeId().equalsIgnoreCase("4") ? R.drawable.suv :
                                                            R.drawable.pin_vehicle_type_1)).draggable(false));

                    // The animation is started and then replaced at once by moveCamera, so the
                    // camera jumps to the car at zoom 16.
                    animateCameraOnMarker(driverMarker.getPosition());
                    mapCurrentBooking.moveCamera(CameraUpdateFactory.newLatLngZoom(driverMarker.getPosition(), 16));

                }
            }
        } catch (Exception exp) {

        }
    }

    /**
     * Returning true consumes the tap so the map does not re-centre while the permission is being
     * requested. Returning false lets the map's default my-location move run after the marker is
     * refreshed.
     */
    private class GoogleMapMyLocationButtonClickListener implements GoogleMap.OnMyLocationButtonClickListener {
        @Override
        public boolean onMyLocationButtonClick() {
            boolean retVal = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
                    permissionUtil.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION), PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
                    retVal = true;
                } else {
                    setDriverLocationMarker();
                }

            } else {
                setDriverLocationMarker();
            }
            return retVal;

        }
    }

    /**
     * Opens the rental package dialog only after showRentalDetails has stored a package for the
     * current job.
     */
    private class ShowRentalPackageInfo implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (carWiseRentalFareModel != null) {
                showRentalPackageInfoDialog(carWiseRentalFareModel);
            }

        }
    }

    /**
     * Only a SUCCESS type clears the stored tour id and shows the server message. That dialog uses
     * "cancel_trip", whose OK fetches the job again. Any other result leaves the screen as it is.
     */
    private class PassengerUnavailableApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            MessageModel messageModel;
            responseParser.setToShowErrorDailog(true);
            messageModel = responseParser.getSuccessModel(result);

            if (messageModel != null && messageModel != null && messageModel.getType() != null && messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                // An empty stored tour id tells the rest of the app that no trip is active.
                appPreferenceManager.setTourId("");
                showDialog(responseParser.getMessage(messageModel), "cancel_trip", false);
            }
        }
    }

    /**
     * First button of the cancel-after-arrival dialog: it reports a no-show instead of a plain
     * cancel.
     */
    private class NoShowListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            twoButtonDialogVertical.dismiss();
            callPassengerUnavailableApi();
        }
    }

    /**
     * Second button of the same dialog: it cancels through the common cancel API.
     */
    private class CancelTripAfterArrivedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            twoButtonDialogVertical.dismiss();
            callCancelTripApi();

        }
    }

    /**
     * Offers a no-show or a plain cancel. The dialog is kept in a field so that both button
     * listeners can dismiss it, and it can only close through them.
     */
    private class CancelTripAfterArrivedOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            twoButtonDialogVertical = new TwoButtonDialogVertical(getActivity(), getActivity().getResources().getString(R.string.no_show),
                    getString(R.string.cancel_trip), getString(R.string.cancel_trip_msg),
                    new NoShowListener(), new CancelTripAfterArrivedListener());
            twoButtonDialogVertical.setCancelable(false);
            twoButtonDialogVertical.show();
            stopMediaPlayer();
        }

    }

    /**
     * Stores the profile response as the new user data only when it parses. An HTML error page or
     * a null response leaves the stored data untouched, and the menu header is refreshed when the
     * host is a DriverMenuActivity.
     */
    private class GetDriverProfileApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            UserModel userModel;
            // The server can answer with an HTML error page instead of JSON; the same prefix check
            // is used by every result handler here.
            if (json != null && !json.contains("<!DOCTYPE html><html><head>")) {
                userModel = responseParser.getUserModel(json);
                if (userModel != null) {
                    appPreferenceManager.setUserData(json);
                    if (getActivity() != null) {
                        if (getActivity() instanceof DriverMenuActivity) {
                            ((DriverMenuActivity) getActivity()).setProfileData();
                        }
                    }

                }
            }
        }
    }

    /**
     * After a successful acknowledgement, the local row and the model are both marked, so the
     * re-render shows the arrived/cancel row instead of the acknowledge button.
     */
    private class AcknowledgeTourTaskApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            if (responseParser.getSuccessModel(json) != null && tourDetailModel != null && tourDetailModel.getTourId() != null) {
                TourDetailModel.updateTourAcknowledgeStatus(tourDetailModel.getTourId(), true);
                tourDetailModel.setAcknowledged(true);
                showMapInfoWindow(tourDetailModel, true);
            }

        }

    }

    /**
     * Stops the alert first. Without a job, it reports that the trip went to another driver
     * instead of calling the API.
     */
    private class AcknowlegeTripButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            stopMediaPlayer();
            if (tourDetailModel == null) {
                displayToastMessage(getActivity().getResources().getString(R.string.trip_assigned_to_another_driver));
            } else {
                callAcknowledgeTripApi();
            }

        }
    }

    /**
     * Saves the car type into the stored user data unless the response is an HTML error, is empty,
     * or holds the text "null". It requires the stored user data to contain a car model.
     */
    private class DriverCarTypeApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            if (json != null) {
                if (json.contains("<!DOCTYPE html><html><head><title>")) {
                    displayToastMessage(getActivity().getResources().getString(R.string.something_went_wrong));
                } else {
                    Gson gson = new Gson();
                    DriverCarModel driverCarModel = gson.fromJson(json, DriverCarModel.class);
                    if (driverCarModel != null && !TextUtils.isEmpty(driverCarModel.getCarTypeId())) {
                        // A missing car type can arrive as the literal text "null", which is
                        // treated the same as empty.
                        if (!driverCarModel.getCarTypeId().trim().equalsIgnoreCase("null")) {
                            UserModel userModel = new Gson().fromJson(
                                    appPreferenceManager.getUserData(),
                                    UserModel.class);
                            userModel.getCarModel().setCarTypeId(driverCarModel.getCarTypeId());
                            appPreferenceManager.setUserData(gson.toJson(userModel));
                        }

                    }
                }
            }
        }
    }

    /**
     * When the details panel has finished sliding up, it shows the panel and separator and
     * refreshes the surge and rental rows. Non-assigned jobs switch from the up arrow to the down
     * arrow.
     */
    private class InfoDetailsWindowVisibleListner implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            rltLayoutDetailsLayout.setVisibility(View.VISIBLE);
            imgLineBelowDetailsLayout.setVisibility(View.VISIBLE);
            showSurgePrice();
            showRentalDetails();

            if (tourDetailModel != null) {
                if (!TextUtils.isEmpty(tourDetailModel.getStatus())) {
                    if (!tourDetailModel.getStatus().equals("assigned")) {
                        imgUpArrow.setVisibility(View.GONE);
                        imgDownArrow.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Toggles the details panel by its current visibility; this is ignored for assigned jobs and
     * jobs without a status.
     */
    private class ArrowUpClickListner implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (tourDetailModel != null) {
                if (!TextUtils.isEmpty(tourDetailModel.getStatus())) {
                    if (!tourDetailModel.getStatus().equals("assigned")) {
                        if (rltLayoutDetailsLayout.getVisibility() == View.VISIBLE) {
                            hideDriverInfoDetailsViewWindow();
                        } else {
                            showDriverInfoDetailsViewWindow();
                        }
                    }
                }
            }


        }
    }

    /**
     * Same toggle as the up arrow. When collapsing, it hides itself right away, and
     * InfoWindowHiddenListner later shows the up arrow.
     */
    private class ArrowDownClickListner implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (tourDetailModel != null) {
                if (!tourDetailModel.getStatus().equals("assigned")) {
                    if (rltLayoutDetailsLayout.getVisibility() == View.VISIBLE) {
                        hideDriverInfoDetailsViewWindow();
                        imgDownArrow.setVisibility(View.GONE);
                    } else {
                        showDriverInfoDetailsViewWindow();
                    }
                }
            }

        }

    }

    /**
     * Only re-shows the info window and refreshes the surge and rental rows; the details panel
     * keeps its state.
     */
    private class InfoWindowVisibleListner implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            rltItemMapInfoWindow.setVisibility(View.VISIBLE);
            showSurgePrice();
            showRentalDetails();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Runs after either hide animation. It hides the details, separator, surge and rental rows and
     * leaves only the up arrow to reopen the panel.
     */
    private class InfoWindowHiddenListner implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            rltLayoutDetailsLayout.setVisibility(View.GONE);
            imgLineBelowDetailsLayout.setVisibility(View.GONE);
            imgDownArrow.setVisibility(View.GONE);
            txtSurgePrice.setVisibility(View.GONE);
            rltLayoutRentalBooking.setVisibility(View.GONE);
            imgUpArrow.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Handles OK on the info dialogs. Five action strings fetch the job again, and the
     * card-payment one opens the invoice. Every action, including "" and unknown ones, then resets
     * the alert guard and stops the sound.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String dialogMessage) {

            if (dialogMessage.equalsIgnoreCase("cancel_trip")) {
                callCurrentJobsApi();
            } else if (dialogMessage.equalsIgnoreCase("trip_expired")) {
                callCurrentJobsApi();
            } else if (dialogMessage.equalsIgnoreCase("fetch_fare_data")) {
                callCurrentJobsApi();
            } else if (dialogMessage.equalsIgnoreCase("no_active_trip")) {
                callCurrentJobsApi();
            } else if (dialogMessage.equalsIgnoreCase("request_expired")) {
                callCurrentJobsApi();
            } else if (dialogMessage.equalsIgnoreCase("card_payment_sucessfull")) {
                gotoTourInvoiceActivity();
            }
            ringedForTripId = "";
            stopMediaPlayer();
        }
    }

    /**
     * Moves the car marker for each broadcast fix. A 0,0 fix is ignored. The camera follows the
     * car while on duty, the time-to-pickup text is refreshed, and the first fix also zooms in and
     * installs the map listeners.
     */
    private class DriverValidLocationBroadcastReceiver extends BroadcastReceiver {
        private boolean isZoomToDriverLocation;

        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("ValidDriver");
            // A missing extra reads as 0.0 and is then skipped by the check below.
            double lat = intent.getDoubleExtra("latitude", 0.0d);
            double lng = intent.getDoubleExtra("longitude", 0.0d);

            if (lat != 0 && lng != 0) {
                if (driverMarker != null) {
                    driverMarker.remove();
                }

                // The zoom happens only when no marker reference exists yet. remove() does not
                // null the field, so after the first marker later fixes do not zoom again.
                isZoomToDriverLocation = false;

                if (driverMarker == null) {
                    isZoomToDriverLocation = true;
                }
                LatLng coordinate = new LatLng(lat, lng);

                // A fix outside the visible region re-centres on the old marker position and
                // clears the passenger-focus flag.
                if (!isMarkerWithinBounds(coordinate)) {
                    Logger.debug("Driver marker : Moved out of bounds...animating map");
                    if (driverMarker != null) {
                        animateCameraOnMarker(driverMarker.getPosition());
                        mapCurrentBooking.moveCamera(CameraUpdateFactory.newLatLngZoom(driverMarker.getPosition(), 16));
                        isFocusOnPassengerMarker = false;
                    }
                }

                UserModel userModel = null;
                try {
                    userModel = new Gson().fromJson(appPreferenceManager.getUserData(), UserModel.class);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }

                // Off duty, the old marker is already removed and no new one is drawn. On duty,
                // userModel must have parsed, or the icon lookup throws.
                if (appPreferenceManager != null && appPreferenceManager.getDriverOnDutyStatus()) {
                    driverMarker = mapCurrentBooking
                            .addMarker(new MarkerOptions().position(coordinate).icon(BitmapDescriptorFactory.fromResource(
                                    userModel.getCarModel().getCarTypeId().equalsIgnoreCase("5") ? R.drawable.pin_vehicle_type_1 :
                                            userModel.getCarModel().getCarTypeId().equalsIgnoreCase("2") ? R.drawable.mini :
                                                    userModel.getCarModel().getCarTypeId().equalsIgnoreCase("3") ? R.drawable.sedan :
                                                            userModel.getCarModel().getCarTypeId().equalsIgnoreCase("4") ? R.drawable.suv :
                                                                    R.drawable.pin_vehicle_type_1))
                                    .draggable(false));
                    if (driverMarker.getPosition() != null) {
                        animateCameraOnMarker(driverMarker.getPosition());
                        mapCurrentBooking.moveCamera(CameraUpdateFactory.newLatLngZoom(driverMarker.getPosition(), 16));
                    }
                }

                // Refreshes the estimate, which for assigned jobs uses the marker just placed.
                showReachingTime();
                if (isZoomToDriverLocation) {
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(coordinate).zoom(16).bearing(0).build();
                    mapCurrentBooking.animateCamera(CameraUpdateFactory.zoomOut());

                    mapCurrentBooking.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    // Installs the camera and marker listeners on the first fix; the camera
                    // listener is created with isToVisible false.
                    mapCurrentBooking.setOnCameraChangeListener(new MapCameraChangeListener(false));
                    mapCurrentBooking.setOnMarkerClickListener(new MarkerClickListener(false));
                }
            }
        }
    }

    /**
     * IS_ONLINE true fetches the job; false or a missing extra clears the map and hides the panel.
     * mapCurrentBooking must already be ready.
     */
    private class DriverOnlineBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isOnline = intent.getBooleanExtra("IS_ONLINE", false);
            if (isOnline) {
                callCurrentJobsApi();
            } else {
                mapCurrentBooking.clear();
                rltItemMapInfoWindow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true to consume a tap and false to let the map's default marker behaviour run. The
     * flag skips the in-memory job check once for the pickup marker and is reset after that tap.
     */
    private class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

        private boolean isIgnorMarkerClick;

        public MarkerClickListener(boolean isIgnorMarkerClick) {
            this.isIgnorMarkerClick = isIgnorMarkerClick;
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            boolean retValit = false;

            // Tapping the car re-renders the job, or fetches when there is none.
            if (marker.equals(driverMarker)) {
                if (tourDetailModel == null) {
                    callCurrentJobsApi();
                } else {
                    showMapInfoWindow(tourDetailModel, false);
                    retValit = true;
                }

            } else if (marker.equals(pickUpMarker)) {
                // Normal pickup tap: refreshes the estimate and toggles the panel.
                if (!isIgnorMarkerClick && tourDetailModel != null) {
                    showReachingTime();
                    rltItemMapInfoWindow.setVisibility(rltItemMapInfoWindow.isShown() ? View.GONE : View.VISIBLE);
                    if (tourDetailModel == null) {
                        rltItemMapInfoWindow.setVisibility(View.GONE);
                    }

                } else {

                    // On the ignored-tap path, the locally stored current tour decides whether to
                    // toggle the panel or fetch.
                    String tourId = TourDetailModel.getCurrentTourId();
                    if (tourId != null && tourDetailModel != null) {
                        showReachingTime();
                        rltItemMapInfoWindow.setVisibility(rltItemMapInfoWindow.isShown() ? View.GONE : View.VISIBLE);

                    } else {
                        callCurrentJobsApi();
                    }
                }
                // The ignore flag lasts for a single pickup tap.
                isIgnorMarkerClick = false;

            } else {
                // Taps on any other marker, such as the destination, are consumed with no action.
                retValit = true;
            }
            return retValit;
        }
    }

    /**
     * Re-renders the job on the first camera change only when built with true. The flag is cleared
     * after the first change, so it fires at most once.
     */
    private class MapCameraChangeListener implements GoogleMap.OnCameraChangeListener {

        private boolean isToVisible;

        public MapCameraChangeListener(boolean isToVisible) {
            this.isToVisible = isToVisible;
        }

        @Override
        public void onCameraChange(CameraPosition arg0) {
            if (isToVisible && tourDetailModel != null) {
                showMapInfoWindow(tourDetailModel, isFocusOnPassengerMarker);
                isFocusOnPassengerMarker = true;
            }

            isToVisible = false;
        }
    }

    /**
     * Fetches the route from the directions URL and draws it on the map
     */
    public class DirectionApiCalling extends AsyncTask<Void, Void, Void> {

        /**
         * Each route's points replace lineOptions, so only the route last in the parsed list is
         * drawn. Every point map must hold "lat" and "lng" strings, or parseDouble throws.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            PolylineOptions lineOptions = null;

            // Traversing through all the routes
            for (int i = 0; routes != null && i < routes.size(); i++) {
                ArrayList<LatLng> points = new ArrayList<LatLng>();
                lineOptions = new PolylineOptions();

                // Fetching i-th route
                List<HashMap<String, String>> path = routes.get(i);

                // Fetching all the points in i-th route
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);

                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);
                }

                // Adding all the points in the route to LineOptions
                lineOptions.addAll(points);
                lineOptions.width(15);
                lineOptions.color(activity.getResources().getColor(R.color.theme_purple));
            }

            // Drawing polyline in the Google Map for the last route
            if (lineOptions != null) {
                mapCurrentBooking.addPolyline(lineOptions);
            } else {
                Log.d("onPostExecute", "without Polylines drawn");
            }
        }

        /**
         * Runs on a background thread: it fetches the directions response, reads the whole body,
         * and parses it with PathJSONParser into a list of routes made of point maps. URL, I/O and
         * JSON errors are only printed, so routes keeps its previous value.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL url = new URL(directionsUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.connect();
                System.out.println("Working");
                System.out.println("Working" + con.getResponseCode());
                InputStream inputStream = new BufferedInputStream(con.getInputStream());
                // The response is read fully into a string before parsing, because JSONObject
                // needs the whole text.
                response = convertStreamToString(inputStream);
                System.out.println(response);

                jsonData = response;
                jObject = new JSONObject(jsonData);
                Log.d("ParserTask", jsonData.toString());
                PathJSONParser parser = new PathJSONParser();
                Log.d("ParserTask", parser.toString());
                routes = parser.parse(jObject);
                Log.d("ParserTask", "Executing routes");
                Log.d("ParserTask", routes.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Reads line by line and adds a newline after each line, so the text keeps its line
         * breaks. The stream is closed in every case, and an I/O error in the middle returns what
         * was read so far.
         */
        private String convertStreamToString(InputStream is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder stringBuilder = new StringBuilder();

            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append('\n');
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return stringBuilder.toString();
        }

    }

    /**
     * Estimates the trip fare from the first route's first leg. The distance in metres is turned
     * into kilometres and multiplied by the per-km fare, e.g. 3000 m at a per-km fare of 10 gives
     * 3.0 km and 30. It then saves the fare and renders the job as accepted.
     */
    private class RouteApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {

            if (json.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG)
                        .show();
            } else {
                Gson gson = new Gson();
                ResponseModel responseModel = gson.fromJson(json, ResponseModel.class);
                Integer distanceInMts = responseModel.getRoutes().get(0).getLegs().get(0)
                        .getDistance().getValue();
                double distanceInKms = distanceInMts.intValue() / 1000;
                double totalFare = distanceInKms * fareDetailModel.getPerKmFare();
                fareDetailModel.setApproximateDistance(distanceInKms);
                fareDetailModel.setApproximateFare(totalFare);
                fareDetailModel.setTourId(tourDetailModel.getTourId());
                FareDetailModel.insertFareData(fareDetailModel);
                tourDetailModel.setStatus("accepted");
                showMapInfoWindow(tourDetailModel, true);
            }
        }
    }

    /**
     * Installed on responseParser while a response is parsed, so an error alert raised by the
     * parser fetches the job again when its OK button is pressed.
     */
    private class TaskAlertOkButtonListener implements AlertDialogMessage.AlertDialogListener {
        @Override
        public void onAlertDialogOkButtonListener() {
            callCurrentJobsApi();
        }
    }

    /**
     * A reply without fare data is treated as a refusal and shows the server error in a
     * "cancel_trip" dialog that fetches again. Otherwise the job becomes accepted, is saved with
     * its fare and the stored tour id, and is re-rendered with a confirmation.
     */
    private class AcceptTaskApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {

            if (json.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(getActivity().getResources().getString(R.string.something_went_wrong));
            } else {
                fareDetailModel = responseParser.getFareModel(json);
                responseParser.setAlertDialogListener(null);

                // The error model is parsed from the same response to get a message for the
                // dialog.
                if (fareDetailModel == null) {
                    MessageModel messageModel = responseParser.getErrorModel(json);
                    showDialog(responseParser.getMessage(messageModel), "cancel_trip", false);

                } else {


                    HashMap<String, String> screenViewMap = new HashMap<>();
                    screenViewMap.put("trip_id", tourDetailModel.getUserTourId());
                    screenViewMap.put("passenger_name", tourDetailModel.getFirstName() + " " + tourDetailModel.getLastName());
                    screenViewMap.put("pickup", tourDetailModel.getSourceAddress());
                    screenViewMap.put("destination", tourDetailModel.getDestinationAddress());

                    if (jobExpireCountDownTimer != null) {
                        jobExpireCountDownTimer.cancel();
                    }

                    // Removes only the socket's new-job notification; others stay.
                    NotificationManager notificationManager = (NotificationManager) getActivity()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(SocketHelper.NOTIFICATION_ID);
                    tourDetailModel.setStatus("accepted");
                    ibtnRight.setVisibility(View.INVISIBLE);
                    if (jobExpireCountDownTimer != null) {
                        jobExpireCountDownTimer.cancel();
                    }

                    // The tour row must be written before the fare is linked and saved under the
                    // same tour id, because TRIP_END later looks the fare up by that id.
                    TourDetailModel.insertTourData(tourDetailModel);
                    fareDetailModel.setTourId(tourDetailModel.getTourId());

                    appPreferenceManager.setTourId(tourDetailModel.getTourId());

                    FareDetailModel.insertFareData(fareDetailModel);
                    tourDetailModel.setStatus("accepted");
                    showMapInfoWindow(tourDetailModel, true);
                    showDialog(getActivity().getResources().getString(R.string.trip_accepted), "", true);
                }

            }

        }

    }

    /**
     * A reply that is not a success model fetches the job again. Otherwise the GPS table is
     * cleared, so the end-of-trip distance counts only this trip's fixes. A SUCCESS type marks the
     * tour started with the current time, re-renders it (which draws the route) and turns on GPS
     * tracking.
     */
    private class StartTaskApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {

            if (json.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG)
                        .show();
            } else {
                MessageModel messageModel = responseParser.getSuccessModel(json);
                if (messageModel == null) {
                    callCurrentJobsApi();
                } else {

                    ibtnRight.setVisibility(View.INVISIBLE);

                    // Runs for any parsed message, even one that is not SUCCESS.
                    GpsModel.clearLocationTable();
                    if (messageModel.getType() != null && messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                        HashMap<String, String> screenViewMap = new HashMap<>();
                        screenViewMap.put("trip_id", tourDetailModel.getUserTourId());
                        screenViewMap.put("passenger_name", tourDetailModel.getFirstName() + " " + tourDetailModel.getLastName());
                        screenViewMap.put("pickup", tourDetailModel.getSourceAddress());
                        screenViewMap.put("destination", tourDetailModel.getDestinationAddress());

                        TourDetailModel.updateTourStatus(tourDetailModel.getTourId(), "started");

                        TourDetailModel.updateStartTime(tourDetailModel.getTourId(), System.currentTimeMillis());
                        tourDetailModel.setStatus("started");
                        showMapInfoWindow(tourDetailModel, true);
                        sendGpsStatusTrackingBroadcast(true);
                        appPreferenceManager.setTourId(tourDetailModel.getTourId());
                    }


                }
            }

        }
    }

    /**
     * Copies the payment outcome into the model that was sent. Code 200 ends the trip locally,
     * clears the map, optionally goes off duty, and shows a dialog whose OK opens the card
     * invoice. Codes 400 and 201 go to cash collection with the model as JSON. Other codes change
     * nothing.
     */
    private class EndTripApiCallResult implements ApiCallAsyncTaskDelegate {
        private boolean isGoOffline;
        private EndTripModel endTripModel;

        public EndTripApiCallResult(boolean isGoOffline, EndTripModel endModel) {
            this.isGoOffline = isGoOffline;
            this.endTripModel = endModel;
        }

        @Override
        public void apiCallResult(String json) {
            System.out.println("CashCollect json:" + json);
            if (json.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG)
                        .show();
            } else {
                MessageModel messageModel = responseParser.getSuccessModel(json);
                if (messageModel != null) {
                    // The same response is parsed again into the full payment model because the
                    // message model lacks the amounts.
                    EndTripProcessModel endTripPaymentModel = new Gson().fromJson(json, EndTripProcessModel.class);

                    endTripModel.setMessage(endTripPaymentModel.getMessage());
                    endTripModel.setAmountToCollect(endTripPaymentModel.getFinalAmountCollected());

                    endTripModel.setInvoiceTotal(endTripPaymentModel.getTotal());
                    endTripModel.setPromoCodeDiscount(endTripPaymentModel.getPromoCodeDiscount());
                    endTripModel.setUsedCredits(endTripPaymentModel.getUsedCredits());
                    endTripModel.setRemainingPromoDiscount(endTripPaymentModel.getRemainingPromoDiscount());
                    endTripModel.setPaymentStatusCode(endTripPaymentModel.getPaymentStatusCode());
                    endTripModel.setTotalTaxAmount(endTripPaymentModel.getTotalTaxAmount());

                    if (endTripPaymentModel.getPaymentStatusCode() == 200) {
                        TourDetailModel.updateTourStatus(tourDetailModel.getTourId(), "ended");
                        // The local tour row is deleted, but tourDetailModel stays set because
                        // gotoTourInvoiceActivity reads it when the dialog is confirmed.
                        TourDetailModel.deleteTourData(tourDetailModel.getTourId());
                        appPreferenceManager.setTourId("");
                        ibtnRight.setVisibility(View.VISIBLE);
                        if (polyline != null) {
                            polyline.remove();
                        }
                        if (mapCurrentBooking != null) {
                            mapCurrentBooking.clear();
                        }
                        if (isGoOffline) {
                            new DriverOnDutyApi(getActivity(), ibtnRight).callDriverOfflineApi();
                        }

                        // The action string must match the one DialogDelegate checks before it
                        // opens the invoice.
                        showDialog(endTripModel.getMessage(), "card_payment_sucessfull",
                                false);
                        sendGpsStatusTrackingBroadcast(false);
                        rltItemMapInfoWindow.setVisibility(View.GONE);
                    } else if (endTripPaymentModel.getPaymentStatusCode() == 400 || endTripPaymentModel.getPaymentStatusCode() == 201) {
                        String endTripJson = new Gson().toJson(endTripModel);
                        if (mapCurrentBooking != null) {
                            mapCurrentBooking.clear();
                        }
                        if (polyline != null) {
                            polyline.remove();
                        }
                        gotoCashCollectedActivity(endTripJson);
                    }
                }
            }
        }
    }

    private class CsvUploadApiCallResult implements FileUploadApiDelegate {
        private FareDetailModel endTripFareDetailModel;
        private boolean isGoOffline;

        public CsvUploadApiCallResult(FareDetailModel fareDetailModel, boolean isGoOffline) {
            this.endTripFareDetailModel = fareDetailModel;
            this.isGoOffline = isGoOffline;
        }

        @Override
        public void preExecute() {

        }

        @Override
        public void publishProgress(Integer[] uploadvalue) {

        }

        /**
         * Runs when the upload finishes. It deletes the local CSV and then ends the trip with the
         * fare and offline flag captured at construction.
         */
        @Override
        public void postExecute(String result) {

            Logger.debug(result);
            try {
                // Deletion failure is only logged; the end-trip call goes ahead anyway.
                File file = new File(ApplicationController.CSV_DIR_PATH, tourDetailModel.getTourId() + ".csv");
                boolean deleted = file.delete();
                if (deleted) {
                    Logger.debug(file.getName() + " is deleted!");
                } else {
                    Logger.debug("Delete operation is failed.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            callEndTripApi(endTripFareDetailModel, isGoOffline);

        }

        @Override
        public void onError(String error) {


        }
    }

    /**
     * Computes the end-of-trip fare and writes the trip CSV off the main thread behind a
     * non-cancelable progress dialog. It then uploads the CSV, or calls the end-trip API directly
     * when no file was written. tourDetailModel must stay set until onPostExecute finishes.
     */
    private class CalualateFareAndCreateCsvAsyncTask extends android.os.AsyncTask<Void, Void, Void> {

        private FareDetailModel endTripFareDetailModel;
        private boolean isGoOffline;
        private ProgressDialog progressDialog;

        public void setGoOffline(boolean isGoOffline) {
            this.isGoOffline = isGoOffline;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Any failure to show the dialog, such as a detached fragment, is ignored and the task
            // still runs.
            try {
                if (progressDialog != null) {
                    progressDialog = null;
                }
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getActivity().getString(R.string.ending_trip_wait));
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            } catch (Exception e) {
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reads the stored fare and every GPS fix logged for this tour from the local tables.
            FareDetailModel fareDetailModel = FareDetailModel.getEndTripFareData(tourDetailModel.getTourId());
            ArrayList<GpsModel> gpsList = GpsModel.getTourGpsData(tourDetailModel.getTourId());

            endTripFareDetailModel = calculateFareEndTrip(fareDetailModel, gpsList);
            // The end time is cleared before the model is sent.
            endTripFareDetailModel.setEndTime(null);
            // The rows are appended, so a file that an earlier End left after a failed upload goes first.
            new File(ApplicationController.CSV_DIR_PATH, tourDetailModel.getTourId() + ".csv").delete();

            // One CSV row is appended per stored fix; with no fixes, no file exists and
            // onPostExecute skips the upload.
            if (gpsList != null && gpsList.size() > 0) {

                for (GpsModel gpsModel : gpsList) {
                    String csvData = GpsModel.getCsvMessage(gpsModel);

                    FileUtils.writeCsv(csvData, ApplicationController.CSV_DIR_PATH, tourDetailModel.getTourId() + ".csv");

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            // The path is built by plain joining, so CSV_DIR_PATH must end with a separator to
            // match the file written above.
            String csvFileToUpload = ApplicationController.CSV_DIR_PATH + tourDetailModel.getTourId() + ".csv";
            if (new File(csvFileToUpload).exists()) {
                uploadCsvFile(csvFileToUpload, endTripFareDetailModel, isGoOffline);
            } else {
                callEndTripApi(endTripFareDetailModel, isGoOffline);
            }

        }

        /**
         * Callers pass this task to itself. From API 13 on, it runs on the thread pool so it does
         * not wait behind other AsyncTasks on the serial executor.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void execute(android.os.AsyncTask<Void, Void, Void> getTourFareAndCreateGpsCsvFile) {
            if (android.os.Build.VERSION.SDK_INT <= 12) {
                getTourFareAndCreateGpsCsvFile.execute();
            } else {
                getTourFareAndCreateGpsCsvFile.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * Stops the alert and marks this job as rung. Without a job, it fetches again and reports that
     * another driver took it.
     */
    private class AcceptButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            stopMediaPlayer();

            if (tourDetailModel != null) {
                ringedForTripId = tourDetailModel.getTourId();
            }

            if (tourDetailModel == null) {
                callCurrentJobsApi();
                displayToastMessage(getActivity().getResources().getString(R.string.trip_assigned_to_another_driver));
            } else {
                clearNotifications();
                callAcceptTripApi();
            }
        }
    }

    private class CancelTaskOkButtonListener implements AlertDialogMessage.AlertDialogListener {
        @Override
        public void onAlertDialogOkButtonListener() {
            callCurrentJobsApi();
        }
    }

    /**
     * Asks for confirmation; "yes" reaches DialogCommunicationDelegate with TRIP_REFUSE, which
     * cancels the offer.
     */
    private class RejectTripButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            commonMessageDialog = new CommonMessageDialog(getActivity(), getActivity().getResources().getString(R.string.no),
                    getActivity().getResources().getString(R.string.yes),
                    getActivity().getResources().getString(R.string.reject_trip_msg), TRIP_REFUSE,
                    dialogCommunicationDelegate);

            commonMessageDialog.show();
            stopMediaPlayer();

        }

    }

    /**
     * Opens the Google Maps app with a route. Once started, the route goes from pickup to
     * destination. Before that, it goes from the current GPS fix to the pickup, and a missing fix
     * shows a toast instead.
     */
    private class RouteButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            hideDriverInfoDetailsViewWindow();

            stopMediaPlayer();
            LatLng startLocation = null;
            LatLng endLocation = null;
            GpsModel gpsModel = new GpsModel();
            String destinationLabel = "";
            GPSTracker gpsTracker = new GPSTracker(getActivity());
            Location tempLocation = gpsTracker.getLocation();

            // Needs a job with a status; the route button is shown only while a job is rendered.
            if (tourDetailModel.getStatus().equalsIgnoreCase("started")) {
                startLocation = new LatLng(tourDetailModel.getSourceLatitude(), tourDetailModel.getSourceLongitude());
                endLocation = new LatLng(tourDetailModel.getDestinationLatitude(), tourDetailModel.getDestinationLongitude());
                destinationLabel = getActivity().getResources().getString(R.string.destination);
            } else {

                if (tempLocation != null) {
                    startLocation = new LatLng(tempLocation.getLatitude(), tempLocation.getLongitude());

                }
                endLocation = new LatLng(tourDetailModel.getSourceLatitude(), tourDetailModel.getSourceLongitude());
                destinationLabel = getActivity().getResources().getString(R.string.passenger_location);

            }

            if (startLocation != null && endLocation != null) {
                // Locale.ENGLISH keeps '.' as the decimal mark; %f gives six decimals, e.g. 12.5
                // becomes "12.500000".
                String uriLink = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f (%s)",
                        startLocation.latitude, startLocation.longitude, endLocation.latitude, endLocation.longitude, destinationLabel);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriLink));
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.location_unavailable_map), Toast.LENGTH_LONG)
                        .show();
            }

        }

    }

    /**
     * Confirmation for cancelling an accepted job; "yes" reaches DialogCommunicationDelegate with
     * TRIP_CANCEL.
     */
    private class CancelTripButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            commonMessageDialog = new CommonMessageDialog(getActivity(), getActivity().getResources().getString(R.string.no),
                    getActivity().getResources().getString(R.string.yes),
                    getActivity().getResources().getString(R.string.cancel_trip_msg), TRIP_CANCEL,
                    dialogCommunicationDelegate);

            commonMessageDialog.show();

        }

    }

    /**
     * A reply that is not a success model clears the job and fetches again. Otherwise the pickup
     * marker and panel are removed and the job is cleared. On "success", the duty button comes
     * back and either the expiry message or the server message is shown.
     */
    private class CancelTaskApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {

            if (json.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG)
                        .show();
            } else {
                // The parser's alert listener is set only for this parse and is removed right
                // after, so other parses keep their own behaviour.
                responseParser.setAlertDialogListener(new TaskAlertOkButtonListener());
                MessageModel messageModel = responseParser.getSuccessModel(json);
                responseParser.setAlertDialogListener(null);
                if (messageModel == null) {
                    tourDetailModel = null;
                    // The job is fetched again: the server still has it, or the panel closes.
                    callCurrentJobsApi();
                } else {
                    pickUpMarker.remove();
                    rltItemMapInfoWindow.setVisibility(View.GONE);
                    tourDetailModel = null;
                    if (messageModel.getType().equalsIgnoreCase("success")) {

                        ibtnRight.setVisibility(View.VISIBLE);

                        appPreferenceManager.setTourId("");

                        // Offer expiry is shown with its own text, and the flag is reset so a
                        // later manual cancel shows the server message.
                        if (isCounterEnded) {
                            isCounterEnded = false;
                            ringedForTripId = "";
                            stopMediaPlayer();
                            showDialog(getActivity().getResources().getString(R.string.trip_request_expire), "request_expired",
                                    false);

                        } else {
                            showDialog(responseParser.getMessage(messageModel), "cancel_trip", false);
                        }

                    }

                }
            }

        }

    }

    /**
     * The side menu cannot open while an offer is pending, so the driver has to answer it first.
     */
    private class MenuButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            hideKeyboard(v);
            if (tourDetailModel != null && tourDetailModel.getStatus() != null) {
                if (!tourDetailModel.getStatus().equals("assigned")) {
                    slidingFragmentActivity.toggle();
                }
            } else {
                slidingFragmentActivity.toggle();
            }
        }
    }

    /**
     * Fare data in the reply means the arrival was accepted. The job becomes "arrived & waiting",
     * is saved with its fare and stored tour id, and is re-rendered with a confirmation. A reply
     * without fare data changes nothing.
     */
    private class WaitingTripApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {

            if (json.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG)
                        .show();
            } else {
                responseParser.setAlertDialogListener(new TaskAlertOkButtonListener());
                fareDetailModel = responseParser.getFareModel(json);
                responseParser.setAlertDialogListener(null);

                if (fareDetailModel != null) {
                    HashMap<String, String> screenViewMap = new HashMap<>();
                    screenViewMap.put("trip_id", tourDetailModel.getUserTourId());
                    screenViewMap.put("passenger_name", tourDetailModel.getFirstName() + " " + tourDetailModel.getLastName());
                    screenViewMap.put("pickup", tourDetailModel.getSourceAddress());
                    screenViewMap.put("destination", tourDetailModel.getDestinationAddress());

                    if (jobExpireCountDownTimer != null) {
                        jobExpireCountDownTimer.cancel();
                    }

                    NotificationManager notificationManager = (NotificationManager) getActivity()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(SocketHelper.NOTIFICATION_ID);
                    // The status is set before the tour row is saved, so the local row holds the
                    // new status.
                    tourDetailModel.setStatus("arrived & waiting");

                    if (jobExpireCountDownTimer != null) {
                        jobExpireCountDownTimer.cancel();
                    }

                    TourDetailModel.insertTourData(tourDetailModel);
                    fareDetailModel.setTourId(tourDetailModel.getTourId());

                    appPreferenceManager.setTourId(tourDetailModel.getTourId());
                    FareDetailModel.insertFareData(fareDetailModel);

                    tourDetailModel.setStatus("arrived & waiting");
                    showMapInfoWindow(tourDetailModel, true);
                    showDialog(getActivity().getResources().getString(R.string.arrived_waiting), "", true);
                }
            }

        }

    }

    /**
     * Calls the waiting API straight away with no confirm dialog, then marks the job as rung and
     * stops the alert.
     */
    private class ArrivedWaitingClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            callWaitingTripApi();

            if (tourDetailModel != null) {
                ringedForTripId = tourDetailModel.getTourId();
            }

            stopMediaPlayer();

        }
    }

    /**
     * Starts the trip straight away with no confirm dialog.
     */
    private class StartButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            clearNotifications();
            if (tourDetailModel != null) {
                ringedForTripId = tourDetailModel.getTourId();
            }

            callStartTripApi();

            stopMediaPlayer();
        }
    }

    /**
     * Asks for confirmation; "yes" reaches DialogCommunicationDelegate with TRIP_END, which checks
     * that local fare data exists before ending.
     */
    private class EndTripButtonOnClickListener implements View.OnClickListener {
        private boolean isGoOffline;

        public EndTripButtonOnClickListener(boolean isGoOffline) {
            this.isGoOffline = isGoOffline;
        }

        @Override
        public void onClick(View v) {

            st = " ";
            stopMediaPlayer();
            commonMessageDialog = new CommonMessageDialog(getActivity(), getActivity().getResources().getString(R.string.no),
                    getActivity().getResources().getString(R.string.yes), getActivity().getResources().getString(R.string.end_trip_msg),
                    TRIP_END, dialogCommunicationDelegate);

            commonMessageDialog.show();

        }

    }

    /**
     * Consumes every touch on the view it is attached to, so nothing beneath it receives the
     * touch.
     */
    private class ContentViewOnTouchListner implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            return true;
        }
    }

    /**
     * Hides the info window on any touch. If the touch falls within a box below and to the right
     * of the pickup marker's screen point, it installs a marker listener that ignores the next
     * pickup tap. It returns false so the touch still passes through.
     */
    private class InfoWindowOutSideOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideDriverInfoWindow();

            if (pickUpMarker != null) {
                Projection projection = mapCurrentBooking.getProjection();
                LatLng markerPosition = pickUpMarker.getPosition();
                Point markerPoint = projection.toScreenLocation(markerPosition);

                final int markerStartX = markerPoint.x;
                final int markerStartY = markerPoint.y;

                // The box reaches 58.3 dp right and 66.6 dp down from the marker's projected
                // point.
                final int markerEndX = markerPoint.x + (int) CommonUtils.dpTopx(58.3f, getActivity());
                final int markerEndY = markerPoint.y + (int) CommonUtils.dpTopx(66.6f, getActivity());

                // Both touch coordinates are moved 50 dp right and down before the hit test.
                int touchX = (int) (event.getX() + CommonUtils.dpTopx(50.0f, getActivity()));
                int touchY = (int) (event.getY() + CommonUtils.dpTopx(50.0f, getActivity()));

                if (!(touchX < markerStartX || touchX > markerEndX || touchY < markerStartY || touchY > markerEndY)) {
                    mapCurrentBooking.setOnMarkerClickListener(new MarkerClickListener(true));
                }
            }
            return false;
        }
    }

    /**
     * Fires once after the delay and brings the camera back to the car, or to the pickup when
     * there is no car marker.
     */
    private class FocusOnCarCountDownTimer extends CountDownTimer {

        public FocusOnCarCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            focusOnCar = true;
            if (driverMarker != null) {
                animateCameraOnMarker(driverMarker.getPosition());
            } else if (pickUpMarker != null) {
                animateCameraOnMarker(pickUpMarker.getPosition());
            }
        }

    }

    /**
     * Each touch restarts a single five-second timer, so the camera re-focuses only five seconds
     * after the last touch. It returns false so the map still receives the gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    private class MapOverlayOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            focusOnCar = false;
            if (focusOnCarCountDownTimer != null) {
                focusOnCarCountDownTimer.cancel();
            }

            focusOnCarCountDownTimer = new FocusOnCarCountDownTimer(5000, 5000);
            focusOnCarCountDownTimer.start();
            return false;
        }
    }

    /**
     * Dials straight away with ACTION_CALL after removing every ':' from the number. On M and
     * later without the permission, it only requests it, so the driver has to tap again. Null or
     * empty numbers are ignored.
     */
    private class PhoneCallOnClickListener implements View.OnClickListener {
        String phoneNumber;

        PhoneCallOnClickListener(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void onClick(View v) {
            if (phoneNumber != null && !phoneNumber.equalsIgnoreCase("")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(driverMenuActivity,
                            permissionUtil.getPermissionName(PERMISSION_REQUEST_CALL)) != PackageManager.PERMISSION_GRANTED) {
                        permissionUtil.checkSelfPermission(driverMenuActivity, permissionUtil.getPermissionName(PERMISSION_REQUEST_CALL),
                                PERMISSION_REQUEST_CALL);
                    } else {
                        Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                        phoneIntent.setData(Uri.parse("tel:" + phoneNumber.replace(":", "")));
                        startActivity(phoneIntent);
                    }
                } else {
                    Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                    phoneIntent.setData(Uri.parse("tel:" + phoneNumber.replace(":", "")));
                    startActivity(phoneIntent);
                }
            }
        }
    }

    /**
     * Counts the accept window down in whole seconds on the progress wheel. The side menu is
     * locked while it runs. When it finishes, it hides the panel, closes open dialogs and cancels
     * the offer, flagged as an expiry.
     */
    private class JobExpireCountDownTimer extends CountDownTimer {

        private int remainingTime;

        public JobExpireCountDownTimer(long millis, long interval) {
            super(millis, interval);
            // Whole seconds left, e.g. 20000 ms gives 20; onTick counts it down by one per tick.
            remainingTime = (int) (millis / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            ((DriverMenuActivity) getActivity()).setMenuSlide(false);

            // CountDownTimer ticks once right at start, so the wheel shows 19, 18 and so on from a
            // 20 s start.
            int progressVal = remainingTime - 1;
            Logger.debug("progress remainingTime: " + progressVal);
            remainingTime = progressVal;

            customProgressWheel.setProgress(progressVal);

        }

        @Override
        public void onFinish() {
            stopMediaPlayer();
            // Tells CancelTaskApiCallResult that this cancel was an expiry.
            isCounterEnded = true;
            ((DriverMenuActivity) getActivity()).setMenuSlide(true);
            rltItemMapInfoWindow.setVisibility(View.GONE);
            if (commonInfoDialog != null && commonInfoDialog.isShowing()) {
                commonInfoDialog.dismiss();
            }

            if (commonMessageDialog != null && commonMessageDialog.isShowing()) {
                commonMessageDialog.dismiss();
            }

            clearNotifications();
            callCancelTripApi();
        }

    }

    /**
     * Handles "yes" on the confirm dialogs by tag. Ending needs the locally stored fare; without
     * it, a "fetch_fare_data" dialog fetches again. Any exception, such as TRIP_END with no job,
     * is swallowed.
     */
    public class DialogCommunicationDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String dialogMessage) {

            try {
                // The fare row exists only after accept or waiting saved it, or after
                // insertTourData for a resumed trip.
                if (dialogMessage.equalsIgnoreCase(TRIP_END)) {
                    FareDetailModel fareDetailModel = FareDetailModel
                            .getEndTripFareData(tourDetailModel.getTourId());
                    if (fareDetailModel == null) {
                        showDialog(getActivity().getResources().getString(R.string.fare_data_not_available),
                                "fetch_fare_data", false);
                    } else {
                        clearNotifications();
                        ringedForTripId = "";
                        callTripEndApi(false);
                    }

                } else if (dialogMessage.equalsIgnoreCase(TRIP_REFUSE)) {
                    // Reject and cancel both go through the cancel API and reset the alert guard.
                    clearNotifications();
                    callCancelTripApi();
                    ringedForTripId = "";
                } else if (dialogMessage.equalsIgnoreCase(TRIP_START)) {
                    clearNotifications();
                    if (tourDetailModel != null) {
                        ringedForTripId = tourDetailModel.getTourId();
                    }
                    callStartTripApi();
                } else if (dialogMessage.equalsIgnoreCase(TRIP_CANCEL)) {
                    clearNotifications();
                    callCancelTripApi();
                    ringedForTripId = "";
                } else if (dialogMessage.equalsIgnoreCase(TRIP_WAITING)) {
                    callWaitingTripApi();
                    if (tourDetailModel != null) {
                        ringedForTripId = tourDetailModel.getTourId();
                    }
                } else if (dialogMessage.equalsIgnoreCase(TRIP_ACCEPT)) {
                    if (tourDetailModel != null) {
                        ringedForTripId = tourDetailModel.getTourId();
                    }
                    if (tourDetailModel == null) {
                        callCurrentJobsApi();
                        displayToastMessage(
                                getActivity().getResources().getString(R.string.trip_assigned_to_another_driver));
                    } else {
                        clearNotifications();
                        callAcceptTripApi();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Applies a fetched job. No job clears the stored id, panel, pickup marker and map, shows the
     * duty button and redraws the car. A job is rendered and stored, and is dropped with a toast
     * when it is already ended locally. A started job also restores its local data and GPS
     * tracking.
     */
    private class CurrentJobsApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            // Responses arriving after the fragment is detached are ignored.
            if (getActivity() != null) {
                if (json.contains("<!DOCTYPE html><html><head>")) {
                    displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                } else {
                    TourDetailModel model = responseParser.getCurrentJobModel(json);

                    UserModel userModel = new Gson().fromJson(appPreferenceManager.getUserData(), UserModel.class);

                    // The field is set before any check below, so even a job rejected later stays
                    // in tourDetailModel.
                    tourDetailModel = model;

                    if (tourDetailModel == null) {
                        appPreferenceManager.setTourId(null);
                        rltItemMapInfoWindow.setVisibility(View.GONE);
                        if (pickUpMarker != null) {
                            pickUpMarker.remove();
                        }
                        if (ibtnRight.getVisibility() == View.INVISIBLE || ibtnRight.getVisibility() == View.GONE) {
                            ibtnRight.setVisibility(View.VISIBLE);
                        }
                        if (mapCurrentBooking != null) {
                            mapCurrentBooking.clear();
                        }
                        // The car marker is redrawn because mapCurrentBooking.clear() removed it.
                        setDriverLocationMarker();

                    } else {
                        // Rendering happens before the charges are formatted, so the panel shows
                        // the raw value parsed by decimalFormat.
                        setDriverLocationMarker();
                        showMapInfoWindow(model, false);
                        try {
                            if (model.getCharges() != null) {
                                model.setCharges(formatFigureToTwoPlaces(Double.parseDouble(model.getCharges())));
                            }

                            tourDetailModel = model;
                            appPreferenceManager.setTourId(model.getTourId());
                        } catch (Exception exp) {

                        }

                        if (model.getPhone() != null) {
                            if (!model.getPhone().contains("+")) {
                                model.setPhone(model.getPhoneCode() + model.getPhone());
                            } else {
                                model.setPhone(model.getPhone());
                            }
                        }
                        if (model.getpPhone() != null) {
                            if (!model.getpPhone().contains("+")) {
                                model.setpPhone(model.getpPhoneCode() + model.getpPhone());
                            } else {
                                model.setpPhone(model.getpPhone());
                            }
                        }
                        if (model.getStatus().equalsIgnoreCase("new")) {

                        }

                        clearNotifications();

                        // A tour that already has a local end record is not shown again; the
                        // method returns after the toast, before the started handling.
                        ArrayList<TourEndModel> tourEndModelList = TourEndModel.getTourEndModelList();

                        if (tourEndModelList != null && tourEndModelList.size() > 0) {
                            for (TourEndModel tourEndModel : tourEndModelList) {

                                if (tourEndModel.getTourId().equals(model.getTourId())) {
                                    displayToastMessage(
                                            getActivity().getResources().getString(R.string.no_trip_found));
                                    return;
                                }
                            }
                        }

                        if (model.getStatus().equalsIgnoreCase("started")) {
                            ibtnRight.setVisibility(View.INVISIBLE);

                            String csvFileName = TourDetailModel.getCurrentTourId();
                            if (csvFileName != null) {
                                // Local tour and fare data are rebuilt only when the stored
                                // current tour is missing or differs, so a fetch during a running
                                // trip keeps its rows.
                                if (!csvFileName.equals(model.getTourId())) {
                                    insertTourData(json, model);
                                }
                            } else {
                                insertTourData(json, model);
                            }
                            sendGpsStatusTrackingBroadcast(true);
                        }

                        // isValidDriverTrip decides whether the job is kept; otherwise the driver
                        // gets a long "no current job" toast.
                        if (model.isValidDriverTrip(model.getStatus())) {
                            try {
                                if (model.getCharges() != null) {
                                    model.setCharges(formatFigureToTwoPlaces(Double.parseDouble(model.getCharges())));
                                }
                            } catch (Exception e) {
                            }
                            tourDetailModel = model;
                            Logger.debug(json);
                        } else {
                            displayLongToastMessage(getActivity().getResources().getString(R.string.no_current_job_found));
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the CSV download callbacks; neither callback acts, so loadTripCsv's caller carries
     * on without waiting for the file.
     */
    private class CSVDownloadCompleteResult implements FileLoadAsyncTaskListDelegate {
        public CSVDownloadCompleteResult(String csvLocalPath) {
        }

        @Override
        public void imageLoadAsyncTaskListUpdates(String imageLocalPath) {
        }

        @Override
        public void imageLoadAsyncTaskListOnComplete() {
        }
    }
}
