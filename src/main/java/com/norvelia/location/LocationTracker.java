/*
 * Runs a background Android service that gets location fixes through the Google Play Services
 * fused location API and passes each fix on. It picks the update priority and interval from the
 * stored user role, then connects; onConnected starts the updates. Each fix is stored, given to an
 * optional delegate, and written to ApplicationController static fields. It is also broadcast
 * inside the app package, and for role "6" users with a session it is posted to a server at a
 * throttled rate. onCreate publishes the running instance through a static field and registers
 * receivers, and onDestroy undoes this. When the task is removed, an alarm restarts the service
 * one second later.
 */
package com.norvelia.location;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.norvelia.Manifest;
import com.norvelia.application.ApplicationController;
import com.norvelia.dao.DbHelper;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.fcm.PushMessagingService;
import com.norvelia.models.GpsModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.Logger;
import com.norvelia.utils.NetworkUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationTracker extends Service implements
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        ResultCallback<Status>,
        GoogleApiClient.OnConnectionFailedListener, AppConstants {


    /**
     * Callback for one listener that gets every fix, before it is broadcast or sent to the server.
     */
    public interface LocationChangedDeligate {
        void onLocationChanged(Location location);
    }

    /**
     * Holds at most one delegate; setting it replaces the previous one, and null means no
     * callback.
     */
    private LocationChangedDeligate locationChangedDeligate;

    public LocationChangedDeligate getLocationChangedDeligate() {
        return locationChangedDeligate;
    }

    public void setLocationChangedDeligate(LocationChangedDeligate locationChangedDeligate) {
        this.locationChangedDeligate = locationChangedDeligate;
    }

    private GoogleApiClient mLocationClient = null;
    /**
     * Set in onCreate, so getInstance returns null until the service has been created.
     */
    private static LocationTracker locationTracker = null;

    public static LocationTracker getInstance() {
        return locationTracker;
    }

    /**
     * Stays null until the first job-start broadcast; cancelGpsStatusCountDownTimer checks for
     * null before cancelling.
     */
    private GpsStatusCountDownTimer gpsStatusCountDownTimer;

    IntentFilter locationBroadcastFilter;
    LocationUpdateBroadcast broadCastReceiver;

    private GpsStatusBroadcastReceiver gpsStatusBroadcastReceiver;
    private IntentFilter gpsStatusIntentFilter;

    /**
     * Notification ID passed to startForeground.
     */
    private int FOREGROUND_NOTIFICATION_ID = 247871;

    private class GpsStatusCountDownTimer extends CountDownTimer {

        public GpsStatusCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Wall-clock time is compared with VALID_LAST_LOCATION_TIME, and Math.abs makes the 10
            // second check hold whichever value is later.
            long currentTime = System.currentTimeMillis();

            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            int callState = telephony.getCallState();

            // No action is taken yet when the last valid location is stale while the phone is idle.
            if (Math.abs(ApplicationController.VALID_LAST_LOCATION_TIME - currentTime) > 10000 && callState == TelephonyManager.CALL_STATE_IDLE) {

            }

        }

        @Override
        public void onFinish() {

        }
    }

    /**
     * Set by connectToGooglePlayService; servicesConnected reads it, so a connect call must come
     * first.
     */
    private Context context = null;
    /**
     * Last fix, filled by onLocationChanged or on demand by getCurrentLocation.
     */
    private Location currentLocation = null;
    /**
     * Makes sure the reconnect timer in onConnectionFailed is started only for the first failure.
     */
    private boolean isFailedFirstTime = true;
    private LocationRequest mLocationRequest = null;

    /**
     * Set in onConnected; startLocationTracking does nothing while it is true.
     */
    boolean mUpdatesRequested = false;
    private AppPreferenceManager appPreferenceManager;

    /**
     * Builds the request and client only on the first call; later calls just reconnect a client
     * that is not connected. The stored role must be non-null, because equalsIgnoreCase is called
     * on it.
     */
    public void connectToGooglePlayService(Context context) {
        this.context = context;
        appPreferenceManager = new AppPreferenceManager(context);

        if (mLocationClient == null) {
            mLocationRequest = LocationRequest.create();

            mLocationRequest.setInterval(0);
            // A displacement of 0 delivers fixes however little the device has moved.
            mLocationRequest.setSmallestDisplacement(0);

            String role = appPreferenceManager.getUserRole();
            // Role "5" gets balanced power at 30 s intervals, and every other role gets high
            // accuracy at 1 s.
            if (role.equalsIgnoreCase("5")) {
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                mLocationRequest.setInterval(30000);
                mLocationRequest.setFastestInterval(30000);

            } else {
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(1000);
                mLocationRequest.setFastestInterval(1000);
            }

            mUpdatesRequested = false;

            // connect is asynchronous; onConnected or onConnectionFailed on this service follows
            // and decides whether updates start.
            mLocationClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            mLocationClient.connect();

        } else if (!mLocationClient.isConnected()) {

            // A client that is already connected is left as it is.
            mLocationClient.connect();

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers reach the running service through getInstance.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadCastReceiver = new LocationUpdateBroadcast();
        locationBroadcastFilter = new IntentFilter("com.example.passengers.LocationBroadcast");
        // Only senders holding the DRIVER_LOCATION permission can deliver to this receiver.
        registerReceiver(broadCastReceiver, locationBroadcastFilter, Manifest.permission.DRIVER_LOCATION, null);
        // The database helper must be initialised before the location table is cleared.
        DbHelper.init(getApplicationContext());
        GpsModel.clearLocationTable();
        ApplicationController.resetLocationData();
        // Publishes the instance before connecting, so callbacks and other components can reach it
        // through getInstance.
        locationTracker = this;
        ApplicationController.IS_LOCATION_SERVICE_STARTED = true;
        connectToGooglePlayService(getApplicationContext());
        registerBroadcastReceiver();
        String role = "5".trim();
        if (role.equalsIgnoreCase("6")) {
            startForeground(this);
        }

    }

    /**
     * Listens for job start/stop broadcasts; it must be paired with unRegisterBroadcastReceiver,
     * because unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private void registerBroadcastReceiver() {

        gpsStatusBroadcastReceiver = new GpsStatusBroadcastReceiver();
        gpsStatusIntentFilter = new IntentFilter();
        gpsStatusIntentFilter.addAction("com.example.passengers.GpsStatusTrackingBroadcast");
        registerReceiver(gpsStatusBroadcastReceiver, gpsStatusIntentFilter);
    }

    private void unRegisterBroadcastReceiver() {
        unregisterReceiver(gpsStatusBroadcastReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the default restart behaviour of Service.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Restarts this same service class one second after the task is removed. The PendingIntent
        // is one-shot with request code 1. ELAPSED_REALTIME does not wake a sleeping device, so
        // the restart waits for the next wake.
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent =  PendingIntent.getService(getApplicationContext(), 1,restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Does not set mUpdatesRequested itself; if the client is not connected yet,
     * requestLocationUpdates fails inside startPeriodicUpdates and the exception is only printed.
     */
    public void startLocationTracking() {
        if (!mUpdatesRequested) {

            if (servicesConnected()) {
                startPeriodicUpdates();
            }

        } else {
            Logger.debug("Location tracking already started");
        }
    }

    /**
     * Removes updates only from a connected client, then disconnects in a separate try block, so a
     * failure in the first step still lets the disconnect run.
     */
    public void stopLocationTracking() {
        try {
            if (mLocationClient.isConnected()) {
                stopPeriodicUpdates();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mLocationClient.disconnect();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer is cancelled and the receiver unregistered before tracking stops, so no job
        // broadcast can start a new timer during teardown.
        cancelGpsStatusCountDownTimer();
        unRegisterBroadcastReceiver();
        stopLocationTracking();
        ApplicationController.IS_LOCATION_SERVICE_STARTED = false;
        String role = "5".trim();
        if (role.equalsIgnoreCase("6")) {
            stopForeground(true);
        }

    }

    private void startGpsStatusCountDownTimer() {

        // A duration near 1e18 ms means the timer effectively runs until cancelled, ticking every
        // 10 s.
        gpsStatusCountDownTimer = new GpsStatusCountDownTimer(999999999999999999L, 10000);
        gpsStatusCountDownTimer.start();
    }

    private void cancelGpsStatusCountDownTimer() {

        if (gpsStatusCountDownTimer != null) {

            gpsStatusCountDownTimer.cancel();
        }
    }

    /**
     * Checks that Play Services is available on the device, not that the client is connected.
     */
    private boolean servicesConnected() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        if (resultCode == ConnectionResult.SUCCESS) {
            Logger.debug("Google play service available");

            return true;
        }

        return false;
    }

    @Override
    public void onConnected(Bundle bundle) {


        Logger.debug("Connected to google play service.");

        // The flag is set on the first connection, but updates are requested on every connection,
        // reconnections included.
        if (!mUpdatesRequested) {

            mUpdatesRequested = true;
        }


        if (servicesConnected()) {
            startPeriodicUpdates();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.debug("Failed to connect google play service.");

        // Tries to reconnect every 10 seconds for one minute.
        CountDownTimer timer = new CountDownTimer(1 * 60 * 1000, 10 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    mLocationClient.connect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {

            }
        };

        // Only the first failure starts the timer; later failures, including those from its
        // retries, only log, so no more retries happen after that minute.
        if (isFailedFirstTime) {
            isFailedFirstTime = false;

            timer.start();
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored first, so getCurrentLocation already returns this fix while the delegate and
        // broadcast run.
        currentLocation = location;

        if (locationChangedDeligate != null) {

            locationChangedDeligate.onLocationChanged(location);

        }

        Logger.debug("Location tracker: Current Lat/Long" + currentLocation.getLatitude() + "--"
                + currentLocation.getLongitude());
        sendBroadcast(location);
        sendDriverLocationUpdates(currentLocation.getLatitude(), currentLocation.getLongitude());

    }


    /**
     * Always updates the static coordinates, but broadcasts only when the GPS provider is enabled
     * or the role is not "6". For example, a role "6" user with GPS off gets updated statics and
     * no broadcast.
     */
    private void sendBroadcast(Location location) {
        ApplicationController.PASSENGER_CURRENT_LAT = location.getLatitude();
        ApplicationController.PASSENGER_CURRENT_LNG = location.getLongitude();

        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(this.getApplicationContext());
        String userRole = appPreferenceManager.getUserRole();
        boolean isGPSOn = getGPSStatus();
        if (isGPSOn || !userRole.equalsIgnoreCase("6")) {

            Logger.debug("Location broadcast---->");
            Intent intent = new Intent();
            intent.setAction("com.example.passengers.LocationBroadcast");
            // Limits delivery to receivers in this app.
            intent.setPackage(getPackageName());
            intent.putExtra("latitude", String.valueOf(location.getLatitude()));
            intent.putExtra("longitude", String.valueOf(location.getLongitude()));
            intent.putExtra("ACCURACY", String.valueOf(location.getAccuracy()));
            // Carries the send time, not the fix time, and all extras are sent as strings.
            intent.putExtra("location_time", String.valueOf(System.currentTimeMillis()));


            this.sendBroadcast(intent);
        }
    }


    /**
     * A null provider list is treated as empty, so the result is false.
     */
    public boolean getGPSStatus() {

        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (provider == null) {
            provider = "";

        }

        return provider.contains("gps");
    }

    private void startPeriodicUpdates() {

        try {
            // The service itself is the listener; errors such as an unconnected client are caught
            // and printed.
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopPeriodicUpdates() {

        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Falls back to the fused last-known location only until a fix has arrived; the result can
     * still be null.
     */
    public Location getCurrentLocation() {
        if (currentLocation == null) {

            try {
                currentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return currentLocation;
    }


    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onResult(Status status) {

    }

    /**
     * Shows the notification and makes the service a foreground service with
     * FOREGROUND_NOTIFICATION_ID.
     */
    private void startForeground(Service service) {
        Notification notification = getMyActivityNotification();
        service.startForeground(FOREGROUND_NOTIFICATION_ID, notification);
    }

    private Notification getMyActivityNotification() {
        Intent intent = new Intent(this, DriverMenuActivity.class);
        intent.putExtra("IS_FOREGROUND_NOTIFICATION", true);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(PushMessagingService.getNotificationIcon())
                .setContentTitle(getApplicationContext().getString(com.norvelia.R.string.app_name))
                .setContentIntent(contentIntent)
                .setContentText(getApplicationContext().getString(com.norvelia.R.string.driver_online_doze_mode));
        mBuilder.setColor(getResources().getColor(com.norvelia.R.color.notification_bg_color));
        return mBuilder.build();
    }

    private void sendDriverLocationUpdates(double currentLat, double currentLong) {
        // A coordinate of exactly 0 is skipped; for example, a fix on the equator is not sent.
        if (getApplicationContext() == null || currentLat == 0 || currentLong == 0) {
            return;
        }
        if (NetworkUtils.getInstance().isNetworkAvailable(getApplicationContext())) {
            AppPreferenceManager appPreferenceManager = new AppPreferenceManager(getApplicationContext());

            String sessionKey = appPreferenceManager.getSessionKey();
            String role = appPreferenceManager.getUserRole();
            // Only role "6" users with a non-empty session key post their location.
            if (sessionKey == null || TextUtils.isEmpty(sessionKey) || TextUtils.isEmpty(role)
                    || !(role.trim().equalsIgnoreCase("6"))) {
                return;
            }


            long currentTime = System.currentTimeMillis();
            long lastLocationUpdatedTime = ApplicationController.DRIVER_LAST_LOCATION_TIME;
            // A zero last time means no post has finished yet. Setting it one interval ahead makes
            // the difference exactly one interval, so the first fix is posted. With an interval
            // of, say, 10000 and a last post at 1000, a fix at 8000 gives 7000 and is skipped.
            if (lastLocationUpdatedTime == 0) {
                lastLocationUpdatedTime = currentTime + DRIVER_LOCATION_UPDATE_INTERVAL;
            }
            if (Math.abs(lastLocationUpdatedTime - currentTime) >= DRIVER_LOCATION_UPDATE_INTERVAL) {
                ApiCallAsyncTask locationUpdateApiCallAsynctask = AsyncTaskForRequest.updateDrivererLocationApi(getApplicationContext(),
                        new DriverLocationUpdateApiCallResult(), currentLat, currentLong);
                locationUpdateApiCallAsynctask.execute(locationUpdateApiCallAsynctask);
            }

        }

    }

    /**
     * Records the time only when the call returns, whatever its content; until then, fixes that
     * pass the check can start more calls.
     */
    private class DriverLocationUpdateApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String results) {
            ApplicationController.DRIVER_LAST_LOCATION_TIME = System.currentTimeMillis();
        }
    }

    /*
     Starts or cancels the GPS status timer depending on whether a job was started.
     */

    private class GpsStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as false, which cancels the timer; a start always replaces
            // any running timer with a new one.
            boolean isStarted = intent.getBooleanExtra("IS_JOB_STARTED", false);
            if (isStarted) {
                cancelGpsStatusCountDownTimer();
                startGpsStatusCountDownTimer();
            } else {
                cancelGpsStatusCountDownTimer();
            }
        }
    }


}
