/*
 * Shows the driver's trip history in a pull-to-refresh list, fetched from the server and extended
 * by another request when the user scrolls to the bottom. The refresh listener, the scroll
 * listener and the request callback share the fields start, isViewRefreshed, loadMore and
 * isFromPullToRefresh. The listeners set these before each request, and the callback reads them to
 * decide whether to replace or append rows and where to scroll. Tapping a row routes by trip
 * status to the current-jobs screen, an invoice screen or an info dialog. Adapter callbacks cancel
 * a trip or mark the passenger unavailable, then reload the first page once the server reports
 * success.
 */
package com.norvelia.fragment.driver;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.adapter.JobHistoryListAdapter;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.driver.JobHistoryInvoiceActivity;
import com.norvelia.model.MessageModel;
import com.norvelia.model.TourDetailModel;
import com.norvelia.model.TourResponseModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragment;
import com.norvelia.utils.Logger;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The lint warning is suppressed because the layout is inflated without a parent view in
 * onCreateView.
 */
@SuppressLint("InflateParams")
public class JobHistoryListFragment extends AbstractFragment {

    /**
     * Pull-to-refresh wrapper whose inner ListView has a header row, which shifts click positions
     * by one.
     */
    private PullToRefreshListView lvMyHistory;
    private Activity activity;
    /**
     * Rows received so far across all loaded pages; once setAdapter has run, driverJobHistoryList
     * points to this same list.
     */
    private ArrayList<TourDetailModel> tourDetailModels;
    private JobHistoryListAdapter driverJobHistoryAdapter;
    private List<TourDetailModel> driverJobHistoryList;
    private ApiCallAsyncTask jobHistoryApiCallAsyncTask;
    private ApiCallAsyncTask cancelTripApiCallAsyncTask;
    /**
     * True when the next response should replace the rows rather than be appended to them.
     */
    private boolean isViewRefreshed;
    /**
     * Row count sent with each history request: 0 for the first page, otherwise the number of rows
     * already held.
     */
    private int start = 0;
    private int listPosition = 0;
    private TextView txtMessage;
    /**
     * Guards against sending a second page request while one is pending; it stays false after an
     * empty response until a non-empty one arrives.
     */
    private boolean loadMore = true;
    /**
     * Chooses the scroll target after a response: the top of the list, or near the start of the
     * newly appended page.
     */
    private boolean isFromPullToRefresh = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Cached first because initView and every later callback read this field.
        activity = getActivity();

        // Inflated with a null parent, so the layout params of the root view are ignored.
        View view = inflater.inflate(R.layout.fragment_my_history, null);
        initView(view);
        // Created after initView, so setAdapter there sees null and binds an empty list until the
        // first response arrives.
        tourDetailModels = new ArrayList<TourDetailModel>();
        // First request, with start 0 and isFromPullToRefresh still true, so the first response
        // scrolls to the top.
        callJobHistoryAsyncTask();

        return view;

    }

    public void initView(View view) {
        // Sets up the shared header views, including txtHeader, which is used on the next line.
        super.initUI(view);

        txtHeader.setText(activity.getResources().getString(R.string.menu_job_history));

        txtMessage = (TextView) view.findViewById(R.id.txt_msg);

        lvMyHistory = (PullToRefreshListView) view.findViewById(R.id.lv_history);
        lvMyHistory.setOnItemClickListener(new BookingHistoryItemOnClickListener());
        lvMyHistory.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Refresh restarts from row 0 and marks the response as a replacement rather than
                // an append.
                isViewRefreshed = true;
                start = 0;
                tourDetailModels = new ArrayList<>();
                callJobHistoryAsyncTask();
                isFromPullToRefresh = true;
            }
        });

        lvMyHistory.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Since i is firstVisibleItem + 1, the test below holds when firstVisibleItem +
                // visibleItemCount >= totalItemCount, meaning the last row is on screen.
                int i = firstVisibleItem + 1;

                if (i + visibleItemCount > totalItemCount) {
                    if ((tourDetailModels != null)) {
                        // A next page is requested only while at least 10 rows arrived since the
                        // last start. For example, start 0 with 10 rows gives 10 > 9, so start
                        // becomes 10; if the next page adds 4 rows, 14 - 10 = 4 and loading stops.
                        if (loadMore && tourDetailModels.size() - start > 9) {
                            listPosition = i;
                            isViewRefreshed = false;
                            start = tourDetailModels.size();
                            callJobHistoryAsyncTask();
                            // Cleared after the request is sent so repeated scroll events cannot
                            // start another one; the response callback sets it back to true.
                            loadMore = false;
                            isFromPullToRefresh = false;
                        }
                    }
                }
            }
        });

        driverJobHistoryList = new ArrayList<>();
        setAdapter();
    }

    private void setAdapter() {

        // The adapter is given the same list object that the response callback fills, and a new
        // adapter is built on each call.
        driverJobHistoryList = tourDetailModels;
        if (driverJobHistoryList == null) {
            driverJobHistoryList = new ArrayList<>();
        }

        driverJobHistoryAdapter = new JobHistoryListAdapter(activity, driverJobHistoryList,
                new TripCancelDelegate(), new PassUnavailableDelegate());
        lvMyHistory.setAdapter(driverJobHistoryAdapter);

    }

    public void callJobHistoryAsyncTask() {
        // The stored after-time goes with every history request; only the database-save task
        // updates it.
        String afterTime = appPreferenceManager.getAfterTime();
        boolean isProgressBarVisible = true;

        jobHistoryApiCallAsyncTask = AsyncTaskForRequest.
                getUserHistoryApiTask(activity, start, new JobHistoryApiCallResult(),
                        afterTime);

        // The request shows a progress bar whether it comes from the first load, a refresh or a
        // scroll.
        jobHistoryApiCallAsyncTask.setProgressBarVisible(isProgressBarVisible);
        jobHistoryApiCallAsyncTask.execute(jobHistoryApiCallAsyncTask);
    }

    private void saveJobHistoryDataIntoDB(TourResponseModel tourResponseModel) {

        // The task is passed to its own execute overload, which picks the executor by platform
        // version.
        SaveJobHistoryIntoDbAsyncTask saveNotificationIntoDbAsyncTask = new SaveJobHistoryIntoDbAsyncTask(tourResponseModel);
        saveNotificationIntoDbAsyncTask.execute(saveNotificationIntoDbAsyncTask);
    }

    /**
     * Writes one response's trips to the local database on a background thread behind a modal
     * progress dialog, then reloads the list from the database.
     */
    private class SaveJobHistoryIntoDbAsyncTask extends AsyncTask<Void, Void, Void> {
        private TourResponseModel tourResponseModel;
        private ProgressDialog progressDialog;

        public SaveJobHistoryIntoDbAsyncTask(TourResponseModel tourResponseModel) {
            this.tourResponseModel = tourResponseModel;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (activity != null) {
                // The dialog cannot be cancelled by the user, so it stays up until onPostExecute
                // dismisses it.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(getActivity().getResources().getString(R.string.saving_history_into_db));
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {

            if (activity != null) {

                for (TourDetailModel tourDetailModel : tourResponseModel.getTourList()) {

                    // The country code is put in front of the stored number; for example, code 91
                    // and number 12345 become 9112345. The same is done for the second phone
                    // field.
                    tourDetailModel.setPhone(tourDetailModel.getPhoneCode() + tourDetailModel.getPhone());
                    tourDetailModel.setpPhone(tourDetailModel.getpPhoneCode() + tourDetailModel.getpPhone());

                    TourDetailModel.insertTourHistoryData(tourDetailModel);
                }

                // The thread priority changes only after all inserts have run.
                Process.
                        setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (activity != null) {
                progressDialog.dismiss();
                // The rows are reloaded from the database and copied into the existing list in
                // place, so the adapter, which holds that list, shows them after the notify call.
                ArrayList<TourDetailModel> tourDetailModels = TourDetailModel.getTourDetailList();
                if (tourDetailModels != null) {
                    driverJobHistoryList.clear();
                    driverJobHistoryList.addAll(tourDetailModels);
                    driverJobHistoryAdapter.notifyDataSetChanged();
                }

                // Stored so the next history request sends the after-time from this response.
                appPreferenceManager.setAfterTime(tourResponseModel.getAfterTime());
                super.onPostExecute(result);
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void execute(AsyncTask<Void, Void, Void> saveNotificationIntoDbAsyncTask) {

            // At or below HONEYCOMB_MR1 the default execute is used. On newer versions the shared
            // thread pool is used so this task can run alongside other AsyncTasks instead of
            // queueing behind them. The no-argument call resolves to AsyncTask's own execute,
            // because the parameter's static type is AsyncTask.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                saveNotificationIntoDbAsyncTask.execute();
            } else {
                saveNotificationIntoDbAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private class JobHistoryApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            // The spinner is stopped first so it also ends when the response is empty or cannot be
            // parsed.
            lvMyHistory.onRefreshComplete();

            responseParser.setToShowErrorDailog(false);
            // Parse errors are written to txtMessage only when the list is empty; otherwise no
            // error text is shown over existing rows.
            responseParser.setTxtErrorMsg(driverJobHistoryList.size() > 0 ? null : txtMessage);
            TourResponseModel tourResponseModel = responseParser.getTourResponseModel(response);

            // A missing or empty trip list ends paging and leaves the current rows untouched.
            if ((tourResponseModel == null) || ((tourResponseModel.getTourList() == null) || ((tourResponseModel.getTourList() != null) && (tourResponseModel.getTourList().size() == 0)))) {
                loadMore = false;
                return;
            }

            if ((tourDetailModels != null)) {
                // When the response follows a scroll, its rows are appended; after a refresh or
                // reload, they replace the list.
                if (!isViewRefreshed) {
                    tourDetailModels.addAll(tourResponseModel.getTourList());
                } else {
                    tourDetailModels.clear();
                    tourDetailModels.addAll(tourResponseModel.getTourList());
                }
            }

            // The adapter is rebuilt over the updated list, the list is scrolled, and paging is
            // allowed again.
            setAdapter();
            setListPosition(tourDetailModels.size());
            loadMore = true;
        }
    }

    private void showDialog(String msg, String title, boolean cancelable) {
        // The info dialog uses a no-op callback, so pressing OK only closes it. Its cancelable
        // flag is applied after show.
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, getActivity().getResources().getString(R.string.ok), msg, title, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    public class BookingHistoryItemOnClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The pull-to-refresh header occupies the first row
            position = position - 1;
            // Statuses are compared case-insensitively. Any status not matched below does nothing
            // when tapped.
            String tourStatus = driverJobHistoryList.get(position).getStatus();

            if (tourStatus.equalsIgnoreCase("cancelled by driver")) {

                showDialog(activity.getResources().getString(R.string.no_invoice_generated), "", false);

            } else {

                // The statuses "inprogress", "started", "accepted" and "arrived & waiting" each
                // swap the content frame to the current-jobs fragment. When the host is
                // DriverMenuActivity, it is also told to load that screen.
                if (tourStatus.equalsIgnoreCase("inprogress")) {
                    Fragment fragmentToBeReplaced = new CurrentJobsFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentToBeReplaced).commit();

                    if (getActivity() instanceof DriverMenuActivity) {
                        ((DriverMenuActivity) getActivity()).loadCurrentJobsFragment();
                    }

                }

                if (tourStatus.equalsIgnoreCase("started")) {
                    Fragment fragmentToBeReplaced = new CurrentJobsFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentToBeReplaced).commit();

                    if (getActivity() instanceof DriverMenuActivity) {
                        ((DriverMenuActivity) getActivity()).loadCurrentJobsFragment();
                    }

                }

                if (tourStatus.equalsIgnoreCase("accepted")) {
                    Fragment fragmentToBeReplaced = new CurrentJobsFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentToBeReplaced).commit();

                    if (getActivity() instanceof DriverMenuActivity) {
                        ((DriverMenuActivity) getActivity()).loadCurrentJobsFragment();
                    }

                }

                if (tourStatus.equalsIgnoreCase("arrived & waiting")) {
                    Fragment fragmentToBeReplaced = new CurrentJobsFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentToBeReplaced).commit();

                    if (getActivity() instanceof DriverMenuActivity) {
                        ((DriverMenuActivity) getActivity()).loadCurrentJobsFragment();
                    }

                }

                // Finished trips open the invoice only when the row has an invoice. Otherwise a
                // dialog is shown, with its own message when the passenger cancelled.
                if (tourStatus.equalsIgnoreCase("ended") || tourStatus.equalsIgnoreCase("cancelled by passenger") || tourStatus.equalsIgnoreCase("passenger unavailable")) {
                    if (driverJobHistoryList.get(position).isInvoice()) {
                        // The trip ids, pickup and drop-off coordinates, passenger name and status
                        // are passed to JobHistoryInvoiceActivity. The host activity must be a
                        // SlidingFragmentActivity for the cast below.
                        Bundle loadInvoice = new Bundle();
                        loadInvoice.putString("tourId", driverJobHistoryList.get(position).getTourId());
                        loadInvoice.putString("userTourId", driverJobHistoryList.get(position).getUserTourId());
                        loadInvoice.putString("tripDateTime", driverJobHistoryList.get(position).getDateTime());
                        loadInvoice.putDouble("S_LAT", driverJobHistoryList.get(position).getSourceLatitude());
                        loadInvoice.putDouble("S_LNG", driverJobHistoryList.get(position).getSourceLongitude());
                        loadInvoice.putDouble("D_LAT", driverJobHistoryList.get(position).getDestinationLatitude());
                        loadInvoice.putDouble("D_LNG", driverJobHistoryList.get(position).getDestinationLongitude());
                        loadInvoice.putString("PASSENGER_FIRST_NAME", driverJobHistoryList.get(position).getFirstName());
                        loadInvoice.putString("PASSENGER_LAST_NAME", driverJobHistoryList.get(position).getLastName());
                        loadInvoice.putString("trip_status", tourStatus);


                        Logger.debug("User trip id" + driverJobHistoryList.get(position).getUserTourId());
                        ((SlidingFragmentActivity) getActivity()).goToActivity(activity, JobHistoryInvoiceActivity.class, loadInvoice);

                    } else {
                        if (tourStatus.equalsIgnoreCase("cancelled by passenger")) {
                            showDialog(activity.getResources().getString(R.string.no_invoice_generated_passenger), "", false);
                        } else {
                            showDialog(activity.getResources().getString(R.string.no_invoice_generated), "", false);
                        }

                    }
                }

            }


        }
    }


    /**
     * No-op callback handed to CommonInfoDialog.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String TAG) {
        }
    }

    /**
     * After a scroll load the list is positioned at listSize - 10. For example, 20 rows select
     * index 10, the first row of the newly added page when pages hold 10 rows.
     */
    public void setListPosition(int listSize) {


        if (isFromPullToRefresh) {
            lvMyHistory.getRefreshableView().setSelection(0);
        } else {
            lvMyHistory.getRefreshableView().setSelection(listSize - 10);
        }
    }

    /**
     * Starts the cancel request for the trip at the adapter position the adapter reports.
     */
    private class TripCancelDelegate implements DriverCancelTripDelegate {

        @Override
        public void cancelTripDelegate(int position) {
            cancelTripApiCallAsyncTask = AsyncTaskForRequest.getCancelTripDriverApiTask(
                    driverJobHistoryList.get(position).getTourId(), activity, new CancelTripApiCallResult(position));
            cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
        }
    }

    /**
     * Implemented by this fragment and passed to JobHistoryListAdapter so a row can ask for its
     * trip to be cancelled.
     */
    public interface DriverCancelTripDelegate {

        void cancelTripDelegate(int position);
    }

    private class CancelTripApiCallResult implements ApiCallAsyncTaskDelegate {

        /**
         * This position is used again when the response arrives, so it refers to whatever row is
         * at that index in driverJobHistoryList at that time.
         */
        int position;

        public CancelTripApiCallResult(int position) {
            this.position = position;
        }

        @Override
        public void apiCallResult(String response) {
            responseParser.setToShowErrorDailog(true);
            MessageModel messageModel = responseParser.getSuccessModel(response);

            // A missing message or a message with no type is ignored silently, with no reload.
            if ((messageModel == null) || ((messageModel != null) && (messageModel.getType() == null))) {
                return;
            }

            // On any non-success type, the first page is still reloaded and the server's message
            // is shown.
            if (!messageModel.getType().equalsIgnoreCase("SUCCESS")) {

                isViewRefreshed = true;
                start = 0;
                callJobHistoryAsyncTask();
                responseParser.showSuccessMsg(response);
                return;
            }
            HashMap<String, String> flurryParam = new HashMap<>();
            flurryParam.put("trip_id", driverJobHistoryList.get(position).getUserTourId());
            flurryParam.put("passenger_name", driverJobHistoryList.get(position).getFirstName() + " " + driverJobHistoryList.get(position).getLastName());
            flurryParam.put("pickup", driverJobHistoryList.get(position).getSourceAddress());
            flurryParam.put("destination", driverJobHistoryList.get(position).getDestinationAddress());

            // On success, the trip is removed from the local database and the stored tour id is
            // cleared.
            TourDetailModel.deleteJobDetail(driverJobHistoryList.get(position).getTourId());
            appPreferenceManager.setTourId("");

            // The first page is requested as a replacement. isFromPullToRefresh is not reset here,
            // so the scroll target comes from the last load.
            isViewRefreshed = true;
            start = 0;
            callJobHistoryAsyncTask();
            responseParser.showSuccessMsg(response);

        }
    }

    /**
     * Sends the passenger-unavailable request for the trip at the given adapter position.
     */
    private class PassUnavailableDelegate implements PassengerUnavailableDelegate {

        @Override
        public void passengerUnavailableDelegate(int position) {

            ApiCallAsyncTask passengerUnavailableApiCallAsyncTask = AsyncTaskForRequest.getpassengerUnavailableApiTask(
                    driverJobHistoryList.get(position).getTourId(), activity, new PassengerUnavailableApiCallResult(position));

            passengerUnavailableApiCallAsyncTask.execute(passengerUnavailableApiCallAsyncTask);
        }
    }

    /**
     * Implemented by this fragment and passed to JobHistoryListAdapter, so a row can report that
     * its passenger is unavailable.
     */
    public interface PassengerUnavailableDelegate {

        void passengerUnavailableDelegate(int position);
    }

    /**
     * Handles the passenger-unavailable response. Unlike the cancel handler, it neither deletes
     * the local trip nor shows the server's message.
     */
    private class PassengerUnavailableApiCallResult implements ApiCallAsyncTaskDelegate {

        int position;

        public PassengerUnavailableApiCallResult(int position) {
            this.position = position;
        }

        @Override
        public void apiCallResult(String response) {
            responseParser.setToShowErrorDailog(true);
            MessageModel messageModel = responseParser.getSuccessModel(response);

            if ((messageModel == null) || ((messageModel != null) && (messageModel.getType() == null))) {
                return;
            }

            // A non-success type returns without reloading the list.
            if (!messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                return;
            }
            HashMap<String, String> flurryParam = new HashMap<>();
            flurryParam.put("trip_id", driverJobHistoryList.get(position).getUserTourId());
            flurryParam.put("passenger_name", driverJobHistoryList.get(position).getFirstName() + " " + driverJobHistoryList.get(position).getLastName());
            flurryParam.put("pickup", driverJobHistoryList.get(position).getSourceAddress());
            flurryParam.put("destination", driverJobHistoryList.get(position).getDestinationAddress());

            // On success, the stored tour id is cleared and the first page is reloaded to replace
            // the current rows.
            appPreferenceManager.setTourId("");


            isViewRefreshed = true;
            start = 0;
            callJobHistoryAsyncTask();
        }
    }

}
