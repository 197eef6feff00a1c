/*
 * Keeps one process-wide instance that starts and stops GPS and network location listeners, and
 * takes readings through processLocation. Each new reading is buffered in memory as GPSData, and
 * sufficiently spaced, accurate readings are also saved to a local database on a background task.
 * writeLocationDataToJSON later turns the whole buffer into one JSON document whose only filled
 * data array is GPS_DATA. It hands that document to PersistJSONDataTask under a file name ending
 * in "_1" and then empties the buffer.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.db.LocationHelper;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.gpsperiodic.datacollection.LocationGPSStateListener;
import edu.mit.smart.fmsurvey.android.gpsperiodic.datacollection.LocationNetworkStateListener;
import edu.mit.smart.fmsurvey.android.gpsperiodic.model.GPSData;
import edu.mit.smart.fmsurvey.android.utilities.PersistJSONDataTask;
import edu.mit.smart.fmsurvey.android.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * This class is the interface for other classes that want to track location changes. It provides 
 * methods to start and stop location tracking. The most recent location reading is stored in a 
 * local database.
 */
public class LocationLogger
{
    /**
     * Created lazily by the tracking methods, so this and the network listener stay null until
     * their tracking method is first called; stopLocationTracking relies on those null checks.
     */
    private LocationGPSStateListener mLocationGPSStateListener;
    private LocationNetworkStateListener mLocationNetworkStateListener;
    /**
     * The reading from the previous processLocation call, used both to skip repeated fix times and
     * to space out database saves.
     */
    private Location mLastLocation;
    /**
     * Buffer of readings waiting to be serialized; it is emptied only after a valid document has
     * been handed to PersistJSONDataTask.
     */
    private List<GPSData> mLocationList;
    private static LocationLogger sLocationLogger;
    private Context mContext;
    private Gson mGson;

    /**
     * @return an instance of class {@link LocationLogger}.
     */
    public static LocationLogger get(Context context)
    {
        // The first caller's context creates the instance; contexts passed on later calls are
        // ignored.
        if(sLocationLogger == null)
        {
            sLocationLogger = new LocationLogger(context);
        }
        return sLocationLogger;
    }

    private LocationLogger(Context context)
    {
        // Keeps only the application context, so the long-lived singleton does not hold on to a
        // shorter-lived context such as an Activity.
        mContext = context.getApplicationContext();

        GsonBuilder builder = new GsonBuilder();
        mGson = builder.create();

        mLocationList = new ArrayList<>();
    }

    /**
     * Commences intensive location tracking using GPS.
     */
    public void commenceIntensiveLocationTrackingUsingGPS()
    {
        // Passes 0 as the minimum interval between updates, so no spacing between GPS updates is
        // requested.
        trackLocationUsingGPS(0);
    }

    /**
     * Tracks location using GPS.
     *
     * @param locationUpdateTimeInterval the minimum time interval between updates.
     */
    public void trackLocationUsingGPS(int locationUpdateTimeInterval)
    {
        // Reuses the existing listener on later calls, so calling again with a new interval starts
        // tracking again on the same object instead of creating a second listener.
        if(mLocationGPSStateListener == null)
        {
            mLocationGPSStateListener = new LocationGPSStateListener(mContext);
        }
        mLocationGPSStateListener.startTrackingLocationUsingGPS(locationUpdateTimeInterval);
    }

    /**
     * Tracks location using Network data.
     *
     * @param locationUpdateTimeInterval the minimum time interval between updates.
     */
    public void trackLocationUsingNetworkData(int locationUpdateTimeInterval)
    {
        if(mLocationNetworkStateListener == null)
        {
            mLocationNetworkStateListener = new LocationNetworkStateListener(mContext);
        }
        mLocationNetworkStateListener.startTrackingLocationUsingNetwork(
                                            locationUpdateTimeInterval);
    }

    /**
     * Stops location tracking.
     */
    public void stopLocationTracking()
    {
        // Either listener may never have been created if its tracking method was not called; the
        // null checks make stopping a source that never started a no-op.
        if(mLocationGPSStateListener != null)
        {
            mLocationGPSStateListener.stopTrackingLocationUsingGPS();
        }
        if(mLocationNetworkStateListener != null)
        {
            mLocationNetworkStateListener.stopTrackingLocationUsingNetwork();
        }
    }

    /**
     * Processes location data.
     *
     * @param location the location object.
     * @param locationProvider the provider of the location data - GPS or Network.
     */
    public void processLocation(long time, Location location, String locationProvider)
    {
        // Buffers the reading unless its fix time equals the previous reading's fix time, so a fix
        // delivered twice is kept once; the buffered time is the caller's time argument, not
        // location.getTime().
        if (mLastLocation == null ||
                (location.getTime() != mLastLocation.getTime()))
        {
            addLocationData(time, location.getLatitude(), location
                    .getLongitude(), location.getAltitude(),
                    location.getSpeed(), location.getAccuracy(), location
                    .getBearing(), getLocationProviderName(locationProvider));
        }

        // Saves only fixes at least 1000 ms after the previous reading and with accuracy under
        // 100. Because mLastLocation is updated on every call, spacing is measured from the last
        // received reading, not the last saved one. With fixes at 0, 600 and 1200 ms, 600 < 0+1000
        // and 1200 < 600+1000, so only the first is saved; an accuracy of 120 is never saved.
        if ((mLastLocation == null ||
                location.getTime() >= mLastLocation.getTime() + 1000) && location
                        .getAccuracy() < 100)
        {
            // Location has to be saved asynchronously since we don't want to
            // block the main thread until the location is
            // saved to the database.
            new SaveLocationToLocalDatabase(mContext).execute(location);
        }

        // Updated unconditionally, even for readings that were neither buffered nor saved.
        mLastLocation = location;
    }

    private String getLocationProviderName(String locationProvider)
    {
        // The passive provider is reported as NETWORK, and any unlisted provider as OTHER;
        // locationProvider must be non-null because equals is called on it.
        if(locationProvider.equals(LocationManager.GPS_PROVIDER))
            return "GPS";
        else if(locationProvider.equals(LocationManager.NETWORK_PROVIDER) ||
                locationProvider.equals(LocationManager.PASSIVE_PROVIDER))
            return "NETWORK";
        else
            return "OTHER";
    }

    private void addLocationData(long time, double latitude, double longitude,
                                 double altitude, float speed, float accuracy,
                                 float bearing, String locationProvider)
    {
        // Each entry records the device's default time zone ID as it is when the reading is
        // buffered.
        mLocationList.add(new GPSData(time, latitude, longitude, altitude, speed, 
                accuracy, bearing, locationProvider, TimeZone.getDefault().getID()));
    }

    /**
     * Inner AsyncTask, so the database write runs off the calling thread.
     */
    private class SaveLocationToLocalDatabase extends AsyncTask<Location, Void, Void>
    {
        private Context mContext;

        public SaveLocationToLocalDatabase(Context context)
        {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Location... params)
        {
            try
            {
                LocationHelper locationHelper = LocationHelper
                        .getLocationHelper(mContext);
                // Only the first Location passed to execute is saved; any exception is printed and
                // swallowed, so a failed write loses that reading without affecting the buffer.
                locationHelper.saveLocation(params[0]);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Constructs a json string from in-memory location data and stores it to a file on disk.
     */
    public void writeLocationDataToJSON()
    {
        try
        {
            // An empty buffer produces no file.
            if (mLocationList.size() > 0)
            {
                String jsonDataString = getJsonDataString(mLocationList);
                boolean isJSONValid = FileManagementStore.isJSONValid(jsonDataString);
                // An invalid document is logged and the buffer is left intact, so those readings
                // are tried again on the next call.
                if (!isJSONValid)
                {
                    FileManagementStore.get(mContext).logFileInput(
                            "LocationLogger, invalid JSON " + jsonDataString);
                }
                if(jsonDataString != null && isJSONValid)
                {
                    String[] tempArr = new String[2];
                    tempArr[0] = jsonDataString;
                    // The file name is the current time in the shared file-name format plus the
                    // suffix "_1"; TripLogger uses "_3" for its files.
                    tempArr[1] = SharePreferencesManager.format_fileName.format(
                            System.currentTimeMillis()) + "_1";
                    new PersistJSONDataTask(mContext).execute(tempArr);
                    // Clearing right after execute is possible because the task receives the
                    // finished string, not the list; an exception before this line leaves the
                    // buffer uncleared.
                    mLocationList.clear();
                }
            }
        }
        catch (Exception e)
        {
            //no problem.
        }
    }

    private String getJsonDataString(List<GPSData> locationList)
    {
        // Both bounds are seeded from the first element, so the list must be non-empty, which
        // writeLocationDataToJSON ensures; with times 30, 10, 20 the result is START_TIME 10 and
        // END_TIME 30.
        long startTime = locationList.get(0).getTime();
        long endTime = startTime;

        for (GPSData d : locationList)
        {
            startTime = Math.min(startTime, d.getTime());
            endTime = Math.max(endTime, d.getTime());
        }

        // One empty JsonArray instance is reused under every data key except GPS_DATA.
        JsonArray dummyArray = new JsonArray();
        JsonElement locationListElement = mGson.toJsonTree(locationList,
                new TypeToken<List<GPSData>>() {}.getType());

        // Create a single JSON object that contains all the data in this
        // particular file
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("ACCE_DATA", dummyArray);
        jsonObject.addProperty("APP_VERSION",
                Utils.getVersionName(mContext));
        jsonObject.add("BATT_DATA", dummyArray);
        jsonObject.add("CELL_CDMA_DATA", dummyArray);
        jsonObject.add("CELL_GSM_DATA", dummyArray);
        jsonObject.add("WIFI_DATA", dummyArray);
        jsonObject.add("GPS_DATA",
                locationListElement.getAsJsonArray());
        // Both times are written as decimal strings rather than JSON numbers.
        jsonObject.addProperty("END_TIME",
                Long.toString(endTime));
        jsonObject.addProperty("START_TIME",
                Long.toString(startTime));
        String jsonString = mGson.toJson(jsonObject);
        return jsonString;
    }
}
