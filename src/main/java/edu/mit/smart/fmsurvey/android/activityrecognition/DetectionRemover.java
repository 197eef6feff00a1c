package edu.mit.smart.fmsurvey.android.activityrecognition;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.location.ActivityRecognition;

/**
 * Stops the activity recognition updates that a DetectionRequester asked for.
 */
public class DetectionRemover {

	private Context mContext;

	public DetectionRemover(Context context) {
		mContext = context;
	}

	public void removeUpdates(PendingIntent requestIntent) {
		ActivityRecognition.getClient(mContext).removeActivityUpdates(requestIntent);
	}
}
