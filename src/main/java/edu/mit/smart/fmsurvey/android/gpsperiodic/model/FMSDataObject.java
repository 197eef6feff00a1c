/*
 * Base record for timestamped samples: holds a time and a time-zone string, which Gson writes as
 * TIME and TZINFO in the JSON of each subclass.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic.model;

import com.google.gson.annotations.SerializedName;

public class FMSDataObject {
    @SerializedName("TIME") private long mTime;
    @SerializedName("TZINFO") private String mTZInfo;

    /**
     * Both values are stored as given, with no check, and a null zone is accepted.
     */
    public FMSDataObject(long time, String tzInfo) {
        mTime = time;
        mTZInfo = tzInfo;
    }
    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public String getTZInfo() {
        return mTZInfo;
    }

    public void setTZInfo(String TZInfo) {
        mTZInfo = TZInfo;
    }

}
