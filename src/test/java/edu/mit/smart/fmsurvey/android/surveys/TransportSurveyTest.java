/*
 * Robolectric tests drive the transport satisfaction surveys from beacon events through to written
 * answers, logged in as RIDER with Bluetooth LE reported as present. The periodic service is
 * started the way its alarm starts it, and afterwards the BeaconManager holds the monitored
 * regions and a monitoring notifier. Tests feed didEnterRegion and didExitRegion calls for the
 * STOP and BUS regions into that notifier. They open the resulting invitation as a
 * TQSSurveyActivity, answer it with the helpers taken from HappySurveyTest, and read the TQS_DATA
 * array from the _5.json working file. Some tests shift the JVM default time zone to fake the hour
 * of day, and private scheduler state is read and invoked by reflection.
 */
package edu.mit.smart.fmsurvey.android.surveys;

import static edu.mit.smart.fmsurvey.android.TestSupport.*;
import static edu.mit.smart.fmsurvey.android.surveys.HappySurveyTest.clickItem;
import static edu.mit.smart.fmsurvey.android.surveys.HappySurveyTest.row;
import static edu.mit.smart.fmsurvey.android.surveys.HappySurveyTest.submit;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.gpsperiodic.GPSPeriodicService;
import edu.mit.smart.fmsurvey.android.mainui.FMSMainActivity;
import edu.mit.smart.fmsurvey.android.surveys.tqs.BeaconNotification;
import edu.mit.smart.fmsurvey.android.surveys.tqs.InferenceEngine;
import edu.mit.smart.fmsurvey.android.surveys.tqs.TransportSatisfactionLogic;
import edu.mit.smart.fmsurvey.android.surveys.tqs.ui.TQSSurveyActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransportSurveyTest {

    /**
     * Every region shares this UUID. Beacon id strings used later are this UUID followed by
     * -major-minor, for example -14815-1101 for BUS.
     */
    private static final String BEACON_UUID = "8b0ca750-e7a7-4e14-bd99-095477cb3e77";
    /**
     * Region names show up in survey text, as in the at-stop question that names Harbor Street
     * stop.
     */
    private static final Region STOP = region("Harbor Street stop", 12025, 1);
    private static final Region BUS = region("Bus 1101", 14815, 1101);

    private Context mContext;
    /**
     * The default time zone is captured before any test moves it.
     */
    private TimeZone mTimeZone;
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mTimeZone = TimeZone.getDefault();
        mContext = freshApp();
        logIn(mContext, RIDER, RIDER_PASSWORD);
        mNotifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // With FEATURE_BLUETOOTH_LE reported on the shadow package manager, code that checks for
        // Bluetooth LE sees it as available.
        shadowOf(mContext.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() {
        // TimeZone.setDefault is JVM-wide, so without this restore a shifted zone would leak into
        // later tests.
        TimeZone.setDefault(mTimeZone);
    }

    private static Region region(String name, int major, int minor) {
        return new Region(name, Identifier.parse(BEACON_UUID), Identifier.fromInt(major), Identifier.fromInt(minor));
    }

    /** Makes the local time of day the given hour, by moving to the time zone where it is. */
    private static void setLocalHour(int hour) {
        // Picks the whole-hour offset in -12..11 that turns the current UTC hour into the wanted
        // one. For hour 22 at 03 UTC, floorMod(22 - 3 + 12, 24) - 12 = 7 - 12 = -5, giving
        // GMT-05:00 and a local hour of 22. The %+03d format writes the sign and two digits, for
        // example -05 or +07.
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /** Runs the service as the alarm does; for this participant it binds to the beacon manager. */
    private MonitorNotifier runService() {
        SharePreferencesManager.getInfoSettingsPreferences(mContext).edit()
                .putLong("LAST_TIME_GPSPERIODICSERVICE_RESTART", System.currentTimeMillis()).commit();
        Robolectric.buildService(GPSPeriodicService.class).create().startCommand(0, 1);
        idle();
        // The first registered monitoring notifier is returned. If none is registered, next()
        // throws NoSuchElementException.
        return BeaconManager.getInstanceForApplication(mContext).getMonitoringNotifiers().iterator().next();
    }

    private Notification notification(int id) {
        return shadowOf(mNotifications).getNotification(id);
    }

    private TQSSurveyActivity openInvitation(int notificationId) {
        // Checks that the notification's tap target is TQSSurveyActivity, then builds that
        // activity directly instead of sending the intent.
        assertEquals(TQSSurveyActivity.class.getName(),
                shadowOf(notification(notificationId).contentIntent).getSavedIntent().getComponent().getClassName());
        TQSSurveyActivity survey = Robolectric.buildActivity(TQSSurveyActivity.class).setup().get();
        idle();
        return survey;
    }

    private static String question(TQSSurveyActivity survey) {
        return ((TextView) survey.findViewById(R.id.tqsQuestionTitle)).getText().toString();
    }

    private static RecyclerView list(TQSSurveyActivity survey, int id) {
        return (RecyclerView) survey.findViewById(id);
    }

    private static void exit() {
        // Clicks the positive button of the most recent dialog; in these tests that is the
        // end-of-survey dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private JSONArray tqsData() throws Exception {
        List<File> files = workingFiles(mContext, "_5.json");
        // Exactly one _5.json file must exist, and the answers are read from its TQS_DATA array.
        assertEquals(1, files.size());
        return new JSONObject(new String(Files.readAllBytes(files.get(0).toPath()))).getJSONArray("TQS_DATA");
    }

    @Test
    public void serviceMonitorsTheTransitBeaconsForThisParticipantOnly() {
        runService();
        // After one service run as RIDER, four regions are monitored.
        assertEquals(4, BeaconManager.getInstanceForApplication(mContext).getMonitoredRegions().size());
    }

    @Test
    public void entranceInvitationLeadsThroughTheEntranceSurveyToItsAnswers() throws Exception {
        // Two launches of the main screen still leave one survey in the bank, so the entrance
        // invitation is not queued twice.
        Robolectric.buildActivity(FMSMainActivity.class).setup();
        Robolectric.buildActivity(FMSMainActivity.class).setup();
        assertEquals(1, InferenceEngine.get(mContext).retrieveSurveyBank().size());
        TQSSurveyActivity survey = openInvitation(InferenceEngine.NOTIFICATION_ID_ENTRANCE);

        assertEquals("How did you get to this station?", question(survey));
        clickItem(list(survey, R.id.tqs_survey_toggle_recycler_view), 0, 0);
        submit(survey);

        assertEquals("About how many minutes did you walk to get here?", question(survey));
        clickItem(list(survey, R.id.tqs_survey_text_recycler_view), 0, 0);
        // After the first text row is tapped, the minutes are typed into the EditText inside that
        // list and saved as the text 7.
        EditText minutes = (EditText) list(survey, R.id.tqs_survey_text_recycler_view).findViewById(R.id.editTextInput);
        minutes.setText("7");
        submit(survey);

        assertEquals("What is the main purpose of this trip?", question(survey));
        clickItem(list(survey, R.id.tqs_survey_grid_recycler_view), 1, R.id.list_item_tqsGridButton);
        submit(survey);

        // The rating screen shows four slider rows and is submitted without being touched.
        assertEquals(4, list(survey, R.id.tqs_survey_slider_recycler_view).getAdapter().getItemCount());
        submit(survey);

        assertEquals("Do you make this trip at least once a week?", question(survey));
        clickItem(list(survey, R.id.tqs_survey_grid_recycler_view), 0, R.id.list_item_tqsGridButton);
        submit(survey);

        JSONArray answers = tqsData();
        // There are six entries for five screens. Screens one to three give entries 0 to 2 and the
        // weekly question gives entry 5, so entries 3 and 4 come from the untouched rating screen.
        assertEquals(6, answers.length());
        assertEquals(11, answers.getJSONObject(0).getJSONArray("ANSWERS").getJSONObject(0).getInt("ID"));
        assertEquals("7", answers.getJSONObject(1).getJSONArray("ANSWERS").getJSONObject(0).getString("TEXT"));
        assertEquals(32, answers.getJSONObject(2).getJSONArray("ANSWERS").getJSONObject(0).getInt("ID"));
        assertEquals(413, answers.getJSONObject(3).getJSONArray("ANSWERS").getJSONObject(0).getInt("ID"));
        assertEquals(51, answers.getJSONObject(5).getJSONArray("ANSWERS").getJSONObject(0).getInt("ID"));

        exit();
        // Closing the end dialog sets ENTRANCE_ANSWERED, empties the survey bank and finishes the
        // activity.
        assertTrue(SharePreferencesManager.getTQSPreferences(mContext).getBoolean("ENTRANCE_ANSWERED", false));
        assertTrue(InferenceEngine.get(mContext).retrieveSurveyBank().isEmpty());
        assertTrue(survey.isFinishing());
    }

    /** A question of two text answers, then a rating group of a toggle, a slider and an emoticon row without a display type. */
    private static final String ROWS_SURVEY = "{\"survey\":{\"common_identifier\":\"entrance_mbta\",\"sections\":[{\"questions\":["
            + "{\"id\":1,\"text\":\"How did you get here?\",\"display_type\":\"default\",\"pick\":\"any\",\"answers\":["
            + "{\"id\":11,\"text\":\"Other\",\"response_class\":\"string\"},{\"id\":12,\"text\":\"Another\",\"response_class\":\"string\"}]},"
            + option(21, "\"default\"", "toggle", 1) + "," + option(22, "\"slider\"", "center", 5) + "," + option(23, "null", "emoticon", 5)
            + "]}]}}";

    /**
     * Builds one grouped question as JSON; every option shares question_group id 20. displayType
     * is inserted raw, so passing null produces a JSON null. Answer ids are id * 10 + i for i from
     * 1, so option(22, ..., 5) gives 221 to 225.
     */
    private static String option(int id, String displayType, String customClass, int answers) {
        StringBuilder json = new StringBuilder("{\"id\":" + id + ",\"text\":\"Option " + id + "\",\"display_type\":" + displayType
                + ",\"custom_class\":\"" + customClass + "\",\"pick\":\"one\",\"question_group\":{\"id\":20,\"text\":\"Rate the station\",\"display_type\":\"slider\",\"pick\":\"one\"},\"answers\":[");
        for (int i = 1; i <= answers; i++) {
            json.append(i > 1 ? "," : "").append("{\"id\":").append(id * 10 + i).append(",\"text\":\"A").append(i).append("\",\"response_class\":\"answer\"}");
        }
        return json.append("]}").toString();
    }

    private TQSSurveyActivity entranceSurvey(String cachedSurvey) {
        // The cached string under entrance_mbta replaces the survey definition for the test. With
        // null, putString removes the key.
        SharePreferencesManager.getTQSPreferences(mContext).edit().putString("entrance_mbta", cachedSurvey).commit();
        Robolectric.buildActivity(FMSMainActivity.class).setup();
        Robolectric.buildActivity(FMSMainActivity.class).setup();
        return openInvitation(InferenceEngine.NOTIFICATION_ID_ENTRANCE);
    }

    /**
     * Binds an existing holder to another position directly, as recycling would. The cast is
     * unchecked because getAdapter() returns a wildcard type.
     */
    @SuppressWarnings("unchecked")
    private static void rebind(RecyclerView list, RecyclerView.ViewHolder row, int position) {
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(row, position);
    }

    @Test
    public void anUnreadableCachedSurveyIsLoadedAgain() {
        // A truncated cached definition must not stop the entrance survey from showing its first
        // question.
        TQSSurveyActivity survey = entranceSurvey("{\"survey\":");
        assertEquals("How did you get to this station?", question(survey));
    }

    @Test
    public void typingAnOtherAnswerReplacesTheChoiceTappedBefore() {
        TQSSurveyActivity survey = entranceSurvey(null);
        RecyclerView choices = list(survey, R.id.tqs_survey_toggle_recycler_view);
        // The walking question depends on answer 11, which is choice 0 in the entrance test.
        // Because the typed Other answer replaces choice 0, the survey moves on to the
        // trip-purpose question instead.
        clickItem(choices, 0, 0);
        EditText other = (EditText) row(choices, 5).itemView.findViewById(R.id.editText);
        assertTrue(other.requestFocus());
        other.setText("scooter");
        submit(survey);
        assertEquals("What is the main purpose of this trip?", question(survey));
    }

    @Test
    public void answerRowsKeepTheirOwnAnswersWhenRecycledToggledOrMoved() throws Exception {
        TQSSurveyActivity survey = entranceSurvey(ROWS_SURVEY);
        RecyclerView choices = list(survey, R.id.tqs_survey_toggle_recycler_view);
        RecyclerView.ViewHolder recycled = row(choices, 0);
        EditText box = (EditText) recycled.itemView.findViewById(R.id.editText);
        box.setText("scooter");
        // Rebinding the holder from row 0 to row 1 must clear the box. Binding it back to row 0
        // brings back scooter, which is then submitted as the only answer.
        rebind(choices, recycled, 1);
        assertEquals("", box.getText().toString());
        rebind(choices, recycled, 0);
        submit(survey);

        RecyclerView rating = list(survey, R.id.tqs_survey_slider_recycler_view);
        RecyclerView.ViewHolder slider = row(rating, 1);
        SeekBar bar = (SeekBar) slider.itemView.findViewById(R.id.seekBarQuestion);
        // Progress 4, reported through the holder's own listener as a finished drag, selects the
        // fifth slider answer: 22 * 10 + 5 = 225.
        bar.setProgress(4);
        ((SeekBar.OnSeekBarChangeListener) slider).onStopTrackingTouch(bar);
        // Tapping the toggle row twice deselects it, so option 21 writes nothing and three entries
        // remain. The emoticon row with a null display type yields 233 (23 * 10 + 3) without any
        // tap.
        clickItem(rating, 0, 0);
        clickItem(rating, 0, 0);
        submit(survey);

        JSONArray answers = tqsData();
        assertEquals(3, answers.length());
        assertEquals(1, answers.getJSONObject(0).getJSONArray("ANSWERS").length());
        assertEquals("scooter", answers.getJSONObject(0).getJSONArray("ANSWERS").getJSONObject(0).getString("TEXT"));
        assertEquals(225, answers.getJSONObject(1).getJSONArray("ANSWERS").getJSONObject(0).getInt("ID"));
        assertEquals(233, answers.getJSONObject(2).getJSONArray("ANSWERS").getJSONObject(0).getInt("ID"));
    }

    /** A stop's exit is recorded; after 9 PM the service invites to the at-stop survey. */
    private TQSSurveyActivity atStopSurvey() {
        // Entering and leaving STOP once leaves a single STOP entry in the bank with fire date -1,
        // before any invitation is posted.
        MonitorNotifier monitor = runService();
        monitor.didEnterRegion(STOP);
        monitor.didExitRegion(STOP);
        List<BeaconNotification> bank = InferenceEngine.get(mContext).retrieveSurveyBank();
        assertEquals(1, bank.size());
        assertEquals(InferenceEngine.MODE.STOP, bank.get(0).getMode());
        assertEquals(-1, bank.get(0).getFireDate());

        // With the local hour at 22, a second service run posts the waiting invitation. The
        // assertion message prints the actual question if the prefix differs.
        setLocalHour(22);
        runService();
        TQSSurveyActivity survey = openInvitation(InferenceEngine.NOTIFICATION_ID_ON_BUS_WAITING);
        assertTrue(question(survey), question(survey).startsWith("We noticed you at Harbor Street stop at "));
        return survey;
    }

    @Test
    public void atStopSurveySkipsTheFeedbackAndTheQuestionThatDoesNotApply() throws Exception {
        TQSSurveyActivity survey = atStopSurvey();
        // Choice 0 leads to the waiting-time question. The slider screen that follows shows three
        // rows and is submitted as it stands.
        clickItem(list(survey, R.id.tqs_survey_toggle_recycler_view), 0, 0);
        submit(survey);
        assertEquals("How long have you been waiting so far?", question(survey));
        clickItem(list(survey, R.id.tqs_survey_toggle_recycler_view), 0, 0);
        submit(survey);
        assertEquals(3, list(survey, R.id.tqs_survey_slider_recycler_view).getAdapter().getItemCount());
        submit(survey);

        JSONArray answers = tqsData();
        // Five entries are written, with answer 101 first and 301 second. After the end dialog,
        // the bank entry is marked answered instead of being removed.
        assertEquals(5, answers.length());
        assertEquals(101, answers.getJSONObject(0).getJSONArray("ANSWERS").getJSONObject(0).getInt("ID"));
        assertEquals(301, answers.getJSONObject(1).getJSONArray("ANSWERS").getJSONObject(0).getInt("ID"));
        exit();
        assertTrue(InferenceEngine.get(mContext).retrieveSurveyBank().get(0).isIBeaconEventSurveyAnswered());
    }

    @Test
    public void stopExitIsRecordedAndAfterNinePmTheAtStopSurveyEndsAtATerminateAnswer() throws Exception {
        TQSSurveyActivity survey = atStopSurvey();

        // Choice 1 leads straight to the optional feedback question, which is submitted empty.
        clickItem(list(survey, R.id.tqs_survey_toggle_recycler_view), 1, 0);
        submit(survey);
        assertEquals("Thanks! Tell us what you were doing at the stop, if you like.", question(survey));
        submit(survey);

        int endings = 0;
        // ProgressDialog extends AlertDialog, so it is filtered out. Exactly one end message must
        // appear among all the dialogs shown.
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if (dialog instanceof android.app.AlertDialog && !(dialog instanceof android.app.ProgressDialog)) {
                assertEquals("Thanks for answering! That's all we need today.",
                        shadowOf((android.app.AlertDialog) dialog).getMessage().toString());
                endings++;
            }
        }
        assertEquals(1, endings);
        // This ending writes answer 102 first, removes the bank entry and finishes the screen.
        assertEquals(102, tqsData().getJSONObject(0).getJSONArray("ANSWERS").getJSONObject(0).getInt("ID"));
        exit();
        assertTrue(InferenceEngine.get(mContext).retrieveSurveyBank().isEmpty());
        assertTrue(survey.isFinishing());
    }

    @Test
    public void feedbackFieldsShowTheTextOfTheAnswerTheyAreBoundTo() throws Exception {
        TQSSurveyActivity survey = atStopSurvey();
        clickItem(list(survey, R.id.tqs_survey_toggle_recycler_view), 1, 0);
        submit(survey);
        // The feedback question reuses the toggle list id. Each row's editTextInput must show its
        // own answer's text when a holder is rebound.
        RecyclerView fields = list(survey, R.id.tqs_survey_toggle_recycler_view);
        RecyclerView.ViewHolder recycled = row(fields, 0);
        EditText field = (EditText) recycled.itemView.findViewById(R.id.editTextInput);
        field.setText("waiting for a friend");
        rebind(fields, recycled, 1);
        assertEquals("", field.getText().toString());
        rebind(fields, recycled, 0);
        assertEquals("waiting for a friend", field.getText().toString());
        submit(survey);

        // The typed text becomes the single answer of entry 1.
        JSONArray feedback = tqsData().getJSONObject(1).getJSONArray("ANSWERS");
        assertEquals(1, feedback.length());
        assertEquals("waiting for a friend", feedback.getJSONObject(0).getString("TEXT"));
    }

    @Test
    public void busEntryAndExitScheduleTheOnBoardAndAlightInvitations() throws Exception {
        MonitorNotifier monitor = runService();
        TransportSatisfactionLogic logic = TransportSatisfactionLogic.get(mContext);
        monitor.didEnterRegion(BUS);
        // Private ScheduledFuture fields are read through field(). After entry, the on-board
        // invitation is more than 50 seconds away.
        ScheduledFuture<?> onBoard = (ScheduledFuture<?>) field(logic, "mScheduledFutureOnBoard");
        assertTrue(onBoard.getDelay(TimeUnit.SECONDS) > 50);

        // Leaving within 90 seconds of boarding is not a trip; leaving after is.
        monitor.didExitRegion(BUS);
        assertNull(field(logic, "mScheduledFutureAlight"));
        monitor.didEnterRegion(BUS);
        // The first last-seen beacon is replaced with one seen 120 seconds ago, so the next exit
        // counts as leaving after 90 seconds. That exit schedules the alight invitation more than
        // 230 seconds out and cancels the on-board one.
        List<?> seen = (List<?>) field(logic, "mLastSeenBeacons");
        ((List<Object>) seen).set(0, new edu.mit.smart.fmsurvey.android.surveys.tqs.Beacon(
                java.util.UUID.fromString(BEACON_UUID), 14815, 1101, "Bus 1101", System.currentTimeMillis() - 120000));
        monitor.didExitRegion(BUS);
        ScheduledFuture<?> alight = (ScheduledFuture<?>) field(logic, "mScheduledFutureAlight");
        assertTrue(alight.getDelay(TimeUnit.SECONDS) > 230);
        assertTrue(onBoard.isCancelled());
        // Boarding the same bus again means the trip goes on.
        monitor.didEnterRegion(BUS);
        assertTrue(alight.isCancelled());

        // What the scheduled tasks do when their time comes:
        InferenceEngine.get(mContext).fireAlightFromBusNotification(BEACON_UUID + "-14815-1101", System.currentTimeMillis());
        TQSSurveyActivity survey = openInvitation(InferenceEngine.NOTIFICATION_ID_ALIGHT);
        assertEquals("Where are you going now?", question(survey));

        // The private method is looked up by name and String parameter, then made accessible. If
        // it is renamed, getDeclaredMethod throws NoSuchMethodException.
        Method onBoardSurvey = TransportSatisfactionLogic.class.getDeclaredMethod("determineMBTAOnBoardSurveyDisplay", String.class);
        onBoardSurvey.setAccessible(true);
        // The alight notification is fired again before the on-board call. Afterwards the on-board
        // notification must be posted and a BUS beacon recorded in the engine.
        InferenceEngine.get(mContext).fireAlightFromBusNotification(BEACON_UUID + "-14815-1101", System.currentTimeMillis());
        onBoardSurvey.invoke(logic, BEACON_UUID + "-14815-1101");
        assertNotNull(notification(InferenceEngine.NOTIFICATION_ID_ON_BUS));
        assertTrue(InferenceEngine.get(mContext).checkExistingSpecifiedBeacon(InferenceEngine.MODE.BUS));
    }

    @Test
    public void bluetoothReminderBetweenEightAndNineWhenBluetoothIsOff() {
        // Bluetooth off and a local hour of 8 must together make one service run post the
        // reminder.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        setLocalHour(8);
        runService();
        assertNotNull(notification(InferenceEngine.NOTIFICATION_ID_BLUETOOTH_REMINDER));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class of owner, not its superclasses. It
        // throws NoSuchFieldException if the field is renamed.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
