/*
 * Stand-in for Google Play services' ActivityRecognitionClient. It keeps the PendingIntents that
 * asked for updates; it detects nothing by itself: on a phone the recognition service sends each
 * result (ActivityRecognitionResult.fillIn) to them. See README.md, "Stand-ins".
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityRecognitionClient {
    private static final Map<PendingIntent, Long> REQUESTS = Collections.synchronizedMap(new LinkedHashMap<PendingIntent, Long>());

    ActivityRecognitionClient(Context context) {
    }

    /** The PendingIntents that receive updates, with the interval each asked for. */
    public static Map<PendingIntent, Long> getRequests() {
        return REQUESTS;
    }

    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        REQUESTS.put(callbackIntent, detectionIntervalMillis);
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        REQUESTS.remove(callbackIntent);
    }
}
