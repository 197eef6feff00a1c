/*
 * Stand-in for Google Cloud Messaging: only the scope constant the app passes to InstanceID.
 * No push service is rebuilt. See README.md, "Stand-ins".
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
