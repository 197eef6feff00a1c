/*
 * Stand-in for Google Cloud Messaging topic subscriptions: subscribe records the topic for the
 * token in this install's preferences. No push service is rebuilt. See README.md, "Stand-ins".
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {
    private final Context mContext;

    private GcmPubSub(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || !topic.startsWith("/topics/")) {
            throw new IOException("Invalid token or topic " + topic);
        }
        mContext.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE)
                .edit().putString(topic, registrationToken).apply();
    }
}
