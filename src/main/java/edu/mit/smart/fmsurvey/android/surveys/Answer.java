/*
 * Holds one answer option of a survey question. Gson fills the annotated fields from the fetched
 * answer JSON through their serialized names. The last two fields hold state kept on the device: a
 * typed extra response and a checked flag. As a Parcelable, an answer can travel between Android
 * components, and writeToParcel and the Parcel constructor must keep the same field order.
 */
package edu.mit.smart.fmsurvey.android.surveys;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Class for parsing a fetched question answer.
 */
public class Answer implements Parcelable {

    @SerializedName("id")
    private int mAnswerID; //ID of the answer.

    @SerializedName("text")
    private String mAnswerText; //The text for the answer.

    @SerializedName("response_class")
    private String mResponseClass;

    @SerializedName("common_identifier")
    private String mCommonIdentifier;

    @SerializedName("custom_class")
    private String mCustomClass;

    /**
     * Has no SerializedName, so Gson looks for a key named like the field itself. Otherwise it
     * stays null until setAnswerResponse is called. compileAnswer sends it only when it is
     * non-empty.
     */
    private String mAnswerResponse; //This is for some answers where if you check the answer, you can share an additional response.
    /**
     * Starts false after Gson parsing. compileAnswers with position -1 collects only the answers
     * where this is true.
     */
    private boolean mChecked; //Boolean indicating whether or not this answer has been checked.

    /**
     * Getter and Setter methods for the class.
     */
    public int getAnswerID() {
        return mAnswerID;
    }

    public void setAnswerID(int mAnswerID) {
        this.mAnswerID = mAnswerID;
    }

    public String getAnswerText() {
        return mAnswerText;
    }

    public void setAnswerText(String mAnswerText) {
        this.mAnswerText = mAnswerText;
    }

    public String getAnswerResponse() {
        return mAnswerResponse;
    }

    public void setAnswerResponse(String mAnswerResponse) {
        this.mAnswerResponse = mAnswerResponse;
    }

    public String getResponseClass() {
        return mResponseClass;
    }

    public void setResponseClass(String mResponseClass) {
        this.mResponseClass = mResponseClass;
    }

    public String getCommonIdentifier() {
        return mCommonIdentifier;
    }

    public void setCommonIdentifier(String mCommonIdentifier) {
        this.mCommonIdentifier = mCommonIdentifier;
    }

    public String getCustomClass() {
        return mCustomClass;
    }

    public void setCustomClass(String mCustomClass) {
        this.mCustomClass = mCustomClass;
    }

    public boolean isChecked(){
        return this.mChecked;
    }

    public void setChecked(boolean checked){
        this.mChecked = checked;
    }

    public void toggleChecked(){
        //Do nothing.
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes run in the same order as the reads in the constructor below. The boolean is
        // stored as one byte, 1 or 0.
        dest.writeInt(this.mAnswerID);
        dest.writeString(this.mAnswerText);
        dest.writeString(this.mResponseClass);
        dest.writeString(this.mCommonIdentifier);
        dest.writeString(this.mCustomClass);
        dest.writeString(this.mAnswerResponse);
        dest.writeByte((byte) (this.mChecked ? 1 : 0));
    }

    protected Answer(Parcel in) {
        this.mAnswerID = in.readInt();
        this.mAnswerText = in.readString();
        this.mResponseClass = in.readString();
        this.mCommonIdentifier = in.readString();
        this.mCustomClass = in.readString();
        this.mAnswerResponse = in.readString();
        // Any non-zero byte reads back as true.
        this.mChecked = in.readByte() != 0;
    }

    /**
     * Parcel finds this field by name when it rebuilds an answer, as when Question's constructor
     * reads its answer list.
     */
    public static final Parcelable.Creator<Answer> CREATOR = new Parcelable.Creator<Answer>() {
        @Override
        public Answer createFromParcel(Parcel source) {
            return new Answer(source);
        }

        @Override
        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };
}
