// Stand-in for Fabric's AsyncTask (io.fabric.sdk.android.services.concurrency.AsyncTask):
// the same contract as android.os.AsyncTask, which it extends (doInBackground on a worker
// thread, onPreExecute/onPostExecute on the main thread, execute() started from the main thread).
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
}
