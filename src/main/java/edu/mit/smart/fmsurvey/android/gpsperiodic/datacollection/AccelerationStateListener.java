/*
 * Turns each accelerometer event into an FMSAcceleration with the three axis values, a UTC time
 * and the device's time zone id, and appends it to an in-memory list.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic.datacollection;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import edu.mit.smart.fmsurvey.android.gpsperiodic.model.FMSAcceleration;
import edu.mit.smart.fmsurvey.android.utilities.UTCTime;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Buffers every accelerometer sample until AccelerationLogger writes and clears them.
 */
public class AccelerationStateListener implements SensorEventListener {

	/**
	 * Grows with every sample until a caller empties it.
	 */
	private final List<FMSAcceleration> mAccelData = new ArrayList<>();

	public AccelerationStateListener(Context context) {
	}

	public List<FMSAcceleration> getAccelData() {
		// The live list is returned, not a copy, so clearing it clears this buffer.
		return mAccelData;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// The time is the wall clock when the event is delivered, not the sensor's own event
			// timestamp.
			mAccelData.add(new FMSAcceleration(UTCTime.getUTCdatetimeAsLong(System.currentTimeMillis()),
					event.values[0], event.values[1], event.values[2], TimeZone.getDefault().getID()));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
