package edu.mit.smart.fmsurvey.android;

import android.content.Context;
import android.content.SharedPreferences;

import edu.mit.smart.fmsurvey.android.surveys.tqs.TQSSurveyConstants;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The app's preference files and the folders that hold its data files, debug log and zips.
 */
public class SharePreferencesManager {

	/**
	 * Base name of the data files: the local time down to the millisecond, e.g.
	 * "20161218_143501_123". A suffix such as "_1" tells the kinds of data apart.
	 */
	public static final DateFormat format_fileName = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);

	public static SharedPreferences getUserPreferences(Context context) {
		return context.getSharedPreferences("MOVE_USER", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getInfoSettingsPreferences(Context context) {
		return context.getSharedPreferences("MOVE_SETTINGS", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getTQSPreferences(Context context) {
		return context.getSharedPreferences(TQSSurveyConstants.SHARED_PREFERENCES_TQS, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getHappinessSurveyPreferences(Context context) {
		return context.getSharedPreferences("SHARED_PREFERENCES_HAPPY", Context.MODE_PRIVATE);
	}

	/**
	 * Data files waiting to be zipped.
	 */
	public static String getWorkingFolder(Context context) throws IOException {
		return getFolder(context, "working");
	}

	/**
	 * Zips waiting to be uploaded.
	 */
	public static String getZipFolder(Context context) throws IOException {
		return getFolder(context, "zip");
	}

	public static String getDebugFolder(Context context) throws IOException {
		return getFolder(context, "debug");
	}

	private static String getFolder(Context context, String name) throws IOException {
		File folder = new File(context.getFilesDir(), name);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create folder " + folder);
		}
		return folder.getAbsolutePath();
	}
}
