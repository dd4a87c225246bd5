package com.norvelia.networking;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.norvelia.location.LocationTracker;
import com.norvelia.model.MessageModel;
import com.norvelia.socket.SocketHelper;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.AppPreferenceManager;

/**
 * Switches the driver's duty status on the server: the current jobs screen's duty button, and a
 * trip ended with "go offline".
 */
public class DriverOnDutyApi {

    private final Activity activity;
    private final View dutyButton;

    /**
     * @param dutyButton the screen's duty button; it shows the off-duty state (not selected)
     *                   once the server accepted the change
     */
    public DriverOnDutyApi(Activity activity, View dutyButton) {
        this.activity = activity;
        this.dutyButton = dutyButton;
    }

    /**
     * Puts the driver off duty: once the server accepted it the status is stored and location
     * tracking stops; a server error is shown by ResponseParser.
     */
    public void callDriverOfflineApi() {
        // The same flag goes to the answer, so what is stored and started always matches what was
        // asked.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverDutyStatusAysncTask(
                activity, false, new DriverDutyApiCallResult(false));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Puts the driver on duty: once the server accepted it the status is stored, location
     * tracking starts (its fixes reach the server and the socket) and the socket is connected.
     */
    public void callDriverOnlineApi() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverDutyStatusAysncTask(
                activity, true, new DriverDutyApiCallResult(true));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class DriverDutyApiCallResult implements ApiCallAsyncTaskDelegate {
        private final boolean onDuty;

        DriverDutyApiCallResult(boolean onDuty) {
            this.onDuty = onDuty;
        }

        @Override
        public void apiCallResult(String result) {
            MessageModel messageModel = new ResponseParser(activity).getSuccessModel(result);
            // A null model means the server refused or the answer was unreadable; status, tracker
            // and button then stay as they were.
            if (messageModel == null) {
                return;
            }
            new AppPreferenceManager(activity).setDriverOnDutyStatus(onDuty);
            Intent tracker = new Intent(activity.getApplicationContext(), LocationTracker.class);
            if (onDuty) {
                activity.startService(tracker);
                SocketHelper.getInstance(activity.getApplicationContext()).initSocketHelper();
            } else {
                activity.stopService(tracker);
            }
            // Null when no duty button is shown, as after a trip; then only the status, the
            // tracker and the socket change.
            if (dutyButton != null) {
                dutyButton.setSelected(onDuty);
            }
            // the current jobs screen looks for a job when on duty and clears its map when off
            Intent dutyChanged = new Intent(AppConstants.DRIVER_ONLINE_BROADCAST);
            // Receivers of DRIVER_ONLINE_BROADCAST must read this same "IS_ONLINE" key.
            dutyChanged.putExtra("IS_ONLINE", onDuty);
            activity.getApplicationContext().sendBroadcast(dutyChanged);
        }
    }
}
