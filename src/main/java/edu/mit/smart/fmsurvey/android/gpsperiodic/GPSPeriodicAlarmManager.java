package edu.mit.smart.fmsurvey.android.gpsperiodic;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class GPSPeriodicAlarmManager {

	private static GPSPeriodicAlarmManager sGPSPeriodicAlarmManager;
	
	private Context mContext;

	// our public use of the alarmmanager to schedule alarms
	private AlarmManager mAlarmManager;

	/**
	 * The value is in milliseconds: 1000 * 60 * 3 = 180000 ms, which is three minutes.
	 */
	public static long ALARM_INTERVAL_MILLISECONDS = 1000 * 60 * 3;	
	// our pending intent
	private PendingIntent mAlarmIntent;

	private PendingIntent mAlarmIntentInexact;

	private PendingIntent mAlarmIntentInexactRTC;

	private PendingIntent mAlarmIntentWindowAlarm;
	
	public static GPSPeriodicAlarmManager get(Context context) {
		if (sGPSPeriodicAlarmManager == null) {
			sGPSPeriodicAlarmManager = new GPSPeriodicAlarmManager(context);
		}
		
		return sGPSPeriodicAlarmManager;
	}
	
	public GPSPeriodicAlarmManager(Context context) {
		mContext = context.getApplicationContext();
		mAlarmManager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Schedules a single alarm, not a repeating one. GPSPeriodicService calls this again on every
	 * start, which chains the next alarm. The same action, request code 0 and flags 0 give a
	 * PendingIntent equal to the earlier one, so the cancel removes any alarm already pending.
	 */
	public void setAlarm() {
		// create the pending intent for repeated execution
		Intent i = new Intent(mContext, GPSPeriodicAlarmReceiver.class);

		// set the action for our alarm
		i.setAction("repeat");

		// create pending intent for the alarm
		mAlarmIntent = PendingIntent.getBroadcast(mContext, 0, i, 0);

		// cancel any already set alarms to avoid duplicate executions
		mAlarmManager.cancel(mAlarmIntent);

		long triggerAtMillis = System.currentTimeMillis() + ALARM_INTERVAL_MILLISECONDS;

		// schedule the next single execution after the alarm interval
		// if build version is 4.4 or above lets use setExact
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// From KitKat on, set() may be batched and delayed, so setExact is used to keep the
			// three-minute spacing.
			mAlarmManager.setExact(AlarmManager.RTC_WAKEUP,
					triggerAtMillis, mAlarmIntent);
		} else {
			mAlarmManager.set(AlarmManager.RTC_WAKEUP,
					triggerAtMillis, mAlarmIntent);
		}

		// Enable {@code GPSPeriodicBootReceiver} to automatically restart when the
		// device is rebooted.
		ComponentName receiver = new ComponentName(mContext,
				GPSPeriodicBootReceiver.class);
		PackageManager pm = mContext.getPackageManager();

		// DONT_KILL_APP changes the component state without killing the running process.
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Besides cancelling the alarm, this stops the restart after reboot and removes the service's
	 * notification.
	 */
	public void cancelAlarm() {
		// after a process restart setAlarm may not have run on this instance yet, so the same
		// pending intent is made here
		if (mAlarmIntent == null) {
			mAlarmIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(mContext, GPSPeriodicAlarmReceiver.class).setAction("repeat"), 0);
		}

		// cancel ongoing alarms
		mAlarmManager.cancel(mAlarmIntent);

		// disable boot reciever
		ComponentName receiver = new ComponentName(mContext,
				GPSPeriodicBootReceiver.class);
		PackageManager pm = mContext.getPackageManager();

		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

		// cancel notification
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(GPSPeriodicService.NOTIFICATION_ID);

	}

}
