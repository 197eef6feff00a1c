/*
 * One detected motion activity made of a start time, an activity name, a numeric type, a
 * confidence and a zone string, plus a DISCARD flag. It stands alone rather than extending
 * FMSDataObject, and Gson writes its time as START_TIME, not TIME, so code that reads these
 * records must handle that key separately.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic.model;

import com.google.gson.annotations.SerializedName;

public class MotionActivity {
    /**
     * The constructor does not set this flag, so each new instance starts with it false until
     * setDiscard is called; Gson still writes it as DISCARD.
     */
    @SerializedName("DISCARD")private boolean mDiscard;
    @SerializedName("START_TIME") private long mStartTime;
    @SerializedName("ACTIVITY") private String mActivity;

    @SerializedName("ACTIVITY_TYPE") private int mActivityType;
    @SerializedName("CONFIDENCE") private int mConfidence;
    @SerializedName("TZINFO") private String mTzInfo;

    /**
     * Stores each argument unchanged; activity and activityType are not checked against each
     * other.
     */
    public MotionActivity(long startTime, String activity,
                           int activityType, int confidence, String tzInfo) {
        mStartTime = startTime;
        mActivity = activity;
        mActivityType = activityType;
        mConfidence = confidence;
        mTzInfo = tzInfo;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public String getActivity() {
        return mActivity;
    }

    public void setActivity(String activity) {
        mActivity = activity;
    }

    public boolean isDiscard() {
        return mDiscard;
    }

    public void setDiscard(boolean discard) {
        mDiscard = discard;
    }

    public int getActivityType() {
        return mActivityType;
    }

    public void setActivityType(int activityType) {
        mActivityType = activityType;
    }

    public int getConfidence() {
        return mConfidence;
    }

    public void setConfidence(int confidence) {
        mConfidence = confidence;
    }

    public String getTzInfo() {
        return mTzInfo;
    }

    public void setTzInfo(String tzInfo) {
        mTzInfo = tzInfo;
    }
}
