/*
 * Stand-in for Google Maps' PolylineOptions: the line's colour. See README.md, "Stand-ins".
 */
package com.google.android.gms.maps.model;

public class PolylineOptions {
    private int mColor = 0xff000000;

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public int getColor() {
        return mColor;
    }
}
