/*
 * Tracks iBeacon region entries and exits and decides when to raise bus and stop survey
 * notifications through InferenceEngine. Each new beacon goes into mLastSeenBeacons, at most one
 * per major value, and stays there until its exit. Exit events are matched back to those stored
 * beacons so the entry time is known. A bus entry schedules an on-board check 60 seconds later,
 * and a bus exit schedules an alight notification 4 minutes later. mPendingAlightSurveyBeaconMinor
 * links a pending alight to the bus that caused it, so re-entering that bus cancels it. The
 * scheduled tasks run on static single-thread executors and clear the future fields themselves.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs;

import android.content.Context;
import android.content.SharedPreferences;

import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.joda.time.DateTime;

/**
 * Logic for beacon detection and survey question triggering
 */
public class TransportSatisfactionLogic {

    /**
     * Each call looks the file up again through the application context, and Android hands back
     * the same preferences object for the same name within a process.
     */
    public SharedPreferences getTQSPrefs() {
        return mContext.getSharedPreferences("SHARED_PREFERENCES_TQS", Context.MODE_PRIVATE);
    }

    public static final String SURVEY_ENTRANCE = "entrance_mbta";
    public static final String SURVEY_ON_BOARD = "on_board_real_time";
    public static final String SURVEY_AFTER_ALIGHTING = "end_of_trip";
    public static final String SURVEY_ON_BOARD_WAITING = "on_board_waiting";

    /**
     * These are two separate static threads. Tasks of one kind run one at a time, but on-board and
     * alight tasks can run alongside each other and alongside the thread that delivers beacon
     * events.
     */
    private static final ScheduledExecutorService mWorkerOnBoard = Executors.newSingleThreadScheduledExecutor();
    private static final ScheduledExecutorService mWorkerAlight = Executors.newSingleThreadScheduledExecutor();
    private static TransportSatisfactionLogic transportSatisfactionLogic = null;
    /**
     * These are the beacons entered but not yet exited. Entry keeps at most one beacon per major.
     */
    private List<Beacon> mLastSeenBeacons;
    /**
     * Each future is null when nothing of its kind is pending. It is cleared either by its own
     * task after running or by the matching cancel method.
     */
    private ScheduledFuture<?> mScheduledFutureAlight;
    private ScheduledFuture<?> mScheduledFutureOnBoard;
    private Context mContext;
    /**
     * Holds the minor of the bus whose alight survey is scheduled, with -1 meaning none. Only the
     * alight task resets it, and cancelPendingAlight leaves it set.
     */
    private int mPendingAlightSurveyBeaconMinor = -1;

    public TransportSatisfactionLogic(Context context) {
        // Keeping the application context instead of the passed one stops the shared instance from
        // holding on to an activity.
        mContext = context.getApplicationContext();
        mLastSeenBeacons = new ArrayList<>();
    }


    /**
     * The context is used only on the first call; later calls return the same instance and ignore
     * the argument.
     */
    public static TransportSatisfactionLogic get(Context context) {
        if (transportSatisfactionLogic == null) {
            transportSatisfactionLogic = new TransportSatisfactionLogic(context);
        }
        return transportSatisfactionLogic;
    }

    /**
     * Each of the region's three identifiers is dereferenced, so the region must have all three
     * set.
     */
    public void onEnterBeaconRegion(Region enteredRegion) {
        String name = enteredRegion.getUniqueId();
        Identifier uuid = enteredRegion.getId1();
        Identifier major = enteredRegion.getId2();
        Identifier minor = enteredRegion.getId3();

        UUID beaconUUID = uuid.toUuid();
        FileManagementStore.get(mContext).logFileInput("onEnterIBeaconRegion major: " + major.toInt() + " minor: " + minor.toInt());
        // The entry time is stamped now and later feeds the 90-second check on exit.
        Beacon beacon = new Beacon(beaconUUID, major.toInt(), minor.toInt(), name, System.currentTimeMillis());

        // Content is new
        if (!checkExistingMBTAStopOrBusBeacon(beacon)) {

            // Add beacon to mLastSeenBeacons
            mLastSeenBeacons.add(beacon);

            String stringMessage = "Tracking major: " + major.toInt() + " minor: " + minor.toInt();
            FileManagementStore.get(mContext).logFileInput("On Enter Region " + stringMessage);

            // This runs only for a beacon whose major isn't yet tracked. A second beacon with an
            // already tracked major is dropped, with no survey logic.
            determineMBTASurveyToDisplay(beacon, true);

            // Because duplicates by major are rejected, this trips only when a third distinct
            // major enters. By then the beacon has already been added and handled.
            if (mLastSeenBeacons.size() > 2) {
                throw new AssertionError("Maximum 1 stop and 1 bus beacons");
            }
        }
    }

    public void onExitBeaconRegion(Region exitRegion) {
        Identifier uuid = exitRegion.getId1();
        Identifier major = exitRegion.getId2();
        Identifier minor = exitRegion.getId3();

        UUID beaconUUID = uuid.toUuid();
        FileManagementStore.get(mContext).logFileInput("onExitIBeaconRegion major: " + major.toInt() + " minor: " + minor.toInt());
        // An exit for a beacon that was dropped on entry, or one cleared by
        // removeAllLastSeenBeacons, finds no match and is ignored.
        Beacon exitBeacon = retrieveExitedBeacon(beaconUUID.toString(), major.toInt(), minor.toInt());
        // Only beacons that are being tracked
        if (exitBeacon != null) {

            String stringMessage = "Exited Tracked major: " + major.toInt() + " minor: " + minor.toInt();
            FileManagementStore.get(mContext).logFileInput("On Exit Region " + stringMessage);
            // The survey logic and addBeaconData both run before removal, and they use the entry
            // time stored on the tracked beacon.
            determineMBTASurveyToDisplay(exitBeacon, false);
            InferenceEngine.get(mContext).addBeaconData(exitBeacon);
            mLastSeenBeacons.remove(exitBeacon);
        }
    }

    // Since we can monitor maximum 1 stop and specified bus beacons is -> we check if the major exists.
    private boolean checkExistingMBTAStopOrBusBeacon(Beacon entryBeacon) {
        boolean found;
        for (Beacon beacon : mLastSeenBeacons) {
            // Only the major is compared, so a tracked 14815/minor 3 blocks an entering
            // 14815/minor 7 even though it is a different beacon.
            if (beacon.getMajor() == entryBeacon.getMajor()) {
                found = true;
                return found;
            }
        }
        found = false;
        return found;
    }

    private Beacon retrieveExitedBeacon(String beaconUuid, int major, int minor) {
        Iterator<Beacon> iterator = mLastSeenBeacons.iterator();
        Beacon beacon;

        while (iterator.hasNext()) {
            beacon = iterator.next();
            // The UUID is compared by its string form.
            if (beacon.getId().toString().equals(beaconUuid) &&
                    beacon.getMajor() == major &&
                    beacon.getMinor() == minor) {
                return beacon;
            }
        }
        return null;
    }

    // major 12025 --> STOP
    // major 14815 --> BUS

    private void determineMBTASurveyToDisplay(Beacon beacon, boolean entryEvent) {
        // This runs on every handled enter and exit, even for majors other than the two acted on
        // below.
        InferenceEngine.get(mContext).removeObseleteNotifications();
        // Builds an identifier of the form "uuid-major-minor", for example "<uuid>-14815-3", which
        // is passed to every notification call.
        String beaconIdentifier = beacon.getId().toString() + "-" + beacon.getMajor() + "-" + beacon.getMinor();


        if (beacon.getMajor() == 12025) {
            // Stop beacons act only on exit and never schedule anything.
            if (!entryEvent) {
                // Exiting
                InferenceEngine.get(mContext).recordStopBeacon(beaconIdentifier, System.currentTimeMillis());
            }
        }


        if (beacon.getMajor() == 14815) {
            // Any bus event first drops a pending on-board task. So leaving within 60 seconds
            // loses the on-board survey, and a new entry replaces the old one.
            cancelPendingOnBoard();
            if (!entryEvent) {
                // An exit within 90 seconds of entry is ignored, unless the beacon has a pending alight survey.
                if (InferenceEngine.isOldDateWithinSpecifiedSecondsOfNewDate(beacon.getEntryEventTimeInMilliSeconds(),
                        System.currentTimeMillis(), 90) && !checkPendingAlightBeaconEquivalentToDetectedBeacon(beacon.getMinor())) {
                    // Example: entered at t and exited at t+60 s with no pending alight for this
                    // minor, so only this log happens. An exit at t+120 s would schedule the
                    // alight.
                    FileManagementStore.get(mContext).logFileInput("Less than 90 seconds ");

                } else {
                    // A short visit still reschedules when its minor matches the pending alight,
                    // which restarts the 4-minute wait.
                    if (InferenceEngine.isOldDateWithinSpecifiedSecondsOfNewDate(beacon.getEntryEventTimeInMilliSeconds(),
                            System.currentTimeMillis(), 90) && checkPendingAlightBeaconEquivalentToDetectedBeacon(beacon.getMinor())) {
                        FileManagementStore.get(mContext).logFileInput("Less than 90 seconds, but rescheduling due to tracked beacon ");
                    }
                    // Schedule survey (alight)
                    cancelPendingAlight();
                    mPendingAlightSurveyBeaconMinor = beacon.getMinor();
                    rescheduleAlightSurveyAfterSpecifiedDelay(4, beaconIdentifier);

                }
            } else {
                // Re-entering the pending bus only cancels the alight. No on-board survey is
                // scheduled on this entry.
                if (checkPendingAlightBeaconEquivalentToDetectedBeacon(beacon.getMinor())) {
                    // Re-entering the bus of the pending alight survey
                    FileManagementStore.get(mContext).logFileInput("Re-entry tracked beacon, canceling alight ");
                    cancelPendingAlight();
                } else {
                    // Schedule on board survey after 60 seconds
                    rescheduleOnBoardSurveyAfterSpecifiedDelay(60, beaconIdentifier);
                }
            }
        }
    }

    private boolean checkPendingAlightBeaconEquivalentToDetectedBeacon(int minor) {
        // If the minor number is the same, true.
        return mPendingAlightSurveyBeaconMinor == minor;
    }

    private void rescheduleOnBoardSurveyAfterSpecifiedDelay(int seconds, final String beaconIdentifier) {
        if (mWorkerOnBoard != null) {
            // Callers cancel any earlier on-board future before this, because the assignment
            // overwrites the field without cancelling.
            mScheduledFutureOnBoard = mWorkerOnBoard.schedule(new Runnable() {
                @Override
                public void run() {
                    // You can fire on board here
                    determineMBTAOnBoardSurveyDisplay(beaconIdentifier);
                    mScheduledFutureOnBoard = null;
                }
            }, seconds, TimeUnit.SECONDS);
        }
    }

    /**
     * The log text and the back-dating below use a fixed 4 minutes. They match the real delay only
     * while callers pass 4.
     */
    private void rescheduleAlightSurveyAfterSpecifiedDelay(int minutes, final String beaconIdentifier) {
        if (mWorkerAlight != null) {
            FileManagementStore.get(mContext).logFileInput("Scheduling Alight in 4 minutes");
            mScheduledFutureAlight = mWorkerAlight.schedule(new Runnable() {
                @Override
                public void run() {
                    // Back-date to the time the bus beacon was exited
                    DateTime exitTime = new DateTime(System.currentTimeMillis()).minusMinutes(4);
                    InferenceEngine.get(mContext).fireAlightFromBusNotification(beaconIdentifier, exitTime.getMillis());
                    mScheduledFutureAlight = null;
                    // With the minor reset, a later entry of that bus schedules an on-board survey
                    // again.
                    mPendingAlightSurveyBeaconMinor = -1;
                }
            }, minutes, TimeUnit.MINUTES);
        }
    }

    public void removeAllLastSeenBeacons() {
        // Pending tasks are left running. Exits of the cleared beacons are then ignored.
        mLastSeenBeacons.clear();
    }

    public void cancelPendingOnBoard() {
        if (mScheduledFutureOnBoard != null) {
            // Passing false lets a task that has already started finish.
            mScheduledFutureOnBoard.cancel(false);
            mScheduledFutureOnBoard = null;
        }
    }

    public void cancelPendingAlight() {
        if (mScheduledFutureAlight != null) {
            mScheduledFutureAlight.cancel(false);
            mScheduledFutureAlight = null;
            // This log is written on every cancellation, including re-entry and rescheduling, and
            // not only when another bus exits.
            FileManagementStore.get(mContext).logFileInput("Another exit bus beacon terminated the pending alight survey");
        }
    }

    public boolean checkExistingOnBoardSurvey() {
        return InferenceEngine.get(mContext).checkExistingSpecifiedBeacon(InferenceEngine.MODE.BUS);
    }

    private void determineMBTAOnBoardSurveyDisplay(String beaconIdentifier) {
        // Runs on the on-board worker thread. Example: with 0 alight surveys today the chance is
        // 50%, with 1 it is 90%, and with 2 or more it always fires. A negative count leaves the
        // flag false.
        if (!checkExistingOnBoardSurvey()) {
            int numberOfTripsToday = InferenceEngine.get(mContext).numberOfAlightSurveysToday();
            boolean fireOnBoardSurvey = false;
            if (numberOfTripsToday == 0) {
                // 0 Trip activity today, fire survey with 50%
                fireOnBoardSurvey = InferenceEngine.randomBoolWithYesPercentage(50);
            } else if (numberOfTripsToday == 1) {
                // 1 Trip activity today, fire survey with 90%
                fireOnBoardSurvey = InferenceEngine.randomBoolWithYesPercentage(90);
            } else if (numberOfTripsToday > 1) {
                // Exceeding 1 Trip activity today, we fire for sure.
                fireOnBoardSurvey = true;
            }

            if(fireOnBoardSurvey) {
                InferenceEngine.get(mContext).fireOnABusNotification(beaconIdentifier, System.currentTimeMillis());
            } else {
                FileManagementStore.get(mContext).logFileInput("On Board Not Selected");
            }

        } else {
            FileManagementStore.get(mContext).logFileInput("Existing bus survey");
        }
    }

}
