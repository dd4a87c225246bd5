/*
 * Keeps one shared WebSocket connection to the server: getInstance refreshes the static context,
 * preference manager and user role, initSocketHelper opens the socket, and onConnect sends a
 * registration line. onMessage sorts incoming text frames by their leading code and turns them
 * into notifications or broadcasts, or into clearing stored data. Disconnects and errors clear the
 * connection flags and start a countdown timer whose ten-second ticks retry the connection until
 * it succeeds or the session or role no longer allow it. While the app is paused, job events
 * become system notifications that share one ID; otherwise they become broadcasts to running
 * screens.
 */
package com.norvelia.socket;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;

import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.fcm.FcmUtils;
import com.norvelia.fcm.PushMessagingService;
import com.norvelia.location.LocationTracker;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.utils.AlertDialogMessage;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.Logger;
import com.norvelia.utils.NetworkUtils;
import com.codebutler.android_websockets.WebSocketClient;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.ErrorListener;

import org.apache.http.message.BasicNameValuePair;

/**
 * Purpose : Chat Helper Class used for connecting, disconnecting & <br>
 * other communication with server
 */
public class SocketHelper implements WebSocketClient.Listener, AppConstants {

	/**
	 * Callers are expected to use getInstance, which keeps the single shared instance in
	 * chatHelper; the socket callbacks and the timer all work on that instance's state.
	 */
	protected SocketHelper() {

	}

	/**
	 * Static and rewritten on every getInstance call; connectChatService and the timer compare it
	 * case-insensitively with "operator" and "business owner" and never connect for those roles.
	 */
	private static String userRole;

	/**
	 * 1000 * 10 = 10,000 ms, the tick interval of the retry timer.
	 */
	private final static long TEN_SECONDS = 1000 * 10;

	/**
	 * Becomes true only when the server answers with the exact REGISTERED text, and is cleared on
	 * every disconnect or error.
	 */
	private boolean isRegistedred = false;

	private boolean isConnected = false;

	// Socket States
	private static final String CANCLE_JOB = "CGB";
	/**
	 * onMessage matches REGISTERED against the whole frame and the other codes as prefixes;
	 * NEW_JOB and PASSENGER_CURRENT_BOOKING frames carry a payload after the code and a comma.
	 */
	private static final String NEW_JOB = "NGB";
	private static final String CLOSED = "CLOSE";
	private static final String REGISTERED = "SRE";
	private static final String PASSENGER_CURRENT_BOOKING = "PCB";
	private static final String RIDE_LATER_JOB = "RLNJ";

	/**
	 * Static and replaced by each getInstance call, so every method reads the preferences of the
	 * most recently passed context; it stays null until getInstance has run.
	 */
	private static AppPreferenceManager appPreferenceManager = null;
	/**
	 * Used by all three notification methods, so a newer job or cancellation notification replaces
	 * the one already shown.
	 */
	public static final int NOTIFICATION_ID = 456789;

	private WebSocketClient webSocketClient;
	private String userId;
	/**
	 * Static and overwritten on every getInstance call; broadcasts, services and notifications all
	 * use whichever context was passed last.
	 */
	private static Context context;

	// CountDownTimer for waiting
	private SocketCountDownTimer socketCountDownTimer = new SocketCountDownTimer(
			System.currentTimeMillis(), TEN_SECONDS);

	private Activity activity;

	/**
	 * Set when checkChatServiceConnected starts the timer and cleared only in onConnect, so a
	 * running retry cycle is not restarted by later errors.
	 */
	private boolean isStarted;

	// True while a connection attempt is pending
	private boolean isConnecting;

	private static SocketHelper chatHelper = null;

	/**
	 * Notification stream level saved by increaseNotificationVolume for resetNotificationVolume;
	 * it stays 0 until an increase has run.
	 */
	private int currentNotificationVolume;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @return the isRegistedred
	 */
	public boolean isRegistedred() {
		return isRegistedred;
	}

	/**
	 * @param isRegistedred
	 *            the isRegistedred to set
	 */
	public void setRegistedred(boolean isRegistedred) {
		this.isRegistedred = isRegistedred;
	}

	/**
	 * 
	 * @return the isConnected
	 */
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * 
	 * @param isConnected
	 *            the isConnected to set
	 */
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * Getter method for getting chat web socket
	 * 
	 * @return webSocketClient
	 */
	public WebSocketClient getWebSocketClient() {
		return webSocketClient;
	}

	/**
	 * Setter method to set Web Socket
	 */
	public void setWebSocketClient(WebSocketClient webSocketClient) {
		this.webSocketClient = webSocketClient;
	}

	private ErrorListener errorListener;

	/**
	 * Singleton instance Method used to get instance of Chat helper Class
	 * 
	 * @return chatHelper
	 * 
	 */
	public static SocketHelper getInstance(Context c) {

		// These run on every call, not only the first, so the static preference manager, role and
		// context always reflect the latest caller while the instance itself is reused.
		appPreferenceManager = new AppPreferenceManager(c);
		userRole = appPreferenceManager.getUserRole();

		context = c;
		if (chatHelper == null) {
			chatHelper = new SocketHelper();
		}
		return chatHelper;
	}

	/**
	 * Purpose: To check the connection with com.norvelia.socket on initial creation
	 */
	public void initSocketHelper() {

		// If user is not connected to Server then connect
		// com.norvelia.socket and register user
		if (!isConnected()) {
			// Registration follows later in onConnect once the socket opens; nothing happens here
			// if the network is down or the role is excluded.
			connectChatService(errorListener);
		}
	}

	/**
	 * Starts the reconnect timer if it is not already running
	 */
	private void checkChatServiceConnected() {
		// The isStarted guard keeps a second disconnect or error from restarting a timer that is
		// already running; cancelling before start makes the countdown begin afresh.
		if (socketCountDownTimer != null && !isStarted) {
			isStarted = true;
			socketCountDownTimer.cancel();
			socketCountDownTimer.start();
		}
	}

	// Connect to Socket Server URL
	private void connectChatService(ErrorListener mErrorListener) {
		// When offline nothing is attempted and nothing is scheduled from here; further attempts
		// come only from the timer's ticks.
		if (NetworkUtils.getInstance().isNetworkAvailable(context)) {
			// isConnecting stops a second client from being created while one attempt is pending,
			// for example when a timer tick fires before the previous connect has reported back.
			if (!isConnecting && !userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")){

				// The session key is sent as a Cookie header of the form session=<key>.
				List<BasicNameValuePair> extraHeaders = Arrays
						.asList(new BasicNameValuePair("Cookie", "session="
								+ appPreferenceManager.getSessionKey()));

				// The shared chatHelper is passed as listener, so the singleton's onConnect,
				// onMessage, onDisconnect and onError receive this client's events.
				WebSocketClient mWebSocketClient = new WebSocketClient(
						URI.create(AbstractApiModel.SOCKET_URL),
						chatHelper, extraHeaders);
				// Connect to chat server
				isConnecting = true;
				// The new client replaces any earlier one; registerUserToChatService and
				// dissconnectSocket use whichever client was stored last.
				setWebSocketClient(mWebSocketClient);
				getWebSocketClient().connect();
			}
		}
	}

	@Override
	public void onConnect() {
		Logger.debug("Chat connected");
		// Clearing isConnecting and isStarted and cancelling the timer ends the retry cycle, so a
		// later disconnect can start a fresh one.
		isConnecting = false;
		socketCountDownTimer.cancel();
		isStarted = false;

		// Marked connected before registering; isRegistedred stays false until the server answers
		// with REGISTERED.
		setConnected(true);
		// Register the user once connected
		registerUserToChatService();
	}

	/**
	 * Dissconncet the socket.
	 * */
	public void dissconnectSocket() {

		// Cancels the retry timer before closing the socket so a pending tick does not open a new
		// connection.
		if (socketCountDownTimer != null) {
			socketCountDownTimer.cancel();
		}
		if (getWebSocketClient() != null) {
			getWebSocketClient().disconnect();
		}
	}

	// Login the current user to chat server
	/**
	 * Called on Successful engine connection .Logs the current user to chat.
	 * 
	 */
	public void registerUserToChatService() {

		if (appPreferenceManager == null) {
			Logger.debug("Apppreferece manage is null");
		}
		userId = appPreferenceManager.getUserId();
		String clientId = FcmUtils.getInstance(context).getRegIdFromPref();
		String sessionKey = appPreferenceManager.getSessionKey();
		String inputMessage = createRegisterUserMessage(userId, clientId,
				sessionKey);

		SocketMessage chatMessage = new SocketMessage(inputMessage);
		Logger.debug("Chat Message---> register message for user " + userId);
		// Relies on the client stored by connectChatService; it is called from onConnect, after
		// the socket has opened.
		getWebSocketClient().send(chatMessage.toString());
	}

	// Handles the text messages received from the socket server
	@Override
	public void onMessage(String webMessageString) {
		Logger.debug("Web com.norvelia.socket-->" + webMessageString);
		// Only REGISTERED must equal the whole frame, ignoring case; each later branch is a
		// case-sensitive prefix test taken in this order, and a frame matching none is only
		// logged.
		if (webMessageString.equalsIgnoreCase(REGISTERED)) {
			setRegistedred(true);
			Logger.debug(webMessageString);

			// Broadcast message to inform the socket status
			Intent intent = new Intent();
			// Listeners receive true here and false from onDisconnect under the same action and
			// extra key.
			intent.setAction("com.example.passengers.SocketStatusBroadcast");
			intent.putExtra("com.example.passengers.SocketStatusBroadcast", true);
			context.sendBroadcast(intent);
		} else if (webMessageString.startsWith(CANCLE_JOB)) {
			sendCancelJobByPassengerNotification();
			
		} else if (webMessageString.startsWith(RIDE_LATER_JOB)) {
			sendNewRideLaterJobNotification();
		} else if (webMessageString.startsWith(NEW_JOB)) {
			// A bare NEW_JOB frame with no payload is ignored; only frames with data after the
			// code record the receive time and raise a notification or broadcast.
			if (!webMessageString.equalsIgnoreCase(NEW_JOB)) {
				AppPreferenceManager appPreferenceManager = new AppPreferenceManager(
						context);
				appPreferenceManager.setNewJobTime(System.currentTimeMillis());
				sendNewJobNotification(webMessageString);
			}
		} else if (webMessageString.startsWith(CLOSED)) {
			// On CLOSED the socket is closed and its timer cancelled, all stored preferences are
			// cleared and the LocationTracker service is stopped.
			dissconnectSocket();
			appPreferenceManager.clearAllData();
			
			Intent stopTrackerService = new Intent(context.getApplicationContext(),LocationTracker.class);
			context.stopService(stopTrackerService);
			
		} else if (webMessageString.startsWith(PASSENGER_CURRENT_BOOKING)) {

			// Reads the role fresh from preferences rather than the static userRole; role "6" and
			// an empty role get no broadcast.
			if (!appPreferenceManager.getUserRole().equalsIgnoreCase("6")
					&& !appPreferenceManager.getUserRole()
							.equalsIgnoreCase("")) {

				Intent intent = new Intent();
				intent.setAction("com.example.passengers.PassengerCurrentBookingBrodcast");
				// Example: the frame "PCB,{...}" puts "{...}" into PASSENGER_CURRENT_BOOKING_JSON.
				intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON",
						webMessageString.replace(PASSENGER_CURRENT_BOOKING
								+ ",", ""));
				context.sendBroadcast(intent);
			}
		}
	}

	// Form The socket message
	private String createRegisterUserMessage(String userId, String clientId,
			String sessionKey) {

		// Fields are joined with backticks in a fixed order: REG, user id, client id, session key;
		// for example 42, abc and s1 give REG`42`abc`s1.
		String inputMessage = "REG" + "`"
				+ userId + "`" + clientId
				+ "`" + sessionKey;
		return inputMessage;
	}

	// Logs binary messages received from the socket
	@Override
	public void onMessage(byte[] rawByte) {
		Logger.debug("New Message Recieved-->" + rawByte.toString());
	}

	// disply message when socket disconnected
	@Override
	public void onDisconnect(int chatDisconnect, String reason) {
		Logger.debug("Chat disconnected--->" + chatDisconnect + ":" + reason);
		// Clears every connection flag so callers see the closed state and connectChatService may
		// try again.
		isConnecting = false;
		setConnected(false);
		setRegistedred(false);
		socketCountDownTimer.cancel();

		// Only code 0 schedules retries; other codes leave the socket down until initSocketHelper
		// is called again or an error starts the timer.
		if (chatDisconnect == 0) {
			checkChatServiceConnected();
		}
		
		Intent intent = new Intent();
		intent.setAction("com.example.passengers.SocketStatusBroadcast");
		intent.putExtra("com.example.passengers.SocketStatusBroadcast", false);
		context.sendBroadcast(intent);
		
	}

	// display message when any error occurs
	@Override
	public void onError(Exception error) {
		Logger.debug("exeception-->" + error.getMessage());
		// Unlike onDisconnect, the timer is not cancelled here; if a retry cycle is already
		// running, checkChatServiceConnected leaves it alone and the next tick tries again.
		isConnecting = false;
		setConnected(false);
		setRegistedred(false);
		checkChatServiceConnected();

	}

	/**
	 * Built with a total length equal to the epoch time in milliseconds at construction and a
	 * 10,000 ms interval, so in practice it ticks every ten seconds until cancelled; onFinish does
	 * nothing.
	 */
	private class SocketCountDownTimer extends CountDownTimer {

		public SocketCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// A tick reconnects only while disconnected, with a non-empty stored session key and
			// an allowed role; connectChatService itself also skips when offline or while an
			// attempt is pending. If any condition fails, the timer is cancelled.
			if (!isConnected()
					&& appPreferenceManager.getSessionKey() != null
					&& !appPreferenceManager.getSessionKey().equals("")
					&& !userRole.equalsIgnoreCase("operator")
					&& !userRole.equalsIgnoreCase("business owner")) {

				connectChatService(errorListener);
			} else {
				socketCountDownTimer.cancel();
			}
		}
	}

	/**
	 * New job notification method
	 * 
	 * @param message
	 */
	private void sendNewJobNotification(String message) {
		AlertDialogMessage.cancelPreviousAlertDialog();
		// IS_PAUSED chooses the path: while paused a system notification is posted, otherwise a
		// NewJobBroadCast carrying the TOUR_MODEL payload goes to running screens.
		if (ApplicationController.IS_PAUSED) {

			// When IS_NEW_JOB_NOTIFICATION_TRIGGERED is already set, a paused app gets neither a
			// notification nor a broadcast for this job.
			if (!ApplicationController.IS_NEW_JOB_NOTIFICATION_TRIGGERED) {
				// Raised to the maximum before the custom tone plays; the earlier level is put
				// back only by resetNotificationVolume.
				increaseNotificationVolume();
				String notificationMsg = context.getResources().getString(
						R.string.hi_text)
						+ " "
						+ appPreferenceManager.getFirstName()
						+ " "
						+ appPreferenceManager.getLastName()
						+ ",\n"
						+ context
								.getString(R.string.new_job_dialog_notification_msg);

				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent intent = new Intent(context, DriverMenuActivity.class);
				intent.putExtra("IS_TO_NOTIFICATION", false);
				intent.putExtra("NEW_JOB_NOTIFICATION", true);
				intent.putExtra("NOTIFICATION_TYPE", "MB_NEW_JOB");
				// Example: the frame "NGB,payload" gives TOUR_MODEL "payload".
				intent.putExtra("TOUR_MODEL",
						message.replace(NEW_JOB + ",", ""));
				// All three notification methods use request code 0 and the same
				// DriverMenuActivity target, so FLAG_UPDATE_CURRENT makes the newest call
				// overwrite the extras of an existing pending intent; FLAG_ONE_SHOT lets it be
				// used once.
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, 0, intent, PendingIntent.FLAG_ONE_SHOT
								| PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						context)
						.setSmallIcon(PushMessagingService.getNotificationIcon())
						.setContentTitle(
								context.getString(R.string.app_name))
						.setStyle(
								new NotificationCompat.BigTextStyle()
										.bigText(notificationMsg))
						.setContentText(notificationMsg);
				// The sound is the bundled new_job_tone raw resource, addressed by an
				// android.resource URI built from the package name and resource id.
				mBuilder.setSound(Uri.parse("android.resource://"
						+ context.getPackageName() + "/"
						+ R.raw.new_job_tone));
				mBuilder.setColor(context.getResources().getColor(
						R.color.notification_bg_color));
				mBuilder.setContentIntent(contentIntent);
				mBuilder.setAutoCancel(true);
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				Logger.info("Pushnotification");
			}
		} else {

			// Broadcast message to inform the new job notification
			Intent intent = new Intent();
			intent.setAction("com.example.passengers.NewJobBroadCast");
			intent.putExtra("TOUR_MODEL",
					message.replace(NEW_JOB + ",", ""));
			context.sendBroadcast(intent);
		}
	}

	/**
	 * notify cancel job by passenger method
	 */
	private void sendCancelJobByPassengerNotification() {
		AlertDialogMessage.cancelPreviousAlertDialog();
		if (ApplicationController.IS_PAUSED) {
			String notificationMsg = context.getResources().getString(
					R.string.hi_text)
					+ " "
					+ appPreferenceManager.getFirstName()
					+ " "
					+ appPreferenceManager.getLastName()
					+ ",\n"
					+ context
							.getString(R.string.cancel_job_dialog_notification_msg);

			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(context, DriverMenuActivity.class);
			intent.putExtra("CANCEL_JOB_BY_PASSENGER_NOTIFICATION", true);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_ONE_SHOT
							| PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context).setSmallIcon(PushMessagingService.getNotificationIcon())
					.setContentTitle(context.getString(R.string.app_name))
					.setStyle(
							new NotificationCompat.BigTextStyle()
									.bigText(notificationMsg))
					.setContentText(notificationMsg);
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setColor(context.getResources().getColor(
					R.color.notification_bg_color));
			mBuilder.setAutoCancel(true);
			// No custom tone or volume boost here; DEFAULT_ALL applies the system default sound,
			// vibration and lights.
			mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		} else {

			// Broadcast message to inform the passenger cancel the job
			Intent intent = new Intent();
			// This broadcast carries no extras.
			intent.setAction("com.example.passengers.CancelJobBroadcast");
			context.sendBroadcast(intent);
		}

	}

	/**
	 * Set Ride Later notification
	 */
	private void sendNewRideLaterJobNotification() {
		AlertDialogMessage.cancelPreviousAlertDialog();
		// Same shape as sendNewJobNotification, but there is no IS_NEW_JOB_NOTIFICATION_TRIGGERED
		// check and no job payload is passed on.
		if (ApplicationController.IS_PAUSED) {
			increaseNotificationVolume();
			String notificationMsg = context.getResources().getString(
					R.string.hi_text)
					+ " "
					+ appPreferenceManager.getFirstName()
					+ " "
					+ appPreferenceManager.getLastName()
					+ ",\n"
					+ context
							.getString(R.string.new_job_dialog_notification_msg);
			
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(context, DriverMenuActivity.class);
			intent.putExtra("NEW_RIDE_LATER_JOB_NOTIFICATION", true);
			// The AdvanceBookingBroadcast extra is false on both the notification and the
			// broadcast path.
			intent.putExtra("com.example.passengers.AdvanceBookingBroadcast",
					false);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_ONE_SHOT
							| PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context).setSmallIcon(PushMessagingService.getNotificationIcon())
					.setContentTitle(context.getString(R.string.app_name))
					.setStyle(
							new NotificationCompat.BigTextStyle()
									.bigText(notificationMsg))
					.setContentText(notificationMsg);
			mBuilder.setSound(Uri.parse("android.resource://"
					+ context.getPackageName() + "/" + R.raw.new_job_tone));
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setColor(context.getResources().getColor(
					R.color.notification_bg_color));
			mBuilder.setAutoCancel(true);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		} else {
			
			// Broadcast message to inform the new advance booking message
			Intent intent = new Intent();
			intent.setAction("com.example.passengers.AdvanceBookingBroadcast");
			intent.putExtra("com.example.passengers.AdvanceBookingBroadcast",
					false);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Increase the notification valume when a new booking is received. So that
	 * driver can hear the sound wherever in foreground/background
	 * */
	public void increaseNotificationVolume() {
		if (context != null) {
			AudioManager am = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			// Saves the current level before raising the stream to its maximum; flag 0 shows no
			// volume UI. For example, level 3 of 7 is saved as 3 and the stream is set to 7.
			currentNotificationVolume = am
					.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			am.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
					am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
		}
	}

	/**
	 * Restore the notification volume.
	 * */
	public void resetNotificationVolume() {
		if (context != null) {
			AudioManager am = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			// Restores the level saved by the most recent increase; if no increase has run, that
			// level is 0.
			am.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
					currentNotificationVolume, 0);
		}
	}
}
