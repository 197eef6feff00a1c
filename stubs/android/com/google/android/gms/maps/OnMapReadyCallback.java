/*
 * Stand-in for Google Maps: the callback that receives the map. See README.md, "Stand-ins".
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
