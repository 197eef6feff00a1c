/*
 * Registers itself once for scan-result broadcasts, asks WifiManager for a scan on each call, and
 * on every result broadcast appends one FMSWiFiData per reported access point to an in-memory list
 * that callers read directly.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic.datacollection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import edu.mit.smart.fmsurvey.android.gpsperiodic.model.FMSWiFiData;
import edu.mit.smart.fmsurvey.android.utilities.UTCTime;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Starts WiFi scans and buffers the access points each finished scan reports, with their
 * frequency in MHz as EXTRA.
 */
public class WifiStateListener extends BroadcastReceiver {

	private final Context mContext;
	private final WifiManager mWifiManager;
	private final List<FMSWiFiData> mWiFiData = new ArrayList<>();
	/**
	 * Guards against registering the receiver twice when startWifiScan is called repeatedly.
	 */
	private boolean mRegistered;

	public WifiStateListener(Context context) {
		mContext = context.getApplicationContext();
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	}

	public List<FMSWiFiData> getWiFiData() {
		return mWiFiData;
	}

	public void startWifiScan() {
		if (!mRegistered) {
			mContext.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			mRegistered = true;
		}
		// The scan is only requested here; its results arrive later through onReceive.
		mWifiManager.startScan();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// One timestamp and time zone are shared by every access point of the same scan.
		long time = UTCTime.getUTCdatetimeAsLong(System.currentTimeMillis());
		String tzInfo = TimeZone.getDefault().getID();
		for (ScanResult result : mWifiManager.getScanResults()) {
			// BSSID, signal level and SSID go in as they are; the frequency is turned into a
			// string for the EXTRA field.
			mWiFiData.add(new FMSWiFiData(time, tzInfo, result.BSSID, result.level, result.SSID,
					Integer.toString(result.frequency)));
		}
	}
}
