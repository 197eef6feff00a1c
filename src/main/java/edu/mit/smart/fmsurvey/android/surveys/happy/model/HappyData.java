/*
 * Data record for one happiness answer: question and answer IDs, their times and locations, and a
 * time-zone string. Gson's SerializedName annotations fix the JSON keys (QUESTION_ID, Q_TIME,
 * TZINFO and so on). Renaming the Java fields leaves the serialized form as it is, but editing an
 * annotation changes it.
 */
package edu.mit.smart.fmsurvey.android.surveys.happy.model;

import com.google.gson.annotations.SerializedName;

public class HappyData {
    @SerializedName("QUESTION_ID") private int mQuestionID;
    @SerializedName("ANSWER_ID") private int mAnswerID;
    @SerializedName("Q_TIME") private long mQuestionTime;
    @SerializedName("A_TIME") private long mAnswerTime;
    @SerializedName("Q_LOCATION") private String mQuestionLocation;
    @SerializedName("A_LOCATION") private String mAnswerLocation;
    @SerializedName("TZINFO") private String mTzInfo;

    /**
     * The parameters put both times first, then both IDs, which is a different order from the
     * fields. Swapping the two longs or the two ints still compiles, so check the argument order
     * at each call.
     */
    public HappyData(long questionTime, long answerTime, int questionId, int answerId, String qnlocation, String ansLocation, String tzInfo) {
        mQuestionID = questionId;
        mAnswerID = answerId;
        mQuestionTime = questionTime;
        mAnswerTime = answerTime;
        mQuestionLocation = qnlocation;
        mAnswerLocation = ansLocation;
        mTzInfo = tzInfo;
    }

    public int getQuestionID() {
        return mQuestionID;
    }

    public void setQuestionID(int questionID) {
        mQuestionID = questionID;
    }

    public int getAnswerID() {
        return mAnswerID;
    }

    public void setAnswerID(int answerID) {
        mAnswerID = answerID;
    }

    public long getQuestionTime() {
        return mQuestionTime;
    }

    public void setQuestionTime(long questionTime) {
        mQuestionTime = questionTime;
    }

    public long getAnswerTime() {
        return mAnswerTime;
    }

    public void setAnswerTime(long answerTime) {
        mAnswerTime = answerTime;
    }

    public String getQuestionLocation() {
        return mQuestionLocation;
    }

    public void setQuestionLocation(String questionLocation) {
        mQuestionLocation = questionLocation;
    }

    public String getAnswerLocation() {
        return mAnswerLocation;
    }

    public void setAnswerLocation(String answerLocation) {
        mAnswerLocation = answerLocation;
    }

    public String getTzInfo() {
        return mTzInfo;
    }

    public void setTzInfo(String tzInfo) {
        mTzInfo = tzInfo;
    }
}
