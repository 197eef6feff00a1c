/*
 * Stand-in for Google Play services (common): only the constant the app compares with.
 * Google Play services cannot run here; see README.md, "Stand-ins".
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
