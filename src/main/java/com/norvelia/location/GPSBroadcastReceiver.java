/*
 * Receives a broadcast and re-sends it as a new broadcast under one fixed custom action string.
 */
package com.norvelia.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvelia.utils.AppConstants;

public class GPSBroadcastReceiver extends BroadcastReceiver implements AppConstants {

	@Override
	public void onReceive(final Context context, final Intent intent) {

			Intent intentGPS = new Intent();

			// Nothing from the incoming intent is copied, so receivers get only this action.
			intentGPS.setAction("com.example.passengers.GpsStatusChangingBroadcast");

			context.sendBroadcast(intentGPS);



	}

}
