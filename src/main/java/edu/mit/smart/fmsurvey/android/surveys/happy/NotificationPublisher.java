/*
 * Receives the alarm broadcast armed by HappySurveyNotificationStore. It first has that store
 * record the prompt time and location, then posts the Notification carried in the Intent extras.
 */
package edu.mit.smart.fmsurvey.android.surveys.happy;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationPublisher extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "HAPPINESS_SURVEY_ID";
    public static String NOTIFICATION = "HAPPINESS_SURVEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        HappySurveyNotificationStore.get(context).recordHappySurveyQuestionPromptLocationAndTime();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // If the ID extra is missing, notification ID 0 is used.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        notificationManager.notify(id, notification);
    }
}
