package com.norvelia.networking;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.norvelia.application.ApplicationController;
import com.norvelia.model.NotificationHistoryModel;
import com.norvelia.utils.AppConstants;

/**
 * Keeps the unread notification count: while it runs (from the menu screens until logout) it asks
 * the server for the count every minute, stores it in ApplicationController.BADGE_COUNT and
 * broadcasts it (action AppConstants.BADGE_COUNT_BROADCAST, int extra AppConstants.BADGE_COUNT).
 */
public class BadgeCountService extends Service {

    /**
     * 60 * 1000 ms, so a new request starts every minute.
     */
    public static final long POLL_INTERVAL_MILLIS = 60 * 1000;

    /**
     * Polls run on the main thread, as the answers do, so isRunning is only touched on that one
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isRunning;

    private final Runnable fetchBadgeCount = new Runnable() {
        @Override
        public void run() {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getBadgeCountApiCallAsyncTask(
                    getApplicationContext(), new BadgeCountApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
            // The next poll is set when this request is sent, not when it answers, so a slow
            // answer does not stretch the minute and two requests can be in flight.
            handler.postDelayed(this, POLL_INTERVAL_MILLIS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts and every menu screen's startService call land here again; the
        // flag keeps a single chain of posts running.
        if (!isRunning) {
            isRunning = true;
            handler.post(fetchBadgeCount);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only queued polls are removed; a request already sent still answers, and the isRunning
        // check drops that answer.
        handler.removeCallbacks(fetchBadgeCount);
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class BadgeCountApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            // Answers that arrive after the service stopped (logout) are dropped.
            if (!isRunning) {
                return;
            }
            NotificationHistoryModel model = null;
            try {
                model = new ResponseParser(getApplicationContext()).getNotificationHistoryModel(result);
            } catch (RuntimeException e) {
                // Not a count (e.g. an HTML error page): keep the last one.
            }
            if (model != null) {
                ApplicationController.BADGE_COUNT = model.getBadgeCount();
                Intent intent = new Intent(AppConstants.BADGE_COUNT_BROADCAST);
                intent.putExtra(AppConstants.BADGE_COUNT, model.getBadgeCount());
                sendBroadcast(intent);
            }
        }
    }
}
