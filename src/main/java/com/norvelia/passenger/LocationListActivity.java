/*
 * Lists the user's favourite locations fetched from the server in pages and returns the tapped
 * entry to the caller as JSON. Each page is appended to one shared list that backs the adapter.
 * onCreate builds the views before the first request at offset 0. Scrolling near the bottom
 * requests the next page from the current list size, and the loadMore flag keeps paging to one
 * request at a time.
 */
package com.norvelia.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.adapter.FavouriteLocationsAdapter;
import com.norvelia.adapter.LocationListAdapter;
import com.norvelia.model.FavouriteLocationModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.ui.SwipeDetector;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class LocationListActivity extends AbstractFragmentActivity {

    private PullToRefreshListView lvLocationList;
    private Activity activity;
    private SwipeDetector mSwipeDetector;
    private TextView txtNoLocationMsg;
    private View view;
    /**
     * Shared by the scroll listener, the click listener and the result callback. Pages are only
     * ever appended, so positions of earlier rows stay stable.
     */
    private ArrayList<FavouriteLocationModel> favouriteLocationModels;
    /**
     * Offset sent with each request; it holds the list size at the moment the page was requested.
     */
    private int start = 0;
    private FavouriteLocationsAdapter favouriteLocationsAdapter;
    private String action;
    private boolean loadMore = true;
    private LocationListAdapter locationListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_list);
        activity = this;
        // initUI must run first, because it creates the list and adapter that the request callback
        // fills.
        initUI();
        favLocationsApiCall();
        if (getIntent().hasExtra("action")){
            action = getIntent().getStringExtra("action");
        }
        setStatusBar();
    }

    @Override
    public void initUI() {
        super.initUI();
        txtHeader.setText(getResources().getString(R.string.favorite_locations));
        ibtnRight.setVisibility(View.INVISIBLE);
        ibtnLocation.setVisibility(View.GONE);
        txtNotificationCount.setVisibility(View.INVISIBLE);
        lvLocationList = (PullToRefreshListView) findViewById(R.id.lv_locations);
        mSwipeDetector = new SwipeDetector(activity);
        txtNoLocationMsg = (TextView) findViewById(R.id.txt_msg);
        txtNoLocationMsg.setVisibility(View.GONE);
        favouriteLocationModels = new ArrayList<>();
        lvLocationList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last visible row is within one of the end; for example, first 5,
                // visible 6 and total 11 give 12 > 11.
                if (firstVisibleItem + 1 + visibleItemCount > totalItemCount && favouriteLocationModels != null){
                    // Pages only when at least ten items have arrived since the last offset.
                    // Example: start 0 with 10 items gives a next start of 10. loadMore is set
                    // false here and set true again when a page arrives, so one request runs at a time.
                    if (loadMore && (favouriteLocationModels.size() - start)>9){
                        start = favouriteLocationModels.size();
                        favLocationsApiCall();
                        loadMore = false;
                    }
                }
            }
        });

        lvLocationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The row position is reduced by one before indexing, so row 1 returns the first
                // model. The model is sent back as Gson JSON under LocationJson.
                String json = new Gson().toJson(favouriteLocationModels.get(position-1));
                intent.putExtra("LocationJson",json);
                setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
        setAdapter();
    }

    private void favLocationsApiCall() {
        // The request runs asynchronously, and its reply reaches favLocationsApiResult.
        ApiCallAsyncTask favRidesApiTask = AsyncTaskForRequest.getFavLocationsApiTask(activity,start,new favLocationsApiResult());
        favRidesApiTask.execute(favRidesApiTask);
    }

    private void setAdapter() {
        // A new adapter is made for each page, so the list is redrawn with everything loaded so
        // far.
        locationListAdapter = new LocationListAdapter(activity,favouriteLocationModels);
        lvLocationList.setAdapter(locationListAdapter);
    }

    private class favLocationsApiResult implements ApiCallAsyncTaskDelegate{

        @Override
        public void apiCallResult(String result) {
            // The result is added to the list, so a second page extends the first.
            ArrayList<FavouriteLocationModel> messageModels = responseParser.getFavLocationsList(result);
            if (messageModels != null && !messageModels.isEmpty()){
                txtNoLocationMsg.setVisibility(View.GONE);
                favouriteLocationModels.addAll(messageModels);
                setAdapter();
                loadMore = true;
            }else {
                // A null or empty page stops paging and shows the no-data message, even when
                // earlier pages are already listed.
                loadMore = false;
                txtNoLocationMsg.setVisibility(View.VISIBLE);
                txtNoLocationMsg.setText(R.string.no_data_available);
            }
        }
    }
}
