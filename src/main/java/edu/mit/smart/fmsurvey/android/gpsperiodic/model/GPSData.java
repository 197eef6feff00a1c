/*
 * Holds one location fix for JSON output through Gson, mapping each private field to an upper-case
 * key; the time and time zone are kept by the FMSDataObject base.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic.model;

import com.google.gson.annotations.SerializedName;

/**
 * Location fix serialized as LATITUDE, LONGITUDE, ALTITUDE, SPEED, ACCURACY, BEARING and PROVIDER,
 * plus the inherited TIME and TZINFO.
 */
public class GPSData extends FMSDataObject {
    @SerializedName("LATITUDE") private double mLatitude;
    @SerializedName("LONGITUDE") private double mLongitude;
    @SerializedName("ALTITUDE") private double mAltitude;
    @SerializedName("SPEED") private float mSpeed;
    @SerializedName("ACCURACY") private float mAccuracy;
    @SerializedName("BEARING") private float mBearing;
    @SerializedName("PROVIDER") private String mProvider;

    /**
     * Time comes first and tzInfo last in the arguments, but both are handed together to the base
     * constructor.
     */
    public GPSData(long time, double latitude, double longitude, double altitude, float speed,
                   float accuracy, float bearing, String provider, String tzInfo) {
        // The base class holds time and time zone, so they appear in the JSON alongside these
        // fields.
        super(time, tzInfo);
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
        mSpeed = speed;
        mAccuracy = accuracy;
        mBearing = bearing;
        mProvider = provider;
    }
}
