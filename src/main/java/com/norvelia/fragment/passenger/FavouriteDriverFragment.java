/*
 * Lists the passenger's favourite drivers, fetched when the view is created and shown through
 * FavouriteDriverAdapter. Swiping a row reveals a delete item that calls the unmark-favourite API,
 * and on a SUCCESS reply that row is removed from the local list by index. A broadcast receiver
 * registered in initView and unregistered in onDestroyView reloads the list when a
 * "DRIVER_DELETE_BROADCAST" carries the value "No Driver". Item clicks that follow a detected
 * swipe set or clear the row's selected flag. favouriteDriverModels is shared by the adapter, the
 * menu and the click handlers, and only a non-empty fetch replaces it.
 */
package com.norvelia.fragment.passenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norvelia.FavoriteSwipeListView.SwipeMenu;
import com.norvelia.FavoriteSwipeListView.SwipeMenuCreator;
import com.norvelia.FavoriteSwipeListView.SwipeMenuItem;
import com.norvelia.FavoriteSwipeListView.SwipeMenuListView;
import com.norvelia.R;
import com.norvelia.adapter.BookingHistoryListAdapter;
import com.norvelia.adapter.FavouriteDriverAdapter;
import com.norvelia.model.FavouriteDriverModel;
import com.norvelia.model.MessageModel;
import com.norvelia.model.TourDetailModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragment;
import com.norvelia.ui.SwipeDetector;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class FavouriteDriverFragment extends AbstractFragment {


    private Activity activity;
    /**
     * Null until a fetch returns at least one driver; the menu and click handlers index into it by
     * row position.
     */
    private ArrayList<FavouriteDriverModel> favouriteDriverModels;
    private BookingHistoryListAdapter passengerBookingHistoryAdapter;
    private List<TourDetailModel> passengerBookingHistoryList;
    private TextView txtMessage;
    private SwipeMenuListView lvDriverList;
    private FavouriteDriverAdapter favouriteDriverAdapter;
    /**
     * Asked on each item click whether a swipe happened and in which direction.
     */
    private SwipeDetector mSwipeDetector;
    private TextView txtNoDriverMsg;
    private TextView txtNoDriverMsg1;
    /**
     * Kept so onDestroyView can unregister the same instance that initView registered.
     */
    private MessageBroadcastReciever messageReciever;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fav_driver, null);
        activity = getActivity();
        initView(view);
        setHeaderTypeface();
        favDriverListApi();
       return view;
    }

    @Override
    public void onDestroyView() {
        if (messageReciever != null) {
            // Pairs with registerReceiver in initView; setting the field to null makes a repeated
            // call skip the unregister.
            activity.unregisterReceiver(messageReciever);
            messageReciever = null;
        }
        super.onDestroyView();
    }

    public void initView(View view){
        super.initUI(view);
        txtHeader.setText(getResources().getString(R.string.fav_driver));
        lvDriverList = (SwipeMenuListView) view.findViewById(R.id.lv_fav_driver);
        ibtnRefresh.setVisibility(View.GONE);
        mSwipeDetector = new SwipeDetector(activity);

        txtNoDriverMsg = (TextView)view.findViewById(R.id.txt_no_data);
        txtNoDriverMsg1 = (TextView)view.findViewById(R.id.txt_no_data_1);
        // Both no-data messages stay hidden until the fetch result decides whether to show them.
        txtNoDriverMsg.setVisibility(View.GONE);
        txtNoDriverMsg1.setVisibility(View.GONE);

        lvDriverList.setOnItemClickListener(new ListItemSwipeListener());
        messageReciever = new MessageBroadcastReciever();
        IntentFilter messageFilter = new IntentFilter("DRIVER_DELETE_BROADCAST");
        // Registered on the activity, so the receiver stays active until onDestroyView removes it.
        activity.registerReceiver(messageReciever, messageFilter);



        lvDriverList.setSwipeDirection(1);
        // create context menu
        SwipeMenuCreator creator =new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xC6, 0x05, 0x15)));
                deleteItem.setWidth(dp2px(100));
                deleteItem.setIcon(R.drawable.icon_trash);
                menu.addMenuItem(deleteItem);
            }
        };

        lvDriverList.setMenuCreator(creator);
        lvDriverList.setOnMenuItemClickListener(new MenuItemClickListener());
    }

    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }


    class MenuItemClickListener implements SwipeMenuListView.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            switch (index) {
                case 0:
                    if (activity != null) {
                            // position indexes favouriteDriverModels, which relies on the adapter
                            // showing that same list.
                            FavouriteDriverModel favouriteDriverModelItem = favouriteDriverModels.get(position);
                            unmarkFavCall(favouriteDriverModelItem.getDriverId(), position);
                        }
                    break;

            }
            return false;
        }
    }


    private void unmarkFavCall(String driverId, int position) {
        // The index is handed to the result delegate so the success path removes the row that was
        // swiped.
        final int selectedPosition = position;
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.unmarkDriverFavApiTask(activity, driverId, new UnMarkFavApiResult(selectedPosition));
        apiCallAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.wait));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private void setAdapter() {
        // A new adapter is built on each successful fetch, and the list it holds is the one later
        // mutated on unmark.
        favouriteDriverAdapter = new FavouriteDriverAdapter(activity, favouriteDriverModels);
        lvDriverList.setAdapter(favouriteDriverAdapter);
    }

    private void favDriverListApi(){
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getFavDriverApiTask(activity, new FavDriverApiResult());
        apiCallAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.wait));
        apiCallAsyncTask.execute(apiCallAsyncTask);

    }

    public class MessageBroadcastReciever extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundleData = intent.getExtras();

            // Reloads only when the "value" extra equals "No Driver", ignoring case; other
            // broadcasts on this action are ignored.
            if((bundleData != null)&&(bundleData.containsKey("value"))&&(bundleData.get("value").toString() != null)&&(bundleData.get("value").toString().equalsIgnoreCase("No Driver")))
            {
                favDriverListApi();
            }
        }
    }

    private class FavDriverApiResult implements ApiCallAsyncTaskDelegate{

        @Override
        public void apiCallResult(String apiCallResult) {

            // responseParser comes from AbstractFragment and turns the response into driver
            // models.
            ArrayList<FavouriteDriverModel> messageModels = responseParser.getDriverList(apiCallResult);

            // A null or empty result shows both no-data messages but leaves any earlier list and
            // adapter in place.
            if((messageModels != null)&&(!messageModels.isEmpty())) {
                txtNoDriverMsg.setVisibility(View.GONE);
                txtNoDriverMsg1.setVisibility(View.GONE);
                favouriteDriverModels = messageModels;
                setAdapter();
            }
            else {
                txtNoDriverMsg.setVisibility(View.VISIBLE);
                txtNoDriverMsg1.setVisibility(View.VISIBLE);
            }
        }
    }
    private class UnMarkFavApiResult implements ApiCallAsyncTaskDelegate {
        int selectedPosition;
        UnMarkFavApiResult(int selectedPos){
            selectedPosition = selectedPos;
        }
        @Override
        public void apiCallResult(String apiCallResult) {
            /**
             * Its is a model for gson use to handle response coming as a message string.
             */
            Gson gson = new Gson();
            MessageModel messageModel = gson.fromJson(apiCallResult, MessageModel.class);
            if(messageModel!=null){
                // Only a SUCCESS type, in any case, removes the row locally; other replies change
                // nothing on screen.
                if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    favouriteDriverModels.remove(selectedPosition);
                    favouriteDriverAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class ListItemSwipeListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks without a detected swipe are ignored; a right-to-left swipe marks the row
            // selected and a left-to-right swipe clears it, then the adapter redraws.
            if (mSwipeDetector.swipeDetected()) {
                if (mSwipeDetector.getAction().equals(SwipeDetector.Action.RL)) {
                    FavouriteDriverModel selectedFav = favouriteDriverModels.get(position);
                    selectedFav.setSelected(true);
                    favouriteDriverAdapter.notifyDataSetChanged();
                } else if (mSwipeDetector.getAction().equals(SwipeDetector.Action.LR)) {
                    FavouriteDriverModel selectedFav = favouriteDriverModels.get(position);
                    selectedFav.setSelected(false);
                    favouriteDriverAdapter.notifyDataSetChanged();
                }
            }
        }
    }


}
