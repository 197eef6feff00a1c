/*
 * Reuses the location listener with the network provider; its start and stop methods only forward
 * to the inherited ones, which act on that provider.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic.datacollection;

import android.content.Context;
import android.location.LocationManager;

/**
 * Hands every fix of the network location provider to LocationLogger.
 */
public class LocationNetworkStateListener extends LocationGPSStateListener {

	public LocationNetworkStateListener(Context context) {
		super(context, LocationManager.NETWORK_PROVIDER);
	}

	public void startTrackingLocationUsingNetwork(int interval) {
		startTrackingLocationUsingGPS(interval);
	}

	public void stopTrackingLocationUsingNetwork() {
		stopTrackingLocationUsingGPS();
	}
}
