package edu.mit.smart.fmsurvey.android.filemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.main.ApplicationController;
import edu.mit.smart.fmsurvey.android.network.URL;
import edu.mit.smart.fmsurvey.android.utilities.UTCTime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide store for the per-user debug log, folder size checks and the rules that decide when
 * automatic data uploads may run.
 */
public class FileManagementStore {
    private static final String TAG = "FileManagementStore";
    public static final String SHARED_SETTINGS = "MOVE_SETTINGS";

    private static FileManagementStore sStore;

    private Context mContext;
    // saves the host URL value for use in HTTP requests
    private String mHostURL;
    private SharedPreferences mSharedSettingsPrefs;

    /**
     * The first caller's context creates the instance, and later calls ignore their argument.
     */
    public static FileManagementStore get(Context c) {
        if (sStore == null) {
            sStore = new FileManagementStore(c);
        }
        return sStore;
    }

    // Falls back to 403 when no user is stored
    public int retrieveActiveUserID() {
        // Reads the "MOVE_USER" preferences, which is where the log file name gets its user ID.
        SharedPreferences preferences = mContext.getSharedPreferences("MOVE_USER", mContext.MODE_PRIVATE);
        int user = preferences.getInt("USER_ID", -1);
        if (user == -1) user = 403;
        return user;
    }

    /**
     * After this, getUploadDebugLogURL and getUploadZipFileURL start with "null" until
     * initialiseHostURL runs again.
     */
    public void resetHostURL() {
        mHostURL = null;
    }

    public String getHostURL() {
        return mHostURL;
    }

    public String getUploadDebugLogURL() {
        return getHostURL() + "/api/v2/api/logs";
    }

    public String getUploadZipFileURL() {
        return getHostURL() + "/api/v2/api/upload";
    }

    public File getLogFile() throws IOException {
        return new File(backgroundDocumentsDirectory(), getLogFileName());
    }

    public void deleteLogFile() throws IOException {
        File fileToEdit = new File(backgroundDocumentsDirectory(), getLogFileName());
        if (fileToEdit.exists()) fileToEdit.delete();
    }

    public String getLogFileName() {
        // The name depends on the active user, so switching users switches log files. With no
        // stored user the name is "403_backgroundTaskLog.log".
        return retrieveActiveUserID() + "_backgroundTaskLog.log";
    }

    public static interface UploadDebugLogsListener {
        public void onFailedUpload();
        public void onSuccessfulUpload();
        public void onProgressUpdate (float progress);
    }
    /**
     * UploadDebugLogs uploads the log using HTTP. It checks to see that the log file size is at most
     * 1000 KB otherwise it doesn't upload anything.
     */
    public void uploadDebugLogs(final Handler responseHandler, final UploadDebugLogsListener listener) throws IOException {
        final File fileToEdit = getLogFile();
        // If no log exists, or it is over 1000 KB, nothing is sent and the listener is never
        // called.
        if (fileToEdit.exists()) {
            // This is truncated KB, so the limit admits up to 1,025,023 bytes (1000 × 1024 +
            // 1023).
            int file_size = getDebugFileSize(fileToEdit);
            final long raw_file_size = fileToEdit.length();
            //Send Log File to Server if at most 1000 KB
            if (file_size <= 1000) {
                // user credentials
                SharedPreferences sp_user = SharePreferencesManager.getUserPreferences(mContext);
                int userID = sp_user.getInt("USER_ID", -1);
                String token = sp_user.getString("USER_TOKEN", "");

                // build request body
                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("id", String.valueOf(userID))
                        .addFormDataPart("token", token)
                        .addFormDataPart("last", "true")
                        .addFormDataPart("datafile", fileToEdit.getName(),
                                new CountingFileRequestBody(fileToEdit, "text/plain", new CountingFileRequestBody.ProgressListener() {
                                    @Override
                                    public void transferred(final long num) {
                                        // Percent of the raw byte length: 512,000 of 1,024,000
                                        // bytes sent gives 50.0.
                                        final float progress = (float)num/raw_file_size*100;
                                        responseHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onProgressUpdate(progress);
                                            }
                                        });
                                    }
                                })).build();
                // build request
                Request request = new Request.Builder()
                        .url(getUploadDebugLogURL())
                        .post(requestBody)
                        .build();

                URL.FILE_UPLOAD_CLIENT.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, final IOException e) {
                        e.printStackTrace();
                        responseHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailedUpload();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        response.body().close();
                        // A code other than success reaches the listener as a failure, and the
                        // log is kept.
                        if (!response.isSuccessful()) {
                            onFailure(response.request(), new IOException("Unexpected code " + response));
                            return;
                        }
                        responseHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The log is deleted on the handler thread before success is
                                    // reported.
                                    deleteLogFile();
                                } catch (IOException ioe) {
                                    logFileInput(ioe.getMessage());
                                }
                                listener.onSuccessfulUpload();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * InitialiseHostURL retrieves the host URL and saves it in HostURL.
     */
    public void initialiseHostURL() {
        this.mHostURL = URL.getHostUrlString(mContext);
    }

    /**
     * BackgroundDocumentsDirectory returns the debug folder path, creating the folder if needed.
     */
    public String backgroundDocumentsDirectory() throws IOException {
        // Log file is stored in the debug folder from the settings
        File folder = new File(SharePreferencesManager.getDebugFolder(mContext));
        if (!folder.exists()) {
            // mkdir creates only the last folder level, so if its parent is missing the folder is
            // not created.
            folder.mkdir();
        }
        return folder.getPath();
    }

    /**
     * GetDebugFileSize returns the log file size in KB.
     */
    public int getDebugFileSize() throws IOException{
        File fileToEdit = getLogFile();
        // Integer division truncates, so 1,023 bytes report 0 KB. A KB count above
        // Integer.MAX_VALUE makes parseInt throw NumberFormatException.
        return Integer.parseInt(String.valueOf(fileToEdit.length()/1024l));
    }

    /**
     * GetDebugFileSize from a file, in KB
     */
    public int getDebugFileSize(File fileToEdit) {
        return Integer.parseInt(String.valueOf(fileToEdit.length()/1024l));
    }

    /**
     * get size of the working and zip folders
     */
    public long getUploadFileSize(boolean convertToKB) throws IOException{// size of all the files in working folder
        // Counts only files directly inside the two folders, not the contents of subfolders. A
        // missing folder counts as 0.
        long sizeOfFiles = 0l;
        File fileDir = new File(SharePreferencesManager.getWorkingFolder(mContext));
        sizeOfFiles += calculateFileSize(fileDir);

        File fileDirZip = new File(SharePreferencesManager.getZipFolder(mContext));
        sizeOfFiles += calculateFileSize(fileDirZip);

        // This truncates, so 2,047 bytes become 1 KB.
        if (convertToKB) sizeOfFiles /= 1024;
        return sizeOfFiles;
    }

    /**
     * calculate File size of given folder directory
     */
    private long calculateFileSize(File fileDir){
        long sizeOfFiles = 0l;
        if (fileDir.exists()) {
            File[] files = fileDir.listFiles();
            if (files != null) {
                for (int i=0; i<files.length; i++) {
                    sizeOfFiles += files[i].length();
                }
            }
        }
        return sizeOfFiles;
    }

    /**
     * LogFileInput saves the passed String with timestamp into the log file.
     * Once the log file grows larger than 800 KB it gets deleted.
     */
    public void logFileInput(String log){
        String logEntry = String.format("%s: %s", UTCTime.getCurrentDate(), log);
        try {
            final File fileToEdit = getLogFile();
            if (fileToEdit.exists()) {
                int file_size = getDebugFileSize(fileToEdit);
                // Over 800 truncated KB means at least 820,224 bytes. The log is dropped, and the
                // entry written next starts a fresh file, since SaveThread opens it in append
                // mode, which creates it if absent.
                if (file_size > 800) {
                    fileToEdit.delete();
                }
            }
            // write the string to a file on a separate thread

            new SaveThread(logEntry, fileToEdit).start();

        } catch (Exception e) {
            // Any failure, including one while locating the log folder, drops this entry with only
            // a logcat line.
            Log.i(TAG,"File not found");
        }
    }

    private static class SaveThread extends Thread {
        private final String text;
        private final File fileToEdit;
        SaveThread(String text, File fileToEdit) {
            this.text = text;
            this.fileToEdit = fileToEdit;
        }

        @Override
        public void run() {
            try {
                FileOutputStream fos = new FileOutputStream(fileToEdit, true);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
                try {
                    writer.write(text);
                    writer.newLine();
                } finally {
                    // Flush first so the buffered text reaches the file descriptor. sync then
                    // forces it to storage before close, so the entry survives an abrupt shutdown.
                    try {
                        writer.flush();
                        fos.getFD().sync();
                    } finally {
                        writer.close();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception writing file", e);
            }
        }
    }

    /**
     * CheckLastAutomaticFileUploadExceedsUploadInterval verifies that enough time has passed since the
     * last automatic upload.
     */
    private boolean checkLastAutomaticFileUploadExceedsUploadInterval() {
        boolean result = true;
        // The default of 0 makes the first check after install always due.
        long lastAutomaticFileUploadTime = mSharedSettingsPrefs.getLong("INTERVAL_FILE_UPLOAD_TIME", 0);
        // using UTCTime instead of  System Clock to avoid errors if the device is rebooted mid way
        long currentTime = UTCTime.getUTCdatetimeAsLong(System.currentTimeMillis());
        long timeDiffMillis = currentTime - lastAutomaticFileUploadTime;
        // This value is the threshold that decides: 486,000 ms is 8.1 minutes.
        final double file_Upload_time = 486000.0; // 8.1 minutes
        // When too early, the gap is logged as minutes plus seconds, so 300,500 ms shows as 5 min
        // and 0.500000 seconds.
        if (timeDiffMillis >= file_Upload_time) {
            // file_Upload_time is due
        } else {
            // If the time difference is less than the upload interval
            logFileInput(String.format("checkLastAutomaticFileUploadExceedsTenMinutes less than 10 minutes: was %d min and %f seconds",
                    timeDiffMillis / (60000) , (timeDiffMillis % 60000) / 1000.0f));
            result = false;
        }
        return result;
    }

    /**
     * updateFileUploadTime updates the time value for automatic upload of the data files.
     * SharedPreferences and commit are used, so as not to make a background thread which accesses
     * the shared prefs.
     */
    public void updateFileUploadTime() {
        // The call is logged before the new time is stored.
        logFileInput("updateFileUploadTime() called");
        // shared preferences update value
        mSharedSettingsPrefs.edit().putLong("INTERVAL_FILE_UPLOAD_TIME", UTCTime.getUTCdatetimeAsLong(System.currentTimeMillis()))
                .commit();
    }

    /**
     * Check if the current network status matches the network needed to
     * synchronise data file.
     */
    private boolean currentNetworkStatusMatchesUserDefinedNetworkSettings() {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the result is false whatever the setting.
        if (netInfo != null) {
            int networkStatus = netInfo.getType();
            // The setting is stored as a string. "2" allows any network, and any other value must
            // equal NetworkInfo.getType(), such as ConnectivityManager.TYPE_WIFI (1) or
            // TYPE_MOBILE (0). A non-numeric value throws NumberFormatException.
            int userDefinedStatus = Integer.parseInt(mSharedSettingsPrefs.getString("preferences_info_synchronizing", "2"));
            // The user can upload on both WIFI and Mobile Network
            if (userDefinedStatus == ApplicationController.SYNC_WIFI_AND_MOBILE_DATA) {
                result = true;
            } else if (networkStatus == userDefinedStatus) {
                // the user networkStatus matches that of the user defined one
                result = true;
            }
        }
        return result;
    }

    /**
     * Check network settings to determine if the conditions to upload the data files to server are suitable
     * for automatic upload.
     */
    public boolean checkNetworkSettingsSuitableForAutomaticFileUpload(){
        // if all conditions are suitable for conducting automatic file upload, proceed
        if ( checkLastAutomaticFileUploadExceedsUploadInterval()
                && currentNetworkStatusMatchesUserDefinedNetworkSettings() )
        { return true; }
        // Reached when either check fails. Because && short-circuits, the network is only queried
        // once the interval has passed.
        return false;
    }

    /**
     * True if the text parses as a JSON object or, failing that, as a JSON array. Any other text
     * gives false.
     */
    public static boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * zipAndUploadFilesToServer is called when the data files need to be zipped and sent to the server.
     *      Workflow:  the files of the working folder are zipped and uploaded,
     *      otherwise the already zipped files are uploaded.
     */
    public void zipAndUploadFilesToServer(Handler responseHandler, FileUploadManager.UploadZipFilesLogsListener listener){
        // Without mounted external storage nothing happens and the listener is never called.
        if ( ! (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())))
        { return; }
        try {
            File[] files = new File(SharePreferencesManager.getWorkingFolder(mContext)).listFiles();
            File[] zippedFiles = new File(SharePreferencesManager.getZipFolder(mContext)).listFiles();
            // The working folder has priority. Already zipped files are sent directly only when it
            // is empty or missing, in which case listFiles gives null.
            if (files != null && files.length > 0) {
                // if the number of files >= 30, zip them in batches of 30 and upload the zip
                List<File> filesToUpload = Arrays.asList(files);
                FileUploadManager.get(mContext).uploadFiles(filesToUpload, responseHandler, listener);
            } else if (zippedFiles != null && zippedFiles.length > 0) {
                // upload the zip folder; its zips are not zipped again, which would write over the
                // first of them and then delete them all
                List<File> filesToUpload = Collections.emptyList();
                FileUploadManager.get(mContext).uploadFiles(filesToUpload, responseHandler, listener);
            }
        } catch (IOException ioe){
            get(mContext).logFileInput("IOException " + ioe.getMessage());
        }
    }

    /**
     * Constructor Method
     */
    private FileManagementStore(Context context) {
        // Keeps the application context so the singleton holds no Activity. The host URL is read
        // only once, here.
        mContext = context.getApplicationContext();
        initialiseHostURL();
        mSharedSettingsPrefs = mContext.getSharedPreferences(SHARED_SETTINGS, Context.MODE_PRIVATE);
    }

}
