/*
 * Shows the passenger's saved favourite locations in a swipe-menu list and loads them from the
 * server a page at a time as the user scrolls to the end. Each row's swipe menu offers edit, which
 * opens an update dialog, and delete, which runs after a yes/no confirmation. A plain tap, or any
 * other menu index, hands the location to the booking screen as its destination. Network calls run
 * as async tasks whose delegate callbacks change the shared list and refresh the adapter, while
 * start and loadMore keep scrolling from asking for another page before the previous one has
 * arrived.
 */
package com.norvelia.fragment.passenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.FavoriteSwipeListView.SwipeMenu;
import com.norvelia.FavoriteSwipeListView.SwipeMenuCreator;
import com.norvelia.FavoriteSwipeListView.SwipeMenuItem;
import com.norvelia.FavoriteSwipeListView.SwipeMenuListView;
import com.norvelia.R;
import com.norvelia.adapter.FavouriteLocationsAdapter;
import com.norvelia.dialogs.TwoButtonActionDialog;
import com.norvelia.dialogs.UpdateLocationDialog;
import com.norvelia.model.AddLocationModel;
import com.norvelia.model.FavouriteLocationModel;
import com.norvelia.model.MessageModel;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragment;
import com.norvelia.ui.SwipeDetector;
import com.norvelia.utils.AppConstants;

import java.util.ArrayList;

public class FavouriteLocationsFragment extends AbstractFragment {
    private SwipeMenuListView lvLocationList;
    private Activity activity;
    private ArrayList<FavouriteLocationModel> favouriteLocationModels;
    private FavouriteLocationsAdapter favouriteLocationsAdapter;
    private SwipeDetector mSwipeDetector;
    private TwoButtonActionDialog twoButtonActionDialog;
    private TextView txtNoLocationMsg;
    /**
     * Row index waiting on the delete confirmation, kept here because the dialog's button
     * listeners take no row argument.
     */
    private int position;
    private View view;

    /**
     * Offset sent with each page request: 0 for the first page, then the list size at the moment
     * the next page was asked for.
     */
    private int start = 0;
    /**
     * Cleared once a page request is sent or an empty page arrives, and set again only when a
     * non-empty page is appended.
     */
    private boolean loadMore = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_fav_location, null);
        activity = getActivity();
        // initView must run before the first request, because the result callback writes to the
        // list and the no-data text that initView creates.
        initView(view);

        favLocationsApiCall();
        return view;
    }

    public void initView(View view) {
        // The header views used below (txtHeader, ibtnRefresh, ibtnRight) are inherited rather
        // than declared in this class.
        super.initUI(view);
        txtHeader.setText(getResources().getString(R.string.favorite_locations));
        lvLocationList = (SwipeMenuListView) view.findViewById(R.id.lv_fav_locations);
        ibtnRefresh.setVisibility(View.GONE);
        // The header's right button shows the favourite drivers in this screen's place.
        ibtnRight.setImageResource(R.drawable.star_yellow_icon);
        ibtnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new FavouriteDriverFragment()).commit();
            }
        });

        // The detector is installed as the list's touch listener so it records any swipe before
        // the item click fires, and ListItemSwipeListener reads it to tell a swipe from a tap.
        mSwipeDetector = new SwipeDetector(activity);
        lvLocationList.setOnTouchListener(mSwipeDetector);
        txtNoLocationMsg = (TextView) view.findViewById(R.id.txt_msg);
        txtNoLocationMsg.setVisibility(View.GONE);

        lvLocationList.setSwipeDirection(1);

        // create creator
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "update" item
                SwipeMenuItem editItem = new SwipeMenuItem(getActivity().getApplicationContext());

                editItem.setBackground(new ColorDrawable(Color.rgb(23, 138, 67)));
                // Each button is 100 dp wide, converted to pixels, so on a screen with density 2.0
                // it is 200 px.
                editItem.setWidth(dp2px(50 + 50));
                editItem.setImageResource(R.drawable.icon_edit);
                // Items are added edit first and delete second, which matches index 0 and index 1
                // in MenuItemClickListener's switch.
                menu.addMenuItem(editItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(255, 0, 0)));
                deleteItem.setWidth(dp2px(50 + 50));
                deleteItem.setImageResource(R.drawable.icon_trash);
                menu.addMenuItem(deleteItem);
            }
        };
        lvLocationList.setMenuCreator(creator);
        lvLocationList.setOnMenuItemClickListener(new MenuItemClickListener());
        lvLocationList.setOnItemClickListener(new ListItemSwipeListener());


        lvLocationList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Since first plus visible can't exceed total, this holds only when the last row
                // is on screen: with 10 rows, first 4 and 6 visible gives 11 > 10, but first 3 and
                // 6 visible gives 10, which is not greater.
                if (firstVisibleItem + 1 + visibleItemCount > totalItemCount) {
                    if (favouriteLocationModels != null) {
                        // A page that added more than 9 rows suggests more may follow. From start
                        // 0 with 10 rows, start becomes 10 and a request goes out. If that page
                        // brings 4 rows, 14 - 10 = 4 and paging stops.
                        if (loadMore && favouriteLocationModels.size() - start > 9) {
                            start = favouriteLocationModels.size();
                            favLocationsApiCall();
                            loadMore = false;
                        }
                    }
                }
            }
        });

        // The list is created before the adapter so the adapter and every callback share this one
        // instance.
        favouriteLocationModels = new ArrayList<>();
        setAdapter();
    }

    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Builds a fresh adapter over the shared list. It runs once at setup and again after each page
     * is appended.
     */
    private void setAdapter() {
        favouriteLocationsAdapter = new FavouriteLocationsAdapter(activity, favouriteLocationModels);
        lvLocationList.setAdapter(favouriteLocationsAdapter);
    }


    class MenuItemClickListener implements com.norvelia.FavoriteSwipeListView.SwipeMenuListView.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
            switch (index) {
                case 0:
                    if (activity != null) {
                        AddLocationModel addLocationModel = new AddLocationModel();
                        addLocationModel.setFavouriteAddress(favouriteLocationModels.get(position).getFavouriteAddress());
                        addLocationModel.setFavouriteLatitude(favouriteLocationModels.get(position).getFavouriteLatitude());
                        addLocationModel.setFavouriteLongitude(favouriteLocationModels.get(position).getFavouriteLongitude());
                        addLocationModel.setFavouriteLocationsId(favouriteLocationModels.get(position).getFavouriteLocationsId());
                        addLocationModel.setFavouritePlaceId("");

                        // The row position travels with the copied model so that updateLocation
                        // can later change the same row.
                        UpdateLocationDialog addUpdateLocationDialog = new UpdateLocationDialog(activity, "UPDATE", addLocationModel, position);
                        addUpdateLocationDialog.show();
                    }
                    break;
                case 1:
                    if (activity != null) {
                        showDeletefavouriteConfirmDialog(position);
                    }
                    break;
                default:
                    if (activity != null) {
                        bookFromFavourite(position);
                    }
                    break;
            }
            return false;
        }
    }

    private class ListItemSwipeListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A swipe seen by the swipe detector marks the row selected (right to left) or clears
            // it (left to right); a plain tap books from the favourite.
            if (mSwipeDetector.swipeDetected()) {
                if (mSwipeDetector.getAction().equals(SwipeDetector.Action.RL)) {
                    favouriteLocationModels.get(position).setSelected(true);
                    favouriteLocationsAdapter.notifyDataSetChanged();
                } else if (mSwipeDetector.getAction().equals(SwipeDetector.Action.LR)) {
                    favouriteLocationModels.get(position).setSelected(false);
                    favouriteLocationsAdapter.notifyDataSetChanged();
                }
            } else if (activity != null) {
                bookFromFavourite(position);
            }
        }
    }

    /**
     * The booking screen is a fragment of the menu activity, not an activity: it is shown there
     * and handed the favourite as the destination its place picker would return.
     */
    private void bookFromFavourite(int position) {
        FavouriteLocationModel favourite = favouriteLocationModels.get(position);
        Intent intent = new Intent();
        intent.putExtra(AppConstants.ADDRESS, favourite.getFavouriteAddress());
        intent.putExtra(AppConstants.LATITUDE, favourite.getFavouriteLatitude().doubleValue());
        intent.putExtra(AppConstants.LONGITUDE, favourite.getFavouriteLongitude().doubleValue());
        // The host activity must be PassengerMenuActivity, otherwise this cast throws.
        PassengerMenuActivity menu = (PassengerMenuActivity) activity;
        menu.loadBookACarFragment();
        // Running the pending transaction first makes the booking fragment the one found in
        // content_frame, and not this fragment.
        menu.getSupportFragmentManager().executePendingTransactions();
        menu.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .onActivityResult(AppConstants.RESULT_GET_DESTINATION, Activity.RESULT_OK, intent);
    }

    private void showDeletefavouriteConfirmDialog(final int recordPosition) {
        // Only one delete can be pending at a time, and the dialog is non-cancelable so it closes
        // only through yes or no.
        position = recordPosition;
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.yes),
                getString(R.string.no), getString(R.string.confirm_delete_location_msg), new OkDialogListener(), new CancelDialogListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    private void dismissTwoButtonDialog() {
        // Guards against a dialog that was never created or is already closed.
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
            twoButtonActionDialog.dismiss();
        }
    }

    private class OkDialogListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismissTwoButtonDialog();
            // Uses the row saved when the dialog opened and passes that index on, so the delete
            // callback removes the same position.
            deleteLocationsApiCall(favouriteLocationModels.get(position), position);
        }
    }

    private class CancelDialogListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismissTwoButtonDialog();
        }
    }

    /**
     * ================Api call and response parsing of api====================
     */

    private void favLocationsApiCall() {
        // start selects the page. The result is appended in favLocationsApiResult.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getFavLocationsApiTask(activity, start, new favLocationsApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class favLocationsApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String jsonResponse) {
            ArrayList<FavouriteLocationModel> messageModels = responseParser.getFavLocationsList(jsonResponse);

            // A null or empty page shows the no-data text and leaves loadMore false, so scrolling
            // asks for nothing more.
            if (messageModels != null && !messageModels.isEmpty()) {
                txtNoLocationMsg.setVisibility(View.GONE);
                favouriteLocationModels.addAll(messageModels);
                // The adapter is rebuilt over the whole, now longer list.
                setAdapter();
                loadMore = true;
            } else {
                txtNoLocationMsg.setVisibility(View.VISIBLE);
                txtNoLocationMsg.setText(R.string.no_data_available);
                loadMore = false;
            }
        }
    }

    /**
     * Public entry for the edit flow. The position must be the list index of the row being edited.
     */
    public void updateLocation(AddLocationModel favouriteLocationModel, int position) {
        updateLocationApiCall(favouriteLocationModel, position);
    }

    private void updateLocationApiCall(AddLocationModel addLocationModel, int position) {
        // The nickname is captured now so the callback can apply it to the row without reading the
        // model again.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.updateLocationsApiTask(activity, addLocationModel, new updateLocationsApiResult(position, addLocationModel.getFavouriteNickname()));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class updateLocationsApiResult implements ApiCallAsyncTaskDelegate {
        int position;
        String nickName;

        updateLocationsApiResult(int position, String nickname) {
            this.position = position;
            this.nickName = nickname;
        }

        @Override
        public void apiCallResult(String jsonResponse) {
            MessageModel messageModel = responseParser.getSuccessModel(jsonResponse);
            // A non-null parsed model is treated as success, and the first server message is
            // shown.
            if (messageModel != null) {
                Toast.makeText(activity, messageModel.getMessages()[0], Toast.LENGTH_LONG).show();
                // Only the nickname is changed in the local list. The address and coordinates of
                // the row stay as loaded.
                favouriteLocationModels.get(position).setFavouriteNickname(nickName);
                favouriteLocationsAdapter.notifyDataSetChanged();
            }
        }
    }

    private void deleteLocationsApiCall(FavouriteLocationModel addLocationModel, int position) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, addLocationModel.getFavouriteLocationsId(), new deleteLocationsApiResult(position));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
        int position;

        deleteLocationsApiResult(int position) {
            this.position = position;
        }

        @Override
        public void apiCallResult(String jsonResponse) {
            MessageModel messageModel = responseParser.getSuccessModel(jsonResponse);
            if (messageModel != null) {
                Toast.makeText(activity, messageModel.getMessages()[0], Toast.LENGTH_LONG).show();
                // Removes by index, using the position saved when the delete was confirmed.
                favouriteLocationModels.remove(position);
                // Deleting the last row brings back the no-data text.
                if (favouriteLocationModels.isEmpty()) {
                    txtNoLocationMsg.setVisibility(View.VISIBLE);
                    txtNoLocationMsg.setText(getString(R.string.no_data_available));
                }
                favouriteLocationsAdapter.notifyDataSetChanged();
            }
        }
    }
}
