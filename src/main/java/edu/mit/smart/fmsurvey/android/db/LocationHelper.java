/*
 * Keeps location fixes in a one-table SQLite database reached through one shared helper:
 * saveLocation inserts rows, getLocationHistory reads a time window back as Location objects, and
 * the two delete methods trim rows by time. Only time, coordinates, accuracy and provider are
 * stored, so fixes read back have no altitude, speed or bearing.
 */
package edu.mit.smart.fmsurvey.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Local SQLite store of the location fixes that LocationLogger saves; the Today view draws its
 * trace from them.
 */
public class LocationHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "locations.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "locations";

	/**
	 * Single shared instance; getLocationHelper creates it lazily under the class lock.
	 */
	private static LocationHelper sLocationHelper;

	public static synchronized LocationHelper getLocationHelper(Context context) {
		if (sLocationHelper == null) {
			// The application context is kept so the long-lived helper does not hold on to an
			// activity.
			sLocationHelper = new LocationHelper(context.getApplicationContext());
		}
		return sLocationHelper;
	}

	private LocationHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL,"
				+ " latitude REAL NOT NULL, longitude REAL NOT NULL, accuracy REAL NOT NULL, provider TEXT)");
		// Every read and delete filters on time, so this index serves all of them.
		db.execSQL("CREATE INDEX locations_time ON " + TABLE + " (time)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so all stored fixes are lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public void saveLocation(Location location) {
		ContentValues values = new ContentValues();
		values.put("time", location.getTime());
		values.put("latitude", location.getLatitude());
		values.put("longitude", location.getLongitude());
		values.put("accuracy", location.getAccuracy());
		values.put("provider", location.getProvider());
		getWritableDatabase().insert(TABLE, null, values);
	}

	/**
	 * The fixes from start to end (milliseconds, both included), oldest first, that are accurate to
	 * maxAccuracy metres or better.
	 */
	public List<Location> getLocationHistory(long start, long end, int maxAccuracy) {
		List<Location> locations = new ArrayList<>();
		// Column order here fixes the cursor indexes read below: 0 time, 1 latitude, 2 longitude,
		// 3 accuracy, 4 provider.
		Cursor cursor = getReadableDatabase().query(TABLE,
				new String[] {"time", "latitude", "longitude", "accuracy", "provider"},
				"time >= ? AND time <= ? AND accuracy <= ?",
				new String[] {Long.toString(start), Long.toString(end), Integer.toString(maxAccuracy)},
				null, null, "time ASC");
		try {
			while (cursor.moveToNext()) {
				// The stored provider name becomes the Location's provider; a null provider column
				// is passed as null.
				Location location = new Location(cursor.getString(4));
				location.setTime(cursor.getLong(0));
				location.setLatitude(cursor.getDouble(1));
				location.setLongitude(cursor.getDouble(2));
				location.setAccuracy(cursor.getFloat(3));
				locations.add(location);
			}
		} finally {
			// Closed in finally so the cursor is released even if building a Location throws.
			cursor.close();
		}
		return locations;
	}

	/**
	 * Deletes the fixes from before local midnight of the day that now falls on.
	 */
	public void deleteLocationsExceptToday(long now) {
		Calendar midnight = Calendar.getInstance();
		midnight.setTimeInMillis(now);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// For a now of 14:35 local time, midnight is 00:00:00.000 that same day, so only fixes
		// from today remain.
		getWritableDatabase().delete(TABLE, "time < ?", new String[] {Long.toString(midnight.getTimeInMillis())});
	}

	/**
	 * Empties the store of every fix up to the given time.
	 */
	public void resetLocationsDB(long time) {
		// Unlike deleteLocationsExceptToday the bound is inclusive: a fix stamped exactly at time
		// is removed.
		getWritableDatabase().delete(TABLE, "time <= ?", new String[] {Long.toString(time)});
	}
}
