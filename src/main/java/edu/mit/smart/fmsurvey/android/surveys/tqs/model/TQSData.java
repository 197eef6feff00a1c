/*
 * Mutable Gson record of one answered question prepared for saving: question id, chosen answers,
 * question and answer times and locations, time-zone text, and a beacon id. The JSON keys come
 * from the @SerializedName annotations, not from the field names.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Survey answer model to be saved
 */
public class TQSData {
    /**
     * The fields are public and also have setters, so both routes change the same serialized
     * state.
     */
    @SerializedName("QUESTION_ID")
    public int mQuestionID;

    /**
     * The constructor and setter store the caller's list reference, so later changes to that list
     * appear in the serialized output.
     */
    @SerializedName("ANSWERS")
    public List<TQSAnswerSave> mSelectedAnswers;

    @SerializedName("Q_TIME")
    public long mQTime;

    @SerializedName("A_TIME")
    public long mATime;

    @SerializedName("Q_LOCATION")
    public String mQLocation;

    @SerializedName("A_LOCATION")
    public String mALocation;

    @SerializedName("TZINFO")
    public String mTZInfo;

    @SerializedName("BEACON_ID")
    public String mBeaconID;

    /**
     * The argument order differs from the field order, with times first. Both times are longs and
     * both locations are strings, so swapping either pair compiles silently.
     */
    public TQSData(long QTime, long ATime, int questionID, List<TQSAnswerSave> selectedAnswers, String QLocation, String ALocation, String TZInfo,
                   String beaconID) {
        super();
        mQuestionID = questionID;
        mSelectedAnswers = selectedAnswers;
        mQTime = QTime;
        mATime = ATime;
        mQLocation = QLocation;
        mALocation = ALocation;
        mTZInfo = TZInfo;
        mBeaconID = beaconID;
    }

    public int getQuestionID() {
        return mQuestionID;
    }

    public void setQuestionID(int questionID) {
        this.mQuestionID = questionID;
    }

    public List<TQSAnswerSave> getSelectedAnswers() {
        return mSelectedAnswers;
    }

    public void setSelectedAnswers(List<TQSAnswerSave> selectedAnswers) {
        this.mSelectedAnswers = selectedAnswers;
    }

    public long getQTime() {
        return mQTime;
    }

    public void setQTime(long QTime) {
        this.mQTime = QTime;
    }

    public long getATime() {
        return mATime;
    }

    public void setATime(long ATime) {
        this.mATime = ATime;
    }

    public String getQLocation() {
        return mQLocation;
    }

    public void setQLocation(String QLocation) {
        this.mQLocation = QLocation;
    }

    public String getALocation() {
        return mALocation;
    }

    public void setALocation(String ALocation) {
        this.mALocation = ALocation;
    }

    public String getTZInfo() {
        return mTZInfo;
    }

    public void setTZInfo(String TZInfo) {
        this.mTZInfo = TZInfo;
    }

    public String getBeaconID() {
        return mBeaconID;
    }

    public void setBeaconID(String beaconID) {
        this.mBeaconID = beaconID;
    }
}
