package edu.mit.smart.fmsurvey.android.surveys;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;

import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.helpers.UtilityMethods;
import edu.mit.smart.fmsurvey.android.surveys.tqs.BeaconNotification;
import edu.mit.smart.fmsurvey.android.surveys.tqs.model.Dependency;
import edu.mit.smart.fmsurvey.android.surveys.tqs.model.TQSAnswerSave;
import edu.mit.smart.fmsurvey.android.surveys.tqs.model.TQSData;
import edu.mit.smart.fmsurvey.android.utilities.UTCTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class parses and compiles the questions and answers of a survey.
 */

public class QuestionBankStore {

    private Context mContext;
    private static QuestionBankStore mStore  = null;

    /**
     * private constructor for initializing the essentials to start the store.
     * @param context
     */
    private QuestionBankStore (Context context){
        // The application context is kept rather than the caller's, so the static singleton never
        // holds on to an Activity.
        this.mContext = context.getApplicationContext();
    }

    /**
     * Created on first call. Later calls ignore the context argument and return the same instance.
     */
    public static QuestionBankStore get(Context context) {
        if (mStore == null) {
            mStore = new QuestionBankStore(context);
        }

        return mStore;
    }

    /**
     * Method for configuring the TQS question label based on the time context with the current time.
     * @param question
     * @param currentNotification the notification that triggered the Survey so that it can access
     *                            the necessary time data.
     * @return
     */
    public String configureTQSQuestionBasedOnTimeContext(Question question, BeaconNotification currentNotification){
        String questionLabel;
        //If there is a valid time from BeaconNotification then we ensure that we create a string from
        // both cases of time context and then replace the bus stop name with the question label using %
        String[] questionLabels = question.getQuestion().split("\\|");
        // A beacon time of -1 means no time is known. The whole text is then used unsplit,
        // including any "|".
        if(currentNotification.getBeaconEventTime() != -1){
            // Uses whole minutes, so 80 minutes 59 seconds still counts as 80 and picks the first
            // label. The second label is used only if it exists.
            if(retrieveQuestionTimeDifferenceInMinutes(currentNotification.getBeaconEventTime()) > 80 && questionLabels.length >= 2){
                //More than 80 minutes ago, thus use comment about waiting long.
                questionLabel = questionLabels[1];
            }else{
                questionLabel = questionLabels[0];
            }
            //FInd and replace the bus stop name with the current bus stop at which the person is standing in the question label.
            questionLabel = questionLabel.replaceAll("\\%", retrieveStopName(currentNotification));
            //$ represents a clock time in text, e.g. 3:45 PM.
            questionLabel = questionLabel.replaceAll("\\$", formatDate(currentNotification.getBeaconEventTime()));
        }else{
            //For example: "NOT SURE ABT BUS STATION". For short labels. ( things like Mobile questions)
            questionLabel = question.getQuestion();
        }
        return questionLabel;
    }

    /**
     * Method for formatting the given time as a clock time (e.g. 3:45 PM).
     * @param beaconEventTime
     * @return formatted string representing the time of day.
     */
    private String formatDate(long beaconEventTime) {
        // Printed in the default time zone and locale. For example, an event at 15:45 local time
        // gives "3:45 PM".
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("h:mm a");
        String formattedTime = dateTimeFormatter.print(new DateTime(beaconEventTime));
        return formattedTime;
    }

    /**
     * Method for fetching the name of the current bus stop in which the user is currently within based
     * on the recent monitored beacons.
     * @param currentNotification
     * @return
     */
    private String retrieveStopName(BeaconNotification currentNotification) {
        String stopName = "";
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(mContext);
        Collection<Region> beaconRegions = beaconManager.getMonitoredRegions();
        for(Region region: beaconRegions){
            // The identifier is built as upper-case UUID, then major, then minor, joined by "-"
            // (e.g. "<UUID>-1-2"). It is compared without case with getIBeaconIdentifier, whose
            // UUID is in lower case.
            String beaconIdentifier = region.getId1().toUuid().toString().toUpperCase()+"-"+region.getId2().toInt()+"-"+region.getId3().toInt();
            if(beaconIdentifier.equalsIgnoreCase(currentNotification.getIBeaconIdentifier())){
                // The region's unique ID serves as the stop name. The first matching region wins.
                stopName = region.getUniqueId();
                break;
            }
        }
        return stopName;
    }

    /**
     * Method for configuring the question label string with the given context of the question
     *              if provided at all based on the time elapsed since the last notification was sent.
     * @param question
     * @param context for accessing the notification last trigger time
     * @return
     */
    public static String configureQuestionLabelBasedOnContext(Question question, Context context){
        String questionLabel;
        //If there is a valid time then we ensure that we create a string from both cases of time context.
        String[] questionLabels = question.getQuestion().split("\\|");
       // -1 means no notification trigger time has been stored, and the first label is used.
       long lastTriggerTime = SharePreferencesManager.getHappinessSurveyPreferences(context).getLong("NOTIFICATION_LAST_TRIGGER_TIME", -1);
        if(lastTriggerTime != -1){
           long timeDifference = retrieveQuestionTimeDifferenceInHours(lastTriggerTime);
            // Whole hours only. Anything under an hour gives 0 and uses the first label, as does
            // text with no "|" part.
            if(timeDifference == 0 || questionLabels.length < 2){
                //no choice but to add the first answer.
                questionLabel = questionLabels[0];
            }else {
                // 1 hour gives "1 hour" and 2 hours 30 minutes gives "2 hours". The result
                // replaces every "$" in the second label.
                String elapsedText = timeDifference+" hour";
                if (timeDifference > 1){
                    elapsedText = timeDifference+" hours";
                }
                //$ represents a time in text. : 2 hours ago.
                questionLabel = questionLabels[1].replaceAll("\\$", elapsedText);
            }
        }else{
            //For example: "Day to Better Your Day." For short labels. ( things like Mobile questions, Daily questions.)
            questionLabel = questionLabels[0];
        }
        return questionLabel;
    }

    /**
     * Method for configuring the time duration between the given time in milliseconds since the epoch
     * and the current time.
     * @param lastQuestion
     * @return
     */
    private static Duration configureDurationOfContextWithCurrentTime(long lastQuestion){
        DateTime durationDateTime = new DateTime(lastQuestion);
        DateTime currentDateTime = new DateTime();
        return new Duration(durationDateTime, currentDateTime);
    }

    /**
     * Method for computing the number of hours between the given time in milliseconds since epoch and
     * the current time.
     * @param lastQuestion
     * @return
     */
    private static long retrieveQuestionTimeDifferenceInHours(long lastQuestion){
        Duration duration = configureDurationOfContextWithCurrentTime(lastQuestion);
        // getStandardHours truncates, so 119 minutes counts as 1 hour.
        return duration.getStandardHours();
    }

    /**
     * Method for computing the number of minutes between the given time in milliseconds since epoch and
     * the current time.
     * @param lastQuestion
     * @return
     */
    private static long retrieveQuestionTimeDifferenceInMinutes(long lastQuestion){
        Duration duration = configureDurationOfContextWithCurrentTime(lastQuestion);
        return duration.getStandardMinutes();
    }

    /**
     * Method to parse the Dict into the question bank.
     * @param responseData
     * @return
     */
    public List<Question> parseQuestionsAndAnswersIntoQuestionBank(JSONObject responseData){
        // Only one section is parsed. A "happiness" survey uses the section whose
        // common_identifier is "mobile-questions"; any other survey uses section 0. No sections,
        // no matching section, or a parse error at this level gives an empty list. Errors inside
        // parseQuestionsArrayIntoQuestionBank give null instead.
        List<Question> questionBank = new ArrayList<>();
        try {
            JSONObject entireSurveyDict = responseData.getJSONObject("survey");
            JSONArray sectionArray = entireSurveyDict.getJSONArray("sections");
            if(sectionArray.length() > 0){
                String surveyCommonID = entireSurveyDict.getString("common_identifier");
                if(surveyCommonID.equals("happiness")){
                    for(int i=0; i < sectionArray.length(); i++){
                        JSONObject sectionDict = sectionArray.getJSONObject(i);
                        String sectionCommonID = sectionDict.getString("common_identifier");
                        //If the user is taking a happiness survey, only questions from the Mobile questions survey is required.
                        if(sectionCommonID.equals("mobile-questions")){
                            //Compile all questions.
                            JSONArray questionsArray = sectionDict.getJSONArray("questions");
                            // The original question count is passed as the upper bound on how many
                            // entries the bank may reach during recursion.
                            return parseQuestionsArrayIntoQuestionBank(questionsArray, questionBank, questionsArray.length());
                        }
                    }
                }else{
                    //else what we need here is the questions from section[0]
                    JSONObject sectionDict = sectionArray.getJSONObject(0);
                    JSONArray questionsArray = sectionDict.getJSONArray("questions");
                    return parseQuestionsArrayIntoQuestionBank(questionsArray, questionBank, questionsArray.length());
                }
            }
        } catch (JSONException e) {
            //Parsing failed; the question bank parsed so far is returned.
        }
        return questionBank;
    }

    /**
     * Method to parse the array list of questions into a list, grouping questions of the same question_group.
     * @param questionsArray
     * @param questionBank
     * @return
     */
    private List<Question> parseQuestionsArrayIntoQuestionBank(JSONArray questionsArray, List<Question> questionBank, int maxCount) {
        // Recursion ends once the array is consumed. If the bank ever exceeds the original
        // question count, it is emptied before being returned.
        if(questionsArray.length() == 0 || questionBank.size() > maxCount){
            if(questionBank.size() > maxCount){
                questionBank.clear();
            }
            return questionBank;
        }
        try {
            JSONObject questionJSONDict = questionsArray.getJSONObject(0);
            Gson gson = new Gson();
            // A grouped item becomes one parent Question built from its "question_group" object.
            // Every item in the array with the same group id, adjacent or not, becomes one of its
            // options. The bank therefore follows the order of each group's first appearance.
            if(questionJSONDict.has("question_group") && !questionJSONDict.isNull("question_group")) {
                //Available only when the question_group is not null.
                JSONObject questionGrp = questionJSONDict.getJSONObject("question_group");
                Question question = gson.fromJson(questionGrp.toString(), Question.class);
                List<Question> questionOptions = new ArrayList<>();
                List<JSONObject> qnsOptionsToRemove = new ArrayList<>();
                //Using the question group ID, fetch all answers.
                for(int i=0; i < questionsArray.length(); i++){
                    JSONObject optionDict = questionsArray.getJSONObject(i);
                    if(optionDict.has("question_group") && !optionDict.isNull("question_group")){
                        JSONObject questionGroup = optionDict.getJSONObject("question_group");
                        int checkID = questionGroup.getInt("id");
                        // Compared against the id Gson read from the group's "id". The first item
                        // always matches its own group, so each pass removes at least one item.
                        if(checkID == question.getQuestionID()){
                            //This is an answer that should be included.
                            Question option = parseQuestionDictIntoQuestionObject(optionDict, gson);
                            questionOptions.add(option);
                            qnsOptionsToRemove.add(optionDict);
                        }
                    }
                }

                question.setQuestionOptions(questionOptions); //Add the fetched options to the questionDict. (And add the questionDict to the questionsBank down there.
                questionBank.add(question); //Add the questionDict into the questionBank
                // removeAll matches by equals, which for JSONObject is identity. This works
                // because the objects being removed were taken from this same array.
                questionsArray = removeItemsInJSONArray(questionsArray, qnsOptionsToRemove);

                //call this method pass the questionsArray;
                questionBank = parseQuestionsArrayIntoQuestionBank(questionsArray, questionBank, maxCount);

            }else {
                //Here it is either independent or lead question for a dependent question
                // (But that dependent question is `question_group = null` and its dependency HAS NOT been met.
                Question question = parseQuestionDictIntoQuestionObject(questionJSONDict, gson);
                questionBank.add(question);

                //remove the JSON object from the array.
                List<JSONObject> qnsOptionsToRemove = new ArrayList<>();
                qnsOptionsToRemove.add(questionJSONDict);
                questionsArray = removeItemsInJSONArray(questionsArray, qnsOptionsToRemove);

                //call this method pass the questionsArray;
                questionBank = parseQuestionsArrayIntoQuestionBank(questionsArray, questionBank, maxCount);
            }
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), e.getMessage());
            // A JSONException at any level makes that level, and so the final result, null.
            questionBank = null;
        }

        return questionBank;
    }

    /**
     * Returns a new array and leaves the input unchanged. On a JSONException, only the items
     * copied so far are kept.
     */
    private JSONArray removeItemsInJSONArray(JSONArray questionsArray, List<JSONObject> qnsOptionsToRemove) {
        List<JSONObject> convertJSONArrayToList = new ArrayList<>();
        JSONArray newArray = new JSONArray();
        try {
            for (int i=0; i < questionsArray.length(); i++) {
                convertJSONArrayToList.add(questionsArray.getJSONObject(i));
            }
            convertJSONArrayToList.removeAll(qnsOptionsToRemove);
            for(JSONObject remaining: convertJSONArrayToList){
                newArray.put(remaining);
            }
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), e.getMessage());
        }
        return newArray;
    }

    /**
     * Method for parsing the question dict into question object.
     * @param qnsDict
     * @return
     */
    private Question parseQuestionDictIntoQuestionObject(JSONObject qnsDict, Gson gson) {
        // Gson fills only the annotated scalar fields here. Dependencies and answers are parsed
        // explicitly below.
        Question question = gson.fromJson(qnsDict.toString(), Question.class);

        try {
            List<Dependency> dependenciesBank = new ArrayList<>();
            //Now check if there are any dependencies for the question and add them to the resulting Dictionary object
            if(qnsDict.has("dependency") && !qnsDict.isNull("dependency")) {
                JSONObject dependencyDict = qnsDict.getJSONObject("dependency");
                //Get the dependency conditions
                JSONArray dependencyArray = dependencyDict.getJSONArray("dependency_conditions");
                //Loop through all conditions.
                for(int z=0; z < dependencyArray.length(); z++){
                    JSONObject dependencyConditionDict = dependencyArray.getJSONObject(z);
                    Dependency dependency = gson.fromJson(dependencyConditionDict.toString(), Dependency.class);
                    dependenciesBank.add(dependency);
                }
                //Add the dependencies to the `dependencies` key.
                question.setDependencies(dependenciesBank);
            }

            // A missing "answers" key throws. It is caught below, and the question is returned
            // without an answer bank being set.
            JSONArray answerArray = qnsDict.getJSONArray("answers");
            List<Answer> answerBank = new ArrayList<>();
            for(int j=0; j < answerArray.length(); j++){
                JSONObject ansDict = answerArray.getJSONObject(j);
                Answer answer = gson.fromJson(ansDict.toString(), Answer.class);
                answerBank.add(answer);
            }
            question.setAnswerBank(answerBank);
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), e.getMessage());
        }
        return question;
    }

    /**
     * Method for compiling the answers correctly for the selected question at the given
     * or multiple at the 'selected positions'.
     * @param selectedPosition The position of the answers in the answerBank which is checked.
     *                         OR -1 for multiple checked questions.
     * @param selectedQn The selected question
     * @return List of answers for the selected question (and answer) compiled in the TQS format [Dict].

     */
    public List<TQSData> compileAnswers(int selectedPosition, Question selectedQn) {
        //Create the answerSelection instances.
        List<TQSAnswerSave> answerSelection = new ArrayList<>();
        // -1 collects every checked answer, which may be none. Any other value takes the answer at
        // that index whether or not it is checked. Either way the result holds exactly one
        // TQSData.
        if (selectedPosition != -1) {
            Answer selectedAnswer = selectedQn.getAnswerBank().get(selectedPosition);
            answerSelection.add(compileAnswer(selectedAnswer));
        }else{
            for(Answer selectedAnswer: selectedQn.getAnswerBank()){
                if(selectedAnswer.isChecked()){
                    answerSelection.add(compileAnswer(selectedAnswer));
                }
            }
        }

        List<TQSData> questionAnswerSelection = new ArrayList<>();
        questionAnswerSelection.add(compileAnswersInTQSFormat(selectedQn, answerSelection));

        return questionAnswerSelection;
    }

    /**
     * Method for compiling a single answer in a dictionary format with the appropriate key for the given answerObject.
     * @param selectedAnswer
     * @return The compiled answer for the selected answer.
     */
    public TQSAnswerSave compileAnswer(Answer selectedAnswer){
        TQSAnswerSave answer = new TQSAnswerSave();
        answer.setID(selectedAnswer.getAnswerID());
        //Add text only if there is a given answer else there should be no text so as not to obstruct the backend processing.
        String answerText = selectedAnswer.getAnswerResponse();
        // A null or empty response leaves the text unset, so no text is sent for that answer.
        if (answerText != null && !answerText.isEmpty()) {
            answer.setText(answerText);
        }

        return answer;
    }

    /**
     * Method for compiling answers for the selectedQuestion in the TQS format [Dict]
     * @param selectedQn
     * @param answerSelection
     * @return
     */
    public TQSData compileAnswersInTQSFormat(Question selectedQn, List<TQSAnswerSave> answerSelection){
        Location recentLocationInTime = UtilityMethods.getRecentLocation(mContext);
        SharedPreferences prefs = SharePreferencesManager.getTQSPreferences(mContext);
        // "," is the placeholder for an unknown location. Known locations are sent as
        // "latitude,longitude", e.g. "1.5,2.25".
        String qLocation = prefs.getString("TQS_RECENT_QUESTION_LOCATION", ",");
        String aLocation = ",";
        if(recentLocationInTime != null){
            aLocation = Double.toString(recentLocationInTime.getLatitude()) + "," +
                    Double.toString(recentLocationInTime.getLongitude());
        }
        // With no stored question time, the question time falls back to the current UTC time,
        // about the same as the answer time.
        long questionTime = prefs.getLong("TQS_RECENT_QUESTION_TIME_IN_UTC", UTCTime.getUTCdatetimeAsLong(System.currentTimeMillis()));
        //The answer time is the current time in UTC.
        long answerTime = UTCTime.getUTCdatetimeAsLong(System.currentTimeMillis());
        String beaconID = prefs.getString("TQS_BEACON_ID", "");
        // The device's time zone ID is sent alongside the UTC times.
        TimeZone tz = TimeZone.getDefault();
        return new TQSData(questionTime, answerTime, selectedQn.getQuestionID(),
                answerSelection, qLocation, aLocation, tz.getID(), beaconID);
    }


    /**
     * Check if at least one of the answers in answerBank is checked.
     * @param answerOptions
     * @return
     */
    public static boolean isAnswerSelected(List<Answer> answerOptions) {
        // An empty list gives false.
        boolean checked = false;
        for(Answer answer: answerOptions){
            if(answer.isChecked()) {
                checked = true;
                //Break out in the first instance an answer is checked.
                break;
            }
        }
        return checked;
    }
}
