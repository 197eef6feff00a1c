/*
 * Tests QuestionBankStore directly against the survey JSON files under stubs/backend/data/surveys.
 * The tests cover parsing into Question lists, grouping and dependency rules, time-based labels
 * for the happiness and at-stop questions, and compiling checked answers into TQSData. setUp gives
 * each test a context from freshApp and the store obtained for that context.
 */
package edu.mit.smart.fmsurvey.android.surveys;

import static org.junit.Assert.*;

import android.content.Context;

import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.TestSupport;
import edu.mit.smart.fmsurvey.android.surveys.tqs.BeaconNotification;
import edu.mit.smart.fmsurvey.android.surveys.tqs.InferenceEngine;
import edu.mit.smart.fmsurvey.android.surveys.tqs.model.TQSData;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules by which survey definitions become question banks, labels and answers. */
@RunWith(RobolectricTestRunner.class)
public class QuestionBankStoreTest {

    private Context mContext;
    private QuestionBankStore mStore;

    @Before
    public void setUp() throws Exception {
        mContext = TestSupport.freshApp();
        mStore = QuestionBankStore.get(mContext);
    }

    private List<Question> parse(String survey) throws Exception {
        // Paths.get resolves against the test run's working directory. If the stub file is not
        // found there, readAllBytes throws NoSuchFileException.
        String json = new String(Files.readAllBytes(Paths.get("stubs/backend/data/surveys", survey + ".json")));
        return mStore.parseQuestionsAndAnswersIntoQuestionBank(new JSONObject(json));
    }

    @Test
    public void happinessUsesOnlyTheMobileQuestions() throws Exception {
        List<Question> bank = parse("happiness");
        // Only two questions come out of the happiness definition. The first, 101, carries five
        // answers, beginning with VeryUnhappy.
        assertEquals(2, bank.size());
        assertEquals(101, bank.get(0).getQuestionID());
        assertEquals(5, bank.get(0).getAnswerBank().size());
        assertEquals("VeryUnhappy", bank.get(0).getAnswerBank().get(0).getCommonIdentifier());
    }

    @Test
    public void groupedQuestionsBecomeOneQuestionWithOptionsAndDependenciesAreKept() throws Exception {
        List<Question> bank = parse("entrance_mbta");
        // Questions sharing a question_group collapse into one entry, so the bank has five
        // entries. Entry 3 holds four options, and the last of them is displayed as slider_toggle.
        assertEquals(5, bank.size());
        Question group = bank.get(3);
        assertEquals(4, group.getQuestionOptions().size());
        assertEquals("slider_toggle", group.getQuestionOptions().get(3).getDisplayType());
        Question walked = bank.get(1);
        assertEquals(1, walked.getDependencies().size());
        assertEquals("==", walked.getDependencies().get(0).getOpFlag());
        assertEquals(11, walked.getDependencies().get(0).getAnswerID());
        // A question without dependencies returns null rather than an empty list, so callers must
        // null-check it.
        assertNull(bank.get(0).getDependencies());
    }

    @Test
    public void brokenDefinitionsGiveAnEmptyBank() throws Exception {
        // Both a survey with no sections and one whose only section has no questions yield an
        // empty list rather than an exception.
        assertTrue(mStore.parseQuestionsAndAnswersIntoQuestionBank(new JSONObject("{\"survey\": {}}")).isEmpty());
        assertTrue(mStore.parseQuestionsAndAnswersIntoQuestionBank(new JSONObject(
                "{\"survey\": {\"common_identifier\": \"happiness\", \"sections\": [{\"common_identifier\": \"other\", \"questions\": []}]}}")).isEmpty());
    }

    @Test
    public void happinessLabelNamesTheHoursSinceTheLastInvitation() throws Exception {
        Question question = parse("happiness").get(0);
        // With no NOTIFICATION_LAST_TRIGGER_TIME stored, the label is the plain question text.
        assertEquals("How are you feeling right now?", QuestionBankStore.configureQuestionLabelBasedOnContext(question, mContext));
        SharePreferencesManager.getHappinessSurveyPreferences(mContext).edit()
                .putLong("NOTIFICATION_LAST_TRIGGER_TIME", System.currentTimeMillis() - 150 * 60 * 1000L).commit();
        assertEquals("How have you been feeling over the last 2 hours?",
                QuestionBankStore.configureQuestionLabelBasedOnContext(question, mContext));
        SharePreferencesManager.getHappinessSurveyPreferences(mContext).edit()
                .putLong("NOTIFICATION_LAST_TRIGGER_TIME", System.currentTimeMillis() - 70 * 60 * 1000L).commit();
        assertEquals("How have you been feeling over the last 1 hour?",
                QuestionBankStore.configureQuestionLabelBasedOnContext(question, mContext));
    }

    @Test
    public void atStopLabelTurnsToTheLongWaitAfterEightyMinutes() throws Exception {
        Question question = parse("on_board_waiting").get(0);
        long now = System.currentTimeMillis();
        // The beacon id x-12025-1 gives an empty place name in both labels, hence the double
        // spaces. One minute ago yields the noticed wording; 81 minutes ago yields the long-wait
        // wording with the earlier time in h:mm a form.
        BeaconNotification recent = new BeaconNotification("x-12025-1", InferenceEngine.MODE.STOP, 0, now - 60000);
        BeaconNotification longAgo = new BeaconNotification("x-12025-1", InferenceEngine.MODE.STOP, 0, now - 81 * 60000);
        String time = new java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault()).format(new java.util.Date(now - 81 * 60000));
        assertTrue(mStore.configureTQSQuestionBasedOnTimeContext(question, recent).startsWith("We noticed you at  at "));
        assertEquals("You have been near  since " + time + ". Are you still waiting for a bus?",
                mStore.configureTQSQuestionBasedOnTimeContext(question, longAgo));
    }

    @Test
    public void compiledAnswersHoldTheCheckedAnswersAndTheirTexts() throws Exception {
        Question question = parse("entrance_mbta").get(0);
        // Answers at index 1 and index 5 are checked, and index 5 also carries free text.
        question.getAnswerBank().get(1).setChecked(true);
        question.getAnswerBank().get(5).setChecked(true);
        question.getAnswerBank().get(5).setAnswerResponse("scooter");

        // With -1, the result is one TQSData for question 1 listing both checked answers, the
        // second being id 16. With 2, the first selected id is 13 and the location string is just
        // a comma.
        List<TQSData> all = mStore.compileAnswers(-1, question);
        assertEquals(1, all.size());
        assertEquals(1, all.get(0).getQuestionID());
        assertEquals(2, all.get(0).getSelectedAnswers().size());
        assertEquals(16, all.get(0).getSelectedAnswers().get(1).getID());

        List<TQSData> one = mStore.compileAnswers(2, question);
        assertEquals(13, one.get(0).getSelectedAnswers().get(0).getID());
        assertEquals(",", one.get(0).getALocation());
    }
}
