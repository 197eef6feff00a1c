/*
 * Carries one display condition that Gson fills from the JSON keys "operator" and "answer_id", and
 * lets it be passed between Android components as a Parcelable.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One of a question's "dependency_conditions": the question is shown when the answer with this id
 * was chosen ("==") or, for "!=", when it was not.
 */
public class Dependency implements Parcelable {

    /**
     * Gson writes this private field directly by its serialized name, so the class needs no
     * setters.
     */
    @SerializedName("operator")
    private String mOpFlag;

    @SerializedName("answer_id")
    private int mAnswerID;

    public String getOpFlag() {
        return mOpFlag;
    }

    public int getAnswerID() {
        return mAnswerID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, string then int, must match the read order in the Parcel constructor
        // below; if either side is reordered, both fields come back scrambled.
        dest.writeString(this.mOpFlag);
        dest.writeInt(this.mAnswerID);
    }

    /**
     * Called by CREATOR when a Parcel is unpacked, and reads the fields in the order writeToParcel
     * wrote them.
     */
    protected Dependency(Parcel in) {
        this.mOpFlag = in.readString();
        this.mAnswerID = in.readInt();
    }

    public static final Parcelable.Creator<Dependency> CREATOR = new Parcelable.Creator<Dependency>() {
        @Override
        public Dependency createFromParcel(Parcel source) {
            return new Dependency(source);
        }

        @Override
        public Dependency[] newArray(int size) {
            return new Dependency[size];
        }
    };
}
