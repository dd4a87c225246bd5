// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api.PendingResult):
// a result being worked out on a worker thread. await() waits for it (not on the main thread);
// setResultCallback hands it to the callback on the main thread. A failure of the work or an
// interruption gives a result whose Status says so.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public abstract class PendingResult<R extends Result> {

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PendingResult");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Future<R> future;

    /** Starts the work at once. */
    protected PendingResult(Callable<R> work) {
        future = WORKERS.submit(work);
    }

    /** The result to give when the work could not finish. */
    protected abstract R createFailedResult(Status status);

    public final R await() {
        checkNotMainThread();
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return createFailedResult(new Status(Status.INTERRUPTED, "interrupted"));
        } catch (ExecutionException e) {
            return createFailedResult(new Status(Status.INTERNAL_ERROR, String.valueOf(e.getCause())));
        }
    }

    public final void setResultCallback(final ResultCallback<? super R> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        WORKERS.submit(new Runnable() {
            @Override
            public void run() {
                final R result = await();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    private static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("await must not be called on the UI thread");
        }
    }
}
