package com.norvelia.networking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.norvelia.R;
import com.norvelia.utils.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Runs one request of an AbstractApiModel over HTTP and hands the response body to its delegate
 * on the main thread. The method number is 0 GET, 1 POST, 2 PUT, 3 DELETE. Query parameters are
 * added to the URL as given; the JSON body, when set, is sent with POST and PUT. While the request
 * runs a progress dialog is shown if the task was made with an Activity and the bar is visible.
 */
public class ApiCallAsyncTask extends AsyncTask<ApiCallAsyncTask, Void, String> {

    /**
     * httpMethod indexes this array, so it must be 0 to 3. Any other number throws in
     * doInBackground, outside the IOException catch.
     */
    private static final String[] HTTP_METHODS = {"GET", "POST", "PUT", "DELETE"};
    /**
     * Applied to connecting and to each read separately, so a slow answer can take longer than 30
     * s in total.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private final Context context;
    private ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate;
    private AbstractApiModel apiModel;
    /**
     * Defaults to 0, GET.
     */
    private int httpMethod;
    private boolean progressBarVisible = true;
    private boolean progressBarCancellable = true;
    private String progressBarMessage;
    private ProgressDialog progressDialog;

    public ApiCallAsyncTask(Context context) {
        this.context = context;
    }

    public void setApiCallAsyncTaskDelegate(ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {
        this.apiCallAsyncTaskDelegate = apiCallAsyncTaskDelegate;
    }

    public void setApiModel(AbstractApiModel apiModel) {
        this.apiModel = apiModel;
    }

    public void setHttpMethod(int httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setProgressBarVisible(boolean progressBarVisible) {
        this.progressBarVisible = progressBarVisible;
    }

    public void setProgressBarCancellable(boolean progressBarCancellable) {
        this.progressBarCancellable = progressBarCancellable;
    }

    public void setProgressBarMessage(String progressBarMessage) {
        this.progressBarMessage = progressBarMessage;
    }

    @Override
    protected void onPreExecute() {
        // A dialog needs a window, so a non-Activity context shows none. A finishing activity
        // would throw when the dialog is shown.
        if (progressBarVisible && context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(progressBarMessage != null ? progressBarMessage
                    : context.getString(R.string.please_wait));
            progressDialog.setCancelable(progressBarCancellable);
            // Only the back key can cancel, and only when cancellable is set; a touch outside
            // never does.
            progressDialog.setCanceledOnTouchOutside(false);
            // Cancelling the dialog drops the request, so its delegate is not called.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // AsyncTask then calls onCancelled instead of onPostExecute, and onCancelled
                    // dismisses the dialog.
                    cancel(true);
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(ApiCallAsyncTask... tasks) {
        HttpURLConnection connection = null;
        try {
            String method = HTTP_METHODS[httpMethod];
            URL url = new URL(buildUrl());
            Logger.debug(method + " " + url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            for (HeaderData headerData : apiModel.getHeader()) {
                if (headerData.getHeaderKey() != null && headerData.getHeaderValue() != null) {
                    connection.setRequestProperty(headerData.getHeaderKey(), headerData.getHeaderValue());
                }
            }
            if ("POST".equals(method) || "PUT".equals(method)) {
                String body = apiModel.getPostJsonString();
                // A null body is sent with Content-Length 0.
                byte[] bytes = body != null ? body.getBytes("UTF-8") : new byte[0];
                connection.setDoOutput(true);
                // The number of bytes written must match this length exactly, or the stream fails.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(bytes);
                outputStream.close();
            }
            int status = connection.getResponseCode();
            // getInputStream throws for error statuses, so error bodies are read here and reach
            // the delegate like successes. The delegate sees only the body, never the status.
            InputStream inputStream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream may be null when there is no body, and the delegate then gets "".
            String response = inputStream != null ? readFully(inputStream) : "";
            Logger.debug("Response " + status + " " + response);
            return response;
        } catch (IOException e) {
            Logger.debug("Request failed: " + e);
            return connectionErrorMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        dismissProgressDialog();
        if (apiCallAsyncTaskDelegate != null) {
            apiCallAsyncTaskDelegate.apiCallResult(result);
        }
    }

    @Override
    protected void onCancelled() {
        dismissProgressDialog();
    }

    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // The activity's window is already gone.
        }
        // Cleared so that a second dismiss call does nothing.
        progressDialog = null;
    }

    /**
     * The model's URL with its parameters appended ("?" or "&" depending on whether the URL
     * already has a query). Parameters without a value are left out.
     */
    private String buildUrl() {
        StringBuilder url = new StringBuilder(apiModel.getRequestUrl());
        // Example: ".../json?key=K" with input=x gives ".../json?key=K&input=x".
        boolean hasQuery = url.indexOf("?") >= 0;
        for (Map.Entry<String, Object> param : apiModel.getParams().entrySet()) {
            if (param.getValue() == null) {
                continue;
            }
            // Values are written with toString and are not URL-encoded.
            url.append(hasQuery ? '&' : '?').append(param.getKey()).append('=').append(param.getValue());
            hasQuery = true;
        }
        return url.toString();
    }

    private static String readFully(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Always decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }

    /**
     * When the server cannot be reached the delegate gets an error in the server's own message
     * form, so ResponseParser reports it like any other error and callers get no model.
     */
    private String connectionErrorMessage() {
        JsonArray messages = new JsonArray();
        messages.add(context.getString(R.string.no_internet_connection));
        JsonObject error = new JsonObject();
        error.addProperty("type", "ERROR");
        error.add("messages", messages);
        // 0 is never an HTTP status, so it marks a request that got no answer.
        error.addProperty("statusCode", 0);
        return error.toString();
    }
}
