package com.norvelia.networking;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.norvelia.location.LocationTracker;
import com.norvelia.model.MessageModel;
import com.norvelia.utils.AppPreferenceManager;

/**
 * Switches the driver's duty status on the server (as when a trip ends with "go offline").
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
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverDutyStatusAysncTask(
                activity, false, new DriverOfflineApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class DriverOfflineApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            MessageModel messageModel = new ResponseParser(activity).getSuccessModel(result);
            if (messageModel == null) {
                return;
            }
            new AppPreferenceManager(activity).setDriverOnDutyStatus(false);
            activity.stopService(new Intent(activity.getApplicationContext(), LocationTracker.class));
            if (dutyButton != null) {
                dutyButton.setSelected(false);
            }
        }
    }
}
