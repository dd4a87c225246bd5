/*
 * Decides whether each incoming position fix is plausible and passes it on: onReceive sets up
 * context and preferences, then processIntent parses the extras, derives speed against the last
 * accepted fix, and checks it against speed, accuracy and distance limits. Accepted fixes move the
 * shared last-position fields in ApplicationController, are stored in the database and per-tour
 * file, are sent as a backtick-separated "GPS" message over the shared socket, and are broadcast
 * in-app. Rejected fixes are still logged, and when no tour is active their raw position is sent
 * over the socket with tour id "-1".
 */
package com.norvelia.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.norvelia.application.ApplicationController;
import com.norvelia.dao.DbHelper;
import com.norvelia.model.TourDetailModel;
import com.norvelia.models.GpsModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.socket.SocketHelper;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.FileUtils;
import com.norvelia.utils.Logger;

public class LocationUpdateBroadcast extends BroadcastReceiver implements
    AppConstants {

  /**
   * Set on every onReceive before processIntent runs; updateLiveDistance and the result delegate
   * read it later.
   */
  private Context context;
  private AppPreferenceManager appPreferenceManager;

  /**
   * Instance field reused across calls: it is only reassigned when a previous fix exists, so the
   * first-fix path keeps whatever value the instance already held.
   */
  private double distance;
  /**
   * Elapsed time since the last accepted fix, first in the location_time units and then converted
   * to hours.
   */
  private double timeTaken;
  private double mSpeedLimit = 0;

  @Override
  public void onReceive(Context context, Intent intent) {
    this.context = context;
    appPreferenceManager = new AppPreferenceManager(context.getApplicationContext());
    DbHelper.init(context.getApplicationContext());

    processIntent(intent);
  }

  private String getLatLongSocketDataMsg(String lat, String lng, Context context) {
    // Builds "GPS`userId`-1`lat`lng`sessionKey"; the tour field is always "-1" here, and callers
    // overwrite the result when a tour id and session key are present.
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer = stringBuffer.append("GPS");
    stringBuffer.append("`" + new AppPreferenceManager(context).getUserId()).append("`-1");
    stringBuffer.append("`" + lat);
    stringBuffer.append("`" + lng);
    stringBuffer.append("`" + appPreferenceManager.getSessionKey());
    Logger.debug(stringBuffer.toString());
    return stringBuffer.toString();
  }

  private void processIntent(Intent intent) {
    DbHelper.init(context.getApplicationContext());
    String ACCURACY = "";
    Long LOCATION_TIME;
    Double LONGITUTE = 0d;
    Double LATITUTE = 0d;

    // Each of the four extras must be a numeric string: a missing one makes Double.valueOf throw
    // before anything is logged or stored.
    String locationTime = intent.getStringExtra("location_time");
    String lat = intent.getStringExtra("latitude");
    String lng = intent.getStringExtra("longitude");
    ACCURACY = intent.getStringExtra("ACCURACY");
    Double ACCURACY_DOU = Double.valueOf(ACCURACY);

    // Parsing through Double and truncating accepts decimal or exponent forms of the timestamp.
    LOCATION_TIME = Double.valueOf(locationTime).longValue();

    LATITUTE = Double.valueOf(lat);
    LONGITUTE = Double.valueOf(lng);
    double distanceFromLast = 0d;
    // With no previous fix, no distance or speed can be derived, so speed stays 0.
    if (ApplicationController.LAST_LOCATION_TIME == null) {
      timeTaken = 0;
    } else {
      double lastLat = ApplicationController.LAST_LAT;
      double lastLlng = ApplicationController.LAST_LNG;
      double currentLat = LATITUTE;
      double currentLong = LONGITUTE;

      Logger.debug("lastLat :" + lastLat);
      Logger.debug("lastLlng :" + lastLlng);
      Logger.debug("currentLat :" + currentLat);
      Logger.debug("currentLong :" + currentLong);

      distance = CommonUtils.distFrom(ApplicationController.LAST_LAT, ApplicationController.LAST_LNG, LATITUTE, LONGITUTE);
      distanceFromLast = distance;
      timeTaken = (LOCATION_TIME - ApplicationController.LAST_LOCATION_TIME) / 1;
    }

    double currentSpeed = 0;
    // Equal timestamps leave currentSpeed at 0 instead of dividing by zero.
    if (timeTaken != 0) {
      distance = distance / 1000;
      // Treats the difference as milliseconds and converts to hours: 30000 ms becomes 0.00833 h,
      // so 250 from distFrom becomes 0.25 and speed 0.25 / 0.00833 = 30.
      timeTaken = timeTaken / (60.0 * 60 * 1000);

      currentSpeed = (distance) / timeTaken;
      Logger.debug("timeTaken :" + timeTaken);
      Logger.debug("Distance :" + distance);

      if (ApplicationController.IS_FAKE_LOCATION) {
        currentSpeed = currentSpeed * 1;
      }

      Logger.debug("currentSpeed :" + currentSpeed);
      Logger.debug("Current speed :" + currentSpeed);
    }
    // Read before this fix is judged, so the average reflects only earlier stored fixes.
    double avgSpeed = GpsModel.getAverageSpeedFromDb();

    boolean isValid = false;

    double diffSpeed = 0;
    if (ApplicationController.LAST_LOCATION_TIME != null) {
      // A positive difference means the fix is slower than the average and gets the widest
      // tolerance; faster fixes above 10 get the middle one, slower ones the tightest. Example:
      // average 30, current 60 gives diff -30, current above 10, limit 42.25, so the speed checks
      // pass.
      diffSpeed = avgSpeed - currentSpeed;
      if (diffSpeed > 0) {
        mSpeedLimit = 50.699999999999996;
      } else if (currentSpeed > 10) {
        mSpeedLimit = 42.25;
      } else {
        mSpeedLimit = 11.83;
      }
      // Reject fixes that are too fast, deviate too much from the average, moved too little or are inaccurate
      if (currentSpeed > VALID_MAX_SPEED_THRESHOLD || Math.abs(diffSpeed) > mSpeedLimit || distance < VALID_DISTANCE_THRESHOLD || ACCURACY_DOU > VALID_ACCURACY_THRESHOLD) {
        isValid = false;
      } else {
        isValid = true;
      }
    } else {
      // The first fix only seeds the reference position and is broadcast, but stays marked
      // invalid.
      ApplicationController.LAST_LOCATION_TIME = LOCATION_TIME;
      ApplicationController.LAST_LAT = LATITUTE;
      ApplicationController.LAST_LNG = LONGITUTE;
      sendLocationBroadcast(LATITUTE, LONGITUTE);
    }

    // CSV columns: time, lat, lng, accuracy, speed, average, accepted flag, and seconds since the
    // stored last fix time; after a first fix that last column is 0 because it was just set.
    String log = LOCATION_TIME + "," +
        LATITUTE + "," +
        LONGITUTE + "," +
        ACCURACY_DOU + "," +
        currentSpeed + "," +
        avgSpeed + "," +
        isValid + "," +
        (Math.abs(LOCATION_TIME - ApplicationController.LAST_LOCATION_TIME) / 1000);
    FileUtils.writeToFile(log, "/com.norvelia", "/ci_location_update_logs.txt");

    GpsModel locationModel = new GpsModel(LOCATION_TIME, LATITUTE, LONGITUTE, ACCURACY_DOU, currentSpeed,
        isValid ? 1 : 0);
    Logger.debug("Next Calling Time :" + timeTaken);

    // Without a tour, a rejected fix is still sent raw so the position keeps updating even when
    // filtering refuses it.
    if (TourDetailModel.getCurrentTourId() == null && !isValid) {

      Logger.debug("Unfiltered Location");
      String sessionKey = appPreferenceManager.getSessionKey();
      String userRole = appPreferenceManager.getUserRole();
      boolean isOnline = appPreferenceManager.getDriverOnDutyStatus();
      String latitude = LATITUTE.toString();
      String longitude = LONGITUTE.toString();
      String tourId = TourDetailModel.getCurrentTourId() == null ? "-1" : TourDetailModel.getCurrentTourId();
      String gpsLatLngDataB = "";
      gpsLatLngDataB = getLatLongSocketDataMsg(latitude, longitude, context);
      if (!(sessionKey == null || sessionKey.equals(""))) {
        gpsLatLngDataB = "GPS`" + appPreferenceManager.getUserId() + "`" + tourId + "`" + latitude + "`" + longitude + "`"
            + appPreferenceManager.getSessionKey();
      }
      // Disconnects and stops when off duty and either the session key is empty or the role is not
      // "6"; otherwise the raw fix is sent.
      if ((sessionKey.equalsIgnoreCase("") || !userRole.equalsIgnoreCase("6")) && !isOnline) {
        SocketHelper.getInstance(context).dissconnectSocket();
        return;
      }
      SocketHelper socketHelper = SocketHelper.getInstance(context);
      // Sends only on a connected and registered socket; otherwise it starts the connection and
      // this fix is not sent.
      if (socketHelper.isConnected() && socketHelper.isRegistedred()) {
        Logger.debug("Location Send");
        SocketHelper.getInstance(context)
            .getWebSocketClient().send(gpsLatLngDataB);
      } else {
        socketHelper.initSocketHelper();
      }
    }

    if (isValid) {
      GpsModel.insertGpsDataForFilter(locationModel);
      // Only accepted fixes move the reference point, so after several rejections the next fix is
      // measured against an older anchor and a longer interval.
      ApplicationController.LAST_LOCATION_TIME = LOCATION_TIME;
      ApplicationController.LAST_LAT = LATITUTE;
      ApplicationController.LAST_LNG = LONGITUTE;

      String tourId = TourDetailModel.getCurrentTourId();
      ApplicationController.LATITUTE = Double.valueOf(intent.getStringExtra("latitude"));
      ApplicationController.LONGITUTE = Double.valueOf(intent.getStringExtra("longitude"));

      String sessionKey = appPreferenceManager.getSessionKey();
      String userRole = appPreferenceManager.getUserRole();
      boolean isOnline = appPreferenceManager.getDriverOnDutyStatus();

      DbHelper.init(context.getApplicationContext());
      String latitude = intent.getStringExtra("latitude");
      String longitude = intent.getStringExtra("longitude");
      String gpsLatLngData = getLatLongSocketDataMsg(latitude, longitude, context);
      if (!(tourId == null || tourId.trim().equals(""))) {
        if (!(sessionKey == null || sessionKey.equals(""))) {
          gpsLatLngData = "GPS`" + appPreferenceManager.getUserId() + "`" + tourId + "`" + latitude + "`" + longitude + "`"
              + appPreferenceManager.getSessionKey();
        }
      }

      // Java gives && precedence over ||, so the inner test means (session key set and role "6")
      // or on duty; failing it disconnects the socket.
      if (!(sessionKey.equalsIgnoreCase("")) && !userRole.equalsIgnoreCase("5")) {
        if (!(sessionKey.equalsIgnoreCase("")) && userRole.equalsIgnoreCase("6") || isOnline) {

          SocketHelper socketHelper = SocketHelper.getInstance(context);
          if (socketHelper.isConnected() && socketHelper.isRegistedred()) {
            Logger.debug("Sending GPS Location through Socket");
            SocketHelper.getInstance(context)
                .getWebSocketClient().send(gpsLatLngData);
          } else {
            socketHelper.initSocketHelper();
          }

          Logger.debug("LOCATION_TIME :" + locationTime);
          Logger.debug("LATITUDE :" + lat);
          Logger.debug("LONGITUDE :" + lng);

          if (!(tourId == null || tourId.trim().equals(""))) {
            GpsModel gpsModel = new GpsModel();
            gpsModel.setLat(LATITUTE);
            gpsModel.setLng(LONGITUTE);
            gpsModel.setLocationTime(LOCATION_TIME);
            gpsModel.setSpeed(currentSpeed);
            gpsModel.setAccuracy(ACCURACY_DOU);
            gpsModel.setIsValid(isValid ? 1 : 0);
            // Stores the distance value from before it was divided by 1000.
            gpsModel.setDistance(distanceFromLast);

            GpsModel.insertGpsData(tourId, gpsModel);

            // write to file
            FileUtils.writeToFile(log, "/com.norvelia", tourId + ".csv");

            if (LOCATION_TIME != null && "5".trim().equalsIgnoreCase("6")) {
              long timeNow = System.currentTimeMillis();
              if (ApplicationController.LAST_LIVE_DISTANCE_LOCATION_TIME == null) {
                ApplicationController.LAST_LIVE_DISTANCE_LOCATION_TIME = timeNow;
              }

              // Throttles the upload by wall-clock time; the first pass only seeds the timestamp,
              // since the elapsed time is then 0.
              if (timeNow - ApplicationController.LAST_LIVE_DISTANCE_LOCATION_TIME > LIVE_TRIP_DISTANCE_UPDATE_INTERVAL) {
                ApplicationController.LAST_LIVE_DISTANCE_LOCATION_TIME = timeNow;
                double lastDistance = GpsModel.getLastRecordedDistance(tourId);
                if (lastDistance > 0) {
                  updateLiveDistance(tourId, "" + lastDistance);
                }
              }
            }
          }

          if (new AppPreferenceManager(context).getDriverOnDutyStatus() && isValid) {
            ApplicationController.VALID_LAST_LAT = LATITUTE;
            ApplicationController.VALID_LAST_LNG = LONGITUTE;
            sendLocationBroadcast(LATITUTE, LONGITUTE);
            // Uses the device clock, not the fix's own timestamp.
            ApplicationController.VALID_LAST_LOCATION_TIME = System.currentTimeMillis();
          }
        } else {
          SocketHelper.getInstance(context).dissconnectSocket();
        }
      }
    }
  }

  /**
   * Sends the position as Double extras to this app alone, to whatever it registered for this
   * action string.
   */
  private void sendLocationBroadcast(Double latitude, Double longitude) {
    Intent driverValidLocationBroadCast = new Intent();
    driverValidLocationBroadCast.setAction("com.example.passengers.DriverValidLocationBroadcast");
    driverValidLocationBroadCast.setPackage(context.getPackageName());
    driverValidLocationBroadCast.putExtra("latitude", latitude);
    driverValidLocationBroadCast.putExtra("longitude", longitude);
    context.getApplicationContext().sendBroadcast(driverValidLocationBroadCast);
  }

  /**
   * Does nothing if onReceive never set the context.
   */
  private void updateLiveDistance(String tourId, String liveDistance) {
    if (context != null) {
      ApiCallAsyncTask updateLiveDistanceApiCallAsynctask = AsyncTaskForRequest.updateLiveDistanceAPIAsyncTask(
          context.getApplicationContext(),
          new UpdateLiveDistanceApiCallResult(), tourId, liveDistance);
      updateLiveDistanceApiCallAsynctask.execute(updateLiveDistanceApiCallAsynctask);
    }
  }

  private class UpdateLiveDistanceApiCallResult implements ApiCallAsyncTaskDelegate {

    @Override
    public void apiCallResult(final String response) {
      // An HTML page in the response is the only reply treated as a failure; any other text is
      // ignored.
      if (response.contains("<!DOCTYPE html><html><head>")) {
        Toast.makeText(context, "OOPS, Something went wrong while updating Live Distance ", Toast.LENGTH_SHORT).show();
      }

    }

  }

}
