/*
 * Stand-in for Google Play services' activity recognition entry point. See README.md, "Stand-ins".
 */
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
