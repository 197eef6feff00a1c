/*
 * Collects accelerometer, Wi-Fi and GSM readings from their listeners. On request, it packs them
 * with a fresh battery reading into one JSON document, which a background task writes to disk. A
 * single shared instance, built on the first get from the application context, owns the sensor
 * registration and the battery list. startAccelerometerLogging begins collection.
 * writeAccelerometerDataToJSON later drains the collected lists, and clears them only after a
 * valid JSON string has been handed to the persist task.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.gpsperiodic.datacollection.AccelerationStateListener;
import edu.mit.smart.fmsurvey.android.gpsperiodic.datacollection.WifiStateListener;
import edu.mit.smart.fmsurvey.android.gpsperiodic.model.FMSAcceleration;
import edu.mit.smart.fmsurvey.android.gpsperiodic.model.FMSBatteryStatus;
import edu.mit.smart.fmsurvey.android.gpsperiodic.model.FMSGSMData;
import edu.mit.smart.fmsurvey.android.gpsperiodic.model.FMSWiFiData;
import edu.mit.smart.fmsurvey.android.utilities.PersistJSONDataTask;
import edu.mit.smart.fmsurvey.android.utilities.UTCTime;
import edu.mit.smart.fmsurvey.android.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class AccelerationLogger {

	/**
	 * Shared instance, created on the first call to get and returned by every later call.
	 */
	private static AccelerationLogger sAccelerationLogger;
	private Context mContext;

	private Sensor mAccelerometer;
	
	// set a state listener for the user
	private AccelerationStateListener mAccelerationStateListener;
	private WifiStateListener mWifiStateListener;

	/**
	 * Battery readings, one added per JSON write that has accelerometer data, and cleared together
	 * with the sensor lists after a successful write.
	 */
	public List<FMSBatteryStatus> mBattData;

	private SensorManager mSensorManager;
	private Gson mGson;


	public static AccelerationLogger get(final Context context) {
		if (sAccelerationLogger == null) {
			sAccelerationLogger = new AccelerationLogger(context);
		}

		return sAccelerationLogger;
	}


	public void startAccelerometerLogging() {
		startWifiLogging();
		// Unregistering first means that calling start again does not leave the listener
		// registered a second time.
		stopAccelerometerLogging();

		mSensorManager.registerListener(mAccelerationStateListener,
				mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	}


	public void stopAccelerometerLogging() {
		mSensorManager.unregisterListener(mAccelerationStateListener);
	}

	public void startWifiLogging() {
		if(mWifiStateListener == null){
			mWifiStateListener = new WifiStateListener(mContext);
		}

		mWifiStateListener.startWifiScan();
	}

	public void writeAccelerometerDataToJSON() {
		List<FMSAcceleration> accelerometerDataList = mAccelerationStateListener
				.getAccelData();
		List<FMSWiFiData> wifiDataList = mWifiStateListener.getWiFiData();
		List<FMSGSMData> gsmDataList = GSMCellLogger.get(mContext).getGSMData();

		// When no accelerometer samples were collected, nothing is written and no battery reading
		// is taken, so Wi-Fi and GSM samples stay in their lists for the next call.
		if (accelerometerDataList != null && accelerometerDataList.size() > 0) {

			// add battery data as well
			addBatteryData();

			String jsonString = constructJsonStringFromSensorData(
					accelerometerDataList, wifiDataList, gsmDataList);

			boolean validJSON = FileManagementStore.isJSONValid(jsonString);

			// check valid json string
			if(!validJSON) {
				FileManagementStore.get(mContext).logFileInput("AccelerationLogger, invalid JSON " + jsonString);
			}
			

			// An invalid JSON string leaves every list uncleared, so the next call retries with
			// the same samples plus one more battery reading.
			if (jsonString != null &&  validJSON) {

				// The task input is the JSON text followed by a file name built from the current
				// time with the suffix "_2".
				String[] tempJsonStringArray = {
						jsonString,
						SharePreferencesManager.format_fileName
								.format(System.currentTimeMillis())
								+ "_2"
				};
				
				// spawn off asynctask to persist to disk
				new PersistJSONDataTask(mContext).execute(tempJsonStringArray);

				// after writing data, clear lists
				resetSensorListData();

			}
		}
	}

	/**
	 * Empties the battery list, the lists returned by the two listeners and the GSM logger's data,
	 * so the next file starts with only new samples.
	 */
	private void resetSensorListData() {
		mBattData.clear();

		mAccelerationStateListener.getAccelData().clear();

		mWifiStateListener.getWiFiData().clear();

		GSMCellLogger.get(mContext).clearGSMData();
	}



	private AccelerationLogger(final Context context) {
		
		// Keeps the application context, because this long-lived instance must not hold on to a
		// shorter-lived one.
		mContext = context.getApplicationContext();
		
		/*
		 * initializations
		 */

		// get system sensor manager
		mSensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);

		// get an instance of the accelerometer sensor
		initialiseAccelerometerSensorAndStateListener();
		
		// get an instance of the WifiStateListener 
		mWifiStateListener = new WifiStateListener(mContext);
		
		// init a gson builder for the battery array list
		GsonBuilder builder = new GsonBuilder();
		mGson = builder.create();

		// init battery status array list
		mBattData = new ArrayList<FMSBatteryStatus>();
	}
	

	public Intent getBatteryStatusIntent() {

		// create the filter
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);

		// Passing a null receiver registers nothing and returns the current sticky battery-changed
		// intent.
		return mContext.registerReceiver(null, intentFilter);
	}

	private void addBatteryData() {
		// get battery life intent
		Intent intent = getBatteryStatusIntent();

		// Get current level
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

		// Get the maximum level the battery can reach
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Level, scale and status each fall back to -1 when the intent lacks that extra.
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

		mBattData.add(new FMSBatteryStatus(UTCTime
				.getUTCdatetimeAsLong(System.currentTimeMillis()), TimeZone
				.getDefault().getID(), level, scale, status));

	}

	private void initialiseAccelerometerSensorAndStateListener() {
		if (mAccelerometer == null) {
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	
		if (mAccelerationStateListener == null) {
			mAccelerationStateListener = new AccelerationStateListener(mContext);
		}
	}

	private String constructJsonStringFromSensorData(
			List<FMSAcceleration> accelDataList,
			List<FMSWiFiData> wiFiDataList, List<FMSGSMData> gsmDataList) {
		String jsonString;
		// Start and end are the smallest and largest sample times across accelerometer, Wi-Fi and
		// GSM data; battery times are not included. For example, accelerometer times 100 and 200
		// with one Wi-Fi time of 50 give START_TIME 50 and END_TIME 200. The only caller passes a
		// non-empty accelerometer list, so these sentinel values never reach the output.
		long startTime = Long.MAX_VALUE, endTime = Long.MIN_VALUE;
		
		// find time limits by iterating through each sensor data 
		for (FMSAcceleration d : accelDataList) {
			startTime = Math.min(startTime, d.getTime());
			endTime = Math.max(endTime, d.getTime());
		}
		
		if(wiFiDataList != null){
			for (FMSWiFiData d : wiFiDataList) {
				startTime = Math.min(startTime, d.getTime());
				endTime = Math.max(endTime, d.getTime());
			}	
		}
		
		if(gsmDataList != null){
			for (FMSGSMData d : gsmDataList) {
				startTime = Math.min(startTime, d.getTime());
				endTime = Math.max(endTime, d.getTime());
			}	
		}

		
		// One empty array stands in for every section without data, and CELL_CDMA_DATA and
		// GPS_DATA always get it.
		JsonArray dummy_array = new JsonArray();
		
		JsonElement accelDataJsonTree = mGson.toJsonTree(accelDataList,
				new TypeToken<List<FMSAcceleration>>() {
				}.getType());
		JsonArray accelDataJsonArray = dummy_array;
		if (accelDataJsonTree.isJsonArray()) {
			accelDataJsonArray = accelDataJsonTree.getAsJsonArray();
		}
		
		JsonArray battListJsonArray = dummy_array;
		
		// battery data
		if (mBattData!=null && mBattData.size()>0) {
			JsonElement battListJsonTree = mGson.toJsonTree(mBattData,
					new TypeToken<List<FMSBatteryStatus>>() {
			}.getType());
			
			if (battListJsonTree.isJsonArray()) {
				battListJsonArray = battListJsonTree.getAsJsonArray();
			}
		}
		
		JsonArray wiFiListJsonArray = dummy_array;
		
		// WiFi data
		if (wiFiDataList!=null && wiFiDataList.size()>0) {
			JsonElement wiFiListJsonTree = mGson.toJsonTree(wiFiDataList,
					new TypeToken<List<FMSWiFiData>>() {
			}.getType());
			if (wiFiListJsonTree.isJsonArray()) {
				wiFiListJsonArray = wiFiListJsonTree.getAsJsonArray();
			}
		}

		JsonArray gsmListJsonArray = dummy_array;
		if (gsmDataList!=null && gsmDataList.size()>0) {
			JsonElement gsmListJsonTree = mGson.toJsonTree(gsmDataList,
					new TypeToken<List<FMSGSMData>>() {
			}.getType());
			if (gsmListJsonTree.isJsonArray()) {
				gsmListJsonArray = gsmListJsonTree.getAsJsonArray();
			}
		}

		JsonObject fullDataJsonObject = new JsonObject();

		fullDataJsonObject.add("ACCE_DATA", accelDataJsonArray);

		fullDataJsonObject.addProperty("APP_VERSION", Utils.getVersionName(mContext));

		fullDataJsonObject.add("BATT_DATA", battListJsonArray);

		fullDataJsonObject.add("CELL_CDMA_DATA", dummy_array);

		fullDataJsonObject.add("CELL_GSM_DATA", gsmListJsonArray);

		fullDataJsonObject.add("WIFI_DATA", wiFiListJsonArray);

		fullDataJsonObject.add("GPS_DATA", dummy_array);

		// Times are stored as decimal strings, not as JSON numbers.
		fullDataJsonObject.addProperty("END_TIME", Long.toString(endTime));

		fullDataJsonObject.addProperty("START_TIME", Long.toString(startTime));
		
		jsonString = mGson.toJson(fullDataJsonObject);

		return jsonString;
	}

}
