package edu.mit.smart.fmsurvey.android.gpsperiodic;

import android.content.Context;
import android.content.Intent;

import edu.mit.smart.fmsurvey.android.login.UserManagementStore;
import edu.mit.smart.fmsurvey.android.login.ui.LoginActivity;

public class GPSPeriodicServiceManager {

	// starts our service with a user authentication check
	public static void startGPSPeriodicService(Context context) {
        // When the user is logged in, the service is started. Otherwise the login screen opens.
        // NEW_TASK is needed because the context may not be an Activity, and NO_HISTORY keeps the
        // login screen off the back stack.
        Intent i = new Intent(context, GPSPeriodicService.class);
		
		// add our source field
		i.putExtra("source", GPSPeriodicServiceManager.class.getSimpleName());
        
        
        // only start our service if the user is logged in
        if(UserManagementStore.get(context).isUserLoggedIn()){
        	context.startService(i);
        }else{
        	// start login activity
        	Intent startActivity = new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

			context.startActivity(startActivity);
		}
	}
	

	// stops our service
	public static void stopGPSPeriodicService(Context context) {
        Intent i = new Intent(context, GPSPeriodicService.class);

        // add our source field
        i.putExtra("source", GPSPeriodicServiceManager.class.getSimpleName());

        // This leaves the alarm scheduled, so the next alarm starts the service again while the
        // user is logged in. GPSPeriodicAlarmManager.cancelAlarm ends that chain.
        context.stopService(i);
	}

}
