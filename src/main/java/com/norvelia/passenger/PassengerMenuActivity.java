package com.norvelia.passenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.norvelia.LoginActivity;
import com.norvelia.R;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.CommonMessageDialog;
import com.norvelia.fcm.RegisterDeviceToAppServer;
import com.norvelia.fragment.NotificationFragment;
import com.norvelia.fragment.SettingsFragment;
import com.norvelia.fragment.passenger.BookACarFragment;
import com.norvelia.fragment.passenger.BookingHistoryListFragment;
import com.norvelia.fragment.passenger.EmergencyFragment;
import com.norvelia.fragment.passenger.FareCalculatorFragment;
import com.norvelia.fragment.passenger.FavouriteLocationsFragment;
import com.norvelia.fragment.passenger.PassengerMenuListFragment;
import com.norvelia.fragment.passenger.ReferFriendsFragment;
import com.norvelia.lib.SlidingMenu;
import com.norvelia.listeners.MenuSelectedListener;
import com.norvelia.location.LocationTracker;
import com.norvelia.model.AddLocationModel;
import com.norvelia.networking.BadgeCountService;
import com.norvelia.permissions.PermissionDialog;
import com.norvelia.permissions.PermissionUtil;
import com.norvelia.socket.SocketHelper;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.Logger;

/**
 * The passenger's main screen: the sliding menu (PassengerMenuListFragment) behind, and in
 * content_frame the screen of the chosen menu position. Positions follow the menu's order: 0 book
 * a car, 1 bookings, 2 advance booking, 3 favourite locations, 4 fare estimate, 5 emergency, 6 refer
 * friends, 7 notifications, 8 settings.
 */
public class PassengerMenuActivity extends SlidingFragmentActivity implements MenuSelectedListener, AppConstants, ActivityCompat.OnRequestPermissionsResultCallback {

	/** Argument given to the bookings list when it is opened as the advance booking screen. */
	public static final String IS_ADVANCE_BOOKING = "IS_ADVANCE_BOOKING";

	/**
	 * These codes share one switch in onRequestPermissionsResult with
	 * EmergencyFragment.PERMISSION_REQUEST_READ_CONTACTS, so all three must differ;
	 * PERMISSION_REQUEST_PHONE_STATE is also handed to getPermissionName to pick the permission.
	 */
	public static final int PERMISSION_REQUEST_PHONE_STATE = 106;
	public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 113;

	private Fragment mContent;
	private Activity activity;
	private PassengerMenuListFragment passengerMenuListFragment;
	private int selectedItem;
	private PermissionUtil permissionUtil;
	private PermissionDialog permissionDialog;
	private boolean isDialogShowing = false;
	/**
	 * Tag given to the exit dialog; DialogCommunicationDelegate closes the app only when the
	 * dialog reports this tag back.
	 */
	private String EXIT_MESSAGE = "EXIT_MESSAGE";
	private DialogCommunicationDelegate dialogCommunicationDelegate;

	/** Refreshes the menu badge and the credit line when the services announce new values. */
	private MenuUpdateBroadcastReceiver menuUpdateBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		activity = this;

		permissionUtil = new PermissionUtil();
		// As for the driver, the device is registered with the server for push messages only once
		// the phone state permission is granted on API 23 and above; onRequestPermissionsResult
		// continues from there.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(activity,
					permissionUtil.getPermissionName(PERMISSION_REQUEST_PHONE_STATE))
					!= PackageManager.PERMISSION_GRANTED) {
				permissionUtil.checkSelfPermission(activity,
						permissionUtil.getPermissionName(PERMISSION_REQUEST_PHONE_STATE), PERMISSION_REQUEST_PHONE_STATE);
			} else {
				registerDeviceToServer();
			}
		} else {
			registerDeviceToServer();
		}

		// the socket carries the status of the passenger's current booking
		connectSocket();

		// setting up the badge counter
		startBadgeCountService();

		dialogCommunicationDelegate = new DialogCommunicationDelegate();

		// The passenger's position, used as the pick-up point, comes from the location tracker
		// for as long as the menu is open.
		startLocationService();

		//register for back stack changes
		getSupportFragmentManager().addOnBackStackChangedListener(getListener());

		// The layout is set before menu_frame is looked up. Without menu_frame in it, the menu
		// lives behind the content and slides in from the edge; with it, the menu is already on
		// screen, so an empty view goes behind and sliding is off.
		setContentView(R.layout.activity_passenger_menu);
		// set the Above View
		if (findViewById(R.id.menu_frame) == null) {
			setBehindContentView(R.layout.menu_frame_passenger);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		} else {
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}

		// The screen asked for by the intent (a notification, or a trip dialog's choice) is shown
		// first; otherwise the booking screen.
		selectedItem = getPositionFromIntent(getIntent());
		// The replace at the end of onCreate needs a non-null screen. getPositionFromIntent gives
		// only 0, 1 or NOTIFICATION_COUNT_POSITION, so that last value must be a position
		// getFragment builds.
		mContent = getFragment(selectedItem);

		// set the Behind View Fragment
		passengerMenuListFragment = new PassengerMenuListFragment(this, selectedItem);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.menu_frame, passengerMenuListFragment).commit();

		// customize the SlidingMenu
		setSlidingMenu();

		// setting the status bar
		setStatusBar();

		FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
		fragmentTransaction1.replace(R.id.content_frame, mContent).commit();
	}

	/**
	 * Reads the intent's screen flags and clears them, so the same intent does not switch the
	 * screen again: IS_TO_NOTIFICATION (a push message) opens notifications, MY_BOOKING_HISTORY
	 * the bookings list and CURRENT_BOOKING the booking screen with the running trip.
	 */
	private int getPositionFromIntent(Intent intent) {
		// No flag, or no extras at all, keeps the booking screen.
		int position = 0;
		if (intent != null && intent.getExtras() != null) {
			if (intent.getBooleanExtra(IS_TO_NOTIFICATION, false)) {
				position = NOTIFICATION_COUNT_POSITION;
				intent.putExtra(IS_TO_NOTIFICATION, false);
			} else if (intent.getBooleanExtra(MY_BOOKING_HISTORY, false)) {
				position = 1;
				intent.putExtra(MY_BOOKING_HISTORY, false);
			} else if (intent.getBooleanExtra(CURRENT_BOOKING, false)) {
				// Same as no flag; onNewIntent treats 0 as "reload the running trip" when the
				// booking screen is already shown.
				position = 0;
				intent.putExtra(CURRENT_BOOKING, false);
			}
		}
		return position;
	}

	private void startLocationService() {
		// start the location service
		Intent i = new Intent(getApplicationContext(), LocationTracker.class);
		startService(i);
	}

	private void registerDeviceToServer() {
		// register the device with the app server
		RegisterDeviceToAppServer registerDeviceToAppServer = new RegisterDeviceToAppServer(getApplicationContext());
		registerDeviceToAppServer.startRegisteringDevice();
	}

	private void connectSocket() {
		/* initialize the socket helper */
		SocketHelper socketHelper = SocketHelper.getInstance(getApplicationContext());
		socketHelper.initSocketHelper();
	}

	private void startBadgeCountService() {
		/* Start the badge count service */
		Intent intentBadge = new Intent(activity, BadgeCountService.class);
		startService(intentBadge);
	}

	private void setSlidingMenu() {
		SlidingMenu sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindScrollScale(0.7f);
		sm.setFadeDegree(0.5f);
		sm.setFadeEnabled(true);
		sm.setOnOpenListener(new SlidingViewOpenListener());
	}

	/** Instance state is not saved. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Builds the screen of a menu position; positions outside 0 to 8 give null.
	 */
	private Fragment getFragment(int position) {
		Fragment frag = null;
		switch (position) {
			case 0: // book a car
				frag = new BookACarFragment();
				break;

			case 1: // bookings
				frag = new BookingHistoryListFragment();
				break;

			case 2: // advance booking: the passenger's bookings list, opened for the ride later ones
				frag = new BookingHistoryListFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean(IS_ADVANCE_BOOKING, true);
				frag.setArguments(bundle);
				break;

			case 3: // favourite locations
				frag = new FavouriteLocationsFragment();
				break;

			case 4: // fare estimate
				frag = new FareCalculatorFragment();
				break;

			case 5: // emergency
				frag = new EmergencyFragment();
				break;

			case 6: // refer friends
				frag = new ReferFriendsFragment();
				break;

			case 7: // notifications
				frag = new NotificationFragment();
				break;

			case 8: // settings
				frag = new SettingsFragment();
				break;
		}
		return frag;
	}

	@Override
	public void onMenuSelected(int position) {
		//if the same option selected not switch the fragment
		if (position == selectedItem && mContent != null) {
			Logger.debug("Already selected menu");
			// The short delay lets the menu close after the click has been handled.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					getSlidingMenu().showContent();
				}
			}, 50);
			return;
		} else {
			selectedItem = position;
		}
		//remove the backstack for all the fregment
		getSupportFragmentManager().popBackStackImmediate();
		if (mContent instanceof BookACarFragment) {
			((BookACarFragment) mContent).removeMapFragment();
		}
		Fragment frag = getFragment(position);
		// A position getFragment does not know leaves mContent and the content frame unchanged,
		// though selectedItem already holds the new position.
		if (frag != null) {
			mContent = frag;
		}
		// An empty session key means the session is gone. The dialog sends the passenger to login,
		// and the chosen screen is not shown.
		if (appPreferenceManager.getSessionKey().equals("")) {
			showDialog(activity.getResources().getString(R.string.session_expired));
		} else {
			// The new screen is put in only here, with a live session.
			if (getSupportFragmentManager() != null && frag != null) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.content_frame, frag).commit();
			}
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					getSlidingMenu().showContent();
				}
			}, 50);
		}
	}

	private void showDialog(String message) {
		// The "invalid_session" tag is what DialogDelegate matches to log out.
		CommonInfoDialog alertDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok),
				message, "invalid_session", new DialogDelegate());
		alertDialog.show();
		alertDialog.setCancelable(true);
	}

	private FragmentManager.OnBackStackChangedListener getListener() {
		FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				FragmentManager manager = getSupportFragmentManager();
				if (manager != null) {
					Logger.debug("Back stack changed.....");
					// The screen revealed by a pop refreshes as if it had come back to the
					// foreground.
					Fragment currFrag = manager.findFragmentById(R.id.content_frame);
					if (currFrag != null) {
						// Called directly on the fragment; the fragment manager's lifecycle state
						// is not changed by this.
						currFrag.onResume();
					}
				}
			}
		};
		return result;
	}

	/**
	 * To set the menu Item, for example on click of a notification.
	 * @param pos specifies the item to be selected.
	 */
	public void setMenuItem(int pos) {
		passengerMenuListFragment.setMenuItem(pos);
	}

	/**
	 * Shows the booking screen, for example for a running trip chosen in the bookings list, and
	 * marks "book a car" in the menu.
	 */
	public void loadBookACarFragment() {
		// The row is marked before the switch, so the menu matches the choice even when the
		// session check stops the switch.
		setMenuItem(0);
		onMenuSelected(0);
	}

	@Override
	public void onBackPressed() {
		// Back from the booking screen asks the passenger to confirm leaving the app. Back from any
		// other screen returns to the booking screen.
		if (mContent != null && !(mContent instanceof BookACarFragment)) {
			loadBookACarFragment();
		} else {
			CommonMessageDialog confirmDialog = new CommonMessageDialog(activity, activity.getResources().getString(R.string.no), activity.getResources().getString(R.string.yes), activity.getResources().getString(R.string.exit_msg), EXIT_MESSAGE, dialogCommunicationDelegate);
			confirmDialog.show();
		}
	}

	@Override
	protected void onResume() {
		// remove the activity from stack and add to the top of the stack
		ApplicationController.activityStack.remove(this);
		// This activity was removed just above, so the clear does not close it; after the add it
		// is the only entry on the shared stack.
		clearActivityStack();
		ApplicationController.activityStack.add(this);

		// Paired with onPause: the receiver exists only while this screen is in front.
		registerBroadcastReceivers();
		if (passengerMenuListFragment != null && passengerMenuListFragment.getView() != null) {
			// Badge broadcasts sent while paused were missed, so the stored count is shown on
			// return.
			passengerMenuListFragment.setNotificationCount(ApplicationController.BADGE_COUNT);
		}

		// With the location permission held, the booking screen shows the passenger's position;
		// the screen asks for the permission itself once its map is ready.
		if (mContent instanceof BookACarFragment) {
			((BookACarFragment) mContent).setLocationPermission();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterBroadcastReceivers();
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// handling the click of a notification, or a trip dialog sending the passenger here
		super.onNewIntent(intent);
		setIntent(intent);
		// An intent with no extras only replaces the stored intent and switches nothing.
		if (intent.getExtras() != null) {
			int position = getPositionFromIntent(intent);
			if (position == 0 && mContent instanceof BookACarFragment) {
				// The booking screen is already shown: it reloads the running trip.
				((BookACarFragment) mContent).callCurrentBookingApi();
			} else {
				// Marks the menu row for the position asked for by the intent.
				setMenuItem(position);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The menu's screens start some pickers from this activity, so their results arrive here
		// and are handed on: the fare estimate's places (1235) and the emergency contact (12346).
		if (requestCode == RESULT_GET_DESTINATION_FARE_CALCULATOR) {
			// A cancelled picker, a missing intent or another screen in front drops the result.
			// IS_DESTINATION counts as true when the picker does not set it.
			if (resultCode == RESULT_OK && data != null && mContent instanceof FareCalculatorFragment) {
				((FareCalculatorFragment) mContent).setLatLngDataToFareDialog(data.getDoubleExtra(LATITUDE, 0.0),
						data.getDoubleExtra(LONGITUDE, 0.0), data.getStringExtra(ADDRESS),
						data.getBooleanExtra(IS_DESTINATION, true));
			}
		} else if (requestCode == CONTACT_SUCCESS && mContent instanceof EmergencyFragment) {
			// A contact picked while another screen is shown is dropped.
			mContent.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// The tracker runs only while the passenger's menu exists.
		Intent i = new Intent(this, LocationTracker.class);
		// Only the location tracker is stopped here.
		stopService(i);
		CommonUtils.getInstance().stopMediaPlayer();
		super.onDestroy();
	}

	/**
	 * Clears the notification badge, after the notifications have been seen.
	 */
	public void setPassengerMenuNotificationCount() {
		// Only the menu's figure is cleared. ApplicationController.BADGE_COUNT keeps its value,
		// and onResume shows that value again until a poll replaces it.
		passengerMenuListFragment.setNotificationCount(0);
	}

	/**
	 * Called by the nickname dialog of a favourite location; the favourite locations screen saves
	 * the change and updates its row.
	 */
	public void updateDeleteLocation(AddLocationModel addLocationModel, int position) {
		if (mContent instanceof FavouriteLocationsFragment) {
			((FavouriteLocationsFragment) mContent).updateLocation(addLocationModel, position);
		}
	}

	private void registerBroadcastReceivers() {
		// A new receiver on every resume; the one from the last resume was unregistered and
		// cleared in onPause.
		menuUpdateBroadcastReceiver = new MenuUpdateBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BADGE_COUNT_BROADCAST);
		intentFilter.addAction(CREDIT_UPDATE_BROADCAST);
		// Registered on the application context, so unregisterBroadcastReceivers must use that
		// same context.
		getApplicationContext().registerReceiver(menuUpdateBroadcastReceiver, intentFilter);
	}

	private void unregisterBroadcastReceivers() {
		if (menuUpdateBroadcastReceiver != null) {
			getApplicationContext().unregisterReceiver(menuUpdateBroadcastReceiver);
			// Cleared so a second unregister is skipped; unregistering a receiver twice throws
			// IllegalArgumentException.
			menuUpdateBroadcastReceiver = null;
		}
	}

	/**
	 * The badge count service announces the count of unread notifications; a credit change
	 * refreshes the balance line of the menu.
	 */
	private class MenuUpdateBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Before the menu's view exists, or after it is gone, the broadcast is ignored;
			// onResume shows the stored count later.
			if (passengerMenuListFragment == null || passengerMenuListFragment.getView() == null) {
				return;
			}
			if (BADGE_COUNT_BROADCAST.equals(intent.getAction())) {
				// Without the extra, the stored count is shown.
				int badgeCount = intent.getIntExtra(BADGE_COUNT, ApplicationController.BADGE_COUNT);
				passengerMenuListFragment.setNotificationCount(badgeCount);
			} else if (CREDIT_UPDATE_BROADCAST.equals(intent.getAction())) {
				passengerMenuListFragment.updateMenuCredit();
			}
		}
	}

	/**
	 * When the menu opens, its name, photo and balance are refreshed, and a tap on the photo or
	 * the name opens the passenger's profile.
	 */
	private class SlidingViewOpenListener implements SlidingMenu.OnOpenListener {

		@Override
		public void onOpen() {
			// The menu can open before its fragment's view exists; then nothing is refreshed.
			if (passengerMenuListFragment.getView() == null) {
				return;
			}
			passengerMenuListFragment.setProfileData();
			passengerMenuListFragment.updateMenuCredit();
			// Set on every open; each setOnClickListener call replaces the previous listener, so
			// clicks do not pile up.
			View.OnClickListener profileClickListener = new ProfileClickListener();
			View imgProfile = passengerMenuListFragment.getView().findViewById(R.id.iv_user_image);
			View txtUserName = passengerMenuListFragment.getView().findViewById(R.id.tv_user_name);
			if (imgProfile != null) {
				imgProfile.setOnClickListener(profileClickListener);
			}
			if (txtUserName != null) {
				txtUserName.setOnClickListener(profileClickListener);
			}
		}
	}

	private class ProfileClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			goToActivity(activity, PassengerProfileActivity.class, null);
		}
	}

	/** for receiving permission request result **/
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array means the request was interrupted, so nothing is done.
		if (grantResults.length == 0) {
			return;
		}
		switch (requestCode) {
			// Each request asks for one permission, so only the first result is read.
			case PERMISSION_REQUEST_PHONE_STATE:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					registerDeviceToServer();
				} else {
					onPermissionDenied(permissions[0], requestCode, R.string.phone_permission);
				}
				break;

			case PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (mContent instanceof BookACarFragment) {
						((BookACarFragment) mContent).setLocationPermission();
					}
				} else {
					onPermissionDenied(permissions[0], requestCode, R.string.location_permission);
				}
				break;

			// A denied contacts permission shows nothing and is not asked for again here.
			case EmergencyFragment.PERMISSION_REQUEST_READ_CONTACTS:
				// The emergency screen asked for the contacts through this activity.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED && mContent instanceof EmergencyFragment) {
					((EmergencyFragment) mContent).setContactPermission();
				}
				break;
		}
	}

	/**
	 * If a rationale is allowed, the permission is requested again. If not, the passenger is sent
	 * to the app settings through the dialog.
	 */
	private void onPermissionDenied(String permission, int requestCode, int messageId) {
		// Below API 23 permissions are granted at install, so there is no denial to handle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// True after a plain denial, and the request is then made again at once. False after
			// "don't ask again", when only the settings screen can grant it.
			if (shouldShowRequestPermissionRationale(permission)) {
				permissionUtil.checkSelfPermission(activity, permission, requestCode);
			} else {
				showPermissionDialog(activity.getResources().getString(messageId));
			}
		}
	}

	/**
	 * show dialog to enable permission
	 * @param permissionMessage type of permission need to show in message
	 */
	private void showPermissionDialog(String permissionMessage) {
		// Phone and location denials can both arrive; only one dialog is shown at a time.
		if (isDialogShowing) {
			return;
		}
		permissionDialog = new PermissionDialog(activity, permissionMessage, new AllowClickListener(), new CancelClickListener());
		permissionDialog.show();
		isDialogShowing = true;
	}

	private class AllowClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (permissionDialog != null && permissionDialog.isShowing()) {
				permissionDialog.dismiss();
				// Reset so a later denial, after coming back from settings, can show the dialog
				// again.
				isDialogShowing = false;
				goToSettings();
			}
		}
	}

	private class CancelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (permissionDialog != null && permissionDialog.isShowing()) {
				permissionDialog.dismiss();
				// The app is not used without the permission, so every activity of the task
				// closes.
				finishAffinity();
			}
		}
	}

	private void goToSettings() {
		Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// "package:" plus the package name opens this app's own details page.
		i.setData(Uri.parse("package:" + activity.getPackageName()));
		// The settings page runs in its own task and is kept out of history and recents, so
		// leaving it comes back here.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(i);
	}

	public class DialogCommunicationDelegate implements CommunicationInterface {
		@Override
		public void setCommunication(String message) {
			// Exit is confirmed only by this tag. The shared stack is then cleared, which closes
			// this activity too.
			if (message.equalsIgnoreCase(EXIT_MESSAGE)) {
				clearActivityStack();
			}
		}
	}

	public class DialogDelegate implements CommunicationInterface {
		@Override
		public void setCommunication(String message) {
			if (message.equalsIgnoreCase("invalid_session")) {
				logout();
			}
		}
	}

	/**
	 * Ends the passenger's session on this device: the socket is closed, the stored data wiped,
	 * every open screen closed and login started in a new task.
	 */
	public void logout() {
		SocketHelper.getInstance(getApplicationContext()).dissconnectSocket();
		AppPreferenceManager availabilityPreferenceManager = new AppPreferenceManager(activity);
		availabilityPreferenceManager.clearAllData();
		clearActivityStack();
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
