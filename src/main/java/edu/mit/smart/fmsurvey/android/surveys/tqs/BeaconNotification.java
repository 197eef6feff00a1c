/*
 * Holds one beacon-triggered survey notification: the beacon's UUID, the mode passed in, when it
 * fired, when the beacon event happened, and whether its survey was answered. Gson maps the
 * annotated fields to snake_case JSON keys.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs;

import com.google.gson.annotations.SerializedName;

public class BeaconNotification {

    @SerializedName("beacon_uuid")
    private String mIBeaconIdentifier;
    @SerializedName("beacon_fire_date")
    private long mFireDate = -1l;
    @SerializedName("beacon_event_time")
    private long mBeaconEventTime = -1l;
    @SerializedName("beacon_event_answered")
    private boolean mIBeaconEventSurveyAnswered;
    /**
     * Without an annotation, Gson uses the field name mMode as the key. It starts as INVALID until
     * a constructor or setMode assigns a mode.
     */
    private InferenceEngine.MODE mMode = InferenceEngine.MODE.INVALID;

    public BeaconNotification(InferenceEngine.MODE mode, long fireDate) {
        this.mMode = mode;
        this.mFireDate = fireDate;
    }

    public BeaconNotification(String beaconUUID, InferenceEngine.MODE mode, long fireDate, long beaconEventTime) {
        mIBeaconIdentifier = beaconUUID;
        this.mMode = mode;
        this.mFireDate = fireDate;
        this.mBeaconEventTime = beaconEventTime;
    }

    public String getIBeaconIdentifier() {
        return mIBeaconIdentifier;
    }

    public void setIBeaconIdentifier(String mIBeaconIdentifier) {
        this.mIBeaconIdentifier = mIBeaconIdentifier;
    }

    public InferenceEngine.MODE getMode() {
        return mMode;
    }

    public void setMode(InferenceEngine.MODE mode) {
        this.mMode = mode;
    }

    public long getFireDate() {
        return mFireDate;
    }

    public void setFireDate(long mFireDate) {
        this.mFireDate = mFireDate;
    }

    public long getBeaconEventTime() {
        return mBeaconEventTime;
    }

    public void setBeaconEventTime(long mBeaconEventTime) {
        this.mBeaconEventTime = mBeaconEventTime;
    }

    public boolean isIBeaconEventSurveyAnswered() {
        return mIBeaconEventSurveyAnswered;
    }

    public void setIBeaconEventSurveyAnswered(boolean mIBeaconEventSurveyAnswered) {
        this.mIBeaconEventSurveyAnswered = mIBeaconEventSurveyAnswered;
    }


}
