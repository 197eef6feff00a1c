package edu.mit.smart.fmsurvey.android.gpsperiodic;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.login.UserManagementStore;

import java.util.List;

/**
 * This BroadcastReceiver responds when GPS sensor is turned on/off and displays notification 
 * if GPS is not turned on.
 */
public class GPSStatusChangedReceiver extends BroadcastReceiver
{
    /**
     * Both alertNoGpsAvailable and clearGpsNotification use this id, so a new alert replaces the
     * shown one and a clear removes it.
     */
    private static final int GPS_NOTIFICATION_ID = 7931830;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only provider-change broadcasts are handled; any other action is ignored.
        if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION))
        {
            LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );

            if (manager != null)
            {
                List<String> listOfEnabledProviders = manager.getProviders(true);
                // getProviders(false) returns every provider, so removing the enabled ones below
                // leaves only the disabled ones.
                List<String> listOfDisabledProviders = manager.getProviders(false);
     
                // Remove all the enabled providers from the disabled providers
                listOfDisabledProviders.removeAll(listOfEnabledProviders);
                FileManagementStore.get(context).logFileInput("GPSStatusChangedReceiver PROVIDERS_CHANGED. on: "
                        + TextUtils.join(", ", listOfEnabledProviders) + "; off:" + TextUtils.join(", ", listOfDisabledProviders));

                // The alert is shown only when GPS is off and a user is logged in. In every other
                // case, including a logged-out user with GPS off, any shown alert is cleared.
                if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) &&
                        UserManagementStore.get(context).isUserLoggedIn())
                {
                    alertNoGpsAvailable(context);
                }
                else
                {
                    clearGpsNotification(context);
                }
            }
        }
    }

    /**
     * Alerts user that GPS is not on albeit the user has logged into the application. The user 
     * is also prompted to turn on GPS.
     */
    public static void alertNoGpsAvailable(Context context)
    {
        FileManagementStore.get(context).logFileInput("alertNoGpsAvailable()");

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The settings screen is launched from a notification, outside any activity, so it needs a
        // new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // With flags 0, a matching PendingIntent that already exists is reused rather than
        // replaced.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                                        0 /* Request code */,
                                        intent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.notification_message_nogps_title))
            .setContentText(context.getString(R.string.notification_message_nogps_msg))
            .setContentIntent(contentIntent);

        Notification notification = mBuilder.build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // the notification need to be canceled first before it can be updated
        notificationManager.cancel(GPS_NOTIFICATION_ID);
        notificationManager.notify(GPS_NOTIFICATION_ID, notification);
    }

    /**
     * Clears notification that alerts the user about GPS being turned off.
     */
    public static void clearGpsNotification(Context context)
    {
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);
        notificationManager.cancel(GPS_NOTIFICATION_ID);
    }
}
