/*
 * Registers itself with LocationManager for one provider, chosen at construction and GPS by
 * default, and forwards each fix with its time converted to UTC and the provider name to
 * LocationLogger. Subclasses pick another provider through the package-private constructor.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic.datacollection;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import edu.mit.smart.fmsurvey.android.gpsperiodic.LocationLogger;
import edu.mit.smart.fmsurvey.android.utilities.UTCTime;

/**
 * Hands every fix of its location provider (GPS here) to LocationLogger.
 */
public class LocationGPSStateListener implements LocationListener {

	private final Context mContext;
	private final LocationManager mLocationManager;
	private final String mProvider;

	public LocationGPSStateListener(Context context) {
		this(context, LocationManager.GPS_PROVIDER);
	}

	/**
	 * Package-private so only classes in this package, such as the network listener, can choose
	 * the provider.
	 */
	LocationGPSStateListener(Context context, String provider) {
		mContext = context.getApplicationContext();
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mProvider = provider;
	}

	/**
	 * Asks for fixes at least interval milliseconds apart; a new request replaces the earlier one.
	 */
	public void startTrackingLocationUsingGPS(int interval) {
		// A minimum distance of 0 means only the time interval limits how often fixes arrive.
		mLocationManager.requestLocationUpdates(mProvider, interval, 0, this);
	}

	public void stopTrackingLocationUsingGPS() {
		// Removes this listener from every provider it was registered for.
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// The provider passed on is this listener's own, so the network subclass reports its fixes
		// as network fixes.
		LocationLogger.get(mContext).processLocation(UTCTime.getUTCdatetimeAsLong(location.getTime()), location, mProvider);
	}

	/**
	 * Provider status, enable and disable events are ignored; only fixes are used.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
