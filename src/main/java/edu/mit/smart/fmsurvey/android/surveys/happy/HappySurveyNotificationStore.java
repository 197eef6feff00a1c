/*
 * Schedules, detects and cancels one alarm that broadcasts to NotificationPublisher. That receiver
 * calls back here to record when and where the prompt fired, then posts a notification that opens
 * HappySurveyActivity. Every alarm is built from an Intent for the same receiver class with the
 * same request code, so a FLAG_NO_CREATE lookup finds whatever alarm is already armed. The planned
 * fire time is kept in preferences under NOTIFICATION_FIRE_DATE, with -1 meaning none, and the
 * pending check weighs that value against the lookup. A process-wide singleton holds the
 * application context and the preferences.
 */
package edu.mit.smart.fmsurvey.android.surveys.happy;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.helpers.UtilityMethods;
import edu.mit.smart.fmsurvey.android.surveys.happy.ui.HappySurveyActivity;
import edu.mit.smart.fmsurvey.android.utilities.UTCTime;

import org.joda.time.DateTime;

/**
 * A class that manages happy survey notification publishing
 */
public class HappySurveyNotificationStore {

    /**
     * Passed to NotificationPublisher as the notify() ID, so each new notification replaces the
     * previous one in the shade.
     */
    private static final int HAPPY_NOTIFICATION_ID = 34534534;
    /**
     * Shared by every broadcast PendingIntent here; scheduling, the pending check and cancelling
     * all rely on it to match the same alarm.
     */
    private static final int HAPPY_NOTIFICATION_REQUEST_CODE = 34534535;

    private static HappySurveyNotificationStore sHappySurveyNotificationStore;

    private Context mContext;
    private SharedPreferences mHappySurveyPrefs;

    /**
     * The first call creates the instance; later calls return it and ignore their context
     * argument.
     */
    public static HappySurveyNotificationStore get(Context context) {
        if (null == sHappySurveyNotificationStore) {
            sHappySurveyNotificationStore = new HappySurveyNotificationStore(context);
        }
        return sHappySurveyNotificationStore;
    }

    private HappySurveyNotificationStore(Context context) {
        // The application context is kept so the long-lived singleton never holds on to an
        // Activity.
        mContext = context.getApplicationContext();
        mHappySurveyPrefs = SharePreferencesManager.getHappinessSurveyPreferences(mContext);
    }

    /**
     * Arms the broadcast for the current elapsed-realtime moment, so the notification appears
     * right away. Because the request code is the same, it replaces any scheduled reminder alarm
     * but leaves NOTIFICATION_FIRE_DATE unchanged.
     */
    public void testHappySurvey() {
        // map to the notification to display the survey question
        Intent notificationPublisher = new Intent(mContext, NotificationPublisher.class);
        notificationPublisher.putExtra(NotificationPublisher.NOTIFICATION_ID, HAPPY_NOTIFICATION_ID);
        notificationPublisher.putExtra(NotificationPublisher.NOTIFICATION,
                createHappinessNotification("Happiness Survey", "Invitation to take Happiness Survey"));

        PendingIntent notificationPendingIntent = PendingIntent.getBroadcast
                (mContext, HAPPY_NOTIFICATION_REQUEST_CODE, notificationPublisher, 0);

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), notificationPendingIntent);
    }

    /**
     * NotificationPublisher calls this on each delivery. The trigger time is always stored.
     * Location and UTC time are written only when a recent location exists; otherwise the earlier
     * values stay.
     */
    public void recordHappySurveyQuestionPromptLocationAndTime() {
        mHappySurveyPrefs.edit()
                .putLong(HappySurveyConstants.NOTIFICATION_LAST_TRIGGER_TIME, new DateTime().getMillis())
                .apply();

        Location lastKnownLocation = UtilityMethods.getRecentLocation(mContext);

        if (null != lastKnownLocation) {
            //format is lat,long
            String latest_location = lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude();
            mHappySurveyPrefs.edit()
                    .putString(HappySurveyConstants.RECENT_QUESTION_LOCATION, latest_location)
                    .apply();
            mHappySurveyPrefs.edit()
                    .putLong(HappySurveyConstants.RECENT_QUESTION_TIME_IN_UTC, UTCTime.getUTCdatetimeAsLong(System.currentTimeMillis()))
                    .apply();
        }
    }

    /**
     * Arms a reminder only if the pending check finds no live one. The random fire date is saved
     * before the RTC_WAKEUP alarm is set, because later pending checks compare against that stored
     * value.
     */
    public void scheduleHappinessSurveyReminderIfNoPendingReminder() {
        // map to the notification to display the survey question
        Intent notificationPublisher = new Intent(mContext, NotificationPublisher.class);
        notificationPublisher.putExtra(NotificationPublisher.NOTIFICATION_ID, HAPPY_NOTIFICATION_ID);

        // Extras don't take part in PendingIntent matching, so the lookup depends only on the
        // receiver class and the request code.
        notificationPublisher.putExtra(NotificationPublisher.NOTIFICATION,
                createHappinessNotification("Happiness Survey", "Invitation to take Happiness Survey"));

        // The check itself may cancel a stale alarm, which frees the request code for the
        // getBroadcast below.
        if (!isHappinessSurveyNotificationPendingDelivery(notificationPublisher)) {
            PendingIntent notificationPendingIntent = PendingIntent.getBroadcast
                    (mContext, HAPPY_NOTIFICATION_REQUEST_CODE, notificationPublisher, 0);

            long fireDate = scheduleFireDateNextDayRandomHour();

            mHappySurveyPrefs.edit()
                    .putLong(HappySurveyConstants.NOTIFICATION_FIRE_DATE, fireDate)
                    .apply();

            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate, notificationPendingIntent);
        }

    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists. A PendingIntent can
     * outlive delivery of its alarm, so one that is found still counts as stale when the stored
     * fire date is -1 or already past. In that case both the alarm and the PendingIntent are
     * cancelled and false is returned. Example: fire date stored as 14:05 yesterday with the
     * PendingIntent still registered gives false, and the caller schedules a new reminder.
     */
    public boolean isHappinessSurveyNotificationPendingDelivery(Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast
                (mContext, HAPPY_NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE);

        long fireDateMilliseconds = mHappySurveyPrefs.getLong(HappySurveyConstants.NOTIFICATION_FIRE_DATE, -1);

        if (fireDateMilliseconds != -1) {
            DateTime fireDate = new DateTime(fireDateMilliseconds);
            // Logs the stored fire date on every check, whether or not it is still pending.
            FileManagementStore.get(mContext)
                    .logFileInput("fireDate Day: " + fireDate.getDayOfMonth() +
                            " Hour: " + fireDate.getHourOfDay() +
                            " Minute: " + fireDate.getMinuteOfHour());
        }

        if (pendingIntent != null && (fireDateMilliseconds == -1 || new DateTime(fireDateMilliseconds).isBeforeNow())) {
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            pendingIntent = null;
        }

        return pendingIntent != null;
    }

    /**
     * Builds the same matching Intent. Only when an alarm is found does it cancel it and reset the
     * stored fire date to -1.
     */
    public void cancelPendingNotification(){
        Intent notificationPublisher = new Intent(mContext, NotificationPublisher.class);
        notificationPublisher.putExtra(NotificationPublisher.NOTIFICATION_ID, HAPPY_NOTIFICATION_ID);
        notificationPublisher.putExtra(NotificationPublisher.NOTIFICATION,
                createHappinessNotification("Happiness Survey", "Invitation to take Happiness Survey"));

        PendingIntent pendingIntent = PendingIntent.getBroadcast
                (mContext, HAPPY_NOTIFICATION_REQUEST_CODE, notificationPublisher, PendingIntent.FLAG_NO_CREATE);

        if(null != pendingIntent){
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();

            mHappySurveyPrefs.edit()
                    .putLong(HappySurveyConstants.NOTIFICATION_FIRE_DATE, -1)
                    .apply();
        }
    }

    /**
     * Creates notification and returns
     *
     * @param push_title   title of notification
     * @param push_content content of notification
     * @return notification i.e Notification
     */
    public Notification createHappinessNotification(String push_title, String push_content) {
        // Tapping the notification opens HappySurveyActivity, and auto-cancel removes it.
        // BigTextStyle shows the whole content text when the notification is expanded.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent Myintent = new Intent(mContext, HappySurveyActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, Myintent, 0);

        android.support.v4.app.NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setContentTitle(push_title)
                        .setSound(alarmSound)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(push_content))
                        .setContentText(push_content)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_notification);
        mBuilder.setContentIntent(contentIntent);
        return mBuilder.build();
    }

    /**
     * Sets today's date to a random hour between 9 and 21 with a random minute and second, then
     * adds one day. Milliseconds are carried over from now. Example: called on the 4th with draws
     * 15, 7 and 30, it returns 15:07:30 local time on the 5th.
     */
    private long scheduleFireDateNextDayRandomHour() {
        int randomStartHour = 9;
        int randomEndHour = 21;
        DateTime firedate = new DateTime()
                .withHourOfDay(UtilityMethods.randIntBetween(randomStartHour, randomEndHour))
                .withMinuteOfHour(UtilityMethods.randIntBetween(0, 59))
                .withSecondOfMinute(UtilityMethods.randIntBetween(0, 59))
                .plusDays(1);

        FileManagementStore.get(mContext)
                .logFileInput("scheduled fireDate" +
                        " Day: " + firedate.getDayOfMonth() +
                        " Hour: " + firedate.getHourOfDay() +
                        " Minute: " + firedate.getMinuteOfHour());

        return firedate.getMillis();
    }
}
