package com.norvelia.fileupload;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.norvelia.application.ApplicationController;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads files to the server as one multipart/form-data POST (one part per addFilePart) with the
 * session, language and vendor headers, and reports progress and the answer to its delegate.
 */
public class FileUploadAsyncTask extends AsyncTask<FileUploadAsyncTask, Integer, String> {

    /**
     * Multipart lines end with CR LF; the two ASCII characters count as two bytes in the length.
     */
    private static final String LINE_END = "\r\n";
    private static final int TIMEOUT_MILLIS = 60000;

    private FileUploadApiDelegate delegate;
    private Activity activity;
    private String fileUploadUrl;
    /**
     * Keeps insertion order, so the parts go out in the order addFilePart was called; a repeated
     * partName replaces the earlier path.
     */
    private final Map<String, String> fileParts = new LinkedHashMap<String, String>();
    private String error;

    public void setDelegate(FileUploadApiDelegate delegate) {
        this.delegate = delegate;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setFileUploadUrl(String fileUploadUrl) {
        this.fileUploadUrl = fileUploadUrl;
    }

    /**
     * Adds the file at filePath as the form part named partName.
     */
    public void addFilePart(String partName, String filePath) {
        fileParts.put(partName, filePath);
    }

    protected Activity getActivity() {
        return activity;
    }

    @Override
    protected void onPreExecute() {
        if (delegate != null) {
            delegate.preExecute();
        }
    }

    @Override
    protected String doInBackground(FileUploadAsyncTask... tasks) {
        HttpURLConnection connection = null;
        try {
            // The boundary must not occur inside any file; the same string goes into the
            // Content-Type header.
            String boundary = "----norvelia" + System.currentTimeMillis();
            List<byte[]> partHeads = new ArrayList<byte[]>();
            List<File> files = new ArrayList<File>();
            long totalLength = 0;
            // The body length is summed before connecting, because fixed-length streaming needs it
            // up front.
            for (Map.Entry<String, String> part : fileParts.entrySet()) {
                File file = new File(part.getValue());
                String contentType = URLConnection.guessContentTypeFromName(file.getName());
                byte[] head = ("--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + part.getKey() + "\"; filename=\""
                        + file.getName() + "\"" + LINE_END
                        + "Content-Type: " + (contentType != null ? contentType : "application/octet-stream")
                        + LINE_END + LINE_END).getBytes("UTF-8");
                partHeads.add(head);
                files.add(file);
                // Example: a 150-byte head, a 1000-byte file and CR LF give 1152; a 31-byte tail
                // makes 1183. A file whose size changes before it is sent breaks the fixed length.
                totalLength += head.length + file.length() + LINE_END.length();
            }
            byte[] tail = ("--" + boundary + "--" + LINE_END).getBytes("UTF-8");
            // The tail is always counted, so totalLength is never zero, even with no parts.
            totalLength += tail.length;

            connection = (HttpURLConnection) new URL(fileUploadUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            // The bytes written must equal totalLength exactly, or the request fails.
            connection.setFixedLengthStreamingMode(totalLength);
            addHeaders(connection);
            // Set after addHeaders so this multipart type with its boundary is the one sent.
            connection.setRequestProperty(AbstractApiModel.CONTENT_TYPE, "multipart/form-data; boundary=" + boundary);

            OutputStream out = connection.getOutputStream();
            long sent = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            for (int i = 0; i < files.size(); i++) {
                out.write(partHeads.get(i));
                sent += partHeads.get(i).length;
                InputStream in = new FileInputStream(files.get(i));
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        sent += read;
                        // Long arithmetic keeps sent * 100 from overflowing on large files.
                        // Example: 591 of 1183 bytes gives 49.
                        int percent = (int) (sent * 100 / totalLength);
                        // Reports each whole percent once, not once per buffer.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            publishProgress(percent);
                        }
                    }
                } finally {
                    in.close();
                }
                out.write(LINE_END.getBytes("UTF-8"));
            }
            out.write(tail);
            out.close();
            // Sent even when there were no files, so the delegate always sees 100 before the
            // answer.
            publishProgress(100);

            int status = connection.getResponseCode();
            // An error status has its body on the error stream, which may be null; then the answer
            // is "".
            InputStream responseStream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String response = responseStream != null ? readFully(responseStream) : "";
            Logger.debug("Upload " + status + " " + response);
            return response;
        } catch (IOException e) {
            // Never null, so onPostExecute can tell a failure by error != null.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            Logger.debug("Upload failed: " + error);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (delegate != null) {
            delegate.publishProgress(values);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (delegate == null) {
            return;
        }
        // A failed upload goes only to onError; an error status from the server goes to
        // postExecute with its body.
        if (error != null) {
            delegate.onError(error);
        } else {
            delegate.postExecute(result);
        }
    }

    private void addHeaders(HttpURLConnection connection) {
        // Without an Activity the application context is used; with neither, the session header is
        // left out.
        Context context = activity != null ? activity : ApplicationController.getContext();
        if (context != null) {
            connection.setRequestProperty(AbstractApiModel.X_API_KEY, new AppPreferenceManager(context).getSessionKey());
        }
        // Only English is offered, as for the other requests.
        connection.setRequestProperty(AbstractApiModel.X_LANGUAGE_CODE, "en");
        connection.setRequestProperty(AbstractApiModel.X_VENDOR_ID, AbstractApiModel.VENDOR_ID);
    }

    private static String readFully(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The answer is decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }
}
