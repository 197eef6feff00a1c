/*
 * Resets the locations database off the main thread by handing the first execute argument to
 * LocationHelper.resetLocationsDB.
 */
package edu.mit.smart.fmsurvey.android.helpers;

import android.content.Context;
import android.os.AsyncTask;

import edu.mit.smart.fmsurvey.android.db.LocationHelper;

public class LocationsDBResetTask extends AsyncTask<Long, Void, Void> {

    Context _Context;

    public LocationsDBResetTask(Context context) {
        _Context = context;
    }

    @Override
    protected Void doInBackground(Long... params) {
        // Any exception, including the one thrown when execute is called with no argument, is only
        // printed, so the caller sees no failure.
        try {
            LocationHelper locationHelper = LocationHelper.getLocationHelper(_Context);
            locationHelper.resetLocationsDB(params[0]);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
