/*
 * Shows the user's notification history in a pull-to-refresh list, using notifications stored on
 * the device and adding newer ones from the server. On view creation it loads the stored rows, or
 * clears the table when no creation time is stored, binds them to the adapter and requests
 * notifications using the last stored creation time. A non-empty reply is written to the local
 * store on a background task, then appended to the shared notificationList the adapter shows.
 * After that, the server-side count and the menu badge are reset. Pull-to-refresh repeats the
 * request with the latest stored creation time.
 */
package com.norvelia.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.adapter.NotificationHistoryListAdapter;
import com.norvelia.application.ApplicationController;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.model.NotificationHistoryModel;
import com.norvelia.model.NotificationModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.ui.AbstractFragment;
import com.norvelia.ui.SwipeDetector;
import com.norvelia.utils.AlertDialogMessage;
import com.norvelia.utils.AppPreferenceManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotificationFragment extends AbstractFragment {

    private Activity activity;

    private TextView txtMessage;

    /**
     * Holds the most recent notification request; each call to callNotificationApi replaces it
     * with a new task.
     */
    private ApiCallAsyncTask apiCallAsyncTask = null;

    private ApiCallAsyncTask resetNotificationsApiCallAsyncTask = null;

    private NotificationHistoryListAdapter notificationHistoryListAdapter;

    private PullToRefreshListView lvNotificationsHistory;

    /**
     * The same list instance is handed to the adapter, so rows appended to it after a save show up
     * after notifyDataSetChanged without a new adapter.
     */
    private List<NotificationModel> notificationList;

    /**
     * Only the first request of this fragment shows the progress bar; later ones rely on the
     * pull-to-refresh indicator.
     */
    private boolean isFirstTimeApiCall = true;

    /**
     * Read only in onCreateView; the refresh listener reads the stored value again instead of
     * using this field.
     */
    private long lastCreatedTime;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        onDestroyView();
        AlertDialogMessage.cancelPreviousAlertDialog();
        View view = inflater.inflate(R.layout.fragment_notification, null);
        activity = getActivity();
        // Must run before the list is loaded, because initView assigns a new empty list to
        // notificationList; loading first would have that list thrown away.
        initView(view);

        // a creation time stamp of 0 means no notifications are stored
        lastCreatedTime = NotificationModel.getLastCreatedTime();
        if (lastCreatedTime != 0) {
            // fetch all notification available
            notificationList = NotificationModel.getNotificationList();
        } else {
            // delete all notification fetched earlier
            NotificationModel.clearNotificationTable();
        }
        // getNotificationList may leave notificationList null, so setAdapter replaces null with an
        // empty list before binding.
        setAdapter();
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(
                activity);
        String role = appPreferenceManager.getUserRole();
        if (role.equalsIgnoreCase("5")) {
            // passenger
        } else if (role.equalsIgnoreCase("6")) {
            // driver
        }
        // Sends the stored creation time, which is 0 when the table was just cleared.
        callNotificationApi(lastCreatedTime);
        return view;
    }

    public void initView(View view) {
        super.initUI(view);
        txtHeader.setText(getResources().getString(
                R.string.header_notifocation_history));
        lvNotificationsHistory = (PullToRefreshListView) view
                .findViewById(R.id.lv_notification);
        lvNotificationsHistory
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Reads the creation time from the store on each pull, so rows saved since
                        // the view was created move the request forward instead of fetching them
                        // again.
                        callNotificationApi(NotificationModel
                                .getLastCreatedTime());
                        ApplicationController.BADGE_COUNT = 0;
                    }
                });
        txtMessage = (TextView) view.findViewById(R.id.txt_msg);
        notificationList = new ArrayList<NotificationModel>();
        setListeners();

    }

    private void setListeners() {
        // A row swiped right to left shows its delete button; a swipe back hides it again.
        final SwipeDetector swipeDetector = new SwipeDetector(activity);
        // The touch listener sits on the inner ListView so the detector sees the gesture before
        // the click arrives, and onItemClick can then ask whether that touch was a swipe.
        lvNotificationsHistory.getRefreshableView().setOnTouchListener(swipeDetector);
        lvNotificationsHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (swipeDetector.swipeDetected()) {
                    // position 0 is the pull-to-refresh header
                    notificationHistoryListAdapter.setPositionSwipeToDelete(
                            swipeDetector.getAction() == SwipeDetector.Action.RL ? position - 1 : -1);
                    notificationHistoryListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Pattern "00.00" with US symbols and a '.' separator gives at least two integer digits and
     * exactly two decimals, e.g. 5.5 gives "05.50" and 123.456 gives "123.46", whatever the device
     * locale.
     */
    public String formatFigureToTwoPlaces(double val) {
        Locale locale = Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);
        String output = myFormatter.format(val);
        return output;
    }

    private void setAdapter() {
        if (notificationList == null) {
            notificationList = new ArrayList<NotificationModel>();
        }
        notificationHistoryListAdapter = new NotificationHistoryListAdapter(
                activity, notificationList);
        lvNotificationsHistory.setAdapter(notificationHistoryListAdapter);
        notificationHistoryListAdapter.notifyDataSetChanged();
    }

    private void callNotificationApi(long lastCreatedTime) {
        apiCallAsyncTask = AsyncTaskForRequest.getNotificationApiTask(activity,
                new NotificationApiCallResult(), lastCreatedTime);
        if (NotificationModel.getNotificationList() != null) {
        }
        // Hidden by default and shown only for the first call, after which the flag stays false
        // for this fragment's life.
        apiCallAsyncTask.setProgressBarVisible(false);
        if (isFirstTimeApiCall) {
            apiCallAsyncTask.setProgressBarVisible(true);
            isFirstTimeApiCall = false;
        }
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Tells the server to zero its count and ignores the reply, then zeroes the shared badge count
     * and asks the host menu activity to redraw its count; a host of any other type only gets the
     * badge zeroed.
     */
    private void resetNotificationCount() {
        // reset notification count on the server
        resetNotificationsApiCallAsyncTask = AsyncTaskForRequest
                .resetNotificationCountApiTask(activity,
                        new ResetNotificationCountApiCallResult());
        resetNotificationsApiCallAsyncTask
                .execute(resetNotificationsApiCallAsyncTask);
        ApplicationController.BADGE_COUNT = 0;
        // update menu notification count
        if (activity instanceof PassengerMenuActivity) {
            PassengerMenuActivity passengerMenuActivity = (PassengerMenuActivity) activity;
            passengerMenuActivity.setPassengerMenuNotificationCount();
        } else if (activity instanceof DriverMenuActivity) {
            DriverMenuActivity driverMenuActivity = (DriverMenuActivity) activity;
            driverMenuActivity.setDriverMenuNotificationCount();
        }
    }

    private void saveNotificationIntoDb(
            NotificationHistoryModel notificationHistoryModel) {
        SaveNotificationIntoDbAsyncTask saveNotificationIntoDbAsyncTask = new SaveNotificationIntoDbAsyncTask(
                notificationHistoryModel);
        saveNotificationIntoDbAsyncTask
                .execute(saveNotificationIntoDbAsyncTask);
    }

    public class NotificationApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            // Stops the pull indicator first, so it ends whatever the reply holds.
            lvNotificationsHistory.onRefreshComplete();
            // errors are shown in the message text view instead of a dialog
            responseParser.setToShowErrorDailog(false);
            // The parser is given txtMessage as its error target only while no rows are shown, so
            // an error does not put text over an existing list.
            responseParser
                    .setTxtErrorMsg(notificationList.size() > 0 ? null
                            : txtMessage);

            NotificationHistoryModel notificationHistoryModel = responseParser
                    .getNotificationHistoryModel(json);
            // A null model, a null list and an empty list all mean nothing new: nothing is saved
            // and the error target stays as set above.
            if (notificationHistoryModel == null
                    || (notificationHistoryModel != null && notificationHistoryModel
                            .getNotificationList() == null)
                    || (notificationHistoryModel != null
                            && notificationHistoryModel.getNotificationList() != null && notificationHistoryModel
                            .getNotificationList().size() == 0)) {
            } else {
                // Clears the error target before saving, since this reply has rows to show.
                responseParser.setTxtErrorMsg(null);
                saveNotificationIntoDb(notificationHistoryModel);
            }
        }

    }

    /**
     * Inserts the received notifications into the local store off the main thread behind a modal
     * progress dialog, then updates the list and counts on the main thread.
     */
    private class SaveNotificationIntoDbAsyncTask extends
            AsyncTask<Void, Void, Void> {
        private NotificationHistoryModel notificationHistoryModel;

        private ProgressDialog progressDialog;

        public SaveNotificationIntoDbAsyncTask(
                NotificationHistoryModel userOfflineObj) {
            this.notificationHistoryModel = userOfflineObj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog
                    .setMessage(activity.getResources().getString(
                            R.string.saving_notification_db));
            // The window feature has to be requested before show() is called.
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // The cast requires the reply's list to be an ArrayList; any other List type throws
            // ClassCastException here.
            NotificationModel.insertNotificationData((ArrayList<NotificationModel>) notificationHistoryModel
                    .getNotificationList());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // Appended only after the insert has finished, so the rows shown match what is stored;
            // new rows go to the end of the list.
            notificationList.addAll(notificationHistoryModel
                    .getNotificationList());
            notificationHistoryListAdapter.notifyDataSetChanged();
            txtBadgeCount.setVisibility(View.INVISIBLE);
            // The count is reset only after a successful save, so an empty reply leaves the server
            // count and badge as they were.
            resetNotificationCount();
            super.onPostExecute(result);
        }

        /**
         * On API 11 and below it uses plain execute(); newer versions run on the shared thread
         * pool, so the save can run alongside other AsyncTasks instead of waiting on the default
         * serial executor.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void execute(AsyncTask<Void, Void, Void> asyncTask) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                asyncTask.execute();
            } else {
                asyncTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        new Void[] {});
            }
        }
    }

    /**
     * The reset reply is not read; resetNotificationCount updates the local badge without waiting
     * for it.
     */
    private class ResetNotificationCountApiCallResult implements
            ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
        }

    }

    private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        @Override
        public void onAlertDialogOkButtonListener() {
        }
    }
}
