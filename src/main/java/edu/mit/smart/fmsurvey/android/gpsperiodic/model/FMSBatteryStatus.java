/*
 * A timestamped battery reading made of level, scale and status integers, which Gson writes under
 * LEVEL, SCALE and STATUS next to the inherited TIME and TZINFO keys.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic.model;

import com.google.gson.annotations.SerializedName;

public class FMSBatteryStatus extends FMSDataObject {
    @SerializedName("LEVEL") private int mLevel;
    @SerializedName("SCALE") private int mScale;
    @SerializedName("STATUS") private int mStatus;

    /**
     * Takes the time and zone first, unlike FMSAcceleration, which puts the zone last; all values
     * are stored unchanged.
     */
    public FMSBatteryStatus(long time, String tzInfo,
                            int level, int scale, int status) {
        super(time, tzInfo);
        mLevel = level;
        mScale = scale;
        mStatus = status;
    }
    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public int getScale() {
        return mScale;
    }

    public void setScale(int scale) {
        mScale = scale;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

}
