package edu.mit.smart.fmsurvey.android.gpsperiodic;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up beacon monitoring: the scan periods, the iBeacon layout, and one monitored Region per
 * beacon of the transit network listed in the asset BEACONS_FILE. The region's unique id is the
 * stop or bus label; major 12025 marks a stop and 14815 a bus.
 */
public class BeaconManagerStore {

	private static final String BEACONS_FILE = "beacons.json";
	private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
	private static final long SCAN_PERIOD_MILLISECONDS = 1100;
	private static final long BETWEEN_SCAN_PERIOD_MILLISECONDS = 5000;
	private static final long REGION_EXIT_PERIOD_MILLISECONDS = 30000;

	public static void setScanAndExitPeriods(Context context) {
		BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
		BeaconParser iBeaconParser = new BeaconParser().setBeaconLayout(IBEACON_LAYOUT);
		if (!beaconManager.getBeaconParsers().contains(iBeaconParser)) {
			beaconManager.getBeaconParsers().add(iBeaconParser);
		}
		beaconManager.setForegroundScanPeriod(SCAN_PERIOD_MILLISECONDS);
		beaconManager.setBackgroundScanPeriod(SCAN_PERIOD_MILLISECONDS);
		beaconManager.setBackgroundBetweenScanPeriod(BETWEEN_SCAN_PERIOD_MILLISECONDS);
		BeaconManager.setRegionExitPeriod(REGION_EXIT_PERIOD_MILLISECONDS);
	}

	public static void registerBeacons(BeaconManager beaconManager, Context context)
			throws RemoteException, IOException, JSONException {
		JSONArray beacons = new JSONArray(readAsset(context, BEACONS_FILE));
		for (int i = 0; i < beacons.length(); i++) {
			JSONObject beacon = beacons.getJSONObject(i);
			beaconManager.startMonitoringBeaconsInRegion(new Region(beacon.getString("name"),
					Identifier.parse(beacon.getString("uuid")),
					Identifier.fromInt(beacon.getInt("major")),
					Identifier.fromInt(beacon.getInt("minor"))));
		}
	}

	/**
	 * True when Bluetooth is on, or when the phone has none, so that there is nothing to remind
	 * the user of.
	 */
	public static boolean isBluetoothEnabledOrNotAvailable() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter == null || adapter.isEnabled();
	}

	private static String readAsset(Context context, String name) throws IOException {
		InputStream in = context.getAssets().open(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
