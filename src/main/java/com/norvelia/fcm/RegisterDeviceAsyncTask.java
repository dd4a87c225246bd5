/*
 * Fetches the Firebase token off the main thread and saves it, together with the current
 * versionCode, through FcmUtils. onPostExecute then hands the outcome to the
 * RegisterDeviceDelegate on the main thread. The result is a two-element array: the token and
 * "SUCCESS", or null and an "Error :" message when any step throws. A delegate must be set before
 * the task runs, because onPostExecute calls it directly.
 */
package com.norvelia.fcm;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.norvelia.utils.AppConstants;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;

public class RegisterDeviceAsyncTask extends AsyncTask<Void, Void, String[]> implements AppConstants {
    private Context context;
    private GoogleCloudMessaging gcm;
    private String regid;
    private RegisterDeviceDelegate delegate;

    public RegisterDeviceDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(RegisterDeviceDelegate delegate) {
        this.delegate = delegate;
    }

    public RegisterDeviceAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected String[] doInBackground(Void... params) {
        String[] result;
        try {
            regid = FirebaseInstanceId.getInstance().getToken();
            FcmUtils.getInstance(context).setRegIdToPref(regid);
            FcmUtils.getInstance(context).setAppVersionPref(FcmUtils.getInstance(context).getAppVersion(context));
            result = new String[]{regid, "SUCCESS"};
        } catch (Exception ex) {
            String msg = "Error :" + ex.getMessage();
            // Any exception ends here, including the RuntimeException from getAppVersion. The
            // token may already be saved when a later step fails.
            result = new String[]{null, msg};
        }
        return result;
    }

    @Override
    protected void onPostExecute(String[] msg) {
        delegate.registerDeviceResult(msg[0], msg[1]);
        super.onPostExecute(msg);
    }

    /**
     * Runs the given task with plain execute() on API 12 and below. From API 13 on it uses the
     * shared THREAD_POOL_EXECUTOR, so it can run alongside other AsyncTasks.
     */
    @TargetApi(11)
    public void execute(AsyncTask<Void, Void, String[]> as) {
        if (Build.VERSION.SDK_INT <= 12) {
            as.execute();
        } else {
            as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static interface RegisterDeviceDelegate {
        public void registerDeviceResult(String regId, String message);
    }
}
