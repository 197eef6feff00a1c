package edu.mit.smart.fmsurvey.android.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.squareup.okhttp.OkHttpClient;

import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.login.UserManagementStore;

/**
 * Class for hardcoding the URL elements.
 */

public class URL {

    public static final String FILE_UPLOAD_URL_SEGMENT = "/api/v2/api/upload";
    public static final String LOGOUT_URL_SEGMENT = "/api/v2/api/logout";
    public static final OkHttpClient DEFAULT_CLIENT = new OkHttpClient(); //Default Client.
    public static final OkHttpClient FILE_UPLOAD_CLIENT = new OkHttpClient(); //Client for uploading files.
    public static final String LOGS_UPLOAD_URL_SEGMENT = "/api/v2/api/logs";

    /**
     * Method for getting the base url: the system property fmsurvey.baseUrl when it is set.
     */
    public static String getBaseUrl(){
        return System.getProperty("fmsurvey.baseUrl", "https://main.survey-host.example");
    }

    /**
     * Method for getting the hostURL from stored host and module name
     */
    @NonNull
    public static String getHostUrlString(Context context) {
        String moduleAndHost = getHostString(context);
        return String.format("https://%s", moduleAndHost);
    }

    /**
     * Method for getting the "module.host" string, storing the default host and module if none is stored yet.
     */
    @NonNull
    public static String getHostString(Context context) {
        // When no HOST is stored, a default host and module are written through
        // UserManagementStore, so later calls read the stored pair instead of falling back again.
        SharedPreferences prefs = SharePreferencesManager.getUserPreferences(context);
        String host = prefs.getString("HOST", null);
        String module = prefs.getString("MODULE", null);

        if(host == null) {
            host = "survey-host.example";
            module = "main"; // default main
            UserManagementStore.get(context).storeHostAndModule(host, module);
        }

        return ((module == null ? "" : module + ".") + host);
    }

}
