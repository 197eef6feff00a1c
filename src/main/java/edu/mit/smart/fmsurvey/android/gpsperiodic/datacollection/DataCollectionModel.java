/*
 * Controls the background loggers as a group: the battery check decides whether to start or stop
 * them all, and a separate call has each logger and the InferenceEngine write its buffered data
 * out. It is a lazily created singleton holding only the application context.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic.datacollection;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.gpsperiodic.AccelerationLogger;
import edu.mit.smart.fmsurvey.android.gpsperiodic.GSMCellLogger;
import edu.mit.smart.fmsurvey.android.gpsperiodic.LocationLogger;
import edu.mit.smart.fmsurvey.android.gpsperiodic.TripLogger;
import edu.mit.smart.fmsurvey.android.main.ApplicationController;
import edu.mit.smart.fmsurvey.android.surveys.tqs.InferenceEngine;

/**
 * The one place that starts and stops the loggers of background data collection, and that has
 * them write what they collected to data files.
 */
public class DataCollectionModel {

	private static DataCollectionModel sDataCollectionModel;
	private Context mContext;

	public static DataCollectionModel get(Context context) {
		if (sDataCollectionModel == null) {
			sDataCollectionModel = new DataCollectionModel(context);
		}
		return sDataCollectionModel;
	}

	private DataCollectionModel(Context context) {
		// Only the application context is kept, since the singleton outlives any activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * (Re)starts collection while the battery is above the user's limit, and stops it otherwise.
	 * A limit of 0 means never turn collection off.
	 */
	public void restartSensorTrackingIfAboveBatteryLimit() {
		int limit = ApplicationController.getBatteryLimit(mContext);
		int level = getBatteryPercentage();
		// The level must be strictly above the limit: with limit 20 and level 20 collection stops,
		// and with level 21 it runs.
		if (limit == 0 || level > limit) {
			startCollectionOfSensorData();
		} else {
			// The stop is written to the debug log so it can be told apart from a fault.
			FileManagementStore.get(mContext).logFileInput("Battery at " + level + "%, limit " + limit + "%: collection stopped");
			stopCollectionOfSensorData();
		}
	}

	private void startCollectionOfSensorData() {
		// Location is tracked with both GPS and the network provider, the network one started with
		// interval 0.
		LocationLogger.get(mContext).commenceIntensiveLocationTrackingUsingGPS();
		LocationLogger.get(mContext).trackLocationUsingNetworkData(0);
		AccelerationLogger.get(mContext).startAccelerometerLogging();
		GSMCellLogger.get(mContext).startGSMCellLogging();
		TripLogger.get(mContext).startMotionActivitiesTracking();
	}

	/**
	 * Public so collection can also be stopped without the battery check.
	 */
	public void stopCollectionOfSensorData() {
		LocationLogger.get(mContext).stopLocationTracking();
		AccelerationLogger.get(mContext).stopAccelerometerLogging();
		GSMCellLogger.get(mContext).stopGSMCellLogging();
		TripLogger.get(mContext).stopMotionActivitiesTracking();
	}

	/**
	 * The loggers are asked in turn; each one writes its own data, and nothing here clears or
	 * coordinates their buffers.
	 */
	public void convertTrackingDataToJsonFiles() {
		LocationLogger.get(mContext).writeLocationDataToJSON();
		AccelerationLogger.get(mContext).writeAccelerometerDataToJSON();
		TripLogger.get(mContext).writeTripDataToJSON();
		InferenceEngine.get(mContext).writeDetectedBeaconsToJSON();
	}

	private int getBatteryPercentage() {
		// The battery status comes from AccelerationLogger's intent rather than being queried
		// here.
		Intent battery = AccelerationLogger.get(mContext).getBatteryStatusIntent();
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// The level is scaled to a percentage: level 45 on scale 100 gives 45, and level 90 on
		// scale 200 gives 45 too.
		return level * 100 / scale;
	}
}
