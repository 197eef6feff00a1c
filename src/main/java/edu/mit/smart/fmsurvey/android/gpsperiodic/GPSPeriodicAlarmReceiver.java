/*
 * Turns each alarm broadcast into a start of GPSPeriodicService, logging the broadcast's action
 * and tagging the service intent with this class as its source; without a logged-in user, only the
 * log entry is written.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.login.UserManagementStore;

public class GPSPeriodicAlarmReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, GPSPeriodicService.class);

		// add our source field
		serviceIntent.putExtra("source",
				GPSPeriodicAlarmReceiver.class.getSimpleName());

		FileManagementStore.get(context).logFileInput(String.format("GPSPeriodicAlarmReceiver.onReceive() with intent action '%s'", intent.getAction()));

		// only start our service if the user is logged in
		if (UserManagementStore.get(context).isUserLoggedIn()) {
			// Holds a wake lock until the service calls completeWakefulIntent.
			startWakefulService(context, serviceIntent);
		}
	
	}

}
