/*
 * Process-wide store for login and host settings, kept in the user SharedPreferences. The single
 * instance is created lazily on the first get and then reused; it keeps only the application
 * context, so it does not hold on to a passed-in activity. A host change writes the preferences
 * and then calls initialiseHostURL on FileManagementStore, and a login writes the id, token and
 * name and sets the flag that isUserLoggedIn reads.
 */
package edu.mit.smart.fmsurvey.android.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;

public class UserManagementStore {
    private static UserManagementStore sUserManagementStore;
    private Context mContext;

    private SharedPreferences mUserPrefs;

    public static UserManagementStore get(Context context) {
        if(sUserManagementStore == null) {
            sUserManagementStore = new UserManagementStore(context);
        }
        return sUserManagementStore;
    }

    private UserManagementStore(Context context) {
        mContext = context.getApplicationContext();
        mUserPrefs = SharePreferencesManager.getUserPreferences(mContext);
    }

    public SharedPreferences retrieveUserPrefs() {
        return mUserPrefs;
    }

    public void storeHost(String host) {
        storeHostAndModule(host, null);
    }

    /**
     * apply updates the in-memory preferences at once, so both keys have changed before
     * initialiseHostURL runs; storeHost passes a null module, which SharedPreferences treats as
     * removing MODULE.
     */
    public void storeHostAndModule(String host, String module) {
        mUserPrefs.edit().putString("HOST", host).apply();
        mUserPrefs.edit().putString("MODULE", module).apply();
        FileManagementStore.get(mContext).initialiseHostURL();
    }

    /**
     * Expects at least three entries: a numeric user id, the token and the name. A non-numeric id
     * throws NumberFormatException before anything is written.
     */
    public void storeLoginCredentialsInUserPreferences(String[] credentials) {
        mUserPrefs.edit().putInt("USER_ID", Integer.parseInt(credentials[0])).apply();
        mUserPrefs.edit().putString("USER_TOKEN", credentials[1]).apply();
        mUserPrefs.edit().putString("NAME", credentials[2]).apply();
        mUserPrefs.edit().putBoolean("IS_USER_LOGGEDIN", true).apply();
    }

    public String retrieveToken() {
        return mUserPrefs.getString("USER_TOKEN", "");
    }

    /**
     * Only SUCCESS counts as available, so recoverable states also return false.
     */
    public boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        return apiAvailability.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS;
    }

    public boolean isUserLoggedIn() {
        return mUserPrefs.getBoolean("IS_USER_LOGGEDIN",false);
    }

    public boolean isBostonMBTAHostName() {
        String hostName = mUserPrefs.getString("HOST", "");
        return hostName.equals("transit.example");
    }

}
