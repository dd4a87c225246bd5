package com.norvelia.filedownload;

/**
 * Result of a FileLoadAsynkTask, on the main thread.
 */
public interface FileLoadAsyncTaskListDelegate {

    /**
     * The file was saved at this path.
     */
    public void imageLoadAsyncTaskListUpdates(String imageLocalPath);

    /**
     * The task finished (whether or not the file could be fetched).
     */
    public void imageLoadAsyncTaskListOnComplete();
}
