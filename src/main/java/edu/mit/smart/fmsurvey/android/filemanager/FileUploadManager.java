/*
 * Turns survey data files into zip archives and posts each archive to the server, either as an
 * automatic run or as a forced upload that reports to a listener. uploadFiles queues a job on one
 * background thread that zips files from the given list into the zip folder in batches of up to
 * 30, deleting each source, and then uploadZippedFiles sends every zip found in that folder as its
 * own multipart request. A non-null Handler marks a forced upload: every listed file is zipped,
 * progress is reported, and the outcome of the last request is posted to the listener on that
 * Handler. A 200 reply deletes the zip, and a 403 logs the user out.
 */
package edu.mit.smart.fmsurvey.android.filemanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.login.ui.LoginActivity;
import edu.mit.smart.fmsurvey.android.main.ApplicationController;
import edu.mit.smart.fmsurvey.android.network.URL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUploadManager {
    private static FileUploadManager sFileUploadManager;
    /**
     * One thread runs every job, so the zipping and queuing from repeated uploadFiles calls happen
     * one after another, never side by side.
     */
    private static final ScheduledExecutorService FILE_UPLOAD_EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    private static final MediaType ZIP = MediaType.parse("application/zip");
    /**
     * Number of bytes read from a source file for each write into the zip stream.
     */
    private static final int BUFFER_SIZE = 2048;

    private Context mContext;


    private FileUploadManager(Context context) {
        // Holds the application context, since this single instance outlives any activity that
        // passes itself in.
        mContext = context.getApplicationContext();
    }

    public static FileUploadManager get(Context context) {
        if (sFileUploadManager == null) {
            sFileUploadManager = new FileUploadManager(context);
        }
        return sFileUploadManager;
    }

    public static interface UploadZipFilesLogsListener {
        public void onFailedUpload();
        public void onSuccessfulUpload();
        public void onProgressUpdate (float progress);
    }

    /**
     * Zips the given files and calls UploadZippedFiles on a separate thread
     */
    public void uploadFiles(final List<File> listOfFilesToUpload, final Handler responseHandler, final UploadZipFilesLogsListener listener) {
        // A delay of zero seconds means the job starts as soon as the thread is free.
        FILE_UPLOAD_EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                int numberOfFiles = listOfFilesToUpload.size();
                // if the number of files >= 30, zip them in batches of 30 and upload the zip
                if (listOfFilesToUpload.size() >= 30 && responseHandler == null) {
                    // Automatic runs zip only whole groups of 30. With 65 files cutOffIndex is 60,
                    // so two zips of 30 are made and 5 files stay in the working folder for a
                    // later run. With 29 files nothing is zipped here.
                    int cutOffIndex = (numberOfFiles/30)*30;
                    List<File> subListOfFilesToUpload = listOfFilesToUpload.subList(0, cutOffIndex);
                    FileManagementStore.get(mContext).logFileInput(String.format("uploadFiles() will zip %d files of %d for upload",cutOffIndex, numberOfFiles));
                    zipInBatchesOf30Files(subListOfFilesToUpload);
                }
                if (responseHandler != null) {
                    // A forced upload zips every listed file, so its last batch may hold fewer
                    // than 30. An empty list, as passed when only zips are waiting, zips nothing.
                    FileManagementStore.get(mContext).logFileInput(String.format("uploadFiles() force zip %d files for upload",numberOfFiles));
                    zipInBatchesOf30Files(listOfFilesToUpload);
                }
                // uploadZippedFiles uploads the zipped files and updates the upload time
                uploadZippedFiles(responseHandler, listener);
            }
        }
        ,0, TimeUnit.SECONDS);
    }

    /**
     * uploadZippedFiles looks in the specified directory in Shared Settings for zipped files to upload.
     * Upload entails uploading all the files zipped.
     */
    public void uploadZippedFiles(final Handler responseHandler, final UploadZipFilesLogsListener listener){
        try {
            // listFiles gives null when the folder is missing, which is treated like an empty
            // folder.
            final File[] files = new File(SharePreferencesManager.getZipFolder(mContext)).listFiles();
            FileManagementStore.get(mContext).logFileInput(String.format(Locale.US, "uploadZippedFiles() uploading %d files", files == null ? 0 : files.length));
            if (files == null || files.length <= 0) return;
            long totalUploadSize = 0;
            // Total bytes across the working and zip folders. It is used only as the denominator
            // for forced-upload progress and stays 0 for automatic runs, which attach no progress
            // listener.
            if (responseHandler != null)
                 totalUploadSize = FileManagementStore.get(mContext).getUploadFileSize(false);

            SharedPreferences sp_user = SharePreferencesManager.getUserPreferences(mContext);
            int userID = sp_user.getInt("USER_ID", -1);
            String token = sp_user.getString("USER_TOKEN", "");
            // Without a stored user ID and token nothing is sent, and the zips wait in the folder.
            if (userID == -1 || token.equals("")){
                FileManagementStore.get(mContext).logFileInput("Invalid Upload Credentials userID: " + userID + " token " + token);
                return;
            }

            List<File> filesToUpload = Arrays.asList(files);
            // Each zip becomes its own request. uploadZipFile only enqueues, so this loop finishes
            // before any response arrives.
            for (int i = 0; i < filesToUpload.size(); i++) {
                File zipFile = filesToUpload.get(i);
                if (i == filesToUpload.size() - 1) { //the last file
                    uploadZipFile(zipFile, totalUploadSize, userID, token, true, responseHandler, listener);
                    // The upload time is recorded once the last request is queued, not when it
                    // succeeds, so the automatic upload interval counts from this moment.
                    FileManagementStore.get(mContext).updateFileUploadTime();
                } else {
                    uploadZipFile(zipFile, totalUploadSize, userID, token, false, responseHandler, listener);
                }
            }
        } catch (IOException ioe){
            FileManagementStore.get(mContext).logFileInput("IOException " + ioe.getMessage());
        }
    }
    /**
     * uploadZipFile uploads a single zip file using HTTP.
     */
    private void uploadZipFile(final File zipFile, final long totalUploadSize,
                               final int userID, final String token,
                               final boolean last,
                               final android.os.Handler responseHandler,
                               final UploadZipFilesLogsListener listener) {
        FileManagementStore.get(mContext).logFileInput("uploadZipFile");
        MultipartBuilder multipartBuilder = new MultipartBuilder();
        multipartBuilder.type(MultipartBuilder.FORM);
        multipartBuilder.addFormDataPart("id", String.valueOf(userID))
                .addFormDataPart("token", token);

        if (responseHandler != null) {
            // only upload with ProgressListener on a forced upload
            multipartBuilder.addFormDataPart("datafile", zipFile.getName(), new CountingFileRequestBody(zipFile, "application/zip", new CountingFileRequestBody.ProgressListener() {
                @Override
                public void transferred(final long num) {
                    // Progress is a percentage of all bytes counted before the upload. For
                    // example, 512,000 of 2,048,000 gives 25.0. It is posted to the Handler so the
                    // listener runs on that Handler's thread.
                    final float progress = (float) num / totalUploadSize * 100;
                    responseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgressUpdate(progress);
                        }
                    });
                }
            }));
        } else {
            // Automatic uploads send the file with no progress reporting.
            multipartBuilder.addFormDataPart("datafile", zipFile.getName(), RequestBody.create(ZIP, zipFile));
        }
        if (last) {
            // Only the final request of a run carries last=true.
            multipartBuilder.addFormDataPart("last", "true");
        }
        RequestBody requestBody = multipartBuilder.build();
        String uploadZipFileURL = FileManagementStore.get(mContext).getUploadZipFileURL();
        Request request = new Request.Builder()
                .url(uploadZipFileURL)
                .post(requestBody)
                .build();
        if (responseHandler == null) { //auto upload
            FileManagementStore.get(mContext).logFileInput("Auto Upload Body ");
        } else {
            FileManagementStore.get(mContext).logFileInput("Forced Upload Body ");
        }

        URL.FILE_UPLOAD_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A failed request leaves its zip in the folder for a later run. The listener
                // hears of a failure only through the last zip, and only on a forced upload.
                FileManagementStore.get(mContext).logFileInput("onFailure for " + zipFile.getName() + ": " + e.getMessage());
                if (responseHandler != null && last) {
                    responseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailedUpload();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                FileManagementStore.get(mContext).logFileInput("onResponse for " + zipFile.getName() + ":" + response.code());
                // The body is closed at once because only the status code is used.
                response.body().close();
                // error 403 is forbidden, meaning force logout
                if (response.code() == 403) logout();
                // only delete files if the server status code is ok
                if (response.code() == 200) {
                    // Files can be deleted as we don't need to save a copy of them on the phone.
                    zipFile.delete();
                    // Other codes leave the zip in place and call no listener method. Success is
                    // reported only for the last zip of a forced run.
                    if (responseHandler != null && last)
                        responseHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccessfulUpload();
                            }
                        });
                }
            }
        });
    }

    /**
     * Force user to logout
     */
    private void logout() {
        ApplicationController.logout(mContext);
        Intent i = new Intent(mContext, LoginActivity.class);
        // These flags start the login screen in a fresh task and clear the existing activity
        // stack. NEW_TASK is required because the start comes from the application context, not
        // from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
        mContext.startActivity(i);
    }


    /**
     * Zips the given files in batches of at most 30 files per zip file.
     */
    private void zipInBatchesOf30Files(List<File> filesToBeZipped) {
        List<File> filesToBeZippedByBatch = new ArrayList<File>();
        for (int i = 0; i < filesToBeZipped.size(); i++){
            filesToBeZippedByBatch.add(filesToBeZipped.get(i));
            // A batch is zipped when the file just added is last in the list or its 1-based
            // position is a multiple of 30. With 65 files, zip runs after indices 29, 59 and 64,
            // giving batches of 30, 30 and 5.
            boolean beginZipped = false;
            // if the iterator is at the last file from the list to be zipped
            if (i == filesToBeZipped.size() - 1) {
                beginZipped = true;
            } else if ((i+1) % 30 == 0) {
                // if it is at a position where 30 files are in position
                beginZipped = true;
            }
            if (beginZipped) {
                try {
                    zip(filesToBeZippedByBatch);
                    // Clearing lets the next batch start empty.
                    filesToBeZippedByBatch.clear();
                } catch (IOException io) {
                    // On failure the batch is cleared too, so its files are not carried into the
                    // next zip call; those still in the working folder go in a later run.
                    FileManagementStore.get(mContext).logFileInput("zip() exception " + io.getMessage());
                    filesToBeZippedByBatch.clear();
                }
            }
        }
    }

    /**
     * getZipFolderDirectory checks if the subfolder in which the zipped files need to be put exists,
     * if not it creates it. Returns the absolute path of the folder.
     */
    public String getZipFolderDirectory() throws IOException{
        File fileMain = new File(SharePreferencesManager.getZipFolder(mContext));
        // mkdirs also creates any missing parent folders.
        if (!fileMain.exists()) fileMain.mkdirs();
        return fileMain.getAbsolutePath();
    }

    /**
     * Zips the passed files into the zip folder, named after the first file, and deletes the originals.
     */
    public void zip(List<File> filesToZip) throws IOException {
        // The zip is named after the first file, so a path ending in "/survey_17.csv" gives
        // survey_17.zip. The list must be non-empty for get(0), and that name must contain a dot
        // or substring throws.
        String[] seperatedString =  String.valueOf(filesToZip.get(0)).split("/");
        String lastFileName =seperatedString[seperatedString.length-1];
        String zipFileName = lastFileName.substring(0,lastFileName.lastIndexOf("."));

        String zipFileAbsolutePath = getZipFolderDirectory() + "/" + zipFileName + ".zip";

        // Opening without append replaces any zip of the same name already in the folder.
        FileOutputStream fos = new FileOutputStream(zipFileAbsolutePath);
        ZipOutputStream zos = new ZipOutputStream(fos);
        // create byte buffer
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            for (File file : filesToZip) {
                FileInputStream fin = new FileInputStream(file);
                try {
                    String fileNameWithExtension = file.getName();

                    // Entries use the bare file name, so the archive holds no folders.
                    zos.putNextEntry(new ZipEntry(fileNameWithExtension));
                    int length;
                    while ((length = fin.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                    zos.closeEntry();
                } finally {
                    fin.close();
                }
                // Each source is deleted right after its entry is written, so a failure partway
                // leaves the earlier files only inside this zip.
                file.delete();
            }
        } finally {
            // Flush, sync to storage, then close, which writes the zip's central directory. This
            // runs even after a failure, so entries already written are kept.
            zos.flush();
            fos.getFD().sync();
            zos.close();
        }
    }
}
