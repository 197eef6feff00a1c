/*
 * Stand-in for Google Maps' UiSettings: there are no map controls to show or hide.
 * See README.md, "Stand-ins".
 */
package com.google.android.gms.maps;

public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
