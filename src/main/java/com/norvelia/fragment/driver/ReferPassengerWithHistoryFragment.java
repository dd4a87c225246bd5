/*
 * Shows two tabs for a driver: a referral tab with the referral code and benefits from the credit
 * API, and a history tab with a paged list of referred passengers. Each tab button swaps the two
 * layouts, highlights itself, clears the paging state and fires that tab's request. setListeners
 * clicks the referral tab once, so the screen opens there. History pages are requested with the
 * offset start and the page size length. The scroll listener, the pull-to-refresh listener and the
 * list callback share start, loadMore and isFromPullToRefresh to decide when the next page is
 * fetched and where the list is positioned.
 */
package com.norvelia.fragment.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.adapter.DriverReferralAdapter;
import com.norvelia.model.CreditModel;
import com.norvelia.model.DriverReferralListModel;
import com.norvelia.model.DriverReferralModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragment;
import com.norvelia.utils.CommonUtils;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class ReferPassengerWithHistoryFragment extends AbstractFragment {

    private View view;
    private Button btnReferNow;
    private TextView txtReferString;
    private TextView txtReferCode;
    private TextView txtTotalBenefits;
    /**
     * Set only by the credit callback; the share button ignores clicks while it is null.
     */
    private CreditModel creditModel;
    private Activity activity;
    private Button btnReferral;
    private Button btnReferralHistory;
    private PullToRefreshListView lvReferralHistory;
    private TextView txtNoData;
    private View viewReferral;
    private View viewReferralHistory;
    private DriverReferralAdapter driverReferralAdapter;
    private ArrayList<DriverReferralModel> driverReferralListsModel;
    /**
     * Offset of the next history page to request; 0 means the first page.
     */
    private int start = 0;
    /**
     * Guards scroll loading: it is cleared while a page request is pending and when the server
     * returns no list, and set again when rows arrive.
     */
    private boolean loadMore = true;
    private int listPosition = 0;
    /**
     * Page size sent with each history request; it is also used to detect a full page and to
     * position the list.
     */
    private int length = 10;
    /**
     * True after a pull-to-refresh and false after a scroll-triggered load; it decides whether the
     * progress bar shows and whether the list jumps to the top. The tab buttons do not change it,
     * so a tab switch keeps whatever the last gesture left.
     */
    private boolean isFromPullToRefresh;
    private RelativeLayout rltLayoutDriverReferralList;
    private RelativeLayout rltLayoutReferPassenger;
    private TextView txtReferAmountTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.fragment_refer_passenger_history, null);
        activity = getActivity();
        // Created before initView and setListeners, because the first performClick already clears
        // this list.
        driverReferralListsModel = new ArrayList<>();

        initView(view);
        setListeners();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void initView(View view) {

        super.initUI(view);

        btnReferral = (Button) view.findViewById(R.id.btn_referral);
        btnReferralHistory = (Button) view.findViewById(R.id.btn_referral_history);
        lvReferralHistory = (PullToRefreshListView) view.findViewById(R.id.lv_referral_history);
        txtNoData = (TextView) view.findViewById(R.id.txt_no_data);
        viewReferral = view.findViewById(R.id.view_referral);
        viewReferralHistory = view.findViewById(R.id.view_referral_history);
        btnReferNow = (Button) view.findViewById(R.id.btn_refer_now);
        txtReferString = (TextView) view.findViewById(R.id.txt_refer_string);
        txtReferCode = (TextView) view.findViewById(R.id.txt_refer_code);
        txtTotalBenefits = (TextView) view.findViewById(R.id.txt_total_benefits);
        rltLayoutDriverReferralList = (RelativeLayout) view.findViewById(R.id.rlt_layout_driver_referral_list);
        rltLayoutReferPassenger = (RelativeLayout) view.findViewById(R.id.rlt_layout_refer_passenger);
        txtReferAmountTitle = (TextView) view.findViewById(R.id.txt_refer_amount_title);
        btnReferNow.setOnClickListener(new onReferNowClick());

        txtHeader.setText(getResources().getString(R.string.menu_refer_passenger));
        ibtnRight.setVisibility(View.GONE);
        ibtnRefresh.setVisibility(View.GONE);
        txtTotalBenefits.setTypeface(null, Typeface.BOLD);
        txtReferAmountTitle.setTypeface(null, Typeface.BOLD);
    }

    private void setListeners() {
        // A pull restarts from offset 0 with the progress bar hidden, and its response selects the
        // top row.
        lvReferralHistory.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                isFromPullToRefresh = true;
                resetReferralHistoryList();
                getDriverReferralDetailsApi();
            }
        });

        lvReferralHistory.setOnScrollListener(new ReferralHistoryListScrollListener());

        btnReferral.setOnClickListener(new ButtonReferralClick());

        btnReferralHistory.setOnClickListener(new ButtonReferralHistoryClick());
        // calling onClick of button Refferal to show refer passenger options
        btnReferral.performClick();
    }

    /**
     * With no data, the paging state is reset and the list is replaced by the empty-state text;
     * otherwise the list is shown again.
     */
    private void hideViews(boolean isNoData) {
        if (isNoData) {
            resetReferralHistoryList();
            txtNoData.setVisibility(View.VISIBLE);
            lvReferralHistory.setVisibility(View.GONE);
        } else {
            txtNoData.setVisibility(View.GONE);
            lvReferralHistory.setVisibility(View.VISIBLE);
        }
    }

    private void getDriverReferralDetailsApi() {
        // Uses whatever start the caller left: 0 after a reset, or the current row count after a
        // scroll trigger.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDriverReferralDetailsApiTask(start, length, activity, new DriverReferralApiCallResult());
        // A pull-to-refresh hides the progress bar; scroll loads and tab clicks show it unless the
        // last gesture was a pull.
        if (isFromPullToRefresh) {
            apiCallAsyncTask.setProgressBarVisible(false);
        } else {
            apiCallAsyncTask.setProgressBarVisible(true);
        }
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private void setAdapter() {
        // A new adapter is built over the same shared list after every page, so it shows all rows
        // loaded so far.
        driverReferralAdapter = new DriverReferralAdapter(activity, driverReferralListsModel);
        lvReferralHistory.setAdapter(driverReferralAdapter);
    }

    private class ButtonReferralClick implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            rltLayoutDriverReferralList.setVisibility(View.GONE);
            rltLayoutReferPassenger.setVisibility(View.VISIBLE);
            highlightReferralButton(true, false);
            // Clears the history paging state, so returning to the history tab loads from the
            // first page again.
            resetReferralHistoryList();
            creditApiCall();
        }
    }

    private class ButtonReferralHistoryClick implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            rltLayoutDriverReferralList.setVisibility(View.VISIBLE);
            rltLayoutReferPassenger.setVisibility(View.GONE);
            highlightReferralButton(false, true);
            // The reset comes before the request, so the response is appended to an empty list at
            // offset 0.
            resetReferralHistoryList();
            getDriverReferralDetailsApi();
        }
    }

    private void resetReferralHistoryList() {
        start = 0;
        loadMore = true;
        listPosition = 0;
        if (driverReferralListsModel != null)
            driverReferralListsModel.clear();
    }

    /**
     * Only the first true flag is applied; if both flags are false, nothing changes.
     */
    private void highlightReferralButton(boolean referral, boolean referralHistory) {
        if (referral) {
            viewReferral.setVisibility(View.VISIBLE);
            viewReferralHistory.setVisibility(View.GONE);
            btnReferral.setTextColor(getResources().getColor(R.color.color_booking_invoice));
            btnReferralHistory.setTextColor(getResources().getColor(R.color.text_grey));
        } else if (referralHistory) {
            viewReferral.setVisibility(View.GONE);
            viewReferralHistory.setVisibility(View.VISIBLE);
            btnReferral.setTextColor(getResources().getColor(R.color.text_grey));
            btnReferralHistory.setTextColor(getResources().getColor(R.color.color_booking_invoice));
        }
    }

    private class onReferNowClick implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The click does nothing until the credit response has supplied a referral code.
            if (creditModel != null && creditModel.getReferralCode() != null) {
                // Links to a fixed store package rather than this app's own package, and hl=en
                // asks for the English store page.
                String packageName = "com.example.passengers";
                String url = "https://play.google.com/store/apps/details?id=" + packageName + "&hl=en";
                // Replaces the word referralCode in the template with the code, then appends the
                // receiver benefit and the link, flattened from the Spanned that Html.fromHtml
                // returns.
                String shareContent = getString(R.string.refer_text).replace("referralCode", creditModel.getReferralCode()) + " " + creditModel.getReceiverBenefit() + "\n\n" + Html.fromHtml(url);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                sendIntent.setType("text/plain");
                activity.startActivity(sendIntent);
            }
        }
    }

    private class ReferCreditApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            if (result.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
            } else {
                Gson gson = new Gson();
                creditModel = gson.fromJson(result, CreditModel.class);
                if (creditModel != null) {
                    // Concatenating with an empty string turns a null code into the text "null"
                    // instead of throwing.
                    txtReferCode.setText("" + creditModel.getReferralCode());
                    // The total benefit is shown with the currency name in front and without extra
                    // formatting.
                    txtTotalBenefits.setText(activity.getString(R.string.currency_name) + " " + creditModel.getTotalBenefit());
                    // below line is to show the total amount earned by referral
                    txtReferAmountTitle.setText(String.format(activity.getString(R.string.referral_earning_total_value), "" + creditModel.getTotalBenefit()));
                    // Placeholder order: the receiver benefit first, then the sender benefit
                    // followed by a percent sign, both passed through the two-place formatter.
                    txtReferString.setText(String.format(activity.getString(R.string.driver_refer_pass_msg), CommonUtils.formatFigureToTwoPlaces(creditModel.getReceiverBenefit()), CommonUtils.formatFigureToTwoPlaces(creditModel.getSenderBenefit()) + "%"));
                }
            }
        }
    }

    private void creditApiCall() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, new ReferCreditApiResult());
        apiCallAsyncTask.setProgressBarMessage(activity.getString(R.string.please_wait));
        apiCallAsyncTask.setProgressBarVisible(true);
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class DriverReferralApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            // A null result is ignored, so the refresh indicator and paging state stay as they
            // were.
            if (result != null) {
                if (result.contains("<!DOCTYPE html><html><head>")) {
                    displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                } else {
                    // Ends the pull-to-refresh animation before parsing, whatever triggered the
                    // request.
                    lvReferralHistory.onRefreshComplete();
                    responseParser.setToShowErrorDailog(false);
                    DriverReferralListModel driverReferralListModel = responseParser.getDriverReferralListModel(result);
                    ArrayList<DriverReferralModel> driverReferralListsModelTemp = driverReferralListModel.getReferralList();
                    DriverReferralListModel totalBenefit =  driverReferralListModel;

                    // A missing list means no further pages, so scroll loading stops until a tab
                    // click or a refresh resets loadMore.
                    if (driverReferralListsModelTemp == null) {
                        loadMore = false;
                    } else {
                        // The empty-state text appears only when the very first page is empty; an
                        // empty later page keeps the rows already shown.
                        if (driverReferralListsModelTemp.size() == 0 && start == 0) {
                            hideViews(true);
                        } else {
                            hideViews(false);
                        }
                        // The total-benefit title is taken from the list response only on the
                        // first page, and it overwrites the value the credit callback set.
                        if (start == 0) {
                            txtReferAmountTitle.setText(String.format(activity.getString(R.string.referral_earning_total_value), "" +totalBenefit.getTotalBenefit()));
                        }

                        driverReferralListsModel.addAll(driverReferralListsModelTemp);
                        loadMore = true;
                        setAdapter();
                        // Positions the list after the append, using the new total size.
                        setListPosition(driverReferralListsModel.size());
                    }
                }
            }
        }
    }

    /**
     * After a scroll load, this selects the first row of the latest page: with 20 rows and a
     * length of 10, it selects row 10. After a refresh, it selects row 0.
     */
    public void setListPosition(int size) {
        if (isFromPullToRefresh) {
            lvReferralHistory.getRefreshableView().setSelection(0);
        } else {
            lvReferralHistory.getRefreshableView().setSelection(size - length);
        }
    }

    private class ReferralHistoryListScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Loads the next page when the last row is visible, loading is allowed, and the last
            // fetched page was full. For example, after a first page of 10 rows, start is 0 and 10
            // - 0 = 10 > 9, so start becomes 10 and the next page is requested. If that page
            // brings 4 rows, 14 - 10 = 4 is not above 9, and loading stops.
            if (firstVisibleItem + 1 + visibleItemCount > totalItemCount && driverReferralListsModel != null && loadMore == true && (driverReferralListsModel.size() - start) > (length - 1)) {
                listPosition = firstVisibleItem + 1;
                isFromPullToRefresh = false;
                // The new offset is the number of rows already held, so pages are appended without
                // overlap.
                start = driverReferralListsModel.size();
                getDriverReferralDetailsApi();
                // Set after the request is queued; the response sets it back to true once its rows
                // arrive.
                loadMore = false;
            }
        }
    }
}
