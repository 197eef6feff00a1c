/*
 * Keeps a saved list ("bank") of survey invitations, decides when to add entries and post
 * notifications that open the survey screen, and buffers detected beacon readings for batch
 * export. A single shared instance, obtained through get, holds the bank in memory and mirrors it
 * as JSON in the survey preferences, reloading it when constructed. The fire methods go through
 * addMBTASurveyToBank, which checks the bank for an entry of the same mode, then appends, saves
 * and posts a notification. Queries and counts read through retrieveSurveyBank, which first drops
 * entries whose beacon event time falls on an earlier day. Beacon readings pile up via
 * addBeaconData until writeDetectedBeaconsToJSON hands them off as one JSON record.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.gpsperiodic.BeaconManagerStore;
import edu.mit.smart.fmsurvey.android.helpers.UtilityMethods;
import edu.mit.smart.fmsurvey.android.login.UserManagementStore;
import edu.mit.smart.fmsurvey.android.surveys.tqs.model.BeaconData;
import edu.mit.smart.fmsurvey.android.surveys.tqs.ui.TQSSurveyActivity;
import edu.mit.smart.fmsurvey.android.utilities.PersistJSONDataTask;
import edu.mit.smart.fmsurvey.android.utilities.UTCTime;
import edu.mit.smart.fmsurvey.android.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Minutes;
import org.joda.time.Seconds;

public class InferenceEngine
{
	/**
	 * Preference key under which the bank is saved as a JSON array of BeaconNotification, written
	 * by persistSurveyBank and read back by the constructor.
	 */
	private static final String SURVEY_BANK = "SurveyBank";
	private Context					mContext;
	/**
	 * In-memory bank; every change made in this class, including clear, add, remove and a
	 * fire-date update, is followed by persistSurveyBank so the saved copy stays in step.
	 */
	@SerializedName("survey_bank")
	private List<BeaconNotification> mSurveyBank;


    /**
     * Readings collected since the last hand-off; kept only in memory, so any not yet handed to
     * writeDetectedBeaconsToJSON are lost if the process ends.
     */
    private List<BeaconData> mDetectedBeacons;


	private SharedPreferences mTQSPrefs;
	/**
	 * Single shared instance, created on first call to get.
	 */
	private static InferenceEngine sInferenceEngineStore;
	private Gson                   mGson;

	public enum MODE
	{
		INVALID, ENTRANCE, BUS, ALIGHT, STOP
	}

	public static final int NOTIFICATION_ID_ENTRY                     = 423456;
	public static final int NOTIFICATION_ID_EXIT                      = 423457;
	public static final int NOTIFICATION_ID_ON_BUS                    = 423460;
	public static final int NOTIFICATION_ID_ALIGHT                    = 423461;
	public static final int NOTIFICATION_ID_ELAPSED                   = 423462;
	public static final int NOTIFICATION_ID_EXISTING_BUS              = 423463;
	public static final int NOTIFICATION_ID_BUS_NOT_SELECTED          = 423464;
	public static final int NOTIFICATION_ID_CLASH_ELAPSED             = 423465;
	public static final int NOTIFICATION_ID_ON_BUS_WAITING            = 423466;
	public static final int NOTIFICATION_ID_ON_BOARD_PRESENT_WITH_STOP = 423467;
	public static final int NOTIFICATION_ID_INVALID_TIME              = 423468;
	public static final int NOTIFICATION_ID_GENERIC                   = 423469;
	public static final int NOTIFICATION_ID_ENTRANCE                  = 423470;
	/**
	 * Shares the entrance ID, so posting either notification replaces the other one already shown
	 * in the tray.
	 */
	public static final int NOTIFICATION_ID_EXCESSIVE_BUS             = NOTIFICATION_ID_ENTRANCE;
	public static final int NOTIFICATION_ID_BLUETOOTH_REMINDER        = 423471;

    /**
     * The context passed on the first call is the only one used; its application context is kept,
     * so holding the instance does not keep an activity alive.
     */
    public static InferenceEngine get(Context context)
	{
        if (sInferenceEngineStore == null)
        {
            sInferenceEngineStore = new InferenceEngine(context);
        }
        return sInferenceEngineStore;
    }
        
/**
 * Posts at most one reminder per calendar day, and only when the host-name check passes, Bluetooth
 * is off and Utils.currentTimeWithinRange(8, 9) accepts the current time.
 */
public void scheduleBluetoothReminderForBostonUsers()
{
	//The scheduling logic only fires if the hostname is a Bostn MBTA user,
	//and then only between certain times.
	boolean hostNameCheck = UserManagementStore.get(mContext).isBostonMBTAHostName();
	if(!hostNameCheck) return;
	// Returns early when Bluetooth is on or unavailable, because a reminder to turn it on only
	// fits when it is off.
	boolean bluetoothEnabledCheck = BeaconManagerStore.isBluetoothEnabledOrNotAvailable();
	if(bluetoothEnabledCheck) return;

	boolean currentTimeWithinRange = Utils.currentTimeWithinRange(8, 9);
	if(!currentTimeWithinRange) return;


	//Scheduling reminder.
	boolean isReminderAlreadyScheduled = checkBluetoothReminderScheduled();
	if(!isReminderAlreadyScheduled) scheduleBluetoothReminder();
}

/**
 * Saves the time before posting; that saved value is what checkBluetoothReminderScheduled reads to
 * stop a second reminder the same day.
 */
private void scheduleBluetoothReminder()
{
	mTQSPrefs.edit().putLong("boston_bluetooth", System.currentTimeMillis()).apply();
	fireBluetoothReminderNotification();
}

private boolean checkBluetoothReminderScheduled()
{
	// -1 means no reminder was ever posted. Example: saved yesterday at 23:00 and checked today at
	// 08:30 gives a one-day gap, so isToday is false and a new reminder is posted.
	long fireDate = mTQSPrefs.getLong("boston_bluetooth", -1);
	if(fireDate != -1)
	{
		return isToday(fireDate);
	}
	else
	{
		return false;
	}
}

    /**
     * Private so that instances come only from get. It restores the bank from preferences, or
     * starts an empty one when nothing is saved.
     */
    private InferenceEngine(Context context)
    {

		mContext = context.getApplicationContext();

		mTQSPrefs = SharePreferencesManager.getTQSPreferences(mContext);

		GsonBuilder builder = new GsonBuilder();
		mGson = builder.create();


		String surveyBankJson = mTQSPrefs.getString(SURVEY_BANK, null);
		if(surveyBankJson != null)
		{
			synchronized (this)
			{
				BeaconNotification[]	surveyArray = mGson.fromJson(surveyBankJson, BeaconNotification[].class);

				// Copies into an ArrayList because Arrays.asList is fixed-size, and the bank is
				// later added to and removed from.
				mSurveyBank = new ArrayList<BeaconNotification>(Arrays.asList(surveyArray));
			}
		}
		else
		{
			mSurveyBank = new ArrayList<>();
		}

		mDetectedBeacons = new ArrayList<>();

    }

	/**
	 * Prunes stale entries, then returns the live list itself, so callers that add to it change
	 * the same list persistSurveyBank saves.
	 */
	public List<BeaconNotification> retrieveSurveyBank()
	{
		removeObseleteNotifications();
		return mSurveyBank;
	}

	public void addBeaconData(Beacon beacon)
	{
		// Falls back to -1 when no user ID is saved, and that -1 is then recorded as the text
		// "-1".
		int userId = UserManagementStore.get(mContext).retrieveUserPrefs().getInt("USER_ID",-1);

		// The reading stores the beacon's entry time, the moment of recording, its name, major and
		// minor values, the default time zone ID and the user ID.
		mDetectedBeacons.add(new BeaconData(beacon.getEntryEventTimeInMilliSeconds(), System.currentTimeMillis(), beacon.getName(), beacon.getMajor(), beacon.getMinor(), TimeZone.getDefault().getID(), Integer.toString(userId)));
	}

	/**
	 * The buffer is cleared only after valid JSON has been handed to PersistJSONDataTask, so
	 * readings whose JSON fails the check stay buffered for the next call.
	 */
	public void writeDetectedBeaconsToJSON()
	{
		try {
			if (mDetectedBeacons != null && mDetectedBeacons.size() > 0) {

					String jsonString = constructJsonStringFromBeaconData(mDetectedBeacons);
					boolean validJSON = FileManagementStore.isJSONValid(jsonString);
					if (!validJSON) FileManagementStore.get(mContext).logFileInput(UTCTime.getCurrentDate() + " " + "InferenceEngine" + ", " + "invalid JSON " + jsonString);

					if (jsonString != null && validJSON) {

						String[] tempJsonStringArray = new String[2];
						tempJsonStringArray[0] = jsonString;

						// Second element is the output file name: the current time formatted by
						// format_fileName, with "_6" appended.
						tempJsonStringArray[1] = SharePreferencesManager.format_fileName.format(System.currentTimeMillis()) + "_6";
						PersistJSONDataTask task = new PersistJSONDataTask(mContext);
						task.execute(tempJsonStringArray);

						// Safe to clear here because the task was given the finished string, not
						// the list.
						mDetectedBeacons.clear();
					}
			}
		}
		catch (Exception e)
		{

		}


	}


	/**
	 * START_TIME and END_TIME are the smallest and largest entry times. For example, entries at
	 * 1000, 3000 and 2000 give START_TIME 1000 and END_TIME 3000. The only caller passes a
	 * non-empty list, so the initial MAX/MIN values never reach the output.
	 */
	private String constructJsonStringFromBeaconData(List<BeaconData> beaconDataList) {
		long startTime = Long.MAX_VALUE;
		long endTime = Long.MIN_VALUE;

		for (BeaconData data : beaconDataList) {
			startTime = Math.min(startTime, data.getEntryTime());
			endTime = Math.max(endTime, data.getEntryTime());
		}

		// One empty array is reused under every other data key; each use is written out as [].
		JsonArray dummyArray = new JsonArray();
		JsonArray beaconDataJson;


		JsonElement beaconListElement = mGson.toJsonTree(beaconDataList, new TypeToken<List<BeaconData>>() {
		}.getType());
		// Falls back to an empty array if the serialized list is not a JSON array.
		if (beaconListElement.isJsonArray()) {
			beaconDataJson = beaconListElement.getAsJsonArray();
		} else {
			beaconDataJson = dummyArray;
		}

		JsonObject jsonObject = new JsonObject();

		jsonObject.add("ACCE_DATA", dummyArray);
		jsonObject.addProperty("APP_VERSION", Utils.getVersionName(mContext));
		jsonObject.add("BATT_DATA", dummyArray);
		jsonObject.add("CELL_CDMA_DATA", dummyArray);
		jsonObject.add("TQS_DATA", dummyArray);
		jsonObject.add("BEACON_DATA", beaconDataJson);
		jsonObject.add("CELL_GSM_DATA", dummyArray);
		jsonObject.add("WIFI_DATA", dummyArray);
		jsonObject.add("ACTIVITY_DATA", dummyArray);
		jsonObject.add("GPS_DATA", dummyArray);
		jsonObject.addProperty("END_TIME", Long.toString(endTime));
		jsonObject.addProperty("START_TIME", Long.toString(startTime));

		String jsonString = mGson.toJson(jsonObject);

		return jsonString;
	}


	/**
	 * Clears and saves the bank under the lock, then cancels pending alight and on-board work in
	 * TransportSatisfactionLogic.
	 */
	public void performLogoutProcedure()
	{
		synchronized (this)
		{
			mSurveyBank.clear();
			persistSurveyBank();
		}
		TransportSatisfactionLogic.get(mContext).cancelPendingAlight();
		TransportSatisfactionLogic.get(mContext).cancelPendingOnBoard();
	}

	/**
	 * True when a stop entry exists with no on-board or alight entry. Each check reads through
	 * retrieveSurveyBank, so entries from earlier days are pruned first.
	 */
	public boolean checkAtStopWithoutOnBoard()
	{
		return (checkExistingSpecifiedBeacon(MODE.STOP) && !checkExistingSpecifiedBeacon(MODE.BUS) && !checkExistingSpecifiedBeacon(MODE.ALIGHT));
	}


	/**
	 * Passes false as the beacon flag, so the duplicate check applies: if an entrance entry
	 * already exists, only the notification is posted again and no second entry is added.
	 */
	public void fireEntranceNotification()
	{
		String title = "FMS - Transport Satisfaction Survey";
		String content = "Invitation to take entrance survey.";
		BeaconNotification beaconNotification = new BeaconNotification(InferenceEngine.MODE.ENTRANCE, System.currentTimeMillis());
		addMBTASurveyToBank(title, content, beaconNotification, false);
	}

	/**
	 * Beacon-driven calls pass true, so each call adds a new entry and posts, with no duplicate
	 * check.
	 */
	public void fireAlightFromBusNotification(String beaconIdentifier, long iBeaconEventTime)
	{
		FileManagementStore.get(mContext).logFileInput("Pre Firing Alight ");

		String title = "FMS - Transport Satisfaction Survey";
		String content = "Invitation to rate your Silver Line trip";
		BeaconNotification beaconNotification = new BeaconNotification(beaconIdentifier, InferenceEngine.MODE.ALIGHT, System.currentTimeMillis(), iBeaconEventTime);
		addMBTASurveyToBank(title, content, beaconNotification, true);
	}

	/**
	 * Same path as the alight invitation, but the entry has BUS mode and posts under the on-bus
	 * ID.
	 */
	public void fireOnABusNotification(String beaconIdentifier, long iBeaconEventTime)
	{
		FileManagementStore.get(mContext).logFileInput("Pre Firing On Board ");

		String title = "FMS - Transport Satisfaction Survey";
		String content = "Invitation to on the bus survey";
		BeaconNotification beaconNotification = new BeaconNotification(beaconIdentifier, InferenceEngine.MODE.BUS, System.currentTimeMillis(), iBeaconEventTime);
		addMBTASurveyToBank(title, content, beaconNotification, true);
	}

	/**
	 * Acts only on an unanswered stop entry whose fire date is still -1. Setting the fire date and
	 * saving before posting turns later calls into no-ops.
	 */
	public void fireAtStopNotificationIfExistingSurveyUnanswered() {
		FileManagementStore.get(mContext).logFileInput("Pre Firing At Stop ");
		BeaconNotification existingStopSurvey = retrieveExistingStopBeacon();
		if (existingStopSurvey != null && !existingStopSurvey.isIBeaconEventSurveyAnswered())
		{
			//Only fire the stop notification if it has not been fired yet.
			if(existingStopSurvey.getFireDate() == -1)
			{
				existingStopSurvey.setFireDate(System.currentTimeMillis());
				persistSurveyBank();

				String title = "FMS - Transport Satisfaction Survey";
				String content = "Invitation to at bus stop survey";
				FileManagementStore.get(mContext).logFileInput("Firing At Stop ");
				fireMBTANotification(title, content, NOTIFICATION_ID_ON_BUS_WAITING);
			}
		}


	}


	private void fireBluetoothReminderNotification()
	{
		String title = "FMS - Transport Satisfaction Survey";
		String content = "Turn on Bluetooth to rate your Silver Line trips today.";
		FileManagementStore.get(mContext).logFileInput("Firing Bluetooth Reminder ");

		fireMBTANotification(title, content, NOTIFICATION_ID_BLUETOOTH_REMINDER);
	}

	/**
	 * Counts whole seconds, so old 0 ms and new 9999 ms give 9, which is within a limit of 10. New
	 * may trail old by less than one second without error, since that still counts as 0.
	 */
	public static boolean isOldDateWithinSpecifiedSecondsOfNewDate(long oldTimeInMilliseconds, long newTimeInMilliseconds, int seconds)
	{
		DateTime entryDate = new DateTime(oldTimeInMilliseconds);

		DateTime nowDate = new DateTime(newTimeInMilliseconds);

		int elapsedTimeInSeconds = Seconds.secondsBetween(entryDate, nowDate).getSeconds();
		if (elapsedTimeInSeconds < 0)
		{
			throw new AssertionError("New Time in Seconds Must Always Be After Old Time in Seconds");
		}

		return elapsedTimeInSeconds < seconds;
	}

	/**
	 * Counts whole minutes, so a gap of 9 min 59 s gives 9, which is still within a limit of 10.
	 */
	public static boolean isOldDateWithinSpecifiedMinutesOfNewDate(long oldTimeInMilliseconds, long newTimeInMilliseconds, int minutes)
	{
		DateTime entryDate = new DateTime(oldTimeInMilliseconds);

		DateTime nowDate = new DateTime(newTimeInMilliseconds);

		int elapsedTimeInMinutes = Minutes.minutesBetween(entryDate, nowDate).getMinutes();
		if (elapsedTimeInMinutes < 0)
		{
			throw new AssertionError("New Time in Minutes Must Always Be After Old Time in Minutes");
		}

		return elapsedTimeInMinutes < minutes;
	}

	/**
	 * Compares calendar dates in the default time zone. Any earlier date returns false, and a date
	 * on a later day throws AssertionError.
	 */
	public static boolean isToday(long iBeaconEventTime)
	{
		DateTime configDate = new DateTime(iBeaconEventTime);

		DateTime nowDate =  new DateTime(System.currentTimeMillis());

		int elapsedTimeInDays = Days.daysBetween(configDate.toLocalDate(), nowDate.toLocalDate()).getDays();
		if (elapsedTimeInDays < 0)
		{
			throw new AssertionError("New Time in Days Must Always Be After Old Time in Days");
		}

		return elapsedTimeInDays == 0;
	}

	/**
	 * Entries with event time -1 are always kept. Others are collected first and removed
	 * afterwards, because removing inside the for-each loop would throw
	 * ConcurrentModificationException. The bank is saved only when something was removed.
	 */
	public void removeObseleteNotifications()
	{
		List<BeaconNotification> toDelete = new ArrayList<BeaconNotification>();
		synchronized (this)
		{
			for (BeaconNotification beaconNotification : mSurveyBank)
			{
				if(beaconNotification.getBeaconEventTime() != -1)
				{
					if (!isToday(beaconNotification.getBeaconEventTime()))
					{
						toDelete.add(beaconNotification);
					}
				}
			}
		}
		if(toDelete.size() > 0)
		{
			mSurveyBank.removeAll(toDelete);
			persistSurveyBank();
		}

	}

	/**
	 * Keeps at most one stop entry. Its fire date starts at -1, meaning no notification yet, which
	 * fireAtStopNotificationIfExistingSurveyUnanswered checks before posting.
	 */
	public void recordStopBeacon(String beaconIdentifier, long iBeaconEventTime)
	{
		if(!checkExistingSpecifiedBeacon(MODE.STOP))
		{
			BeaconNotification beaconNotification = new BeaconNotification(beaconIdentifier, MODE.STOP, -1, iBeaconEventTime);
			retrieveSurveyBank().add(beaconNotification);
			persistSurveyBank();
		}

	}


	/**
	 * On the non-beacon path with an entry of the same mode already present, only the entrance
	 * notification is posted again. Otherwise the entry is appended and saved, then a notification
	 * is posted under a fixed ID per mode, so a repeat post replaces the earlier one in the tray.
	 */
	private void addMBTASurveyToBank(String title, String content, BeaconNotification beaconNotification, boolean iBeaconEvent)
	{
		if (!iBeaconEvent && checkDuplicateNotification(beaconNotification))
		{
			if(beaconNotification.getMode() == MODE.ENTRANCE) fireMBTANotification(title, content, NOTIFICATION_ID_ENTRANCE);
		}
		else
		{
			retrieveSurveyBank().add(beaconNotification);
			persistSurveyBank();
			if (beaconNotification.getMode() == MODE.ENTRANCE) fireMBTANotification(title, content, NOTIFICATION_ID_ENTRANCE);
			if (beaconNotification.getMode() == MODE.BUS)
			{
				FileManagementStore.get(mContext).logFileInput("Firing On Board " + beaconNotification.getIBeaconIdentifier());
				fireMBTANotification(title, content, NOTIFICATION_ID_ON_BUS);
			}
			if (beaconNotification.getMode() == MODE.ALIGHT)
			{
				FileManagementStore.get(mContext).logFileInput("Firing Alight " + beaconNotification.getIBeaconIdentifier());
				fireMBTANotification(title, content, NOTIFICATION_ID_ALIGHT);
			}
		}
	}

	/**
	 * Returns the first stop entry left after pruning, or null if there is none.
	 */
	private BeaconNotification retrieveExistingStopBeacon()
	{
		BeaconNotification beaconNotification;
		synchronized (this)
		{
			Iterator<BeaconNotification>	iter = retrieveSurveyBank().iterator();
			while (iter.hasNext())
			{
				BeaconNotification next = iter.next();
				if(next.getMode() == MODE.STOP)
				{
					beaconNotification = next;
					return beaconNotification;
				}
			}
			beaconNotification = null;
		}
		return beaconNotification;
	}

	/**
	 * Reports whether any entry of the given mode is left after pruning.
	 */
	public boolean checkExistingSpecifiedBeacon(MODE mode)
	{
		boolean valid;
		synchronized (this)
		{
			for (BeaconNotification beaconNotification : retrieveSurveyBank())
			{
				if(beaconNotification.getMode() == mode)
				{
					valid = true;
					return valid;
				}
			}
			valid = false;
		}
		return valid;
	}

	/**
	 * True when an entry of the same mode has an event time less than ten minutes before the new
	 * one; the result is logged either way. It throws AssertionError if an existing entry's time
	 * is a minute or more after the new entry's.
	 */
	private boolean checkMBTASurveyForSameBeaconOccursWithinTenMinutes(BeaconNotification addedBeaconNotification)
	{
		boolean valid;
		synchronized (this)
		{
			for (BeaconNotification beaconNotification : retrieveSurveyBank())
			{

				if(beaconNotification.getMode() == addedBeaconNotification.getMode())
				{

					if(isOldDateWithinSpecifiedMinutesOfNewDate(beaconNotification.getBeaconEventTime(), addedBeaconNotification.getBeaconEventTime(), 10))
					{
						FileManagementStore.get(mContext).logFileInput(UTCTime.getCurrentDate() + " Aborting. Same Beacon Notification Triggered Within 10 minutes");

						valid = true;
						return valid;
					}

				}
			}
			FileManagementStore.get(mContext).logFileInput(UTCTime.getCurrentDate() + " Not Aborting. ");
			valid = false;
		}
		return valid;
	}

	/**
	 * Picks a new trip selection when the saved configuration date is not today, or when none is
	 * saved (0). The selection read afterwards is only logged.
	 */
	public void setTripSelectionTime()
	{
		long configDateMilliSeconds = mTQSPrefs.getLong("ConfigDate", 0);
		if (configDateMilliSeconds != 0)
		{
			DateTime configDate = new DateTime(configDateMilliSeconds);
			DateTime nowDate = new DateTime(System.currentTimeMillis());
			int daysBetween = Days.daysBetween(configDate.toLocalDate(), nowDate.toLocalDate()).getDays();
			// Reconfigure once the configuration date is no longer today
			if(daysBetween != 0) configureMBTATripParam();
			int tripSelected = mTQSPrefs.getInt("TripSelection", 0);

			Log.d(getClass().getSimpleName(), "" + tripSelected);

		}
		else
		{
			//Never been run before.
			configureMBTATripParam();

		}

	}

	/**
	 * nextInt(100) is uniform over 0–99, so 30 matches 30 of 100 values, a 30% chance. 0 never
	 * returns true, and 100 or more always does.
	 */
	public static boolean randomBoolWithYesPercentage(int percentage)
	{
		return new Random().nextInt(100) < percentage;
	}

	/**
	 * Counts BUS entries left after retrieveSurveyBank drops those whose event time falls on an
	 * earlier day.
	 */
	public int numberOfBusSurveysToday()
	{
		int numOfBusSurveys = 0;
		synchronized (this)
		{
			for (BeaconNotification beaconNotification : retrieveSurveyBank())
			{
				if(beaconNotification.getMode() == MODE.BUS)
				{
					numOfBusSurveys += 1;
				}
			}
		}

		return numOfBusSurveys;
	}

	/**
	 * Same count as for on-board entries, but for ALIGHT entries.
	 */
	public int numberOfAlightSurveysToday()
	{
		int numOfAlightSurveys = 0;
		synchronized (this)
		{
			for (BeaconNotification beaconNotification : retrieveSurveyBank())
			{
				if(beaconNotification.getMode() == MODE.ALIGHT)
				{
					numOfAlightSurveys += 1;
				}
			}
		}

		return numOfAlightSurveys;
	}



	/**
	 * Saves the new trip selection together with the current time; that time is the date
	 * setTripSelectionTime compares against. commit writes synchronously.
	 */
	private void configureMBTATripParam()
	{
		int tripSelected = UtilityMethods.randIntBetween(1, 4);
		mTQSPrefs.edit().putLong("ConfigDate",System.currentTimeMillis()).commit();
		mTQSPrefs.edit().putInt("TripSelection", tripSelected).commit();
	}


	/**
	 * Any entry of the same mode counts as a duplicate, however old it is, as long as it survived
	 * pruning.
	 */
	private boolean checkDuplicateNotification(BeaconNotification comparedBeaconNotification)
	{
		boolean valid;
		for (BeaconNotification beaconNotification : retrieveSurveyBank())
		{
			if(beaconNotification.getMode() == comparedBeaconNotification.getMode())
			{
				valid = true;
				return valid;
			}
		}
		valid = false;
		return valid;
	}

    /**
     * Writes the whole bank with a synchronous commit, so the constructor can restore it on the
     * next start.
     */
    public void persistSurveyBank()
    {
        String surveyBank = mGson.toJson(mSurveyBank);
        mTQSPrefs.edit().putString(SURVEY_BANK,surveyBank).commit();
    }
    
    public void fireDebugMBTANotification(String push_title, String push_content, int notificationID)
    {
		NotificationManagerCompat mgr = NotificationManagerCompat.from(mContext);
		Intent intentToShow = new Intent (mContext, TQSSurveyActivity.class);
		// The request code is the current time cut down to an int, so successive posts get
		// separate pending intents.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), intentToShow, 0);
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
			.setSmallIcon(R.drawable.tqs_ic_stat_success).setContentTitle(push_title)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(push_content))
			.setSound(soundUri).setContentText(push_content).setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();

        mgr.notify(notificationID, notification);

        
		return;
    }


	/**
	 * True for the three beacon-driven modes, STOP, BUS and ALIGHT.
	 */
	public boolean checkIBeaconEventNotification(BeaconNotification beaconNotification)
	{
		MODE mode = beaconNotification.getMode();
		return (mode == MODE.STOP || mode == MODE.BUS || mode == MODE.ALIGHT);
	}

	private void fireMBTANotification(String push_title, String push_content, int notificationID)
	{
		NotificationManagerCompat mgr = NotificationManagerCompat.from(mContext);
		Intent intentToShow = new Intent (mContext, TQSSurveyActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), intentToShow, 0);
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(R.drawable.tqs_ic_stat_success).setContentTitle(push_title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(push_content))
				.setSound(soundUri).setContentText(push_content).setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.build();

		mgr.notify(notificationID, notification);


		return;
	}
	
	/**
	 * Saves the last known location as "lat,lng", or leaves the earlier value if no location is
	 * available. The prompt time is the entry's beacon event time converted to UTC when set,
	 * otherwise the current time. The beacon ID is saved only when present.
	 */
	public void recordMBTASurveyQuestionPromptLocationAndTime(BeaconNotification currentNotification)
	{
		Location recentLocation = UtilityMethods.getRecentLocation(mContext);
		if(recentLocation != null)
		{
			String qnLatLng = recentLocation.getLatitude() + "," + recentLocation.getLongitude();
			mTQSPrefs.edit().putString(TQSSurveyConstants.TQS_RECENT_QUESTION_LOCATION, qnLatLng).commit();
		}
		if(currentNotification != null && currentNotification.getBeaconEventTime() != -1)
		{
			mTQSPrefs.edit().putLong(TQSSurveyConstants.TQS_RECENT_QUESTION_TIME_IN_UTC, UTCTime.getUTCdatetimeAsLong(currentNotification.getBeaconEventTime())).commit();
		}
		else
		{
			mTQSPrefs.edit().putLong(TQSSurveyConstants.TQS_RECENT_QUESTION_TIME_IN_UTC, UTCTime.getUTCdatetimeAsLong(System.currentTimeMillis())).commit();
		}
		if(currentNotification != null && currentNotification.getIBeaconIdentifier() != null)
		{
			mTQSPrefs.edit().putString(TQSSurveyConstants.TQS_BEACON_ID, currentNotification.getIBeaconIdentifier()).commit();
		}
	}

}
