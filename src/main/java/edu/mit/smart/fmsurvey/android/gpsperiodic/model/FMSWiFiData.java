/*
 * A timestamped Wi-Fi observation holding BSSID, RSSI and SSID values and an EXTRA string, which
 * Gson writes under those keys next to the inherited TIME and TZINFO.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic.model;

import com.google.gson.annotations.SerializedName;

public class FMSWiFiData extends FMSDataObject {
    @SerializedName("BSSID") private String mBSSID;
    @SerializedName("RSSI") private int mRSSI;
    @SerializedName("SSID") private String mSSID;
    @SerializedName("EXTRA") private String mExtra;

    /**
     * The argument order is time, zone, BSSID, RSSI, SSID, extra; three of these are Strings, so
     * passing SSID and BSSID in swapped places compiles without error.
     */
    public FMSWiFiData(long time, String tzInfo, String bssid, int rssi, String ssid, String extra) {
        super(time, tzInfo);
        mBSSID = bssid;
        mRSSI = rssi;
        mSSID = ssid;
        mExtra = extra;
    }

    public String getBSSID() {
        return mBSSID;
    }

    public void setBSSID(String BSSID) {
        mBSSID = BSSID;
    }

    public int getRSSI() {
        return mRSSI;
    }

    public void setRSSI(int RSSI) {
        mRSSI = RSSI;
    }

    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String SSID) {
        mSSID = SSID;
    }

    public String getExtra() {
        return mExtra;
    }

    public void setExtra(String extra) {
        mExtra = extra;
    }

}
