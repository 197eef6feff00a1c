/*
 * A timestamped GSM observation holding the CID, LAC, STRENGTH, MCC and MNC integers and an EXTRA
 * string, each written by Gson under that upper-case key beside the inherited TIME and TZINFO.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic.model;

import com.google.gson.annotations.SerializedName;

public class FMSGSMData extends FMSDataObject {
    @SerializedName("CID") private int mCID;

    @SerializedName("LAC") private int mLAC;

    @SerializedName("STRENGTH") private int mStrength;

    @SerializedName("MCC") private int mMcc;

    @SerializedName("MNC") private int mMnc;

    @SerializedName("EXTRA") private String mExtra;


    /**
     * Takes the time and zone first, then the five integers in the order CID, LAC, strength, MCC,
     * MNC, then extra; because all five are int, passing two of them in swapped places still
     * compiles, so callers must keep this order.
     */
    public FMSGSMData(long time, String tzInfo, int cid, int lac,
                      int strength, int mcc, int mnc, String extra) {
        super(time, tzInfo);
        mCID = cid;
        mLAC = lac;
        mStrength = strength;
        mMcc = mcc;
        mMnc = mnc;
        mExtra = extra;
    }

    public int getCID() {
        return mCID;
    }

    public void setCID(int CID) {
        mCID = CID;
    }

    public int getLAC() {
        return mLAC;
    }

    public void setLAC(int LAC) {
        mLAC = LAC;
    }

    public int getStrength() {
        return mStrength;
    }

    public void setStrength(int strength) {
        mStrength = strength;
    }

    public int getMcc() {
        return mMcc;
    }

    public void setMcc(int mcc) {
        mMcc = mcc;
    }

    public int getMnc() {
        return mMnc;
    }

    public void setMnc(int mnc) {
        mMnc = mnc;
    }

    public String getExtra() {
        return mExtra;
    }

    public void setExtra(String extra) {
        mExtra = extra;
    }

}
