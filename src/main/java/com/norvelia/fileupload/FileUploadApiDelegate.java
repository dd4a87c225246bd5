package com.norvelia.fileupload;

/**
 * Steps of a file upload, called on the main thread.
 */
public interface FileUploadApiDelegate {

    /**
     * Called on the main thread before the upload starts, and before any progress or answer is
     * reported.
     */
    public void preExecute();

    /**
     * @param values the share of the upload sent so far, in percent
     */
    public void publishProgress(Integer[] values);

    /**
     * @param result the server's answer body (also for an error status)
     */
    public void postExecute(String result);

    /**
     * The upload could not be made (file unreadable or server unreachable).
     */
    public void onError(String error);
}
