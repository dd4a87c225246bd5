/*
 * Loads and lists dashboard summary rows for one period type (day, week or month) and one year, a
 * page at a time. The three period buttons set the shared query state (summaryType,
 * summaryTitleDateFormat, selectedYear), reset paging and request the first page. Changing the
 * year replays the click of the button for the current summaryType. Each reply is appended to
 * dashboardSummaryListModel and the adapter is rebuilt. The scroll listener requests the next
 * page, with start set to the list size, whenever the last page filled ten rows. start, loadMore
 * and listPosition are shared between the scroll listener, the reply handler and resetSummaryList.
 */
package com.norvelia.fragment.driver;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.adapter.DashboardSummaryAdapter;
import com.norvelia.model.DashboardModel;
import com.norvelia.model.DashboardSummaryModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragment;
import com.norvelia.utils.AppConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class DashboardSummaryFragment extends AbstractFragment {

    private Activity activity;
    private View viewDaily, viewWeekly, viewMonthly, view;
    private Button btnDaily, btnWeekly, btnMonthly;
    private ListView lvSummary;
    private TextView txtNoData;
    private DashboardSummaryAdapter dashboardSummaryAdapter;
    private ArrayList<DashboardSummaryModel> dashboardSummaryListModel;
    /**
     * Offset of the page being requested; 0 means the first page, and later pages use the list
     * size at the time of the request.
     */
    private int start = 0;
    /**
     * Cleared when a page request starts from scrolling or when the reply has no list, and set
     * again after each page is appended; it blocks repeat requests while one is pending.
     */
    private boolean loadMore = true;
    /**
     * Row the list jumps to after the adapter is rebuilt, so appending a page keeps the reader
     * near where they were.
     */
    private int listPosition = 0;
    /**
     * Page size sent to the server; the scroll check's "> 9" assumes pages of ten.
     */
    private int length = 10;
    private String summaryTitleDateFormat, selectedYear, summaryType;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.fragment_summary_dashboard, null);

        activity = getActivity();
        dashboardSummaryListModel = new ArrayList<>();
        // Default period, so the first year-selection event loads the weekly summary.
        summaryType = "WEEK";

        // initView must run first, because it calls initUI, which supplies spnYear and the header
        // widgets used by the next two calls.
        initView(view);

        setSpinnerYearAdapter();

        setListeners();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void initView(View view) {
        super.initUI(view);
        btnDaily = (Button) view.findViewById(R.id.btn_daily);
        btnWeekly = (Button) view.findViewById(R.id.btn_weekly);
        btnMonthly = (Button) view.findViewById(R.id.btn_monthly);
        lvSummary = (ListView) view.findViewById(R.id.lv_summary);
        txtNoData = (TextView) view.findViewById(R.id.txt_no_data);

        viewDaily = view.findViewById(R.id.view_daily);
        viewMonthly = view.findViewById(R.id.view_monthly);
        viewWeekly = view.findViewById(R.id.view_weekly);

        // txtHeader, ibtnRight, ibtnRefresh and spnYear are not declared here; they are inherited
        // and filled in by initUI.
        txtHeader.setText(getResources().getString(R.string.menu_dashboard));
        ibtnRight.setVisibility(View.GONE);
        ibtnRefresh.setVisibility(View.GONE);
        spnYear.setVisibility(View.VISIBLE);
    }

    private void setListeners() {
        lvSummary.setOnScrollListener(new SummaryListScrollListener());
        btnDaily.setOnClickListener(new ButtonDailySummaryClick());
        btnWeekly.setOnClickListener(new ButtonWeeklySummaryClick());
        btnMonthly.setOnClickListener(new ButtonMonthlySummaryClick());
        spnYear.setOnItemSelectedListener(new SelectionYearOnClickListener());
    }

    /**
     * Fills the year spinner with every year from AppConstants.STARTING_YEAR through the current
     * year, newest first. For example, if STARTING_YEAR is three years back the spinner holds four
     * entries, and index 0, which is selected, is the current year.
     */
    private void setSpinnerYearAdapter() {
        ArrayList<String> years = new ArrayList<>();

        int thisYear, i;

        thisYear = Calendar.getInstance().get(Calendar.YEAR);

        for (i = AppConstants.STARTING_YEAR; i <= thisYear; i++) {
            years.add(Integer.toString(i));
        }

        Collections.reverse(years);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_dropdown_item, years);

        spnYear.setAdapter(adapter);

        spnYear.setSelection(0);

        // sets the height of spinner drop window in pixels
        setSpinnerYearHeight();
    }

    public class SelectionYearOnClickListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // The comparison trims and ignores case, and an unmatched summaryType loads nothing;
            // performClick reruns the button handler, so it rereads the new year and reloads from
            // the first page.
            if (summaryType.trim().equalsIgnoreCase("DAY")) {
                btnDaily.performClick();
            } else if (summaryType.trim().equalsIgnoreCase("WEEK")) {
                btnWeekly.performClick();
            } else if (summaryType.trim().equalsIgnoreCase("MONTH")) {
                btnMonthly.performClick();
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Passing true also clears the list and paging state, so a later scroll cannot page on from
     * stale rows.
     */
    private void hideViews(boolean isHide) {
        if (isHide) {
            resetSummaryList();
            txtNoData.setVisibility(View.VISIBLE);
            lvSummary.setVisibility(View.GONE);
        } else {
            txtNoData.setVisibility(View.GONE);
            lvSummary.setVisibility(View.VISIBLE);
        }
    }

    private void getDashboardSummaryDetailsApi() {
        // selectedYear stays null until a period button has run, so every request here follows a
        // button click.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDashboardSummaryApiTask(start, length, summaryType, selectedYear, activity, new DashboardSummaryApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class DashboardSummaryApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String response) {

            if (response != null) {

                // An HTML page in place of data is treated as a server error: only a toast is
                // shown, and the list and loadMore are left unchanged.
                if (response.contains("<!DOCTYPE html><html><head>")) {
                    displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
                } else {

                    DashboardModel dashboardModelList = responseParser.getDriverDashboardModel(response);

                    ArrayList<DashboardSummaryModel> tempModels = dashboardModelList.getDashboardSummary();

                    // A missing list ends paging, because loadMore stays false until a button
                    // resets it.
                    if (tempModels == null) {
                        loadMore = false;
                    } else {

                        // Only an empty first page shows the no-data text. An empty later page
                        // leaves the rows visible and sets loadMore back to true, but size minus
                        // start is then 0, so scrolling requests nothing more.
                        if ((tempModels.size() == 0) && (start == 0)) {
                            hideViews(true);
                        } else {
                            hideViews(false);
                        }
                        dashboardSummaryListModel.addAll(tempModels);
                        loadMore = true;
                        setAdapter();
                    }
                }
            }
        }
    }

    private void setAdapter() {
        // A new adapter is built over the whole list after every page, and the current date format
        // is passed so row titles match the selected period.
        dashboardSummaryAdapter = new DashboardSummaryAdapter(activity, dashboardSummaryListModel, summaryTitleDateFormat);
        lvSummary.setAdapter(dashboardSummaryAdapter);
        lvSummary.setSelection(listPosition);
    }

    private class SummaryListScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // True once the last row is in view. For example, with firstVisibleItem 5,
            // visibleItemCount 5 and totalItemCount 10, 11 > 10 holds. A next page is requested
            // only if more than nine rows came since start. With 10 rows and start 0, start
            // becomes 10; if that page brings 4 rows, 14 - 10 = 4, so paging stops.
            if ((firstVisibleItem + 1) + visibleItemCount > totalItemCount && dashboardSummaryListModel != null) {
                if (loadMore) {
                    if ((dashboardSummaryListModel.size() - start) > 9) {
                        listPosition = firstVisibleItem + 1;
                        start = dashboardSummaryListModel.size();
                        getDashboardSummaryDetailsApi();
                        // Set after the request starts so that further scroll events do nothing
                        // until the reply sets it again.
                        loadMore = false;
                    }
                }
            }
        }
    }

    private void resetSummaryList() {
        start = 0;
        loadMore = true;
        listPosition = 0;
        if (dashboardSummaryListModel != null) {
            dashboardSummaryListModel.clear();
        }
    }

    /**
     * Only the first true flag is applied: its underline view is shown and its button is tinted,
     * while the other two are hidden and greyed.
     */
    private void highlightSummaryButton(boolean isDaily, boolean isWeekly, boolean isMonthly) {
        if (isDaily) {
            viewDaily.setVisibility(View.VISIBLE);
            viewWeekly.setVisibility(View.GONE);
            viewMonthly.setVisibility(View.GONE);
            btnDaily.setTextColor(getResources().getColor(R.color.color_booking_invoice));
            btnWeekly.setTextColor(getResources().getColor(R.color.text_grey));
            btnMonthly.setTextColor(getResources().getColor(R.color.text_grey));
        } else if (isWeekly) {
            viewDaily.setVisibility(View.GONE);
            viewWeekly.setVisibility(View.VISIBLE);
            viewMonthly.setVisibility(View.GONE);
            btnDaily.setTextColor(getResources().getColor(R.color.text_grey));
            btnWeekly.setTextColor(getResources().getColor(R.color.color_booking_invoice));
            btnMonthly.setTextColor(getResources().getColor(R.color.text_grey));
        } else if (isMonthly) {
            viewDaily.setVisibility(View.GONE);
            viewWeekly.setVisibility(View.GONE);
            viewMonthly.setVisibility(View.VISIBLE);
            btnDaily.setTextColor(getResources().getColor(R.color.text_grey));
            btnWeekly.setTextColor(getResources().getColor(R.color.text_grey));
            btnMonthly.setTextColor(getResources().getColor(R.color.color_booking_invoice));
        }
    }

    private class ButtonDailySummaryClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            summaryType = "DAY";
            // Row title format for this period, handed to the adapter in setAdapter.
            summaryTitleDateFormat = "MMMM d, yyyy ";
            selectedYear = spnYear.getSelectedItem().toString();

            // Highlight daily Summary
            highlightSummaryButton(true, false, false);
            // The reset must come before the request so that it is sent with start 0 and the reply
            // replaces the old rows instead of adding to them.
            resetSummaryList();
            getDashboardSummaryDetailsApi();

        }
    }

    private class ButtonWeeklySummaryClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            summaryType = "WEEK";
            summaryTitleDateFormat = "MMMM dst, yyyy ";
            selectedYear = spnYear.getSelectedItem().toString();
            // Highlight weekly summary

            highlightSummaryButton(false, true, false);
            resetSummaryList();
            getDashboardSummaryDetailsApi();
        }
    }

    private class ButtonMonthlySummaryClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            summaryType = "MONTH";
            summaryTitleDateFormat = "MMMM, yyyy ";
            selectedYear = spnYear.getSelectedItem().toString();
            // Highlght Monthly summary
            highlightSummaryButton(false, false, true);
            resetSummaryList();
            getDashboardSummaryDetailsApi();
        }
    }

    /**
     * Uses reflection to read Spinner's private mPopup field, then sets its height to 500 pixels
     * when it is a ListPopupWindow. If the field is absent, is not a ListPopupWindow or is
     * inaccessible, the exception is caught and the spinner keeps its default height.
     */
    public void setSpinnerYearHeight() {
        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            // Get private mPopup member variable and try cast to ListPopupWindow
            ListPopupWindow popupWindow = (ListPopupWindow)
                    popup.get(spnYear);

            // Set popupWindow height to 500px
            popupWindow.setHeight(500);
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // silently fail...
        }
    }
}
