/*
 * Builds the driver's side menu: a header showing the signed-in user's name and photo, read from
 * stored JSON user data, and a list of eight fixed menu entries shown through MenuListAdapter. A
 * tap on a row goes through MenuItemClickListener to setMenuItem. That method records the
 * position, reports it to the MenuSelectedListener given at construction and redraws the adapter's
 * highlight. setMenuItem and setNotificationCount both use the adapter created in onCreateView, so
 * the view must exist before either is called.
 */
package com.norvelia.fragment.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.norvelia.utils.Logger;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The listener and initial selection arrive through a constructor instead of an arguments Bundle,
 * which is why the lint check on fragment constructors is suppressed.
 */
@SuppressLint("ValidFragment")
public class DriverMenuListFragment extends AbstractFragment {
	private ArrayList<MenuItem> menuList;
	private ListView lvMenu;
	
	private ImageView userImage;

	private TextView txtUserName,
			txtCurrentBalance;

	private MenuListAdapter menuListAdapter;
	private MenuSelectedListener menuSelectedListener;
	private Activity activity;
	/**
	 * Position most recently chosen; seeded by the constructor and overwritten on each call to
	 * setMenuItem.
	 */
	private int selectedItem;
	/**
	 * Index in menuList whose row shows the notification count; handed to the adapter in
	 * setMenuList.
	 */
	private int notificationCountPosition = AppConstants.NOTIFICATION_COUNT_DRIVER_POSITION;

	private ImageView imgProfilePic;

	public DriverMenuListFragment(MenuSelectedListener menuSelectedListener,
			int selectedItem) {
		this.menuSelectedListener = menuSelectedListener;
		this.selectedItem = selectedItem;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		// Inflated without a parent; the framework attaches the returned view to the container
		// itself.
		View layoutView = inflater.inflate(R.layout.fragment_list, null);
		
		UserModel userModel=new Gson().fromJson(appPreferenceManager.getUserData(),UserModel.class);
		
		lvMenu = (ListView) layoutView.findViewById(R.id.lv_menu);
		userImage = (ImageView) layoutView.findViewById(R.id.iv_user_image);
		txtUserName = (TextView) layoutView.findViewById(R.id.tv_user_name);
		txtCurrentBalance = (TextView) layoutView.findViewById(R.id.txt_credits);
		imgProfilePic=(ImageView) layoutView.findViewById(R.id.iv_user_image);
		// The balance line is always hidden in this menu.
		txtCurrentBalance.setVisibility(View.GONE);
		// Runs after the header views are looked up, because setProfileData writes into
		// txtUserName and imgProfilePic.
		setProfileData();

		// The order of the additions below fixes the list positions: 0 current job, 1 job history,
		// 2 advance jobs, 3 account, 4 dashboard, 5 refer, 6 notifications, 7 settings. These are
		// the positions setMenuItem passes to the listener.
		menuList = new ArrayList<>();

		MenuItem menuItemCurrentJob = new MenuItem();
		menuItemCurrentJob.setIcon(R.drawable.img_book_car);
		menuItemCurrentJob.setIconSelected(R.drawable.img_book_car_selected);
		menuItemCurrentJob.setItemTitle(getActivity().getResources().getString(
				R.string.menu_current_job));
		menuList.add(menuItemCurrentJob);

		MenuItem menuItemJobHistory = new MenuItem();
		menuItemJobHistory.setIcon(R.drawable.icon_my_job_history);
		menuItemJobHistory
				.setIconSelected(R.drawable.icon_my_job_history_selected);
		menuItemJobHistory.setItemTitle(getActivity().getResources().getString(
				R.string.menu_job_history));
		menuList.add(menuItemJobHistory);
		
		MenuItem menuItemAdvanceJobs = new MenuItem();
		menuItemAdvanceJobs.setIcon(R.drawable.advance_booking_icon);
		menuItemAdvanceJobs.setIconSelected(R.drawable.advance_booking_icon_selected);
		menuItemAdvanceJobs.setItemTitle(getActivity().getResources().getString(
				R.string.my_advance_jobs));
		menuList.add(menuItemAdvanceJobs);

		MenuItem menuItemAccount = new MenuItem();
		menuItemAccount.setIcon(R.drawable.img_account);
		menuItemAccount.setIconSelected(R.drawable.img_account_selected);
		menuItemAccount.setItemTitle(getActivity().getResources().getString(
				R.string.menu_account));
		menuList.add(menuItemAccount);

		MenuItem menuItemDashboard = new MenuItem();
		menuItemDashboard.setIcon(R.drawable.img_dashboard);
		menuItemDashboard.setIconSelected(R.drawable.img_dashboard_selected);
		menuItemDashboard.setItemTitle(getActivity().getResources().getString(
				R.string.menu_dashboard));
		menuList.add(menuItemDashboard);

		MenuItem menuItemRefer = new MenuItem();
		menuItemRefer.setIcon(R.drawable.img_refer);
		menuItemRefer.setIconSelected(R.drawable.img_refer_selected);
		menuItemRefer.setItemTitle(getActivity().getResources().getString(
				R.string.menu_refer_passenger));
		menuList.add(menuItemRefer);

		// Notification list item

		MenuItem menuItemNotification = new MenuItem();
		menuItemNotification.setIcon(R.drawable.img_notifications);
		menuItemNotification
				.setIconSelected(R.drawable.img_notificstions_selected);
		menuItemNotification.setItemTitle(getActivity().getResources()
				.getString(R.string.menu_notifications));
		menuList.add(menuItemNotification);

		// Settings list item

		MenuItem menuItemSettings = new MenuItem();
		menuItemSettings.setIcon(R.drawable.img_settings);
		menuItemSettings.setIconSelected(R.drawable.img_settings_selected);
		menuItemSettings.setItemTitle(getActivity().getResources().getString(
				R.string.menu_settings));
		menuList.add(menuItemSettings);

		// Must run after menuList is filled, since the adapter is built over this list.
		setMenuList();
		Logger.debug("Menu Fragment on create view");
		return layoutView;
	}

	/**
	 * Populate the list view of menu options
	 */
	private void setMenuList() {
		menuListAdapter = new MenuListAdapter(getActivity(), menuList);
		// Tells the adapter which row carries the count supplied later through
		// setNotificationCount.
		menuListAdapter.setNotificationCountPosition(notificationCountPosition);
		lvMenu.setAdapter(menuListAdapter);
		lvMenu.setOnItemClickListener(new MenuItemClickListener());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Reached from row taps and also callable from outside. The listener is notified first, then
	 * the adapter's highlight is redrawn. Needs onCreateView to have run so that menuListAdapter
	 * exists.
	 */
	public void setMenuItem(int position) {
		selectedItem = position;
		menuSelectedListener.onMenuSelected(position);
		menuListAdapter.setSelectedItem(selectedItem);
		menuListAdapter.notifyDataSetChanged();
	}

	/**
	 * Stores the count in the adapter and redraws every row so the badge at
	 * notificationCountPosition updates.
	 */
	public void setNotificationCount(int notificationCount) {
		menuListAdapter.setNotificationCount(notificationCount);
		menuListAdapter.notifyDataSetChanged();
	}

	// On Click Listeners
	private class MenuItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			setMenuItem(position);
		}
	}
	
	/**
	 * Parses the stored user JSON on every call, so it can be called again later to refresh the
	 * header. If parsing yields null the header is left as it is. An empty name falls back to the
	 * app name, and an empty photo path falls back to the default driver image.
	 */
	public void setProfileData() {
		
		UserModel userModel=new Gson().fromJson(appPreferenceManager.getUserData(),UserModel.class);
		if(userModel!=null){
			if(TextUtils.isEmpty(userModel.getFullName())){
				txtUserName.setText(getString(R.string.app_name));
			}else{
				txtUserName.setText(userModel.getFullName());
			}
			if(!TextUtils.isEmpty(userModel.getPhotoUrl())){
				loadProfileImage(userModel.getPhotoUrl());
			}else{
				imgProfilePic.setImageResource(R.drawable.img_driver);
			}
		}
		
	}
	
	/**
	 * The full address is the server base, then the project name, then the relative path from the
	 * user data. Picasso scales the image to fit the view, shows a progress drawable while loading
	 * and the driver image if loading fails.
	 */
	private void loadProfileImage(String url) {
		String imageUrl=AbstractApiModel.SERVER_BASE_IP
				+ AbstractApiModel.SERVER_BASE_PROJECT_NAME + url;
		if (!TextUtils.isEmpty(url)) {
			Picasso.with(getActivity()).load(imageUrl)
					.fit()
					.error(R.drawable.img_driver)
					.placeholder(R.drawable.progress_animation)
					.into(imgProfilePic);
		}
	}

}
