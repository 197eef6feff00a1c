/*
 * Stand-in for Google Maps' Polyline: a line on the GoogleMap stand-in. As on a real map,
 * getPoints returns a copy, and a changed list shows only once it is set back with setPoints.
 * See README.md, "Stand-ins".
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final PolylineOptions mOptions;
    private List<LatLng> mPoints = new ArrayList<>();

    public Polyline(PolylineOptions options) {
        mOptions = options;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }

    public int getColor() {
        return mOptions.getColor();
    }
}
