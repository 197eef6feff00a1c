/*
 * Exercises periodic data collection from end to end. Each test begins from freshApp with the
 * participant logged in and an accelerometer registered. Most tests drive GPSPeriodicService
 * through runService, feed it simulated fixes, sensor events, Wi-Fi scans, cell data and activity
 * recognition results, and then read the JSON files in the working folder. The suffix tells the
 * files apart: _1 holds GPS_DATA; _2 holds the accelerometer, Wi-Fi, GSM cell and battery arrays;
 * _3 holds ACTIVITY_DATA. Files are checked only after a later runService, once data has been
 * collected. Other tests cover the alarm, the boot receiver, logout, the wake lock, upload
 * conditions, the battery limit, the GPS notification and the saved-location store.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic;

import static edu.mit.smart.fmsurvey.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.db.LocationHelper;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.helpers.LocationsDBResetTask;
import edu.mit.smart.fmsurvey.android.main.ApplicationController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {

    /**
     * Filled anew by setUp before every test.
     */
    private Application mContext;
    private LocationManager mLocationManager;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    @Before
    public void setUp() throws Exception {
        // Must come before logIn, so the login is written into fresh singletons rather than ones
        // left by an earlier test.
        mContext = (Application) freshApp();
        // Collection is tied to a logged-in user; alarmStartsTheServiceOnlyForALoggedInUser shows
        // that after logout the alarm starts nothing.
        logIn(mContext, PARTICIPANT, PASSWORD);
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // Registering a shadow accelerometer gives the service a sensor to listen to, so that
        // sendSensorEventToListeners reaches the service's listener.
        mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(mSensorManager).addSensor(mAccelerometer);
    }

    /** One run of the service, as the alarm starts it, after its minimum interval has passed. */
    private void runService() {
        // Zeroing the last restart time makes the minimum interval count as passed, so this start
        // does its full work. Without this step, a start right after another one writes nothing,
        // as aStartWithinTheMinimumIntervalWritesNoFiles shows.
        SharePreferencesManager.getInfoSettingsPreferences(mContext).edit()
                .putLong("LAST_TIME_GPSPERIODICSERVICE_RESTART", 0).commit();
        // startCommand(0, 1) passes flags 0 and start id 1, as a start triggered by the alarm
        // would.
        Robolectric.buildService(GPSPeriodicService.class, new Intent(mContext, GPSPeriodicService.class))
                .create().startCommand(0, 1);
        // Runs the work the service posted to the main looper before the test goes on.
        idle();
    }

    /**
     * The accuracy of 10 is inside the limit of 50 that the history queries below use, so these
     * fixes are saved unless a test changes their accuracy.
     */
    private static Location fix(String provider, long time, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        return location;
    }

    /**
     * Fails unless exactly one working file ends with the suffix, then parses that file as a JSON
     * object.
     */
    private JSONObject onlyFile(String suffix) throws Exception {
        List<File> files = workingFiles(mContext, suffix);
        assertEquals(1, files.size());
        return new JSONObject(new String(Files.readAllBytes(files.get(0).toPath())));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
    }

    private boolean bootReceiverEnabled() {
        return mContext.getPackageManager().getComponentEnabledSetting(new ComponentName(mContext, GPSPeriodicBootReceiver.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    @Test
    public void resumingSetsTheAlarmAndStartsTheServiceAndLogoutStopsBoth() {
        ApplicationController.resumeApp(mContext);
        // resumeApp schedules the next alarm ALARM_INTERVAL_MILLISECONDS from now; the check
        // allows five seconds of slack for the time between scheduling and reading the clock.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        long inThreeMinutes = System.currentTimeMillis() + GPSPeriodicAlarmManager.ALARM_INTERVAL_MILLISECONDS;
        assertTrue(Math.abs(alarm.getTriggerAtMs() - inThreeMinutes) < 5000);
        // The boot receiver is enabled while collection is active, so collection can be restarted
        // after a reboot.
        assertTrue(bootReceiverEnabled());
        assertEquals(GPSPeriodicService.class.getName(),
                shadowOf(mContext).getNextStartedService().getComponent().getClassName());

        // Logout undoes all three: the alarms are cancelled, the boot receiver is disabled and the
        // service is stopped.
        ApplicationController.logout(mContext);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(bootReceiverEnabled());
        assertEquals(GPSPeriodicService.class.getName(),
                shadowOf(mContext).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bootResumesALoggedInUsersCollection() {
        ApplicationController.resumeApp(mContext);
        // Clears what resumeApp left, so the checks below can only pass if the boot receiver
        // schedules the alarm and starts the service itself.
        alarms().getScheduledAlarms().clear();
        shadowOf(mContext).clearStartedServices();

        new GPSPeriodicBootReceiver().onReceive(mContext, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarms().peekNextScheduledAlarm());
        assertEquals(GPSPeriodicService.class.getName(),
                shadowOf(mContext).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void collectedLocationAndSensorDataEndInDataFiles() throws Exception {
        runService();
        long now = System.currentTimeMillis();
        // Two GPS fixes, taken five and two seconds before now.
        shadowOf(mLocationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, now - 5000, 42.3601, -71.0589));
        shadowOf(mLocationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, now - 2000, 42.3611, -71.0579));
        // One accelerometer event; its Y value of 9.8 is checked in the _2 file.
        shadowOf(mSensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(mAccelerometer).setValues(new float[] {0.1f, 9.8f, 0.2f}).build());
        ScanResult accessPoint = new ScanResult();
        accessPoint.BSSID = "00:11:22:33:44:55";
        accessPoint.SSID = "station";
        accessPoint.level = -60;
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(accessPoint));
        // The broadcast tells the app that scan results are ready, so it reads the list set on the
        // shadow.
        mContext.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The assertions below expect MCC 310 and MNC 260 from this string, that is, the first
        // three digits as MCC and the rest as MNC.
        shadowOf(telephony).setNetworkOperator("310260");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(501, 20301);
        shadowOf(telephony).setCellLocation(cell);
        idle();

        // The second run writes what was collected since the first run into the working files.
        runService();

        JSONObject locations = onlyFile("_1.json");
        // Both fixes are written in order of arrival, so index 1 is the later fix at 42.3611, and
        // the provider is stored in upper case.
        assertEquals(2, locations.getJSONArray("GPS_DATA").length());
        assertEquals("GPS", locations.getJSONArray("GPS_DATA").getJSONObject(1).getString("PROVIDER"));
        assertEquals(42.3611, locations.getJSONArray("GPS_DATA").getJSONObject(1).getDouble("LATITUDE"), 1e-9);
        JSONObject sensors = onlyFile("_2.json");
        assertEquals(9.8, sensors.getJSONArray("ACCE_DATA").getJSONObject(0).getDouble("Y"), 1e-6);
        assertEquals("station", sensors.getJSONArray("WIFI_DATA").getJSONObject(0).getString("SSID"));
        JSONObject gsm = sensors.getJSONArray("CELL_GSM_DATA").getJSONObject(0);
        assertEquals(20301, gsm.getInt("CID"));
        assertEquals(310, gsm.getInt("MCC"));
        assertEquals(260, gsm.getInt("MNC"));
        // The battery level of 80 comes from freshApp, since this test never changes it.
        assertEquals(80, sensors.getJSONArray("BATT_DATA").getJSONObject(0).getInt("LEVEL"));

        // The query covers the last ten seconds with an accuracy limit of 50 and returns the fixes
        // oldest first, so index 0 is the five-second-old fix.
        List<Location> saved = LocationHelper.getLocationHelper(mContext).getLocationHistory(now - 10000, now, 50);
        assertEquals(2, saved.size());
        assertEquals(42.3601, saved.get(0).getLatitude(), 1e-9);
    }

    @Test
    public void aStartWithinTheMinimumIntervalWritesNoFiles() throws Exception {
        runService();
        shadowOf(mSensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(mAccelerometer).setValues(new float[] {0f, 9.8f, 0f}).build());
        // This start does not reset the last restart time and follows right after runService, so
        // it falls inside the minimum interval: no _2 file appears even though a sensor event was
        // sent.
        Robolectric.buildService(GPSPeriodicService.class).create().startCommand(0, 2);
        assertTrue(workingFiles(mContext, "_2.json").isEmpty());
    }

    @Test
    public void aRepeatedFixIsRecordedOnceAndAnInaccurateOneIsNotSaved() throws Exception {
        runService();
        long now = System.currentTimeMillis();
        Location first = fix(LocationManager.NETWORK_PROVIDER, now - 5000, 1.30, 103.80);
        Location inaccurate = fix(LocationManager.NETWORK_PROVIDER, now - 2000, 1.31, 103.81);
        inaccurate.setAccuracy(150);
        // The same Location object is delivered twice, followed by a fix with accuracy 150.
        shadowOf(mLocationManager).simulateLocation(first);
        shadowOf(mLocationManager).simulateLocation(first);
        shadowOf(mLocationManager).simulateLocation(inaccurate);
        runService();

        JSONObject locations = onlyFile("_1.json");
        // The duplicate is written once, but the inaccurate fix still reaches the file, so the
        // count is 2. The provider "network" is stored as "NETWORK".
        assertEquals(2, locations.getJSONArray("GPS_DATA").length());
        assertEquals("NETWORK", locations.getJSONArray("GPS_DATA").getJSONObject(0).getString("PROVIDER"));
        // Even with an accuracy limit of 1000, only one fix comes back, so the inaccurate fix was
        // never saved, rather than being filtered out by the query.
        assertEquals(1, LocationHelper.getLocationHelper(mContext).getLocationHistory(0, now, 1000).size());
    }

    @Test
    public void theServiceHoldsItsWakeLockUntilItIsDestroyed() {
        ServiceController<GPSPeriodicService> service = Robolectric.buildService(GPSPeriodicService.class).create();
        // Two starts of the same service instance still leave the latest wake lock held; only
        // destroy releases it.
        service.startCommand(0, 1).startCommand(0, 2);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        service.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void alarmStartsTheServiceOnlyForALoggedInUser() {
        Intent alarm = new Intent("repeat");
        new GPSPeriodicAlarmReceiver().onReceive(mContext, alarm);
        assertEquals(GPSPeriodicService.class.getName(),
                shadowOf(mContext).getNextStartedService().getComponent().getClassName());
        // After logout, the same alarm intent starts no service at all.
        ApplicationController.logout(mContext);
        new GPSPeriodicAlarmReceiver().onReceive(mContext, alarm);
        assertNull(shadowOf(mContext).getNextStartedService());
    }

    @Test
    public void automaticUploadWaitsForItsIntervalAndTheChosenNetwork() {
        FileManagementStore store = FileManagementStore.get(mContext);
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected mobile network the active one for the checks below.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // With no upload recorded yet, the interval counts as passed and a mobile network is
        // accepted.
        assertTrue(store.checkNetworkSettingsSuitableForAutomaticFileUpload());
        store.updateFileUploadTime();
        // Recording an upload now makes the next check fail until the interval has passed again.
        assertFalse(store.checkNetworkSettingsSuitableForAutomaticFileUpload());

        // Moves the last upload nine minutes into the past; the true result at the next step shows
        // this is beyond the interval.
        SharePreferencesManager.getInfoSettingsPreferences(mContext).edit()
                .putLong("INTERVAL_FILE_UPLOAD_TIME", System.currentTimeMillis() - 9 * 60000).commit();
        ApplicationController.setSyncType(mContext, ApplicationController.SYNC_WIFI);
        // With the sync type set to Wi-Fi only, the mobile network is refused even though the
        // interval has passed.
        assertFalse(store.checkNetworkSettingsSuitableForAutomaticFileUpload());
        ApplicationController.setSyncType(mContext, ApplicationController.SYNC_MOBILE_DATA);
        assertTrue(store.checkNetworkSettingsSuitableForAutomaticFileUpload());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, upload is refused whatever the sync type.
        assertFalse(store.checkNetworkSettingsSuitableForAutomaticFileUpload());
    }

    @Test
    public void detectedActivityEndsInTheTripFile() throws Exception {
        runService();
        // One run registers exactly one activity recognition request; its PendingIntent is how the
        // test delivers results.
        assertEquals(1, ActivityRecognitionClient.getRequests().size());
        PendingIntent recognition = ActivityRecognitionClient.getRequests().keySet().iterator().next();
        ActivityRecognitionResult result = new ActivityRecognitionResult(Collections.singletonList(
                new DetectedActivity(DetectedActivity.IN_VEHICLE, 91)), System.currentTimeMillis(), 0);
        // Attaches the result to an intent and sends it through the app's own PendingIntent, as
        // the recognition service would.
        recognition.send(mContext, 0, result.fillIn(new Intent()));
        idle();

        // A second, different result is sent, but the file check below shows that only one of the
        // two results is recorded.
        recognition.send(mContext, 0, new ActivityRecognitionResult(Collections.singletonList(
                new DetectedActivity(DetectedActivity.RUNNING, 80)), System.currentTimeMillis(), 0).fillIn(new Intent()));
        idle();

        runService();
        assertEquals(1, onlyFile("_3.json").getJSONArray("ACTIVITY_DATA").length());
        JSONObject activity = onlyFile("_3.json").getJSONArray("ACTIVITY_DATA").getJSONObject(0);
        // IN_VEHICLE at confidence 91 is written as "automotive" with type 3, in the file's own
        // naming.
        assertEquals("automotive", activity.getString("ACTIVITY"));
        assertEquals(3, activity.getInt("ACTIVITY_TYPE"));
        assertEquals(91, activity.getInt("CONFIDENCE"));
    }

    @Test
    public void serviceUploadsTheDataFilesAutomaticallyInZipsOfThirty() throws Exception {
        // Marks external storage as mounted before the upload runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File working = new File(SharePreferencesManager.getWorkingFolder(mContext));
        // 31 files whose names differ only in the seconds field, 00 to 30, all with the _1.json
        // suffix.
        for (int i = 0; i < 31; i++) {
            Files.write(new File(working, String.format("20161218_0900%02d_000_1.json", i)).toPath(), "{}".getBytes());
        }

        runService();
        File uploads = serverState("uploads", "7").toFile();
        // Upload runs on other threads, so the test waits until the backend holds exactly one zip
        // and the local zip folder is empty again.
        waitUntil(() -> uploads.exists() && uploads.listFiles().length == 1 && new File(zipFolder()).listFiles().length == 0);
        // 30 of the 31 files went into the zip and one stays waiting, which shows that a zip holds
        // at most 30 files.
        assertEquals(1, working.listFiles().length);
        try (ZipFile zip = new ZipFile(uploads.listFiles()[0])) {
            assertEquals(30, zip.size());
        }
    }

    /**
     * Turns the checked exception into an AssertionError so the call can be made inside the
     * waitUntil lambda.
     */
    private String zipFolder() {
        try {
            return SharePreferencesManager.getZipFolder(mContext);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void collectionStopsBelowTheBatteryLimit() {
        runService();
        assertFalse(shadowOf(mLocationManager).getLocationUpdateListeners().isEmpty());
        assertFalse(shadowOf(mSensorManager).getListeners().isEmpty());

        // With a limit of 30 and a level of 20, the next run unregisters the location and sensor
        // listeners and removes the activity recognition request.
        ApplicationController.setBatteryLimit(mContext, 30);
        setBatteryLevel(mContext, 20);
        runService();
        assertTrue(shadowOf(mLocationManager).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(mSensorManager).getListeners().isEmpty());
        assertTrue(ActivityRecognitionClient.getRequests().isEmpty());
    }

    @Test
    public void gpsTurnedOffPostsTheNotificationUntilItIsOn() {
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Disabling GPS and broadcasting the change posts exactly one notification; enabling GPS
        // again and broadcasting cancels it.
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        mContext.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        assertEquals(1, shadowOf(notifications).size());

        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mContext.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void savedFixesAreKeptForTodayAndResetEmptiesTheStore() throws Exception {
        LocationHelper store = LocationHelper.getLocationHelper(mContext);
        long now = System.currentTimeMillis();
        // Three fixes: one a minute old with accuracy 10, one three days old, and one 30 seconds
        // old with accuracy 80.
        store.saveLocation(fix(LocationManager.GPS_PROVIDER, now - 60000, 1.30, 103.80));
        store.saveLocation(fix(LocationManager.GPS_PROVIDER, now - 3 * 24 * 3600 * 1000L, 1.31, 103.81));
        Location coarse = fix(LocationManager.NETWORK_PROVIDER, now - 30000, 1.32, 103.82);
        coarse.setAccuracy(80);
        store.saveLocation(coarse);

        // In the last two minutes, a limit of 50 excludes the accuracy-80 fix and a limit of 100
        // includes it.
        assertEquals(1, store.getLocationHistory(now - 120000, now, 50).size());
        assertEquals(2, store.getLocationHistory(now - 120000, now, 100).size());
        // Deletes the three-day-old fix, leaving the two recent ones.
        store.deleteLocationsExceptToday(now);
        assertEquals(2, store.getLocationHistory(0, now, 100).size());

        // freshApp made background work run inline, so the store is already empty when execute()
        // returns.
        new LocationsDBResetTask(mContext).execute(now);
        assertTrue(store.getLocationHistory(0, now, 100).isEmpty());
    }
}
