/*
 * One three-axis acceleration sample; Gson writes the axes as X, Y and Z alongside the TIME and
 * TZINFO keys of FMSDataObject.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic.model;

import com.google.gson.annotations.SerializedName;

public class FMSAcceleration extends FMSDataObject {
    @SerializedName("X")
    public float mX;
    @SerializedName("Y")
    public float mY;
    @SerializedName("Z")
    public float mZ;

    public FMSAcceleration(long time, float x, float y, float z, String tzInfo) {
        super(time, tzInfo);
        mX = x;
        mY = y;
        mZ = z;
    }
}
