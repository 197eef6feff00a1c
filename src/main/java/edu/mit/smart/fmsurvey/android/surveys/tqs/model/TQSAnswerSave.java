package edu.mit.smart.fmsurvey.android.surveys.tqs.model;

import com.google.gson.annotations.SerializedName;

/**
 * One chosen answer inside a TQSData's ANSWERS: its id and, when the user typed one, its text.
 */
public class TQSAnswerSave {
    @SerializedName("ID")
    private int mID;

    @SerializedName("TEXT")
    private String mText;

    public int getID() {
        return mID;
    }

    public void setID(int ID) {
        this.mID = ID;
    }

    public void setText(String text) {
        this.mText = text;
    }
}
