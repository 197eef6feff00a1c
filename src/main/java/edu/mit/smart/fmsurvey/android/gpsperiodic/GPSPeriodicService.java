package edu.mit.smart.fmsurvey.android.gpsperiodic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.gpsperiodic.datacollection.DataCollectionModel;
import edu.mit.smart.fmsurvey.android.login.UserManagementStore;
import edu.mit.smart.fmsurvey.android.surveys.happy.HappySurveyNotificationStore;
import edu.mit.smart.fmsurvey.android.surveys.tqs.InferenceEngine;
import edu.mit.smart.fmsurvey.android.surveys.tqs.TransportSatisfactionLogic;
import edu.mit.smart.fmsurvey.android.utilities.Utils;

import java.io.IOException;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;

/**
 * Sticky service started by the alarm, by GPSPeriodicServiceManager and by its own delayed
 * runnable. Every start reschedules the alarm, but data is flushed and uploaded at most once per
 * 144 seconds.
 */
public class GPSPeriodicService extends Service implements BeaconConsumer {
	public static final String TAG = "GPSPeriodicService";

	public static final int MIN_TIME_BETWEEN_EXECUTIONS = 1000 * 60 * 3;

	/**
	 * 180000 ms * 0.8 = 144000 ms, or 2.4 minutes. This lets an alarm that fires slightly early
	 * still count as a new interval.
	 */
	private static final float MIN_TIME_ERROR_MARGIN = 0.8f;

	public static final String SHARED_PREFERENCES_USER_TAG = "MOVE_USER";
	
	public static final int NOTIFICATION_ID = 87057864;

	private Handler mHandler = new Handler();	

	/**
	 * Backup restart in case the alarm does not fire. It is posted 360000 ms (6 minutes, twice the
	 * alarm interval) after each start.
	 */
	private Runnable mRestartServiceRunnable = new Runnable() {

		@Override
		public void run() {

			try{
				Intent i = new Intent(getApplicationContext(),
						GPSPeriodicService.class);

				// add our source field
				i.putExtra("source", GPSPeriodicService.class.getSimpleName());

				// only start our service if the user is logged in
				if (UserManagementStore.get(GPSPeriodicService.this)
						.isUserLoggedIn()) {
					startService(i);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

	};

	private boolean mMBTAEnabled;
	private BeaconManager mBeaconManager;

	
	private PowerManager.WakeLock wl;
	/**
	 * One lock object is created and reused. acquire() is called in onCreate and again on every
	 * start; the lock is not reference counted, so the one release in onDestroy lets it go.
	 */
	private void acquireWakeLock(){
		if(wl==null){
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getClass().getSimpleName());
			wl.setReferenceCounted(false);
		}

		wl.acquire();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// signal power manager that it shouldnt drop us
		acquireWakeLock();

		// beacon monitoring and the transport survey reminders are for MBTA users only
		mMBTAEnabled = UserManagementStore.get(this).isBostonMBTAHostName();
		if (mMBTAEnabled) {
			mBeaconManager = BeaconManager.getInstanceForApplication(this);
			mBeaconManager.bind(this);
		}
	}
	
	/**
	 * Check whether the MIN_TIME_BETWEEN_EXECUTIONS has passed, so that the service
	 * only gets executed at a maximum specific set in that variable
	 * @return true, if more than MIN_TIME_BETWEEN_EXECUTIONS has passed from last execution, false otherwise
	 */
	private boolean checkIntervalBetweenServiceCallsExceedsMinTime() {
		// The default of 0 means the very first run always passes the check.
		long timeLastRestarted = SharePreferencesManager.getInfoSettingsPreferences(this).getLong("LAST_TIME_GPSPERIODICSERVICE_RESTART", 0);

		// compute time elapsed
		long timeServiceNotRestartedMS = System.currentTimeMillis() - timeLastRestarted;

		// check if time has exceeded upper bound
		boolean timeExceededExecutionInterval = timeServiceNotRestartedMS > MIN_TIME_BETWEEN_EXECUTIONS * MIN_TIME_ERROR_MARGIN;
		if (!timeExceededExecutionInterval) {
			// The minutes are whole and the seconds are the rest: 90000 ms is logged as "1 min
			// 30.000000 sec".
			FileManagementStore.get(this).logFileInput(String.format("not enough time passed since last call. Was %d min %f sec",
					timeServiceNotRestartedMS / (60 * 1000),
					(timeServiceNotRestartedMS % (60 * 1000)) / 1000f));
		}

		return timeExceededExecutionInterval;
	}

	private void saveServiceRestartTime(){
		// commit() writes synchronously, so the timestamp is stored before the work that follows
		// starts.
		SharePreferencesManager.getInfoSettingsPreferences(this).edit().putLong("LAST_TIME_GPSPERIODICSERVICE_RESTART", System.currentTimeMillis()).commit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// make sure user is logged in still. if not, singleton will have been
		// destroyed, link lost to alarm receivers
		if (!UserManagementStore.get(this).isUserLoggedIn()) {
			FileManagementStore.get(this).logFileInput("GPSPeriodicService.onStartCommand() called when user was logged out. THIS SHOULD NEVER HAPPEN");

			// immediately stop our service
			stopSelf();
		} else {
			
			acquireWakeLock();
			
			// The intent is null when the system recreates the sticky service, so the source is
			// logged as "null".
			FileManagementStore.get(this).logFileInput(String.format("onStartCommand intent source '%s' with flag %d startId %d", intent!=null?intent.getStringExtra("source"):"null", flags, startId));
			
			
			// restart our alarm
			GPSPeriodicAlarmManager gpsPeriodicAlarmManager = GPSPeriodicAlarmManager
					.get(this);
			gpsPeriodicAlarmManager.setAlarm();

			scheduleHappinessSurveyReminderIfNoPendingReminder();

			if (mHandler != null) {
				// Removing first keeps only one pending restart. Each start pushes it another 6
				// minutes out.
				mHandler.removeCallbacks(mRestartServiceRunnable);
				mHandler.postDelayed(mRestartServiceRunnable, 360000L);
			}

			// The restart time is saved before the work, so if a later step fails, another start
			// inside the window still skips this block.
			if ( checkIntervalBetweenServiceCallsExceedsMinTime() ) {
				// save new restart time
				saveServiceRestartTime();

				// write sensor data into json
				writeSensorDataToJSON();

				// upload data files to server
				uploadDataFilesToServer();

				// restart collection if above battery limit,
				restartDataCollection();
			}
			
			// check if TQS is enabled,
			if (mMBTAEnabled) {
				if (Utils.currentTimeBeyondNinePM()){
					// check if there are AtStop entries without matching OnBoard
					if (InferenceEngine.get(this).checkAtStopWithoutOnBoard()) {
						// resend any pending AtStop + Delay.Long reminders
						InferenceEngine.get(this).fireAtStopNotificationIfExistingSurveyUnanswered();
					}
				}

				// check Bluetooth and schedule reminder if BT is off
				InferenceEngine.get(this).scheduleBluetoothReminderForBostonUsers();
			}

		}
		
		// this start's work is done, so the alarm receiver's wake lock can go
		if (intent != null) {
			GPSPeriodicAlarmReceiver.completeWakefulIntent(intent);
		}

		// START_STICKY asks the system to recreate the service after it is killed, which passes a
		// null intent.
		return START_STICKY;
	}

	private void restartDataCollection() {

		// only restart if above battery limit
		DataCollectionModel.get(this).restartSensorTrackingIfAboveBatteryLimit();

	}

	private void uploadDataFilesToServer() {
		// check that we have a valid internet connection for data upload
		if (FileManagementStore.get(this)
				.checkNetworkSettingsSuitableForAutomaticFileUpload()) {
			FileManagementStore.get(this).zipAndUploadFilesToServer(null, null);
		}
	}

	private void writeSensorDataToJSON() {
		DataCollectionModel.get(this).convertTrackingDataToJsonFiles();
		
		FileManagementStore.get(this).logFileInput("saveLocationAndAccelerometer");
	}

	private void scheduleHappinessSurveyReminderIfNoPendingReminder() {
		HappySurveyNotificationStore.get(this)
				.scheduleHappinessSurveyReminderIfNoPendingReminder();
	}



	@Override
	public void onDestroy() {
		super.onDestroy();

		wl.release();

		DataCollectionModel.get(this).stopCollectionOfSensorData();

		// disconnect from beacon manager when leaving service
		if(mBeaconManager!=null){
			mBeaconManager.unbind(this);
		}


	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public SharedPreferences getPrefs(){
		return getSharedPreferences("SHARED_PREFERENCES_TQS", Context.MODE_PRIVATE);
	}


	@Override
	public void onBeaconServiceConnect() {
		// The notifier is set before the regions are registered, so enter and exit events from
		// those regions reach TransportSatisfactionLogic.
		BeaconManagerStore.setScanAndExitPeriods(this);
		mBeaconManager.setMonitorNotifier(new MonitorNotifier() {
			@Override
			public void didEnterRegion(Region region) {
				TransportSatisfactionLogic.get(GPSPeriodicService.this).onEnterBeaconRegion(region);
			}

			@Override
			public void didExitRegion(Region region) {
				TransportSatisfactionLogic.get(GPSPeriodicService.this).onExitBeaconRegion(region);
			}

			@Override
			public void didDetermineStateForRegion(int i, Region region) {

			}
		});

		// Registration errors are only logged, and monitoring goes on without the regions that
		// failed.
		try {
			BeaconManagerStore.registerBeacons(mBeaconManager, getApplicationContext());

		} catch (RemoteException roe) {
			Log.e(getClass().getSimpleName(), roe.getMessage());

		} catch (IOException ioe) {
			Log.e(getClass().getSimpleName(), ioe.getMessage());

		} catch (JSONException jse) {
			Log.e(getClass().getSimpleName(), jse.getMessage());

		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage());

		}
	}
}
