/*
 * Stand-in for Fabric, a crash-reporting service that cannot be had here: with() starts the kits
 * it is given, which report nothing anywhere. See README.md, "Stand-ins".
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
