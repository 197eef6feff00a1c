/*
 * Keeps the app-wide collecting flag, sync type and battery limit in shared preferences, and runs
 * the start and stop sequences for background collection. resumeApp schedules the periodic alarm,
 * starts the GPS service and then records the collecting flag. logout tears those same pieces
 * down, along with several stores, the saved login and all notifications. Sync type and battery
 * limit are stored as decimal strings under MOVE_SETTINGS and parsed back to ints when read, so
 * the setter and getter of each pair must agree on the key and on that text form.
 */
package edu.mit.smart.fmsurvey.android.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationManagerCompat;

import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.gpsperiodic.GPSPeriodicAlarmManager;
import edu.mit.smart.fmsurvey.android.gpsperiodic.GPSPeriodicServiceManager;
import edu.mit.smart.fmsurvey.android.gpsperiodic.datacollection.DataCollectionModel;
import edu.mit.smart.fmsurvey.android.surveys.happy.HappySurveyNotificationStore;
import edu.mit.smart.fmsurvey.android.surveys.tqs.InferenceEngine;
import edu.mit.smart.fmsurvey.android.surveys.tqs.TransportSatisfactionLogic;

public class ApplicationController {
	/**
	 * Values passed to setSyncType and isSyncType; isSyncType falls back to 2, the last of these,
	 * when nothing has been stored.
	 */
	public static final int SYNC_MOBILE_DATA = 0;
	public static final int SYNC_WIFI = 1;
	public static final int SYNC_WIFI_AND_MOBILE_DATA = 2;
	
	/**
	 * commit writes synchronously, so the flag is on disk before the call returns.
	 */
	static public void setApplicationOnState(boolean turnOn, Context context) {
		SharePreferencesManager.getInfoSettingsPreferences(context)
		.edit().putBoolean("IS_APPLICATION_COLLECTING", turnOn).commit();
	}
	
	static public void resumeApp(Context context){
		GPSPeriodicAlarmManager manager = GPSPeriodicAlarmManager.get(context);
		manager.setAlarm();
		GPSPeriodicServiceManager.startGPSPeriodicService(context);
		setApplicationOnState(true, context);
	}
	
	static public void setSyncType(Context context, int syncType) {
		context.getSharedPreferences("MOVE_SETTINGS", Context.MODE_PRIVATE)
		.edit().putString("preferences_info_synchronizing",
		Integer.toString(syncType)).commit();
	}
	
	static public boolean isSyncType(Context context, int syncType) {
		SharedPreferences pref = context.getSharedPreferences("MOVE_SETTINGS",
		Context.MODE_PRIVATE);
		// A missing key reads as "2", so a fresh install matches only SYNC_WIFI_AND_MOBILE_DATA; a
		// stored value that is not an integer makes parseInt throw NumberFormatException.
		int sync_type = Integer.parseInt(pref.getString("preferences_info_synchronizing", "2"));
		if(sync_type == syncType) {
			return true;
		} else {
			return false;
		}
	}
	
	static public void setBatteryLimit(Context context, int value) {
		context.getSharedPreferences("MOVE_SETTINGS", Context.MODE_PRIVATE)
		.edit().putString("preferences_info_battery", Integer.toString(value)).commit();
	}
	
	static public int getBatteryLimit(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MOVE_SETTINGS", Context.MODE_PRIVATE);
		// A stored "-1" is rewritten as 0 before the read below, so "-1" comes back as 0 and later
		// reads see 0 directly.
		if(pref.getString("preferences_info_battery", "0").equals("-1")) {
			setBatteryLimit(context, 0);
		}
		return Integer.parseInt(pref.getString("preferences_info_battery", "0"));
	}

	static public void logout(Context applicationContext) {
		FileManagementStore fmStore = FileManagementStore.get(applicationContext);
		fmStore.resetHostURL();
		TransportSatisfactionLogic tsStore = TransportSatisfactionLogic.get(applicationContext);
		tsStore.removeAllLastSeenBeacons();
		InferenceEngine.get(applicationContext).performLogoutProcedure();
		DataCollectionModel dataCollectionModel = DataCollectionModel.get(applicationContext);
		dataCollectionModel.stopCollectionOfSensorData();
		HappySurveyNotificationStore happySurveyNotificationStore = HappySurveyNotificationStore.get(applicationContext);
		happySurveyNotificationStore.cancelPendingNotification();
		GPSPeriodicServiceManager.stopGPSPeriodicService(applicationContext);
		GPSPeriodicAlarmManager manager = GPSPeriodicAlarmManager.get(applicationContext);
		manager.cancelAlarm();
		// Clear user Token
		SharedPreferences prefs = SharePreferencesManager.getUserPreferences(applicationContext);
		// Each of the three writes commits separately; with null preferences the login fields are
		// left as they were, but notifications are still cancelled below.
		if(prefs != null){
			prefs.edit().putString("USER_TOKEN", "").commit();
			prefs.edit().putInt("USER_ID", -1).commit();
			prefs.edit().putBoolean("IS_USER_LOGGEDIN", false).commit();
		}
		NotificationManagerCompat mNotifyMgr =
				NotificationManagerCompat.from(applicationContext);
		mNotifyMgr.cancelAll();
	}
}
