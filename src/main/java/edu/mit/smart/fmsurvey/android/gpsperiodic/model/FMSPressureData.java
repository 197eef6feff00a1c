/*
 * A timestamped pressure reading that does not extend FMSDataObject but declares the same TIME and
 * TZINFO keys, so its JSON carries them just as the subclasses' JSON does; code typed against
 * FMSDataObject cannot accept it, and its zone accessors are named getTzInfo and setTzInfo rather
 * than getTZInfo and setTZInfo.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic.model;

import com.google.gson.annotations.SerializedName;

public class FMSPressureData {
    @SerializedName("TIME") private long mTime;
    @SerializedName("PRESSURE") private float mPressure;
    @SerializedName("TZINFO") private String mTzInfo;

    public FMSPressureData(long time, float pressure, String tzInfo) {
        mTime = time;
        mPressure = pressure;
        mTzInfo = tzInfo;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public float getPressure() {
        return mPressure;
    }

    public void setPressure(float pressure) {
        mPressure = pressure;
    }

    public String getTzInfo() {
        return mTzInfo;
    }

    public void setTzInfo(String tzInfo) {
        mTzInfo = tzInfo;
    }
}
