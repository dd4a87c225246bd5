/*
 * Shows the driver's current balance and a paged account history, with pull-to-refresh and a
 * request to cash out the balance. onCreateView sets up a two-decimal formatter, builds the views
 * and requests the first page. Each reply either appends to accountDetailModels (after scrolling)
 * or replaces it (after a refresh), updates the balance, rebuilds the adapter and positions the
 * list. The encash dialog reports amount and remark back through TwoButtonDialog, which sends the
 * request. After any non-HTML encash reply, the history is reloaded from the first page.
 * isViewRefreshed and isFromPullToRefresh are set before each request, and they decide whether a
 * reply replaces or appends the rows and where the list scrolls.
 */
package com.norvelia.fragment.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.adapter.DriverAccountHistoryListAdapter;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.delegate.DriverEncashInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.ShowDriverEncashDialog;
import com.norvelia.model.DriverAccountDetailsLogsModel;
import com.norvelia.model.DriverAccountLogsListModel;
import com.norvelia.model.DriverEncashRequestModel;
import com.norvelia.model.MessageModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("InflateParams")
public class DriverAccountDetailsFragment extends AbstractFragment {
    private Activity activity;
    private TextView txtMessage, tvCurrentBalanceValue;
    private Button btnEncash;
    private int start = 0;
    private int listPosition = 0;
    /**
     * isViewRefreshed true makes the next reply replace the held rows; false makes it append them.
     */
    private boolean loadMore = true, isViewRefreshed;
    /**
     * Rows gathered across pages; setAdapter points driverAccountHistoryList at this same list.
     */
    private ArrayList<DriverAccountLogsListModel> accountDetailModels;
    private PullToRefreshListView lvAccountHistory;
    private DriverAccountHistoryListAdapter driverAccountHistoryListAdapter;
    private List<DriverAccountLogsListModel> driverAccountHistoryList;
    private ApiCallAsyncTask driverEncashApiCallAsyncTask, accountHistoryApiCallAsyncTask;
    private ApiCallAsyncTask cancelTripApiCallAsyncTask;
    /**
     * Last balance read from the server; it stays 0.0 until a history reply arrives, and it is
     * what the encash dialog receives.
     */
    private double currentBalance;
    private DecimalFormat decimalFormat;
    /**
     * Starts true so the first load shows the top of the list; scrolling sets it to false.
     */
    private boolean isFromPullToRefresh = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();

        View view = inflater.inflate(R.layout.fragment_driver_account_details, null);

        // US symbols keep the decimal separator a period on any device locale, and the "0.00"
        // pattern always gives two decimals, so 12.5 formats as "12.50".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("0.00", otherSymbols);

        decimalFormat.setMaximumFractionDigits(2);

        // initView calls setAdapter while accountDetailModels is still null, so it falls back to
        // an empty list; the real list is created just before the first request.
        initView(view);

        accountDetailModels = new ArrayList<>();

        callAccountHistoryAsyncTask();

        return view;

    }


    public void initView(View view) {
        super.initUI(view);

        txtHeader.setText(activity.getResources().getString(R.string.menu_account));
        ibtnRight.setVisibility(View.GONE);
        txtMessage = (TextView) view.findViewById(R.id.txt_msg);
        lvAccountHistory = (PullToRefreshListView) view.findViewById(R.id.lv_account_history);
        btnEncash = (Button) view.findViewById(R.id.btn_encash);
        tvCurrentBalanceValue = (TextView) view.findViewById(R.id.tv_current_balance_value);
        tvCurrentBalanceValue.setTypeface(null, Typeface.BOLD);


        lvAccountHistory.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh drops the held rows and starts again at offset 0 with replacement on
                // reply.
                isViewRefreshed = true;
                start = 0;
                accountDetailModels = new ArrayList<>();
                callAccountHistoryAsyncTask();
                isFromPullToRefresh = true;


            }
        });

        btnEncash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDriverEncashDialog();
            }
        });

        lvAccountHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is the same paging rule as the dashboard list. The last row must be in view
                // and more than nine rows must have come since start; the next offset is the list
                // size, and the reply is appended with the list then jumping to its newest page.
                if ((firstVisibleItem + 1) + visibleItemCount > totalItemCount && accountDetailModels != null) {
                    if (loadMore) {
                        if ((accountDetailModels.size() - start) > 9) {
                            listPosition = firstVisibleItem + 1;
                            isViewRefreshed = false;
                            start = accountDetailModels.size();
                            callAccountHistoryAsyncTask();
                            loadMore = false;
                            isFromPullToRefresh = false;
                        }
                    }
                }
            }
        });

        driverAccountHistoryList = new ArrayList<>();

        setAdapter();

    }

    private void setAdapter() {
        // The adapter always wraps the live accountDetailModels list. A new adapter is made on
        // each call.
        driverAccountHistoryList = accountDetailModels;

        if (driverAccountHistoryList == null) {
            driverAccountHistoryList = new ArrayList<>();
        }

        driverAccountHistoryListAdapter = new DriverAccountHistoryListAdapter(activity, driverAccountHistoryList);
        lvAccountHistory.setAdapter(driverAccountHistoryListAdapter);

    }

    public void callAccountHistoryAsyncTask() {
        // The request carries only the start offset; its size is not set here.
        accountHistoryApiCallAsyncTask = AsyncTaskForRequest.getDriverAccountDetailsApiTask(activity, start, new AccountHistoryApiCallResult());
        accountHistoryApiCallAsyncTask.setProgressBarVisible(true);
        accountHistoryApiCallAsyncTask.execute(accountHistoryApiCallAsyncTask);
    }

    private class AccountHistoryApiCallResult implements ApiCallAsyncTaskDelegate {


        @Override
        public void apiCallResult(String response) {
            // Ends the pull-to-refresh spinner first, whatever the reply holds.
            lvAccountHistory.onRefreshComplete();

            responseParser.setToShowErrorDailog(false);
            // Parser errors go to no dialog. They are written into txtMessage only while no rows
            // are shown; with rows present, a null target is passed.
            responseParser.setTxtErrorMsg(driverAccountHistoryList.size() > 0 ? null : txtMessage);

            DriverAccountDetailsLogsModel driverAccountDetailsLogsModel = responseParser.getDriverAccountDetailsLogsModel(response);
            if (driverAccountDetailsLogsModel != null) {
                // A null model, a null list or an empty list all end paging; the balance and rows
                // are left as they were.
                if ((driverAccountDetailsLogsModel == null) || ((driverAccountDetailsLogsModel.getAccountLogsList() == null) || ((driverAccountDetailsLogsModel.getAccountLogsList() != null) && (driverAccountDetailsLogsModel.getAccountLogsList()).size() == 0))) {
                    loadMore = false;
                } else {


                    // To set the account history list
                    if (accountDetailModels != null) {
                        if (!isViewRefreshed) {
                            accountDetailModels.addAll(driverAccountDetailsLogsModel.getAccountLogsList());
                        } else {
                            accountDetailModels.clear();
                            accountDetailModels.addAll(driverAccountDetailsLogsModel.getAccountLogsList());
                        }

                    }

                    // To set current balance
                    currentBalance = driverAccountDetailsLogsModel.getAccountDetails().getCurrentBalance();
                    tvCurrentBalanceValue.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(currentBalance));

                    setAdapter();
                    // Passes the new row count so that a scrolled-in page can be brought into
                    // view.
                    setListPosition(accountDetailModels.size());

                    loadMore = true;

                }
            } else {
                loadMore = false;
            }
        }

    }

    private void showDriverEncashDialog() {

        ShowDriverEncashDialog showDriverEncashDialog = new ShowDriverEncashDialog(activity, currentBalance, new TwoButtonDialog());
        showDriverEncashDialog.show();
        showDriverEncashDialog.setCancelable(true);
    }

    public class TwoButtonDialog implements DriverEncashInterface {

        @Override
        public void setCommunication(String comment, String encashAmount, String encashRemark) {

            // Only the "ENCASH" action sends a request. encashAmount must be text that
            // Double.parseDouble accepts.
            if (comment.equalsIgnoreCase("ENCASH")) {
                DriverEncashRequestModel encashRequestModel = new DriverEncashRequestModel();
                encashRequestModel.setRequestedAmount(Double.parseDouble(encashAmount));
                encashRequestModel.setRemark(encashRemark);

                callDriverEncashyAsyncTask(encashRequestModel);
            }
        }
    }

    public void callDriverEncashyAsyncTask(DriverEncashRequestModel encashRequestModel) {
        driverEncashApiCallAsyncTask = AsyncTaskForRequest.addDriverAccountEncashApiTask(encashRequestModel, activity, new DriverEncashApiCallResult());
        driverEncashApiCallAsyncTask.setProgressBarVisible(true);
        driverEncashApiCallAsyncTask.execute(driverEncashApiCallAsyncTask);
    }


    private class DriverEncashApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {

            if (response != null) {

                // An HTML reply only gives a toast, shown when the activity is still attached; the
                // history is not reloaded.
                if (response.contains("<!DOCTYPE html><html><head>")) {
                    if (activity != null)
                        displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                } else {

                    MessageModel errorModel = responseParser.getErrorModel(response);

                    // Shows Error message on Toast
                    if (errorModel != null) {

                        if (errorModel.getType() != null) {
                            // Shows only the first message of the error model, and only when it
                            // carries a type.
                            displayLongToastMessage((errorModel.getMessages())[0]);
                        }
                    }
                    // The history is reloaded from its first page after any non-HTML reply, so
                    // the balance and the new request show in place of the rows held.
                    start = 0;
                    isViewRefreshed = true;
                    callAccountHistoryAsyncTask();
                }

            }

        }
    }

    /**
     * Shows a dialog with one OK button whose callback does nothing. createdByBookTaxi decides
     * whether it can be dismissed by cancelling.
     */
    private void showDialog(String message, String title, boolean createdByBookTaxi) {
        CommonInfoDialog commonInfoDialog;

        commonInfoDialog = new CommonInfoDialog(activity, getActivity().getResources().getString(R.string.ok), message, title, new DialogDelegate());

        commonInfoDialog.show();
        commonInfoDialog.setCancelable(createdByBookTaxi);
    }

    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String comment) {
        }
    }

    public interface PassengerUnavailableDelegate {
        void passengerUnavailableDelegate(int requestId);
    }

    public interface DriverCancelTripDelegate {
        void cancelTripDelegate(int requestId);
    }

    /**
     * A refresh scrolls to the top. Otherwise the list goes to size - 10, the first row of the
     * latest ten-row page; for example, with 20 rows it selects row 10. getRefreshableView returns
     * the ListView inside the pull-to-refresh wrapper.
     */
    public void setListPosition (int size){
        if (isFromPullToRefresh){
            lvAccountHistory.getRefreshableView().setSelection(0);
        }else {
            lvAccountHistory.getRefreshableView().setSelection(size-10);
        }
    }
}
