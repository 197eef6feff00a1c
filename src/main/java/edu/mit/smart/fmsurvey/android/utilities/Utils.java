package edu.mit.smart.fmsurvey.android.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;

public class Utils {

	/**
	 * The versionName of the installed app, or "" if the package cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getDeviceOS() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * True from 21:00 until midnight, local time.
	 */
	public static boolean currentTimeBeyondNinePM() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 21;
	}

	/**
	 * True when the local hour is at least fromHour and before toHour: (8, 9) covers 8:00 to
	 * 8:59.
	 */
	public static boolean currentTimeWithinRange(int fromHour, int toHour) {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return hour >= fromHour && hour < toHour;
	}
}
