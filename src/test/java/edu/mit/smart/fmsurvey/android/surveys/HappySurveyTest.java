/*
 * Robolectric tests drive the happiness survey end to end as a logged-in participant. The periodic
 * service schedules a reminder alarm, and firing that alarm posts an invitation notification. The
 * survey screen is then answered through its emoticon and activity lists, and the answers are read
 * back from the JSON file it writes. The static helpers row, clickItem and submit lay out a
 * RecyclerView, tap its rows and press the action-bar button; TransportSurveyTest imports them as
 * well. Each test calls idle() between an action and the assertion that depends on it.
 */
package edu.mit.smart.fmsurvey.android.surveys;

import static edu.mit.smart.fmsurvey.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.gpsperiodic.GPSPeriodicService;
import edu.mit.smart.fmsurvey.android.login.UserManagementStore;
import edu.mit.smart.fmsurvey.android.surveys.happy.NotificationPublisher;
import edu.mit.smart.fmsurvey.android.surveys.happy.ui.HappySurveyActivity;

import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HappySurveyTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = freshApp();
        // The login happens before every test body, so every screen and service below runs as
        // PARTICIPANT.
        logIn(mContext, PARTICIPANT, PASSWORD);
    }

    /** The row shown at the position, once the list is laid out. */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        idle();
        // Measuring with spec 0 (unspecified) and laying out at a fixed 1000x4000 makes the
        // RecyclerView create and bind its visible rows. Without this layout pass,
        // findViewHolderForAdapterPosition returns null; it also returns null for a position that
        // falls outside the laid-out area.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Clicks the row at the position, or the view with the id inside it. */
    static void clickItem(RecyclerView list, int position, int id) {
        // An id of 0 clicks the whole row. Any other id must exist inside the row, or findViewById
        // returns null and the click throws NullPointerException.
        android.view.View row = row(list, position).itemView;
        (id == 0 ? row : row.findViewById(id)).performClick();
    }

    static void submit(android.support.v7.app.AppCompatActivity activity) {
        // The right-hand button in the action bar's custom view is the submit control for these
        // survey screens.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionBarRightBtn).performClick();
        idle();
    }

    private static String title(HappySurveyActivity survey) {
        return ((TextView) survey.findViewById(R.id.happyQuestionTitle)).getText().toString();
    }

    @Test
    public void serviceSetsTheDailyReminderWhichPostsTheInvitation() {
        // startCommand(0, 1) runs the service once. The loop keeps the alarm whose PendingIntent
        // targets NotificationPublisher, and if several match, the last one wins.
        Robolectric.buildService(GPSPeriodicService.class).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent().getClassName().equals(NotificationPublisher.class.getName())) {
                reminder = alarm;
            }
        }
        assertNotNull(reminder);
        long delay = reminder.getTriggerAtMs() - System.currentTimeMillis();
        // The reminder must fall in the future and within 48 hours: 2 * 24 * 3600 = 172800 as an
        // int, and the final 1000L makes it 172,800,000 ms in long arithmetic.
        assertTrue(delay > 0 && delay < 2 * 24 * 3600 * 1000L);
        // A pending reminder is not moved by the next run.
        int scheduled = alarms.getScheduledAlarms().size();
        Robolectric.buildService(GPSPeriodicService.class).create().startCommand(0, 2);
        assertEquals(scheduled, alarms.getScheduledAlarms().size());

        // Firing the alarm delivers its saved intent. The invitation is then looked up by the
        // fixed notification id 34534534, and its tap target must be HappySurveyActivity.
        alarms.fireAlarm(reminder);
        idle();
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification invitation = shadowOf(notifications).getNotification(34534534);
        assertEquals("Invitation to take Happiness Survey", shadowOf(invitation).getContentText().toString());
        assertEquals(HappySurveyActivity.class.getName(),
                shadowOf(invitation.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void surveyShowsTheEmoticonThenTheActivityQuestionAndWritesTheAnswers() throws Exception {
        // setup() takes the activity through create, start, resume and visible before the first
        // assertion.
        HappySurveyActivity survey = Robolectric.buildActivity(HappySurveyActivity.class).setup().get();
        idle();
        assertEquals("How are you feeling right now?", title(survey));
        RecyclerView emoticons = (RecyclerView) survey.findViewById(R.id.happiness_survey_recycler_view);
        // The emoticon list has 15 rows; tapping row 7 and submitting must record answer 1013 for
        // question 101, as checked below.
        assertEquals(15, emoticons.getAdapter().getItemCount());
        clickItem(emoticons, 7, 0);
        submit(survey);

        assertEquals("What are you doing right now?", title(survey));
        // On the activity question, only the button inside row 1 is tapped, not the row itself.
        clickItem((RecyclerView) survey.findViewById(R.id.travel_activity_survey_recycler_view), 1, R.id.list_item_activityButton);
        submit(survey);

        assertEquals("Thank you for your response!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The answers come from the first working file whose name ends in _4.json. HAPPY_DATA
        // holds one entry per answered question, in order.
        JSONArray answers = new org.json.JSONObject(new String(Files.readAllBytes(
                workingFiles(mContext, "_4.json").get(0).toPath()))).getJSONArray("HAPPY_DATA");
        assertEquals(2, answers.length());
        assertEquals(101, answers.getJSONObject(0).getInt("QUESTION_ID"));
        assertEquals(1013, answers.getJSONObject(0).getInt("ANSWER_ID"));
        assertEquals(102, answers.getJSONObject(1).getInt("QUESTION_ID"));
        assertEquals(1022, answers.getJSONObject(1).getInt("ANSWER_ID"));
    }

    @Test
    public void aPauseRestartsTheSurveyAtQuestionOneWithoutTheEarlierAnswers() throws Exception {
        // The controller is kept so the same activity instance can be paused and resumed in place.
        ActivityController<HappySurveyActivity> controller = Robolectric.buildActivity(HappySurveyActivity.class).setup();
        HappySurveyActivity survey = controller.get();
        idle();
        clickItem((RecyclerView) survey.findViewById(R.id.happiness_survey_recycler_view), 3, 0);
        submit(survey);
        // Pausing after only the first answer must send the screen back to question one.
        controller.pause().resume();
        idle();
        assertEquals("How are you feeling right now?", title(survey));

        clickItem((RecyclerView) survey.findViewById(R.id.happiness_survey_recycler_view), 7, 0);
        submit(survey);
        clickItem((RecyclerView) survey.findViewById(R.id.travel_activity_survey_recycler_view), 1, R.id.list_item_activityButton);
        submit(survey);
        // After a completed survey, a pause and resume also returns to question one with the
        // emoticon list shown again.
        controller.pause().resume();
        idle();
        assertEquals("How are you feeling right now?", title(survey));
        assertNotNull(survey.findViewById(R.id.happiness_survey_recycler_view));
        // Exactly two answers are still written, so the row-3 answer given before the first pause
        // does not join the completed survey's file.
        assertEquals(2, new org.json.JSONObject(new String(Files.readAllBytes(
                workingFiles(mContext, "_4.json").get(0).toPath()))).getJSONArray("HAPPY_DATA").length());
    }

    @Test
    public void anUnreadableCachedSurveyIsLoadedAgain() {
        // A truncated JSON string stored as the cached questions must not stop the survey from
        // showing its first question.
        SharePreferencesManager.getHappinessSurveyPreferences(mContext).edit().putString("HAPPY_SURVEY_QUESTIONS", "{\"survey\":").commit();
        HappySurveyActivity survey = Robolectric.buildActivity(HappySurveyActivity.class).setup().get();
        idle();
        assertEquals("How are you feeling right now?", title(survey));
    }

    @Test
    public void questionsLoadedWhileTheScreenIsAwayShowWhenItReturns() {
        ActivityController<HappySurveyActivity> controller = Robolectric.buildActivity(HappySurveyActivity.class).create().start().resume();
        // The activity is paused and stopped before idle(), so queued loading finishes while the
        // screen is stopped. After restart, the title must still appear.
        controller.pause().stop();
        idle();
        controller.restart().start().resume();
        idle();
        assertEquals("How are you feeling right now?", title(controller.get()));
    }

    @Test
    public void submittingWithoutAnAnswerAsksForOne() {
        HappySurveyActivity survey = Robolectric.buildActivity(HappySurveyActivity.class).setup().get();
        idle();
        // Submitting with no emoticon tapped shows the happy_error_content dialog and leaves the
        // first question on screen.
        submit(survey);
        assertEquals(mContext.getString(R.string.happy_error_content),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("How are you feeling right now?", title(survey));
    }

    @Test
    public void networkErrorOffersARetryThatLoadsTheSurvey() throws Exception {
        // The stored host is kept so it can be restored later. Pointing at localhost:1 makes the
        // survey load fail and show the happy_error_message dialog.
        String host = SharePreferencesManager.getUserPreferences(mContext).getString("HOST", null);
        UserManagementStore.get(mContext).storeHost("localhost:1");
        HappySurveyActivity survey = Robolectric.buildActivity(HappySurveyActivity.class).setup().get();
        idle();
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mContext.getString(R.string.happy_error_message), shadowOf(retry).getMessage().toString());

        UserManagementStore.get(mContext).storeHost(host);
        // With the host restored, the dialog's positive button must load the survey and show the
        // first question.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("How are you feeling right now?", title(survey));
    }
}
