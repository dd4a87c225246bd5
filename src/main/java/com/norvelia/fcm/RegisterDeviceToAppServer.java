package com.norvelia.fcm;

import android.content.Context;

import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.utils.Logger;

/**
 * Registers this device with the app server for push messages: gets the push token (FcmRegister)
 * and sends it with the device details (AsyncTaskForRequest.getRegisterDeviceAsyncTask).
 */
public class RegisterDeviceToAppServer {

    private final Context context;

    public RegisterDeviceToAppServer(Context context) {
        this.context = context;
    }

    public void startRegisteringDevice() {
        // The token comes back through PushTokenResult.
        new FcmRegister(context, new PushTokenResult()).startRegister();
    }

    private class PushTokenResult implements RegisterDeviceAsyncTask.RegisterDeviceDelegate {
        @Override
        public void registerDeviceResult(String regId, String message) {
            // Without a token ("Error :..." message) there is nothing to register.
            if (regId == null || regId.isEmpty() || !"SUCCESS".equals(message)) {
                Logger.debug("Device not registered: " + message);
                return;
            }
            // Only reached with a non-empty token and a "SUCCESS" message.
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getRegisterDeviceAsyncTask(
                    context, regId, new RegisterDeviceApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Holds no reference to the outer instance. The response is only logged and nothing is
     * retried.
     */
    private static class RegisterDeviceApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            Logger.debug("Device registration response " + result);
        }
    }
}
