/*
 * Registers for activity recognition updates every 20 seconds, delivered as broadcasts to
 * ActivityRecognitionReceiver through a PendingIntent. It keeps that PendingIntent so the same one
 * can later be passed to DetectionRemover to stop the updates.
 */
package edu.mit.smart.fmsurvey.android.activityrecognition;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;

/**
 * Asks activity recognition to send its results to ActivityRecognitionReceiver.
 */
public class DetectionRequester {

	private static final long DETECTION_INTERVAL_MILLISECONDS = 20 * 1000;

	private Context mContext;
	private PendingIntent mActivityRecognitionPendingIntent;

	public DetectionRequester(Context context) {
		mContext = context;
	}

	public void requestUpdates() {
		// The intent is kept before the request so getRequestPendingIntent returns exactly what
		// was registered.
		mActivityRecognitionPendingIntent = createRequestPendingIntent();
		ActivityRecognition.getClient(mContext).requestActivityUpdates(DETECTION_INTERVAL_MILLISECONDS,
				mActivityRecognitionPendingIntent);
	}

	/**
	 * The PendingIntent of the last request, or null before the first.
	 */
	public PendingIntent getRequestPendingIntent() {
		return mActivityRecognitionPendingIntent;
	}

	private PendingIntent createRequestPendingIntent() {
		Intent intent = new Intent(mContext, ActivityRecognitionReceiver.class);
		// Request code 0 and the same explicit intent give a PendingIntent equal to earlier ones;
		// FLAG_UPDATE_CURRENT reuses it instead of making a second registration target.
		return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
