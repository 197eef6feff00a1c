/*
 * Takes each activity recognition broadcast that carries a result and passes only its most
 * probable detected activity to the shared TripLogger; broadcasts without a result are ignored.
 */
package edu.mit.smart.fmsurvey.android.activityrecognition;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

import edu.mit.smart.fmsurvey.android.gpsperiodic.TripLogger;

/**
 * Receives activity recognition results and hands the most probable activity to TripLogger.
 */
public class ActivityRecognitionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ActivityRecognitionResult.hasResult(intent)) {
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			// The less likely activities in the result are dropped here; TripLogger sees one
			// activity per broadcast.
			TripLogger.get(context).addMotionActivity(result.getMostProbableActivity());
		}
	}
}
