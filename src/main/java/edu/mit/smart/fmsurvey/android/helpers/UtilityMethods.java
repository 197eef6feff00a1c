package edu.mit.smart.fmsurvey.android.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import edu.mit.smart.fmsurvey.android.R;

import java.util.Random;

public class UtilityMethods {

    private static final Random RANDOM = new Random();

    /**
     * Shows a dialog with the title, the message and an OK button that closes it.
     */
    public static void promptAlertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }

    /**
     * The newest of the last fixes that the GPS and network providers delivered, or null if
     * neither has one.
     */
    public static Location getRecentLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location recent = null;
        for (String provider : locationManager.getProviders(false)) {
            if (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals(LocationManager.NETWORK_PROVIDER)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (recent == null || location.getTime() > recent.getTime())) {
                    recent = location;
                }
            }
        }
        return recent;
    }

    /**
     * A random int from min to max, both included.
     */
    public static int randIntBetween(int min, int max) {
        return RANDOM.nextInt(max - min + 1) + min;
    }
}
