/*
 * Lists the driver's advance bookings in a pull-to-refresh list and loads them from the
 * advance-booking API in pages, each addressed by a row offset. Each onResume calls
 * initAdvanceJobBookingAPI, which resets the paging state and calls callJobHistoryAsyncTask.
 * JobHistoryApiCallResult then appends the returned tours to tourDetailModels and rebinds the list
 * through setAdapter. The scroll listener and pull-to-refresh start the same request, sharing
 * start, loadMore and tourDetailModels with the result handler. Tapping a row opens its invoice or
 * a no-invoice dialog, and the cancel-trip and passenger-unavailable delegates send a request for
 * one row and reload the list on the answer.
 */
package com.norvelia.fragment.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.adapter.AdvanceJobListAdapter;
import com.norvelia.adapter.JobHistoryListAdapter;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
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
 * The AdvanceJobListFragment class
 */
@SuppressLint("InflateParams")
public class AdvanceJobListFragment extends AbstractFragment {

    /**
     * The lv my history.
     */
    private PullToRefreshListView lvMyHistory;

    /**
     * The tour detail models.
     */
    private ArrayList<TourDetailModel> tourDetailModels;

    /**
     * The download offset.
     */
    private int start = 0;

    private int listPosition = 0;

    /**
     * Guards the scroll-triggered load. It is cleared as soon as a next-page request starts, so
     * the repeated onScroll calls don't send that request again. Only a result that brought rows
     * sets it back to true; an empty or unreadable result leaves it false.
     */
    private boolean loadMore = true;

    /**
     * The driver job history adapter.
     */
    private JobHistoryListAdapter driverJobHistoryAdapter;


    /**
     * The driverJobHistoryList.
     */
    private List<TourDetailModel> driverJobHistoryList;

    /**
     * The context.
     */
    private Activity activity;


    /**
     * The jobHistoryApiCallAsyncTask.
     */
    private ApiCallAsyncTask jobHistoryApiCallAsyncTask;

    /**
     * Shows the no-data text, and is given to the response parser as its error view only while the
     * list is empty.
     */
    private TextView txtMessage;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = this.getActivity();
        View view = inflater.inflate(R.layout.fragment_advance_job_history, null);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the fragment reloads from the first page and discards the rows already
        // held.
        initAdvanceJobBookingAPI();
    }

    /**
     * Must run after onCreateView has set activity, since it reads resources through that field.
     */
    public void initView(View view) {
        super.initUI(view);
        txtHeader.setText(activity.getResources().getString(R.string.my_advance_jobs));

        txtMessage = (TextView) view.findViewById(R.id.txt_msg);
        lvMyHistory = (PullToRefreshListView) view.findViewById(R.id.lv_history);
        lvMyHistory.setOnItemClickListener(new BookingHistoryItemOnClickListener());
        lvMyHistory.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull to refresh drops the held rows and resets start, so the request reloads
                // from the first page.
                start = 0;
                tourDetailModels = new ArrayList<TourDetailModel>();

                callJobHistoryAsyncTask();

            }
        });
        lvMyHistory.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the end of the list is reached and the last page was full
                if ((firstVisibleItem + 1 + visibleItemCount) > totalItemCount) {
                    // start is the offset of the last request, so size minus start is the number
                    // of rows that page added; only a page of at least ten rows lets another load
                    // begin. Example: with start 0 and 10 rows, 10 > 9, so start becomes 10; if
                    // that page then adds 7 rows, 17 − 10 = 7 and paging stops.
                    if (tourDetailModels != null && loadMore && tourDetailModels.size() - start > 9) {
                        listPosition = firstVisibleItem + 1;
                        start = tourDetailModels.size();
                        callJobHistoryAsyncTask();
                        // Cleared after the call because the request runs asynchronously; the
                        // result handler turns it back on.
                        loadMore = false;
                    }
                }
            }
        });

        // Replaced at once, because setAdapter points driverJobHistoryList at tourDetailModels, or
        // at a new empty list while that field is null.
        driverJobHistoryList = new ArrayList<TourDetailModel>();
        setAdapter();

    }

    /**
     * Sets the adapter.
     */
    private void setAdapter() {
        // From here the adapter and driverJobHistoryList share the same list object that the
        // result handler appends to, so clearing driverJobHistoryList elsewhere also empties
        // tourDetailModels.
        driverJobHistoryList = tourDetailModels;
        if (driverJobHistoryList == null) {
            driverJobHistoryList = new ArrayList<TourDetailModel>();
        }
        // A new adapter is built on every call, so each page of results rebinds the whole list.
        AdvanceJobListAdapter advanceJobListAdapter = new AdvanceJobListAdapter(activity, driverJobHistoryList);
        lvMyHistory.setAdapter(advanceJobListAdapter);
    }

    /**
     * Call job history async task.
     */
    public void callJobHistoryAsyncTask() {
        // An after-time of "0" in the preferences wipes the locally stored history table before
        // the request is sent.
        final String afterTime = appPreferenceManager.getAfterTime();
        if (afterTime.equalsIgnoreCase("0")) {
            TourDetailModel.clearHistoryTable();
        }
        // The progress bar is shown only when the local table returns no list (null); otherwise
        // the request runs without it.
        boolean isProgressBarVisible = true;
        if (TourDetailModel.getTourDetailList() != null) {
            isProgressBarVisible = false;
        }
        // start is sent as the offset, so a pull-to-refresh or a reset asks for the first page,
        // and a scroll load asks for the rows after those already held.
        jobHistoryApiCallAsyncTask = AsyncTaskForRequest.getAdvanceBookingApiTask(this.getActivity(), start, new JobHistoryApiCallResult());
        jobHistoryApiCallAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.book_history_wait));
        jobHistoryApiCallAsyncTask.setProgressBarVisible(isProgressBarVisible);
        jobHistoryApiCallAsyncTask.execute(jobHistoryApiCallAsyncTask);
    }

    /**
     * Receives the dialog's callback; no action is taken.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String str) {

        }
    }

    /**
     * Shows an info dialog with the given message and action.
     */
    private void showDialog(final String message, final String action, boolean isCancelable) {
        // DialogDelegate ignores the callback, so this dialog only shows information.
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(this.getActivity(),
                this.getActivity().getResources().getString(R.string.ok), message, action, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(isCancelable);

    }

    /**
     * counter is a row count: zero shows the data-unavailable text, and any other value hides the
     * message view.
     */
    public void showNoDataMessage(int counter) {
        if (counter == 0) {
            txtMessage.setVisibility(View.VISIBLE);
            txtMessage.setText(this.getActivity().getResources().getString(R.string.data_unavailable));
        } else {
            txtMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the offset, the saved position and the load guard, and starts from a fresh empty list
     * before the request, so a result never appends to rows from an earlier load.
     */
    public void initAdvanceJobBookingAPI() {
        start = 0;
        listPosition = 0;
        loadMore = true;
        tourDetailModels = new ArrayList<>();
        callJobHistoryAsyncTask();
    }


    /**
     * The Class JobHistoryApiCallResult to parse the job history result.
     */
    private class JobHistoryApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            // Stops the pull-to-refresh spinner whether or not the result holds rows.
            lvMyHistory.onRefreshComplete();
            // Errors are not shown as a dialog here. The parser gets txtMessage as the place for
            // its error text only when the list is empty, and null otherwise.
            responseParser.setToShowErrorDailog(false);
            responseParser.setTxtErrorMsg(driverJobHistoryList.size() > 0 ? null : txtMessage);
            TourResponseModel tourResponseModel = responseParser.getTourResponseModel(result);
            // A null model, a null tour list and an empty tour list are handled the same way:
            // paging stops and the list on screen is left unchanged.
            if (tourResponseModel == null || tourResponseModel != null && (tourResponseModel.getTourList() == null || tourResponseModel.getTourList() != null && tourResponseModel.getTourList().size() == 0)) {
                loadMore = false;
            } else {
                if (tourDetailModels != null) {
                    // Rows are appended, not replaced, so the list grows page by page; only a
                    // reset before the request clears it.
                    tourDetailModels.addAll(tourResponseModel.getTourList());
                }

                setAdapter();

                // Turns scroll loading back on, but another page is fetched only if this page
                // added at least ten rows.
                loadMore = true;
            }

        }

    }


    /**
     * Opens the invoice of a finished job, or tells that none was generated.
     */
    public class BookingHistoryItemOnClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The list view's header takes the first position
            int pos = position - 1;
            String tripStatus = driverJobHistoryList.get(pos).getStatus();
            // Statuses are compared ignoring case. A driver cancellation never opens an invoice.
            // The three statuses on the next branch open the invoice only if the row has one, and
            // any other status ignores the tap.
            if (tripStatus.equalsIgnoreCase("cancelled by driver")) {
                showDialog(activity.getResources().getString(R.string.no_invoice_generated), "", false);
            } else if (tripStatus.equalsIgnoreCase("ended") || tripStatus.equalsIgnoreCase("cancelled by passenger") || tripStatus.equalsIgnoreCase("passenger unavailable")) {
                if (driverJobHistoryList.get(pos).isInvoice()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("tourId", driverJobHistoryList.get(pos).getTourId());
                    bundle.putString("userTourId", driverJobHistoryList.get(pos).getUserTourId());
                    bundle.putString("tripDateTime", driverJobHistoryList.get(pos).getDateTime());
                    bundle.putDouble("S_LAT", driverJobHistoryList.get(pos).getSourceLatitude());
                    bundle.putDouble("S_LNG", driverJobHistoryList.get(pos).getSourceLongitude());
                    bundle.putDouble("D_LAT", driverJobHistoryList.get(pos).getDestinationLatitude());
                    bundle.putDouble("D_LNG", driverJobHistoryList.get(pos).getDestinationLongitude());
                    bundle.putString("PASSENGER_FIRST_NAME", driverJobHistoryList.get(pos).getFirstName());
                    bundle.putString("PASSENGER_LAST_NAME", driverJobHistoryList.get(pos).getLastName());
                    bundle.putString("trip_status", tripStatus);
                    Logger.debug("User trip id" + driverJobHistoryList.get(pos).getUserTourId());

                    ((SlidingFragmentActivity) getActivity()).goToActivity(getActivity(), JobHistoryInvoiceActivity.class, bundle);
                } else {
                    showDialog(activity.getResources().getString(R.string.no_invoice_generated), "", false);
                }
            }


        }
    }


    /**
     * Handles the driver-cancel answer for the row at position, an index into driverJobHistoryList
     * captured when the cancel was requested.
     */
    private class CancelTripApiCallResult implements ApiCallAsyncTaskDelegate {
        int position;

        public CancelTripApiCallResult(int position) {
            this.position = position;
        }

        @Override
        public void apiCallResult(String result) {
            responseParser.setToShowErrorDailog(true);
            MessageModel messageModel = responseParser.getSuccessModel(result);
            // When the response can't be parsed or has no type, nothing happens, not even a
            // reload.
            if (messageModel == null || messageModel != null && messageModel.getType() == null) {
                return;
            }
            // On success the tour is deleted from the local table, and the shown list is refilled
            // from that table.
            if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                HashMap<String, String> keyValues = new HashMap<String, String>();
                keyValues.put("trip_id", driverJobHistoryList.get(position).getUserTourId());
                keyValues.put("passenger_name", driverJobHistoryList.get(position).getFirstName() + " " + driverJobHistoryList.get(position).getLastName());
                keyValues.put("pickup", driverJobHistoryList.get(position).getSourceAddress());
                keyValues.put("destination", driverJobHistoryList.get(position).getDestinationAddress());
                TourDetailModel.deleteJobDetail(driverJobHistoryList.get(position).getTourId());
                final ArrayList<TourDetailModel> tourDetailModels = TourDetailModel.getTourDetailList();
                if (tourDetailModels != null) {
                    driverJobHistoryList.clear();
                    driverJobHistoryList.addAll(tourDetailModels);
                    driverJobHistoryAdapter.notifyDataSetChanged();
                }

            }
            // This refill runs for every typed answer, success or not. Because
            // driverJobHistoryList is the same list as tourDetailModels, the clear and addAll also
            // replace the rows that the next page will be appended to.
            final ArrayList<TourDetailModel> tourDetailModels = TourDetailModel.getTourDetailList();
            if (tourDetailModels != null) {
                driverJobHistoryList.clear();
                driverJobHistoryList.addAll(tourDetailModels);
                driverJobHistoryAdapter.notifyDataSetChanged();
            }

            // The follow-up request uses the current start offset, and its rows are appended to
            // the list just refilled from the table.
            callJobHistoryAsyncTask();
            responseParser.showSuccessMsg(result);
        }
    }


    /*
     * Delegate used for implementing cancel trip functionality on history list click button
     */

    private class TripCancelDelegate implements DriverCancelTripDelegate {
        @Override
        public void cancelTripDelegate(final int position) {
            // Reads the row's tour id at the moment of the call; the result handler later reads
            // the same index again from driverJobHistoryList.
            cancelTripApiCallAsyncTask = AsyncTaskForRequest.getCancelTripDriverApiTask(driverJobHistoryList.get(position).getTourId(), getActivity(), new CancelTripApiCallResult(position));
            cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
        }
    }

    private ApiCallAsyncTask cancelTripApiCallAsyncTask;

    /**
     * Callback for a cancel request on the row at the given list position.
     */
    public interface DriverCancelTripDelegate {
        void cancelTripDelegate(int position);
    }

    /**
     * Handles the passenger-unavailable answer for the row at position. Unlike the cancel handler,
     * it shows no success message and reloads only when the type is SUCCESS.
     */
    private class PassengerUnavailableApiCallResult implements ApiCallAsyncTaskDelegate {
        int position;

        public PassengerUnavailableApiCallResult(int position) {
            this.position = position;
        }

        @Override
        public void apiCallResult(String result) {
            responseParser.setToShowErrorDailog(true);
            MessageModel messageModel = responseParser.getSuccessModel(result);
            if (messageModel == null || messageModel != null && messageModel.getType() == null) {
                return;
            }
            if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                HashMap<String, String> keyValues = new HashMap<String, String>();
                keyValues.put("trip_id", driverJobHistoryList.get(position).getUserTourId());
                keyValues.put("passenger_name", driverJobHistoryList.get(position).getFirstName() + " " + driverJobHistoryList.get(position).getLastName());
                keyValues.put("pickup", driverJobHistoryList.get(position).getSourceAddress());
                keyValues.put("destination", driverJobHistoryList.get(position).getDestinationAddress());
                // Clears the stored current tour id before reloading the list.
                appPreferenceManager.setTourId("");
                callJobHistoryAsyncTask();
            }
        }
    }

    private class PassUnavailableDelegate implements PassengerUnavailableDelegate {
        @Override
        public void passengerUnavailableDelegate(final int position) {
            // Sends the tour id of the row at position and passes the same position to the result
            // handler, which reads that row again.
            ApiCallAsyncTask passengerUnavailableApiCallAsyncTask = AsyncTaskForRequest.getpassengerUnavailableApiTask(driverJobHistoryList.get(position).getTourId(), getActivity(), new PassengerUnavailableApiCallResult(position));
            passengerUnavailableApiCallAsyncTask.execute(passengerUnavailableApiCallAsyncTask);

        }
    }


    /**
     * Callback for marking the passenger of the row at the given position as unavailable.
     */
    public interface PassengerUnavailableDelegate {
        void passengerUnavailableDelegate(int position);
    }


}
