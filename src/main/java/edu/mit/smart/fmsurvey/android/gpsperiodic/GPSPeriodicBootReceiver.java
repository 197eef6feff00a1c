package edu.mit.smart.fmsurvey.android.gpsperiodic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import edu.mit.smart.fmsurvey.android.login.UserManagementStore;
import edu.mit.smart.fmsurvey.android.main.ApplicationController;

/**
 * Starts a logged-in user's data collection again after a reboot, as a launch does.
 * GPSPeriodicAlarmManager enables this receiver with the alarm and disables it on logout.
 */
public class GPSPeriodicBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				&& UserManagementStore.get(context).isUserLoggedIn()) {
			ApplicationController.resumeApp(context.getApplicationContext());
		}
	}
}
