package edu.mit.smart.fmsurvey.android.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times as the data files record them: milliseconds since the epoch, which count in UTC whatever
 * the phone's time zone; the zone itself travels separately as TZINFO.
 */
public class UTCTime {

	public static long getUTCdatetimeAsLong(long timeInMillis) {
		return timeInMillis;
	}

	/**
	 * The current date and time in UTC, e.g. "2016-12-18 14:35:01 UTC", for log entries.
	 */
	public static String getCurrentDate() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
