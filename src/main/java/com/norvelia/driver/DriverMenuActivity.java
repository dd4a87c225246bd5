/*
 * Runs the driver's main screen: a sliding menu beside one content area whose fragment is tracked
 * in mContent, with selectedItem holding the chosen menu position. Menu choices, notification taps
 * arriving through onNewIntent, broadcasts and the back key all end up in onMenuSelected, which
 * swaps the fragment in content_frame. onCreate asks for the phone-state permission, starts the
 * socket, the badge and (when on duty) location services, and picks the first fragment. onResume
 * registers the job broadcast receivers on the application context and asks for location, and
 * onDestroy stops the location service and unregisters the receivers. Permission results are
 * routed by request code to the shown fragment, a repeat request, or a settings dialog.
 */
package com.norvelia.driver;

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
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvelia.LoginActivity;
import com.norvelia.R;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.CommonMessageDialog;
import com.norvelia.dialogs.NotificationDialogCancelJob;
import com.norvelia.dialogs.NotificationDialogNewJob;
import com.norvelia.dialogs.TwoButtonActionDialog;
import com.norvelia.fcm.RegisterDeviceToAppServer;
import com.norvelia.fragment.NotificationFragment;
import com.norvelia.fragment.SettingsFragment;
import com.norvelia.fragment.driver.AdvanceJobListFragment;
import com.norvelia.fragment.driver.CurrentJobsFragment;
import com.norvelia.fragment.driver.DashboardSummaryFragment;
import com.norvelia.fragment.driver.DriverAccountDetailsFragment;
import com.norvelia.fragment.driver.DriverMenuListFragment;
import com.norvelia.fragment.driver.JobHistoryListFragment;
import com.norvelia.fragment.driver.ReferPassengerWithHistoryFragment;
import com.norvelia.fragment.passenger.BookACarFragment;
import com.norvelia.lib.SlidingMenu;
import com.norvelia.listeners.MenuSelectedListener;
import com.norvelia.location.LocationTracker;
import com.norvelia.model.TourDetailModel;
import com.norvelia.model.UserModel;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.networking.BadgeCountService;
import com.norvelia.permissions.PermissionDialog;
import com.norvelia.permissions.PermissionUtil;
import com.norvelia.socket.SocketHelper;
import com.norvelia.utils.AlertDialogMessage;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

/**
 * Implements MenuSelectedListener so the menu list can report taps through onMenuSelected, and
 * AppConstants so constants such as NEW_JOB_BROADCAST can be used without qualification.
 */
public class DriverMenuActivity extends SlidingFragmentActivity implements MenuSelectedListener, AppConstants, ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * The fragment now placed in content_frame; the instanceof checks on it in back press,
	 * notification and permission handling decide which screen gets the event.
	 */
	private Fragment mContent;
	private ImageView imgMenuLogo,imgDriverImg,imgDriverImgHollow;
	private TextView txtUserName;
	private Activity activity;
	private DriverMenuActivity driverMenuActivity;

	/**
	 * The menu list in the behind view; setMenuItem and setNotificationCount on it only change
	 * what the menu shows.
	 */
	private DriverMenuListFragment driverMenuListFragment;
	/**
	 * Request codes are passed both to PermissionUtil.getPermissionName, which maps them to a
	 * permission, and as the request code matched in onRequestPermissionsResult, so each must stay
	 * distinct.
	 */
	public static final int PERMISSION_REQUEST_CALL = 108;
	public static final int PERMISSION_REQUEST_PHONE_STATE = 106;
	public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 113;
	/**
	 * Starts at 0, the same position as the CurrentJobsFragment shown by default, so choosing
	 * current jobs first goes through the same-item branch of onMenuSelected.
	 */
	private int selectedItem;
	/**
	 * Job JSON kept from a new-job notification until onMenuSelected(0) builds a
	 * CurrentJobsFragment that can show it.
	 */
	private String tourDetailJson;
    private PermissionUtil permissionUtil;
    public boolean notificationIntent;
    /**
     * Tag given to the exit confirmation dialog and matched again in DialogCommunicationDelegate
     * to tell its answer apart.
     */
    private String EXIT_MESSAGE = "EXIT_MESSAGE";
    private DialogCommunicationDelegate dialogCommunicationDelegate;

	/** the dialog shown when a ride later job is assigned **/
	private TwoButtonActionDialog advanceJobRequestActionDialog;

	/** the variable for advanceJobBroadcastReceiver **/
	private AdvanceJobBroadcastReceiver advanceJobBroadcastReceiver;

	/** the receiver of the socket's new job and cancel job broadcasts **/
	private final JobNotificationBroadcastReceiver jobNotificationBroadcastReceiver = new JobNotificationBroadcastReceiver();
	/**
	 * Keeps the job receiver from being registered again on every resume, and lets onDestroy
	 * unregister it only when it was registered.
	 */
	private boolean jobNotificationReceiverRegistered;

	/**
	 * Set by a new-job notification that the shown screen cannot display yet; case 0 of
	 * onMenuSelected uses it and clears it.
	 */
	private boolean isFromNewJob;
    private PermissionDialog permissionDialog;
    /**
     * True while the permission settings dialog is open; onResume then skips asking for location
     * so the system prompt does not stack on the dialog.
     */
    private boolean isDialogShowing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//set the activity to context
		activity = this;
		driverMenuActivity = this;

        // From API 23 permissions are granted at run time, so device registration waits until
        // phone state is granted, either here or in onRequestPermissionsResult; older versions
        // grant at install and register at once.
        permissionUtil = new PermissionUtil();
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

		//connect the socket
		connectSocket();
		
		// setting up the badge counter
		startBadgeCountService();
		
        //create the delegate for the exit confirmation dialog
        dialogCommunicationDelegate = new DialogCommunicationDelegate();
		
		// The location tracker is started only when the stored duty status says the driver is on
		// duty.
		if (appPreferenceManager.getDriverOnDutyStatus()) {
			startLocationService();
		}

		//register for back stack changes
		getSupportFragmentManager().addOnBackStackChangedListener(getListener());



		setContentView(R.layout.activity_menu);
		// set the Above View
		if (findViewById(R.id.menu_frame) == null) {
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		} else {
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}

		// set the Above View Fragment
		if (savedInstanceState != null) {
			// mContent is read from the saved state when there is one; a null result falls back to
			// CurrentJobsFragment below.
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}

		if (mContent == null) {
			mContent = new CurrentJobsFragment();
		}
		// set the Behind View Fragment
		driverMenuListFragment = new DriverMenuListFragment(this, selectedItem);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.menu_frame, driverMenuListFragment).commit();

		// customize the SlidingMenu
		setSlidingMenu();

		// setting the status bar
		setStatusBar();

		// code to setting up the notification intent
		if (getIntent() != null && getIntent().getBooleanExtra("NEW_RIDE_LATER_JOB_NOTIFICATION", false)) {
			// A notification extra picks the first screen instead, and the extra is set back to
			// false so a later read of the same intent does not open it again.
			mContent = new AdvanceJobListFragment();
			getIntent().putExtra("NEW_RIDE_LATER_JOB_NOTIFICATION", false);
		}

		if (getIntent() != null && getIntent().getBooleanExtra("IS_TO_NOTIFICATION", false)) {
			mContent = new NotificationFragment();
			getIntent().putExtra("IS_TO_NOTIFICATION", false);

			// commit() only schedules the transaction, so the menu item is marked after a 500 ms
			// delay, when the menu fragment should be attached.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					driverMenuListFragment.setMenuItem(6);
				}
			}, 500);
		}
		FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
		// Committed after the notification checks so the fragment they chose is the one placed.
		fragmentTransaction1.replace(R.id.content_frame, mContent).commit();

	}

	private void startLocationService(){
		// start the location service
		Intent i = new Intent(getApplicationContext(), LocationTracker.class);
		startService(i);
	}

	private void registerDeviceToServer(){
		// register the device with the app server
		RegisterDeviceToAppServer registerDeviceToAppServer = new RegisterDeviceToAppServer(getApplicationContext());
		registerDeviceToAppServer.startRegisteringDevice();
	}

	private void connectSocket(){
		/* initialize the socket helper */
		SocketHelper socketHelper = SocketHelper.getInstance(getApplicationContext());
		socketHelper.initSocketHelper();
	}

	private void startBadgeCountService(){
		/* Start the badge count service */
		Intent intentBadge = new Intent(activity, BadgeCountService.class);
		startService(intentBadge);
	}

	private void setSlidingMenu(){
		SlidingMenu sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindScrollScale(0.7f);
		sm.setFadeDegree(0.5f);
		sm.setFadeEnabled(true);
	}

	/** Instance state is not saved. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onMenuSelected(int position) {
		//if the same option selected not switch the fragment
		if(position==selectedItem) {
			//re navigating to current job fragment to check if any new jobs added  whn reclick of already opened option
			if (mContent instanceof CurrentJobsFragment){
				((CurrentJobsFragment)mContent).isFirstTimeCurrentJobCall = true;
				((CurrentJobsFragment)mContent).onResume();
			}
            // Reselecting the advance job list swaps in a new instance, which rebuilds the list
            // from scratch.
            if ((mContent instanceof AdvanceJobListFragment)){
                Fragment fragment=new AdvanceJobListFragment();
                mContent = fragment;
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction .replace(R.id.content_frame, fragment).commit();
            }
			Logger.debug("Already selected menu");
            // Closing the menu is posted 50 ms later rather than done inline; this branch returns
            // before the session check below.
            Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					getSlidingMenu().showContent();
				}
			}, 50);
			return;
		}else{
			// Set before the session check, so an expired session still leaves selectedItem at the
			// new position.
			selectedItem = position;
		}
		//remove the backstack for all the fregment
		getSupportFragmentManager().popBackStackImmediate();
		// The outgoing map screens drop their map fragment before being replaced.
		if(mContent instanceof BookACarFragment){
			((BookACarFragment)mContent).removeMapFragment();
		}else if(mContent instanceof CurrentJobsFragment){
			((CurrentJobsFragment)mContent).removeMapFragment();
		}
		Fragment frag = null;
		// A position outside 0 to 7 leaves frag null, so no transaction is made but the menu still
		// closes.
		switch (position) {
			case 0:  // current jobs
				frag = new CurrentJobsFragment();
				mContent=frag;
				// Example: a new-job notification arrives while job history is shown; onNewIntent
				// sets isFromNewJob and tourDetailJson, and here the JSON is parsed with Gson into
				// the new fragment and the flag is cleared so a later plain tap on current jobs
				// does not reuse it.
				if (isFromNewJob) {
					TourDetailModel tourDetailModel = new Gson().fromJson(tourDetailJson, TourDetailModel.class);
					((CurrentJobsFragment) mContent).tourDetailModel = tourDetailModel;
					((CurrentJobsFragment) mContent).isFromNewJob = isFromNewJob;
					isFromNewJob = false;
				}
				break;

			case 1: // job history
				frag = new JobHistoryListFragment();
				mContent=frag;
				break;

			case 2: // advance job
				frag = new AdvanceJobListFragment();
				mContent=frag;
				break;

			case 3: //Account Details
				frag = new DriverAccountDetailsFragment();
				mContent=frag;
				break;

			case 4: //Dashboard
				frag = new DashboardSummaryFragment();
				mContent=frag;
				break;

			case 5: //Refer passenger
				frag = new ReferPassengerWithHistoryFragment();
				mContent=frag;
				break;

			case 6: //Notification
				frag = new NotificationFragment();
				mContent=frag;
				break;

			case 7: //Settings
				frag = new SettingsFragment();
				mContent=frag;
				break;
		}
        // When the stored session key is empty, the switch is not made and the session expired
        // dialog is shown instead; its OK leads to DialogDelegate.
        if(appPreferenceManager.getSessionKey().equals("")){
            showDialog(activity.getResources().getString(R.string.session_expired));
        }else {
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

    /**
     * The "invalid_session" tag is passed back to DialogDelegate when the dialog is answered,
     * which then clears stored data and opens the login screen.
     */
    private void showDialog(String message){
        CommonInfoDialog alertDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok),
                message, "invalid_session", new DialogDelegate());
        alertDialog.show();
        alertDialog.setCancelable(true);

    }
	private FragmentManager.OnBackStackChangedListener getListener() {
		// After any push or pop, onResume is run on the fragment found in content_frame so it can
		// refresh.
		FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {

				FragmentManager manager = getSupportFragmentManager();

				if (manager != null) {
					Logger.debug("Back stack changed.....");
					Fragment currFrag = manager.findFragmentById(R.id.content_frame);
					currFrag.onResume();
				}
			}
		};
		return result;
	}

	/**
	 * To set the menu Item on click of notification.
	 * @param pos specifies the item to be selected.
     */
	public void setMenuItem(int pos){
		// Only forwards to the menu list; a screen switch is made by onMenuSelected.
		driverMenuListFragment.setMenuItem(pos);
	}

	@Override
	public void onBackPressed() {
		// Back on current jobs, or with no content, asks to exit; on any other screen it returns
		// to current jobs and marks that item, so the app is only left from current jobs.
		if (mContent != null) {
			if ( mContent instanceof CurrentJobsFragment) {
				CommonMessageDialog confirmDialog = new CommonMessageDialog(activity, activity.getResources().getString(R.string.no), activity.getResources().getString(R.string.yes),activity.getResources().getString(R.string.exit_msg), EXIT_MESSAGE, dialogCommunicationDelegate);
				confirmDialog.show();
			}
			else {
				onMenuSelected(0);
				setMenuItem(0);
			}
		}else{
			CommonMessageDialog confirmDialog = new CommonMessageDialog(activity, activity.getResources().getString(R.string.no), activity.getResources().getString(R.string.yes),activity.getResources().getString(R.string.exit_msg), EXIT_MESSAGE, dialogCommunicationDelegate);
			confirmDialog.show();
		}
	}

	@Override
	protected void onResume() {
		// remove the activity from stack and add to the top of the stack
		ApplicationController.activityStack.remove(this);
		clearActivityStack();
		ApplicationController.activityStack.add(this);
		ApplicationController.IS_NEW_JOB_NOTIFICATION_TRIGGERED = false;

		// Registration happens on each resume but is guarded inside, so each receiver is
		// registered once.
		if(activity!=null){
			// register the new job request broadcaster
			registerBroadcastreceiversTripStatus();
		}
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(activity,
                    permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION))
                    != PackageManager.PERMISSION_GRANTED) {
                // The permission is requested from the system. The result decides whether to ask
                // again or show the settings dialog. isDialogShowing stops a request while that
                // dialog is open.
                if (!isDialogShowing) {
                    permissionUtil.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION), PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
                }
            } else {
                // With location granted, the current jobs screen is told so it can use the
                // driver's location.
                if (mContent instanceof CurrentJobsFragment) {
                    ((CurrentJobsFragment) mContent).setLocationPermissionDriver();
                }
            }
        } else {
            if (mContent instanceof CurrentJobsFragment) {
                ((CurrentJobsFragment) mContent).setLocationPermissionDriver();
            }
        }
		// super.onResume runs last, after the receivers and the permission check are set up.
		super.onResume();
	}

	@Override
	protected void onPause() {
		// stop the new job music once it goes into background
		CommonUtils.getInstance().stopMediaPlayer();
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// handling the click of notification
		super.onNewIntent(intent);
		// Stored so later getIntent calls see this notification's extras and not those of the
		// intent that created the activity.
		setIntent(intent);

		if (intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();
			// Missing keys read as false; the branches below are tried in order new job, passenger
			// cancel, general announcement, ride later, and any other extras go back to current
			// jobs.
			boolean isNewJobNotification = bundle.getBoolean("NEW_JOB_NOTIFICATION");
			boolean isCancelJobNotification = bundle.getBoolean("CANCEL_JOB_BY_PASSENGER_NOTIFICATION");
			boolean isAnnouncementNotification = bundle.getBoolean("IS_TO_NOTIFICATION");
			boolean isNewRideLaterJobNotification = bundle.getBoolean("NEW_RIDE_LATER_JOB_NOTIFICATION");
			bundle.getBoolean("IS_FOREGROUND_NOTIFICATION");
			String notificationType = bundle.getString("NOTIFICATION_TYPE");

			if (isNewJobNotification) {
				isFromNewJob = true;
				tourDetailJson = intent.getStringExtra("TOUR_MODEL");
				// The job is shown in place only when current jobs is on screen and TOUR_MODEL is
				// not empty; otherwise isFromNewJob stays true for case 0 of onMenuSelected.
				if(!(mContent instanceof CurrentJobsFragment) || TextUtils.isEmpty(tourDetailJson)){
					driverMenuListFragment.setMenuItem(0);
				}
				else {
					TourDetailModel tourDetailModel = new Gson().fromJson(intent.getStringExtra("TOUR_MODEL"), TourDetailModel.class);
					((CurrentJobsFragment) mContent).tourDetailModel = tourDetailModel;
					((CurrentJobsFragment) mContent).showMapInfoWindow(tourDetailModel, true);
					((CurrentJobsFragment) mContent).isFromNewJob = true;
					// Cleared because the job has already been handed to the shown fragment.
					isFromNewJob =false;
				}
			} else if (isCancelJobNotification) {
				// A cancel reloads job history when it is shown, otherwise it marks the history
				// item.
				if(mContent instanceof JobHistoryListFragment)
				{
					((JobHistoryListFragment)mContent).callJobHistoryAsyncTask();
				}
				else
				{
					driverMenuListFragment.setMenuItem(1);
				}

			}else if(isAnnouncementNotification && !TextUtils.isEmpty(notificationType) &&
					notificationType.equalsIgnoreCase("GENERAL")){
				if(!(mContent instanceof NotificationFragment)){
					onMenuSelected(6);
					setMenuItem(6);
				}
			} else if (isNewRideLaterJobNotification) {
				loadAdvanceBooking();
			} else {
				driverMenuListFragment.setMenuItem(0);
				setMenuItem(0);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the location tracker whatever the duty status, so it does not run past this
		// screen.
		Intent i = new Intent(this, LocationTracker.class);
		stopService(i);
		unregisterBroadcastReceiversTripStatus();
		CommonUtils.getInstance().stopMediaPlayer();
		super.onDestroy();
	}

	public void setDriverMenuNotificationCount(){
		// Resets the menu's notification badge count to zero.
		driverMenuListFragment.setNotificationCount(0);
	}

	public void setMenuSlide(boolean enable) {
		getSlidingMenu().setSlidingEnabled(enable);
	}

	/**
	 * Receiver for the advance booking broadcast
	 */
	private class AdvanceJobBroadcastReceiver extends BroadcastReceiver  {

		@Override
		public void onReceive(Context context, Intent intent) {
			// show the dialog with ride later triggered notification
			if(activity!=null){
				// A ride-later broadcast shows the dialog only when none is held; the reference is
				// cleared on dismiss, so a later broadcast can show it again.
				if (advanceJobRequestActionDialog == null) {

					showAdvanceJobRequestActionDialog(false);
				}
			}
		}
	}

	/**
	 * Method to register the broadcastreceiver
	 */
	private void registerBroadcastreceiversTripStatus() {

		// The receiver is registered on the application context once, on the first resume.
		if (advanceJobBroadcastReceiver == null) {
			// Both receivers are registered on the application context and removed only in
			// onDestroy, so they keep receiving while the screen is paused.
			advanceJobBroadcastReceiver = new AdvanceJobBroadcastReceiver();
			IntentFilter filterNotificationData = new IntentFilter(
					"com.example.passengers.AdvanceBookingBroadcast");
			getApplicationContext()
					.registerReceiver(advanceJobBroadcastReceiver, filterNotificationData);
		}
		// the socket's new job and passenger cancel broadcasts show their dialogs on this screen
		if (jobNotificationReceiverRegistered) {
			return;
		}
		jobNotificationReceiverRegistered = true;
		IntentFilter jobNotificationFilter = new IntentFilter(NEW_JOB_BROADCAST);
		jobNotificationFilter.addAction(CANCEL_JOB_BROADCAST);
		getApplicationContext().registerReceiver(jobNotificationBroadcastReceiver, jobNotificationFilter);
	}

	/** Shows the new job dialog (with the job's JSON) or the passenger's cancel dialog. */
	private class JobNotificationBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only the new-job and cancel actions, so any action that is not a
			// new job is treated as a passenger cancel.
			if (NEW_JOB_BROADCAST.equals(intent.getAction())) {
				new NotificationDialogNewJob(activity, intent.getStringExtra("TOUR_MODEL")).show();
			} else {
				new NotificationDialogCancelJob(activity).show();
			}
		}
	}

	/**
	 * Method to unregister the broadcastreceiver
	 */
	private void unregisterBroadcastReceiversTripStatus() {
		// This unregisters the single advance job receiver.
		getApplicationContext().unregisterReceiver(advanceJobBroadcastReceiver);
		// The job receiver is unregistered only when the flag shows it was registered.
		if (jobNotificationReceiverRegistered) {
			getApplicationContext().unregisterReceiver(jobNotificationBroadcastReceiver);
		}
	}

	/**
	 * This method used for showing the PopUp ( Accept and Reject ) when new Ride Later job Request Assigned
	 * @param isCancelable specifies whether the dialog could be cancelable.
	 */
	private void showAdvanceJobRequestActionDialog(boolean isCancelable) {

		try {
            // A second call while a dialog is held dismisses it instead of showing another.
            if (advanceJobRequestActionDialog == null) {
                this.advanceJobRequestActionDialog = new TwoButtonActionDialog(activity,
                        activity.getResources().getString(R.string.yes), getString(com.norvelia.R.string.no),
                        getString(R.string.new_ride_later_dialog_notification_msg),
                        new AcceptAdvanceJobRequestListener(),
                        new CancelAdvanceJobRequestListener());
                // The receiver passes false, so the driver must press Accept or Reject to close
                // it.
                this.advanceJobRequestActionDialog.setCancelable(isCancelable);
                this.advanceJobRequestActionDialog.show();
                // The alert sound plays until the dialog is dismissed or the screen pauses.
                CommonUtils.getInstance().playAlert(activity);
            } else
				dismissAdvanceJobRequestDialog();

		} catch (Exception e) {
			// A failure while building or showing the dialog is only logged, so a broadcast never
			// crashes the screen.
			e.printStackTrace();
		}
	}

	/**
	 * This method used for Dismissing the PopUp ( Accept and Reject ) of the advance job request
	 */
	private void dismissAdvanceJobRequestDialog() {

		// Nothing happens unless the dialog is showing; then the reference is cleared so a new
		// request can show a fresh dialog.
		if (advanceJobRequestActionDialog != null
				&& advanceJobRequestActionDialog.isShowing()) {

			advanceJobRequestActionDialog.dismiss();
			advanceJobRequestActionDialog = null;
			CommonUtils.getInstance().stopMediaPlayer();

		}
	}

	/**
	 * The Class CancelAdvanceJobRequestListener is the listener class for when the
	 * Reject button is  clicked.
	 */
	private class CancelAdvanceJobRequestListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Rejecting only closes the dialog and stops the sound; the current screen stays.
			dismissAdvanceJobRequestDialog();
		}
	} // end of CancelAdvanceJobRequestListener

	/**
	 * The Class AcceptAdvanceJobRequestListener is the listener class for when
	 * the Accept button is clicked
	 */
	private class AcceptAdvanceJobRequestListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Accepting stops the sound, closes the dialog and opens the advance job list.
			CommonUtils.getInstance().stopMediaPlayer();
			/* dismiss the job request dialog */
			dismissAdvanceJobRequestDialog();
			loadAdvanceBooking();
		}
	} // end of AcceptAdvanceJobRequestListener

	// open the advance job fragment
	private void loadAdvanceBooking() {
		// Switches to position 2 first, then marks it in the menu.
		onMenuSelected(2);
		setMenuItem(2);
	}

	public void showAdvanceTripMessage(int listSize)
	{
		// The list size is passed on only when the advance job list is shown; otherwise the call
		// does nothing.
		if ((mContent != null) && (mContent instanceof AdvanceJobListFragment))
		{
			((AdvanceJobListFragment)mContent).showNoDataMessage(listSize);
		}

	}

	private class SlidingViewVOpenListner implements SlidingMenu.OnOpenListener {

		   @Override
			public void onOpen() {
				// Fills the menu header with the stored first and last name each time the menu
				// opens.
				txtUserName.setText(appPreferenceManager.getFirstName() + " " + appPreferenceManager.getLastName());

				imgMenuLogo.setVisibility(View.INVISIBLE);

				imgDriverImg.setVisibility(View.VISIBLE);

				imgDriverImgHollow.setVisibility(View.VISIBLE);


				// The stored user JSON is parsed with Gson; a null model or photo path falls back
				// to the default driver image.
				String userJSon = appPreferenceManager.getUserData();

				//set the user profile data
				UserModel userModel = new Gson().fromJson(userJSon, UserModel.class);

				if (userModel!=null && userModel.getPhotoUrl() != null && userModel.getPhotoUrl()!="") {
					// The photo URL is the server base URL plus the stored path, and the default
					// image is shown while loading and on error.
					Picasso.with(activity).
							load(AbstractApiModel.SERVER_BASE_URL + userModel.getPhotoUrl()).
							placeholder(activity.getResources().getDrawable(R.drawable.img_driver)).
							error(activity.getResources().getDrawable(R.drawable.img_driver)).
							into(imgDriverImg);
				}else{
					imgDriverImg.setImageResource(R.drawable.img_driver);
				}
		   }

	}

   private class ExitConfirmOkListener implements AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {
			// Answering OK clears the activity stack.
			clearActivityStack();
		}
	}

	/**
	 * A local class to handle the alert dialog listener on press of OK button.
	 * */
	private class InvalidSessionAlertDialogOkButtonListener implements
			AlertDialogMessage.AlertDialogListener {
		/**
		 * Instantiates a new invalid session alert dialog ok button listener.
		 */
		public InvalidSessionAlertDialogOkButtonListener() {

		}

		/**
		 * on ok button click.
		 * */
		@Override
		public void onAlertDialogOkButtonListener() {
			// Clears all stored preferences before the login screen is opened in a new task.
			AppPreferenceManager availabilityPreferenceManager = new AppPreferenceManager(
					activity);
			availabilityPreferenceManager.clearAllData();

			Intent intent = new Intent(activity, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}

	/** for receiving permission request result **/
	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // In every case an empty result array, as when the request is interrupted, is ignored.
        switch (requestCode){
			case PERMISSION_REQUEST_PHONE_STATE:
				if (grantResults.length == 0) {
					break;
				}
				// Phone state granted finishes the device registration deferred in onCreate.
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					registerDeviceToServer();
				} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					// Denied with a rationale due means the user may still agree, so the
					// permission is asked again; no rationale after a denial means the system will
					// not ask, so the settings dialog is shown.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
							shouldShowRequestPermissionRationale(permissions[0])){
						permissionUtil.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_PHONE_STATE), PERMISSION_REQUEST_PHONE_STATE);
					}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
							!shouldShowRequestPermissionRationale(permissions[0])) {
						showPermissionDialog(activity.getResources().getString(R.string.phone_permission));
					}
				}
				break;
			case PERMISSION_REQUEST_CALL:
				if (grantResults.length == 0) {
					break;
				}
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					// A granted call permission lets the current jobs screen dial the passenger;
					// on any other screen nothing is dialed.
					if (mContent instanceof CurrentJobsFragment) {
						((CurrentJobsFragment) mContent).callPassengerNumber();
					}
				} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
							shouldShowRequestPermissionRationale(permissions[0])){
						permissionUtil.checkSelfPermission(driverMenuActivity, permissionUtil.getPermissionName(PERMISSION_REQUEST_CALL), PERMISSION_REQUEST_CALL);
					}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
							!shouldShowRequestPermissionRationale(permissions[0])) {
						showPermissionDialog(activity.getResources().getString(R.string.call_permission));
					}
				}
				break;

			case PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
				// Location follows the same grant, re-ask or settings path as the two cases above,
				// with the grant passed to the current jobs screen.
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						if (mContent instanceof CurrentJobsFragment) {
							((CurrentJobsFragment) mContent).setLocationPermissionDriver();
						}
					} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
								shouldShowRequestPermissionRationale(permissions[0])) {
							permissionUtil.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION), PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
								!shouldShowRequestPermissionRationale(permissions[0])) {
							showPermissionDialog(activity.getResources().getString(R.string.location_permission));
						}
					}
				}
				break;
		}
	}

	/**
	 * show dialog to enable permission
	 * @param permissionMessage type of permission need to show in message
     */
	private void showPermissionDialog(String permissionMessage){
		// A new dialog is built on each call; isDialogShowing is set only when it is shown.
		permissionDialog = new PermissionDialog(activity, permissionMessage, new AllowClickListener(),new CancelClickListener());
		if (permissionDialog != null && !permissionDialog.isShowing()) {
			permissionDialog.show();
			isDialogShowing = true;
		}

	}

	/**
	 * class for click listener to call when allow to settings
	 */
	private class AllowClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Clears isDialogShowing before opening settings so the next resume can ask for
			// location again.
			if (permissionDialog != null && permissionDialog.isShowing()) {
				permissionDialog.dismiss();
				isDialogShowing = false;
				goToSettings();
			}
		}
	}

	/**
	 *class for click listener to call on cancel click
	 */
	private class CancelClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if (permissionDialog != null && permissionDialog.isShowing()) {
				permissionDialog.dismiss();
				// Cancelling closes this activity and the ones below it in the task that share its
				// affinity.
				finishAffinity();
			}
		}
	}

	private void goToSettings() {
		Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The "package:" URI opens the settings page of this app.
		i.setData(Uri.parse("package:" + activity.getPackageName()));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page out of the back stack and the
		// recent apps list once the user leaves it.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(i);
	}

    public void loadCurrentJobsFragment() {
		// Marks current jobs in the menu, then switches to it.
		setMenuItem(0);
        onMenuSelected(0);
    }

	public class DialogCommunicationDelegate implements
            CommunicationInterface {
		@Override
        public void setCommunication(String message) {
            // Only the exit dialog's tag clears the activity stack; other messages are ignored.
            if (message.equalsIgnoreCase(EXIT_MESSAGE)) {
                clearActivityStack();
            }
        }
    }

    public class DialogDelegate implements
            CommunicationInterface {
        @Override
        public void setCommunication(String message) {
            // Clears stored data, clears the activity stack and opens the login screen in a new
            // task.
            if (message.equalsIgnoreCase("invalid_session")){
                AppPreferenceManager availabilityPreferenceManager = new AppPreferenceManager(
                        activity);
                availabilityPreferenceManager.clearAllData();
                clearActivityStack();
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        }
    }

	public void setProfileData() {
		// Forwards to the menu list, which refreshes its profile display.
		driverMenuListFragment.setProfileData();
	}

}
