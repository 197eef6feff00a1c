/*
 * Mutable Gson record of a single beacon visit: entry and exit times, label, major and minor,
 * time-zone text and user id. The @SerializedName annotations fix the uppercase JSON keys, so
 * renaming a field leaves the output unchanged while changing an annotation changes it.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.model;

import com.google.gson.annotations.SerializedName;

/**
 * Beacon data model
 */
public class BeaconData {
    @SerializedName("ENTRY_TIME")
    private long mEntryTime;

    @SerializedName("EXIT_TIME")
    private long mExitTime;

    @SerializedName("LABEL")
    private String mLabel;

    @SerializedName("MAJOR")
    private int mMajor;

    @SerializedName("MINOR")
    private int mMinor;

    @SerializedName("TZINFO")
    private String mTzInfo;

    @SerializedName("USER_ID")
    private String mUserID;

    /**
     * The arguments are positional, so swapping major and minor or the two times still compiles
     * and stores the wrong values.
     */
    public BeaconData(long entryTime, long exitTime, String label, int major, int minor, String TZInfo, String userID) {
        mEntryTime = entryTime;
        mExitTime = exitTime;
        mLabel = label;
        mMajor = major;
        mMinor = minor;
        mTzInfo = TZInfo;
        mUserID = userID;
    }

    public long getEntryTime() {
        return mEntryTime;
    }

    public void setEntryTime(long entryTime) {
        this.mEntryTime = entryTime;
    }

    public long getExitTime() {
        return mExitTime;
    }

    public void setExitTime(long exitTime) {
        this.mExitTime = exitTime;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public int getMajor() {
        return mMajor;
    }

    public void setMajor(int major) {
        this.mMajor = major;
    }

    public int getMinor() {
        return mMinor;
    }

    public void setMinor(int minor) {
        this.mMinor = minor;
    }

    public String getTzInfo() {
        return mTzInfo;
    }

    public void setTzInfo(String tzInfo) {
        this.mTzInfo = tzInfo;
    }

    public String getUserID() {
        return mUserID;
    }

    public void setUserID(String userID) {
        this.mUserID = userID;
    }
}
