/*
 * Keeps one process-wide instance that starts and stops activity-recognition updates through a
 * DetectionRequester and a DetectionRemover. Detected activities passed to addMotionActivity are
 * mapped to numeric type ids and text labels, and only those with an id are buffered as
 * MotionActivity entries. writeTripDataToJSON turns the buffer into one JSON document with the
 * data under ACTIVITY_DATA. It hands that document to PersistJSONDataTask under a file name ending
 * in "_3" and then empties the buffer.
 */
package edu.mit.smart.fmsurvey.android.gpsperiodic;

import android.content.Context;

import com.google.android.gms.location.DetectedActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.activityrecognition.DetectionRemover;
import edu.mit.smart.fmsurvey.android.activityrecognition.DetectionRequester;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.gpsperiodic.model.MotionActivity;
import edu.mit.smart.fmsurvey.android.utilities.PersistJSONDataTask;
import edu.mit.smart.fmsurvey.android.utilities.UTCTime;
import edu.mit.smart.fmsurvey.android.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * This class provides methods for logging user's trip.
 */
public class TripLogger
{
    /**
     * Buffer of mapped activities; it grows through addMotionActivity and is emptied only after a
     * valid document has been handed off.
     */
    private List<MotionActivity> mActivityList;
    private Gson mGson;
    private static TripLogger sTripLogger;
    private Context mContext;
    private DetectionRequester mDetectionRequester;
    private DetectionRemover mDetectionRemover;

    /**
     * @return an instance of class {@link TripLogger}.
     */
    public static TripLogger get(Context context)
    {
        if (sTripLogger == null)
        {
            sTripLogger = new TripLogger(context);
        }
        return sTripLogger;
    }

    private TripLogger(Context context)
    {
        // Keeps only the application context, which is also what the requester and remover
        // receive.
        mContext = context.getApplicationContext();

        mActivityList = new ArrayList<>();
        mDetectionRequester = new DetectionRequester(mContext);
        mDetectionRemover = new DetectionRemover(mContext);
        GsonBuilder builder = new GsonBuilder();
        mGson = builder.create();
    }

    /**
     * Starts motion activities tracking.
     */
    public void startMotionActivitiesTracking()
    {
        // Start the request for activity recognition updates
        if (mDetectionRequester != null)
        {
            // The requester is always created in the constructor, so this check only guards
            // against it being reset later.
            mDetectionRequester.requestUpdates();
        }
    }

    /**
     * Stops motion activities tracking.
     */
    public void stopMotionActivitiesTracking()
    {
        // Stop the updates for activity recognition
        if (mDetectionRemover != null
                && mDetectionRequester.getRequestPendingIntent() != null)
        {
            // Removal is keyed by the requester's pending intent, so if the requester has none,
            // nothing is removed.
            mDetectionRemover.removeUpdates(mDetectionRequester
                    .getRequestPendingIntent());
        }

        if (mDetectionRequester != null
                && mDetectionRequester.getRequestPendingIntent() != null)
        {
            // The pending intent is cancelled after removeUpdates, because removal needs the same
            // intent to identify the request.
            mDetectionRequester.getRequestPendingIntent().cancel();
        }
    }

    /**
     * Constructs a json string from in-memory motion activities data and stores it to a file on 
     * disk.
     */
    public void writeTripDataToJSON()
    {
        try
        {
            // A null or empty buffer produces no file.
            if (mActivityList != null && mActivityList.size() > 0)
            {
                String jsonString = constructJsonStringFromSensorData(mActivityList);
                boolean isJSONValid = FileManagementStore.isJSONValid(jsonString);
                // An invalid document is logged and the buffer is kept, so those activities are
                // tried again on the next call.
                if (!isJSONValid)
                {
                    FileManagementStore
                            .get(mContext)
                            .logFileInput(
                                    "TripLogger, invalid JSON " + jsonString);
                }
                if(jsonString != null && isJSONValid)
                {
                    String[] tempJsonStringArray = new String[2];
                    tempJsonStringArray[0] = jsonString;
                    // Same time-based file-name format as LocationLogger, with the suffix "_3"
                    // instead of "_1".
                    tempJsonStringArray[1] = SharePreferencesManager.format_fileName.
                            format(System.currentTimeMillis()) + "_3";
                    new PersistJSONDataTask(mContext).execute(tempJsonStringArray);

                    // An exception earlier in the try block skips this clear and leaves the buffer
                    // as it was.
                    mActivityList.clear();
                }
            }
        }
        catch (Exception e)
        {
            //no problem.
        }
    }

    private String constructJsonStringFromSensorData(List<MotionActivity> motionActivityList)
    {
        // The bounds are seeded with the extreme long values so any element replaces them; an
        // empty list would write those extremes, which the caller's size check prevents.
        long startTime = Long.MAX_VALUE;
        long endTime = Long.MIN_VALUE;

        for(MotionActivity d: motionActivityList)
        {
            startTime = Math.min(startTime, d.getStartTime());
            // Both bounds use each entry's start time; start times 100, 300, 200 give START_TIME
            // 100 and END_TIME 300.
            endTime = Math.max(endTime, d.getStartTime());
        }

        JsonArray dummyArray = new JsonArray();
        JsonArray tripDataJson = dummyArray;

        // If the serialized list is not a JSON array, ACTIVITY_DATA falls back to the shared empty
        // array.
        JsonElement tripListElement = mGson.toJsonTree(motionActivityList,
                new TypeToken<List<MotionActivity>>() {}.getType());

        // Use the serialized list only if it is a JSON array
        if (tripListElement.isJsonArray())
        {
            tripDataJson = tripListElement.getAsJsonArray();
        }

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
        jsonObject.add("ACTIVITY_DATA", tripDataJson);
        // GPS_DATA is left empty here, the reverse of LocationLogger's document, which fills
        // GPS_DATA and omits ACTIVITY_DATA.
        jsonObject.add("GPS_DATA", dummyArray);
        jsonObject.addProperty("END_TIME", Long.toString(endTime));
        jsonObject.addProperty("START_TIME", Long.toString(startTime));

        String jsonString = mGson.toJson(jsonObject);
        return jsonString;
    }

    public void addMotionActivity(DetectedActivity detectedActivity)
    {
        int activityTypeId = getActivityTypeConformingToFMS(detectedActivity.getType());
        String activityText = getActivityTypeTextConformingToFMS(detectedActivity.getType());

        // Activities mapped to -1 are dropped. RUNNING has the label "running" but id -1, so it is
        // never buffered, and neither are UNKNOWN, TILTING or any other type.
        if(activityTypeId != -1)
        {
            // Construct MotionActivity object, dated 20 seconds back
            long startTime = UTCTime.getUTCdatetimeAsLong(System.currentTimeMillis()
                    - 20000L);
            MotionActivity motionActivity = new MotionActivity(startTime,
                    activityText, activityTypeId, detectedActivity.getConfidence(),
                    TimeZone.getDefault().getID());

            // Add to the list of motion activities
            mActivityList.add(motionActivity);
        }
    }

    private String getActivityTypeTextConformingToFMS(int activityTypeId)
    {
        switch (activityTypeId)
        {
            // Label used in the buffered entry; the mapping must stay aligned with the id mapping
            // below, since only types with an id reach the buffer.
            case DetectedActivity.IN_VEHICLE:
                return "automotive";
            case DetectedActivity.ON_BICYCLE:
                return "cycling";
            case DetectedActivity.RUNNING:
                return "running";
            case DetectedActivity.STILL:
                return "stationary";
            case DetectedActivity.ON_FOOT:
                return "walking";
            // UNKNOWN and TILTING fall through to the default, so every unlisted type gets the
            // label "unknown".
            case DetectedActivity.UNKNOWN:
                //no break
            case DetectedActivity.TILTING:
                //no break.
            default:
                return "unknown";
        }
    }

    private int getActivityTypeConformingToFMS(int activityTypeId)
    {
        // -1 marks a type with no id, which addMotionActivity uses to drop the activity.
        int activityTypeConformingToFMS = -1;

        switch (activityTypeId)
        {   
            // Only four types get an id (IN_VEHICLE 3, ON_BICYCLE 1, ON_FOOT 4, STILL 8); every
            // other type keeps -1.
            case DetectedActivity.IN_VEHICLE:
                activityTypeConformingToFMS = 3;
                break;
            case DetectedActivity.ON_BICYCLE:
                activityTypeConformingToFMS = 1;
                break;
            case DetectedActivity.ON_FOOT:
                activityTypeConformingToFMS = 4;
                break;
            case DetectedActivity.STILL:
                activityTypeConformingToFMS = 8;
                break;
            default:
                break;
        }
        return activityTypeConformingToFMS;
    }
}
