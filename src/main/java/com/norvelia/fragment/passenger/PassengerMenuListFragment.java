/*
 * Builds the navigation drawer menu for the passenger side: a header with the user's name, photo
 * and credit balance above a list of nine fixed menu entries. Header data comes from JSON and the
 * balance cached by AppPreferenceManager, and a broadcast receiver refreshes the name and photo
 * whenever the profile-update action is sent. A tapped row goes through setMenuItem, which reports
 * the position to the MenuSelectedListener and moves the highlight in the MenuListAdapter. The
 * adapter only exists after onCreateView has run, so setMenuItem, setNotificationCount and
 * setTitle rely on the view having been created first.
 */
package com.norvelia.fragment.passenger;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.adapter.MenuListAdapter;
import com.norvelia.listeners.MenuSelectedListener;
import com.norvelia.model.MenuItem;
import com.norvelia.model.UserModel;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.ui.AbstractFragment;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * The listener and the first highlighted position arrive through a constructor with arguments
 * rather than a Bundle, which is what this lint suppression covers.
 */
@SuppressLint("ValidFragment")
public class PassengerMenuListFragment extends AbstractFragment {

    private ListView lvMenu;
    private TextView txtUserName;
    private ImageView imgProfilePic;
    private UserProfieUpdateBroadcastReceiver userProfieUpdateBroadcastReceiver;
    private ArrayList<MenuItem> menuList;
    private MenuListAdapter menuListAdapter;
    /**
     * Position of the highlighted row, counted in the order the entries are added in onCreateView
     * (0 is book car, 8 is settings).
     */
    private int selectedItem;
    private MenuSelectedListener menuSelectedListener;
    /**
     * Row index at which the adapter shows the notification badge, handed to the adapter in
     * setMenuList.
     */
    private int notificationCountPosition = AppConstants.NOTIFICATION_COUNT_POSITION;
    private TextView txtCurrentBalance;
    public PassengerMenuListFragment(MenuSelectedListener menuSelectedListener,int selectedItem){
        this.menuSelectedListener = menuSelectedListener;
        this.selectedItem = selectedItem;
    }
    private NumberFormat numberFormat;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The receiver is registered before the header views are looked up, and it is unregistered
        // only in onDestroy.
        View view = inflater.inflate(R.layout.fragment_list, null);
        registerBroadCastReceivers();
        lvMenu = (ListView) view.findViewById(R.id.lv_menu);
        txtUserName = (TextView) view.findViewById(R.id.tv_user_name);
        txtCurrentBalance= (TextView) view.findViewById(R.id.txt_credits);
        imgProfilePic = (ImageView) view.findViewById(R.id.iv_user_image);
        // Fills name and photo from the stored user JSON before the menu rows are built.
        setProfileData();
        // Entries are added in a fixed order, and their list index is the position passed to
        // MenuSelectedListener, so reordering these blocks changes which position each screen
        // receives.
        menuList = new ArrayList<>();
        MenuItem menuBook = new MenuItem();
        menuBook.setIcon(R.drawable.img_book_car);
        menuBook.setIconSelected(R.drawable.img_book_car_selected);
        menuBook.setItemTitle(getActivity().getResources().getString(R.string.menu_book_car));
        menuList.add(menuBook);
        MenuItem menuBookings = new MenuItem();
        menuBookings.setIcon(R.drawable.img_car_bookings);
        menuBookings.setIconSelected(R.drawable.img_car_bookings_selected);
        menuBookings.setItemTitle(getActivity().getResources().getString(R.string.menu_bookings));
        menuList.add(menuBookings);
        MenuItem advBooking= new MenuItem();
        advBooking.setIcon(R.drawable.advance_booking_icon);
        advBooking.setIconSelected(R.drawable.advance_booking_icon_selected);
        advBooking.setItemTitle(getActivity().getString(R.string.my_advance_booking));
        menuList.add(advBooking);
        MenuItem favouriteLocation= new MenuItem();
        favouriteLocation.setIcon(R.drawable.icon_menu_fav_location);
        favouriteLocation.setIconSelected(R.drawable.icon_menu_fav_location_selected);
        favouriteLocation.setItemTitle(getActivity().getResources().getString(R.string.favourite_location));
        menuList.add(favouriteLocation);

        MenuItem menuReferFriends = new MenuItem();
        menuReferFriends.setIcon(R.drawable.img_menu_fare_calculator);
        menuReferFriends.setIconSelected(R.drawable.img_menu_fare_calculator_selected);
        menuReferFriends.setItemTitle(getActivity().getResources().getString(R.string.menu_fare_estimate));
        menuList.add(menuReferFriends);

        MenuItem emergencyMenu = new MenuItem();
        emergencyMenu.setIcon(R.drawable.img_emergency_icon);
        emergencyMenu.setIconSelected(R.drawable.img_emergency_icon_selected);
        emergencyMenu.setItemTitle(getActivity().getResources().getString(R.string.menu_emergency));
        menuList.add(emergencyMenu);

        MenuItem menuRefer = new MenuItem();
        menuRefer.setIcon(R.drawable.img_refer);
        menuRefer.setIconSelected(R.drawable.img_refer_selected);
        menuRefer.setItemTitle(getActivity().getResources().getString(R.string.menu_refer_friends));
        menuList.add(menuRefer);
        MenuItem menuNotification = new MenuItem();
        menuNotification.setIcon(R.drawable.img_notifications);
        menuNotification.setIconSelected(R.drawable.img_notificstions_selected);
        menuNotification.setItemTitle(getActivity().getResources().getString(R.string.menu_notifications));
        menuList.add(menuNotification);
        MenuItem menuSettings = new MenuItem();
        menuSettings.setIcon(R.drawable.img_settings);
        menuSettings.setIconSelected(R.drawable.img_settings_selected);
        menuSettings.setItemTitle(getActivity().getResources().getString(R.string.menu_settings));
        menuList.add(menuSettings);
        // Shows the cached balance as-is here; a negative value only gets its sign moved in front
        // of the currency when updateMenuCredit runs.
        txtCurrentBalance.setText(getActivity().getString(R.string.available_credits)+" "+getActivity().getResources().getString(R.string.currency_name)+" "+new AppPreferenceManager(getActivity()).getCreditBalance());

        txtCurrentBalance.setVisibility(View.VISIBLE);
        setMenuList();
        Logger.debug("Menu Fragment on create view");
        return view;
    }



    /**
     * Must run after menuList is complete, because the adapter is built on that list and later
     * calls mutate it and notify the adapter.
     */
    private void setMenuList() {
        menuListAdapter = new MenuListAdapter(getActivity(), menuList);
        menuListAdapter.setSelectedItem(selectedItem);
        menuListAdapter.setNotificationCountPosition(notificationCountPosition);
        lvMenu.setAdapter(menuListAdapter);
        lvMenu.setOnItemClickListener(new MenuItemClickListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    /**
     * Selects the menu item and notifies the listener
     *
     * @param menuItem the menu item position
     */
    public void setMenuItem(int menuItem) {
        // Updates the field first so the adapter is given the new position, then the listener is
        // told before the list redraws.
        selectedItem = menuItem;
        menuSelectedListener.onMenuSelected(menuItem);
        menuListAdapter.setSelectedItem(selectedItem);
        menuListAdapter.notifyDataSetChanged();
    }

    /**
     * Passes the badge number to the adapter, which draws it at notificationCountPosition.
     */
    public void setNotificationCount(int badgeCount) {
        menuListAdapter.setNotificationCount(badgeCount);
        menuListAdapter.notifyDataSetChanged();
    }

    /**
     * Renames an entry in place; position must be 0 to 8, since ArrayList.get throws outside the
     * list.
     */
    public void setTitle(int position, String title) {
        menuList.get(position).setItemTitle(title);
        menuListAdapter.notifyDataSetChanged();
    }

    public String getTitle(int position) {

        // The null checks cover an unbuilt list or a null entry, but an out-of-range position
        // still throws from get.
        if (menuList != null && menuList.get(position) != null) {

            return menuList.get(position).getItemTitle();
        } else {
            return null;
        }
    }

    private class MenuItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            setMenuItem(position);
        }
    }
    /**
     * Re-reads the balance from preferences each time, so callers store the new value before
     * calling this.
     */
    public void updateMenuCredit()
    {
        Log.d("CreditsCall","Update credit called : credits --> "+new AppPreferenceManager(getActivity()).getCreditBalance());
        String credit=new AppPreferenceManager(getActivity()).getCreditBalance();
        txtCurrentBalance.setText(getActivity().getString(R.string.available_credits)+" "+getActivity().getResources().getString(R.string.currency_name)+" "+credit);
        // Moves a minus sign ahead of the currency: a stored "-25" is shown as the credits label,
        // then "-", the currency name and "25", instead of currency then "-25".
        if (credit.contains("-"))
        {
            credit=credit.replace("-","");
            txtCurrentBalance.setText(getActivity().getString(R.string.available_credits)+" -"+getActivity().getResources().getString(R.string.currency_name)+" "+credit);
        }
    }
    /**
     * Listens for an app-specific action string; any broadcast with that action re-reads the
     * stored profile.
     */
    private void registerBroadCastReceivers() {
        userProfieUpdateBroadcastReceiver = new UserProfieUpdateBroadcastReceiver();
        IntentFilter userProfieUpdateIntentFilter = new IntentFilter("com.example.passengers.UserProfieUpdateBroadcastReceiver");
        getActivity().registerReceiver(userProfieUpdateBroadcastReceiver, userProfieUpdateIntentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceivers();
    }

    private void unregisterBroadcastReceivers() {
        // Undoes the registration made in onCreateView through the same activity.
        getActivity().unregisterReceiver(userProfieUpdateBroadcastReceiver);
    }

    private class UserProfieUpdateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            setProfileData();
        }
    }
    /**
     * imageURL is a server-relative path that is appended to the server base IP and project name
     * to form the full address.
     */
    private void loadProfileImage(String imageURL) {
        String photoUrl = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + imageURL;
        if (!TextUtils.isEmpty(imageURL)) {
            // Picasso scales the image to the view, shows the loading animation meanwhile and
            // falls back to the default profile picture if the load fails.
            Picasso.with(getActivity())
                    .load(photoUrl)
                    .fit()
                    .error(R.drawable.img_profile_pic)
                    .placeholder(R.drawable.progress_animation)
                    .into(imgProfilePic);
        }
    }

    public void setProfileData() {
        // Parses the stored user JSON on every call, so a profile broadcast picks up whatever was
        // saved most recently.
        UserModel userModel = new Gson().fromJson(appPreferenceManager.getUserData(), UserModel.class);
        // An empty full name falls back to the app name as the header title.
        if (TextUtils.isEmpty(userModel.getFullName())) {
            txtUserName.setText(getString(R.string.app_name));
        } else {
            txtUserName.setText(userModel.getFullName());

        }
        if (!TextUtils.isEmpty(userModel.getPhotoUrl())) {
            loadProfileImage(userModel.getPhotoUrl());
        } else {
            imgProfilePic.setImageResource(R.drawable.img_profile_pic);
        }
    }

}
