/*
 * Exercises the settings screens for a signed-in participant: the account details and sizes shown,
 * the battery and sync choices, the data-collection list, and the three actions that talk to the
 * server (data upload, debug-log upload and logout). setUp keeps the token returned by logIn in
 * mToken so tests can revoke it in the server's tokens file. Each action raises an alert first,
 * which confirm accepts. The outcome then appears as a DialogFragment tagged DialogAlert, whose
 * message argument resultDialog returns.
 */
package edu.mit.smart.fmsurvey.android.mainui;

import static edu.mit.smart.fmsurvey.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.gpsperiodic.GPSPeriodicService;
import edu.mit.smart.fmsurvey.android.login.ui.LoginActivity;
import edu.mit.smart.fmsurvey.android.terms.TermsAndConditionsWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context mContext;
    /**
     * Token issued at login, used to find and remove this participant's entry in
     * tokens.properties.
     */
    private String mToken;

    @Before
    public void setUp() throws Exception {
        mContext = freshApp();
        mToken = logIn(mContext, PARTICIPANT, PASSWORD);
    }

    private static String text(FMSSettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the positive button on the newest AlertDialog, which is the confirmation raised by
     * the last cell click.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The result dialog appears only once the upload has ended, so this polls until the
     * DialogAlert fragment is attached. It then requires that fragment's dialog to be showing and
     * returns the message argument the fragment was created with.
     */
    private static String resultDialog(FMSSettingsActivity settings) throws InterruptedException {
        waitUntil(() -> settings.getSupportFragmentManager().findFragmentByTag("DialogAlert") != null);
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DialogAlert");
        assertTrue(dialog.getDialog().isShowing());
        return dialog.getArguments().getString("message");
    }

    @Test
    public void showsEmailVersionHostAndSizes() throws Exception {
        // Files of 3 * 1024 and 2 * 1024 bytes must show as "3 KB" and "2 KB", so the sizes are
        // counted in units of 1024 bytes.
        Files.write(new File(SharePreferencesManager.getWorkingFolder(mContext), "a_1.json").toPath(), new byte[3 * 1024]);
        Files.write(FileManagementStore.get(mContext).getLogFile().toPath(), new byte[2 * 1024]);
        FMSSettingsActivity settings = Robolectric.buildActivity(FMSSettingsActivity.class).setup().get();
        assertEquals(PARTICIPANT, text(settings, R.id.textViewEmailDetails));
        assertEquals("1.0", text(settings, R.id.textViewAppVersionDetails));
        // The host shown is the local test backend on its port, reached over https.
        assertEquals("https://localhost:" + backend().port(), text(settings, R.id.textViewDomainDetails));
        assertEquals("3 KB", text(settings, R.id.textViewUploadFilesDetails));
        assertEquals("2 KB", text(settings, R.id.textViewUploadDebugDetails));
        // These are the sync and battery values shown before any choice has been made.
        assertEquals("WiFi and mobile data", text(settings, R.id.textViewSyncDetails));
        assertEquals("Never turn off", text(settings, R.id.textViewBatteryLimitDetails));
    }

    @Test
    public void choicesOfBatteryLimitAndSyncShowWhenSettingsResume() {
        ActivityController<FMSSettingsActivity> controller = Robolectric.buildActivity(FMSSettingsActivity.class).setup();
        FMSSettingsActivity settings = controller.get();

        // Each choice screen opens from the settings screen, and clicking a row shows that row's
        // check mark while hiding the others.
        settings.findViewById(R.id.layout_battery_limit_cell).performClick();
        FMSSettingsBatteryLimitActivity battery = startNext(settings, FMSSettingsBatteryLimitActivity.class);
        battery.findViewById(R.id.layout_twenty).performClick();
        assertTrue(battery.findViewById(R.id.imageViewTwenty).isShown());
        assertFalse(battery.findViewById(R.id.imageViewNeverTurnOff).isShown());

        settings.findViewById(R.id.layout_sync_cell).performClick();
        FMSSettingsSyncActivity sync = startNext(settings, FMSSettingsSyncActivity.class);
        sync.findViewById(R.id.layout_wifi).performClick();
        assertTrue(sync.findViewById(R.id.imageViewWiFi).isShown());

        // The summaries are read only after a pause and resume, which is when the settings screen
        // is expected to pick up the new choices.
        controller.pause().resume();
        assertEquals("20%", text(settings, R.id.textViewBatteryLimitDetails));
        assertEquals("WiFi", text(settings, R.id.textViewSyncDetails));
    }

    @Test
    public void privacyCellOpensTheTermsAndDataCollectionCellListsTheModes() {
        FMSSettingsActivity settings = Robolectric.buildActivity(FMSSettingsActivity.class).setup().get();
        settings.findViewById(R.id.layout_privacy_cell).performClick();
        startNext(settings, TermsAndConditionsWebView.class);

        settings.findViewById(R.id.layout_data_collection_cell).performClick();
        FMSSettingsDataCollectionActivity dataCollection = startNext(settings, FMSSettingsDataCollectionActivity.class);
        RecyclerView modes = (RecyclerView) dataCollection.findViewById(R.id.ground_truth_recycler_view);
        // The data-collection screen lists seven modes.
        assertEquals(7, modes.getAdapter().getItemCount());
    }

    @Test
    public void recreatedSettingsScreensShowTheirFragmentOnce() {
        // Each screen is recreated once. Afterwards the fragment container must hold exactly one
        // child, so a restored fragment must not be added a second time.
        for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(FMSSettingsActivity.class,
                FMSSettingsSyncActivity.class, FMSSettingsBatteryLimitActivity.class, FMSSettingsDataCollectionActivity.class)) {
            ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(screen).setup();
            controller.recreate();
            assertEquals(screen.getSimpleName(), 1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
        }
    }

    @Test
    public void dataUploadZipsAndSendsTheFilesAndReportsCompletion() throws Exception {
        // Marks external storage as mounted before the upload runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File working = new File(SharePreferencesManager.getWorkingFolder(mContext));
        // Two JSON files go into the working folder. The uploaded zip is named after the first, so
        // 20161218_100000_000_1.json becomes 20161218_100000_000_1.zip, and it must hold both
        // files.
        Files.write(new File(working, "20161218_100000_000_1.json").toPath(), "{\"GPS_DATA\":[]}".getBytes());
        Files.write(new File(working, "20161218_100000_001_2.json").toPath(), "{\"ACCE_DATA\":[]}".getBytes());

        FMSSettingsActivity settings = Robolectric.buildActivity(FMSSettingsActivity.class).setup().get();
        settings.findViewById(R.id.layout_upload_files_cell).performClick();
        confirm();

        // After completion, the working and zip folders must be empty, the server must hold the
        // zip under user 7, and the size shown must drop to "0 KB".
        assertEquals("Upload Complete", resultDialog(settings));
        assertEquals(0, working.listFiles().length);
        assertEquals(0, new File(SharePreferencesManager.getZipFolder(mContext)).listFiles().length);
        File uploaded = serverState("uploads", "7", "20161218_100000_000_1.zip").toFile();
        try (ZipFile zip = new ZipFile(uploaded)) {
            assertEquals(2, zip.size());
            assertNotNull(zip.getEntry("20161218_100000_001_2.json"));
        }
        assertEquals("0 KB", text(settings, R.id.textViewUploadFilesDetails));
    }

    @Test
    public void zipsLeftFromAnEarlierUploadAreSentAsTheyAre() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A zip already sitting in the zip folder is uploaded under its own name with its entry
        // unchanged.
        File left = new File(SharePreferencesManager.getZipFolder(mContext), "20161218_090000_000_1.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(left))) {
            zip.putNextEntry(new ZipEntry("20161218_090000_000_1.json"));
            zip.write("{}".getBytes());
        }
        FMSSettingsActivity settings = Robolectric.buildActivity(FMSSettingsActivity.class).setup().get();
        settings.findViewById(R.id.layout_upload_files_cell).performClick();
        confirm();

        assertEquals("Upload Complete", resultDialog(settings));
        try (ZipFile uploaded = new ZipFile(serverState("uploads", "7", "20161218_090000_000_1.zip").toFile())) {
            assertNotNull(uploaded.getEntry("20161218_090000_000_1.json"));
        }
    }

    @Test
    public void aRejectedUploadLogsTheUserOut() throws Exception {
        // Collection is running when the rejected upload happens.
        Robolectric.buildService(GPSPeriodicService.class).create().startCommand(0, 1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.write(new File(SharePreferencesManager.getWorkingFolder(mContext), "a_1.json").toPath(), "{}".getBytes());
        Properties tokens = new Properties();
        tokens.load(Files.newBufferedReader(serverState("tokens.properties")));
        // Removing this participant's token from the server's tokens file makes the server refuse
        // the upload.
        tokens.remove(mToken);
        tokens.store(Files.newBufferedWriter(serverState("tokens.properties")), null);

        FMSSettingsActivity settings = Robolectric.buildActivity(FMSSettingsActivity.class).setup().get();
        settings.findViewById(R.id.layout_upload_files_cell).performClick();
        confirm();
        // The refusal must open LoginActivity, so the test polls until some activity has been
        // started, then checks that it is LoginActivity and that the logged-in flag is cleared.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        assertFalse(SharePreferencesManager.getUserPreferences(mContext).getBoolean("IS_USER_LOGGEDIN", true));
        // The zip built for the refused upload stays in the zip folder as its only file; the
        // previous test shows that such leftovers are sent on a later upload.
        assertEquals(1, new File(SharePreferencesManager.getZipFolder(mContext)).listFiles().length);
    }

    @Test
    public void debugLogUploadSendsTheLog() throws Exception {
        // The log must reach the server under logs/7 as 7_backgroundTaskLog.log and must be
        // deleted locally once the upload succeeds.
        File log = FileManagementStore.get(mContext).getLogFile();
        Files.write(log.toPath(), "started\n".getBytes());
        FMSSettingsActivity settings = Robolectric.buildActivity(FMSSettingsActivity.class).setup().get();
        settings.findViewById(R.id.layout_upload_debug_cell).performClick();
        confirm();

        assertEquals("Upload Success", resultDialog(settings));
        assertEquals("started\n", new String(Files.readAllBytes(serverState("logs", "7", "7_backgroundTaskLog.log"))));
        assertFalse(log.exists());
    }

    @Test
    public void uploadResultsShowAfterTheScreenReturnsAndAreDroppedOnceItIsClosed() throws Exception {
        Files.write(FileManagementStore.get(mContext).getLogFile().toPath(), "started\n".getBytes());
        // The screen is stopped while the debug upload is still running. The DialogAlert fragment
        // must be added even while the screen is stopped, and its dialog must show after restart.
        ActivityController<FMSSettingsActivity> controller = Robolectric.buildActivity(FMSSettingsActivity.class).setup();
        controller.get().findViewById(R.id.layout_upload_debug_cell).performClick();
        confirm();
        controller.pause().stop();
        waitUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("DialogAlert") != null);
        controller.restart().start().resume();
        assertEquals("Upload Success", resultDialog(controller.get()));

        // Second half: a data upload is started and the screen is then destroyed. The test waits
        // until the zip folder is empty, sleeps and idles so any result sent to the destroyed
        // screen is processed; it passes if none of that throws.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.write(new File(SharePreferencesManager.getWorkingFolder(mContext), "a_1.json").toPath(), "{}".getBytes());
        ActivityController<FMSSettingsActivity> closed = Robolectric.buildActivity(FMSSettingsActivity.class).setup();
        closed.get().findViewById(R.id.layout_upload_files_cell).performClick();
        confirm();
        closed.pause().stop().destroy();
        File zips = new File(SharePreferencesManager.getZipFolder(mContext));
        waitUntil(() -> zips.listFiles().length == 0);
        Thread.sleep(200);
        idle();
    }

    @Test
    public void debugLogUploadThatTheServerRefusesReportsFailureAndKeepsTheLog() throws Exception {
        File log = FileManagementStore.get(mContext).getLogFile();
        Files.write(log.toPath(), "started\n".getBytes());
        // With a token the server does not know, the log upload is refused, "Upload Failed" shows,
        // and the log file is kept.
        SharePreferencesManager.getUserPreferences(mContext).edit().putString("USER_TOKEN", "expired").commit();
        FMSSettingsActivity settings = Robolectric.buildActivity(FMSSettingsActivity.class).setup().get();
        settings.findViewById(R.id.layout_upload_debug_cell).performClick();
        confirm();

        assertEquals("Upload Failed", resultDialog(settings));
        assertTrue(log.exists());
    }

    @Test
    public void logoutEndsTheTokenClearsTheUserAndOpensLogin() throws Exception {
        FMSSettingsActivity settings = Robolectric.buildActivity(FMSSettingsActivity.class).setup().get();
        // Logout must remove the token on the server, clear the logged-in flag, store an empty
        // token, open LoginActivity and finish the settings screen.
        settings.findViewById(R.id.layout_logout_cell).performClick();
        confirm();
        idle();

        Properties tokens = new Properties();
        tokens.load(Files.newBufferedReader(serverState("tokens.properties")));
        assertNull(tokens.getProperty(mToken));
        assertFalse(SharePreferencesManager.getUserPreferences(mContext).getBoolean("IS_USER_LOGGEDIN", true));
        // The null default tells an empty string written by logout apart from a key that is
        // missing.
        assertEquals("", SharePreferencesManager.getUserPreferences(mContext).getString("USER_TOKEN", null));
        startNext(settings, LoginActivity.class);
        assertTrue(settings.isFinishing());
    }
}
