package com.norvelia.networking;

/**
 * Receives the body of the server's answer to an ApiCallAsyncTask, on the main thread.
 */
public interface ApiCallAsyncTaskDelegate {

    /**
     * @param result the response body, also for error statuses; when the server cannot be
     *               reached, an error message of the server's own form (see ApiCallAsyncTask)
     */
    public void apiCallResult(String result);
}
