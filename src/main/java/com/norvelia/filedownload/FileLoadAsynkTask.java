/*
 * Fetches one URL in the background into a temporary ".part" file and renames it to the target
 * path only after the whole body is written, then reports on the main thread. doInBackground
 * returns true only when the response is 200, the copy finishes and the rename succeeds.
 * onPostExecute then passes the path to the delegate, and it calls the completion callback in
 * every case whenever a delegate is set.
 */
package com.norvelia.filedownload;

import android.app.Activity;
import android.os.AsyncTask;

import com.norvelia.networking.AbstractApiModel;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file from the server (with the session header) into its local path, creating the
 * folder; a failed download leaves no partial file.
 */
public class FileLoadAsynkTask extends AsyncTask<FileLoadAsynkTask, Void, Boolean> {

    /**
     * 60 000 ms, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT_MILLIS = 60000;

    private final FileLoadAsyncTaskListDelegate delegate;
    private final FileDownloadModel fileDownloadModel;
    private final String dirPath;
    private final String sessionKey;

    public FileLoadAsynkTask(FileLoadAsyncTaskListDelegate delegate, FileDownloadModel fileDownloadModel,
            String dirPath, Activity activity) {
        this.delegate = delegate;
        this.fileDownloadModel = fileDownloadModel;
        this.dirPath = dirPath;
        // Read once here on the calling thread; without an activity no stored session key is used.
        this.sessionKey = activity != null ? new AppPreferenceManager(activity).getSessionKey() : "";
    }

    @Override
    protected Boolean doInBackground(FileLoadAsynkTask... tasks) {
        // Creates the folder and any missing parents; the result is ignored, so a folder that
        // already exists is fine.
        new File(dirPath).mkdirs();
        File target = new File(fileDownloadModel.getImageLocalPath());
        // Data goes to this sibling file, e.g. map.png.part for map.png, so the target path never
        // holds a half-written file.
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fileDownloadModel.getImageUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty(AbstractApiModel.X_API_KEY, sessionKey);
            connection.setRequestProperty(AbstractApiModel.X_VENDOR_ID, AbstractApiModel.VENDOR_ID);
            // Any status other than 200, redirects and 204 included, counts as a failure, and
            // nothing is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.debug("Download " + fileDownloadModel.getImageUrl() + ": " + connection.getResponseCode());
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at the end of the stream; only the bytes read in each pass are
                // written.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Both streams are closed even when a write throws, before the catch below deletes
                // the partial file.
                out.close();
                in.close();
            }
            return partial.renameTo(target);
        } catch (IOException e) {
            Logger.debug("Download failed: " + e.getMessage());
            // Removes whatever was written before the failure.
            partial.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        // Without a delegate the result is dropped.
        if (delegate == null) {
            return;
        }
        if (downloaded) {
            delegate.imageLoadAsyncTaskListUpdates(fileDownloadModel.getImageLocalPath());
        }
        delegate.imageLoadAsyncTaskListOnComplete();
    }
}
