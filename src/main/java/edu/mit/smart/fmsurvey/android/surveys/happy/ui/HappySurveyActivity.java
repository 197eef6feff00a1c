/*
 * Runs a happiness survey screen that restarts on every resume. It loads the question bank either
 * from cached JSON in the happiness preferences or with a background task, then shows the first
 * question in a HappySurveyFragment and any later ones in an ActivitySurveyFragment. Each
 * submitted answer becomes a HappyData record holding question and answer times, both locations
 * and the time zone. After the last question the records are wrapped in a JSON envelope and handed
 * to PersistJSONDataTask, and an alert closes the activity. The question bank, current index, Gson
 * instance and progress dialog are inherited fields that the activity, its callbacks and the
 * loading task all read and replace.
 */
package edu.mit.smart.fmsurvey.android.surveys.happy.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.helpers.UtilityMethods;
import edu.mit.smart.fmsurvey.android.surveys.Answer;
import edu.mit.smart.fmsurvey.android.surveys.MainSurveyActivity;
import edu.mit.smart.fmsurvey.android.surveys.Question;
import edu.mit.smart.fmsurvey.android.surveys.QuestionBankStore;
import edu.mit.smart.fmsurvey.android.surveys.happy.model.HappyData;
import edu.mit.smart.fmsurvey.android.utilities.PersistJSONDataTask;
import edu.mit.smart.fmsurvey.android.utilities.UTCTime;
import edu.mit.smart.fmsurvey.android.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class HappySurveyActivity extends MainSurveyActivity implements HappySurveyFragment.Callbacks, ActivitySurveyFragment.Callbacks {
    private SharedPreferences mHappyPrefs;
    /**
     * Holds one record per answered question, in answer order; it is cleared on each resume and
     * after a successful save.
     */
    public List<HappyData> mQuestionAnswerSelection;
    public TextView mQuestionTextView;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.happiness_survey_mainview );
        mHappyPrefs = SharePreferencesManager.getHappinessSurveyPreferences( this );
        mQuestionTextView = (TextView) findViewById( R.id.happyQuestionTitle );
        mQuestionBank = new ArrayList<>();
        mQuestionAnswerSelection = new ArrayList<>();
        GsonBuilder builder = new GsonBuilder();
        mGson = builder.create();
        // The custom title view installed here also holds the actionBarRightBtn that
        // HappySurveyFragment uses as its Submit button, so this must run before any fragment is
        // shown.
        configureActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume discards partial answers and starts again from the first question.
        resetAndCommenceSurveyIfApplicable();
    }

    @Override
    public void onAnswerSubmit( Answer answer ) {
        // Must run before the increment, because compileAnswer reads the question at the current
        // index to get its ID.
        compileAnswer( answer );
        mCurrentQuestionIndex++;
        // With three questions, answering index 2 moves the index to 3, which fails this test and
        // finishes the survey.
        if ( mCurrentQuestionIndex < mQuestionBank.size() ) {
            Question question = mQuestionBank.get( mCurrentQuestionIndex );
            mQuestionTextView.setText( QuestionBankStore.configureQuestionLabelBasedOnContext( question, this ) );
            performFragmentTransition( ActivitySurveyFragment.newInstance( question ) );
        }
        else {
            String jsonString = getJsonDataString( mQuestionAnswerSelection );
            boolean validJSON = FileManagementStore.isJSONValid( jsonString );
            if ( !validJSON ) {
                FileManagementStore.get( this ).logFileInput( "HappySurveyActivity, invalid JSON " + jsonString );
            }
            // Saving happens only for valid JSON, but the thank-you alert below is shown either
            // way.
            if ( jsonString != null && validJSON ) {
                // The task receives the JSON as the first element and, as the second, a file name
                // made from the current time formatted by format_fileName plus the suffix "_4".
                String[] tempJsonStringArray = { jsonString, SharePreferencesManager.format_fileName.format( System.currentTimeMillis() ) + "_4" };
                new PersistJSONDataTask( this ).execute( tempJsonStringArray );
                // Clearing the question bank as well means a later resume finds nothing in memory
                // and reloads the questions.
                resetData();
            }
            acknowledgementAlert( "Thank you for your response!" );
        }
    }

    private void resetData() {
        mQuestionAnswerSelection.clear();
        mQuestionBank.clear();
    }

    /**
     * Builds the record for the question at the current index.
     */
    private void compileAnswer( Answer answer ) {
        Question currentQuestion = mQuestionBank.get( mCurrentQuestionIndex );
        Location recentLocation = UtilityMethods.getRecentLocation( this );
        // Question time and location come from values stored under the RECENT_QUESTION_* keys;
        // with no location, "," stands for an empty latitude and longitude pair.
        String qnLocation = mHappyPrefs.getString( "RECENT_QUESTION_LOCATION", "," );
        String anLocation = ",";
        if ( recentLocation != null ) {
            // Produces "lat,lng", for example "1.3,103.8"; with no recent fix the answer location
            // stays ",".
            anLocation = Double.toString( recentLocation.getLatitude() ) + "," + Double.toString( recentLocation.getLongitude() );
        }
        // If no question time was stored, the answer time (now, in UTC) is used for it too.
        long questionTime = mHappyPrefs.getLong( "RECENT_QUESTION_TIME_IN_UTC", UTCTime.getUTCdatetimeAsLong( System.currentTimeMillis() ) );
        long answerTime = UTCTime.getUTCdatetimeAsLong( System.currentTimeMillis() );
        TimeZone tz = TimeZone.getDefault();
        HappyData happyData = new HappyData( questionTime, answerTime, currentQuestion.getQuestionID(), answer.getAnswerID(), qnLocation, anLocation, tz.getID() );
        mQuestionAnswerSelection.add( happyData );
    }

    private String getJsonDataString( List<HappyData> questionAnswerList ) {
        // onAnswerSubmit always adds a record before calling this, so the loop runs at least once
        // and these sentinels are always replaced. For answer times 1000 and 1500, START_TIME
        // becomes "1000" and END_TIME "1500".
        long startTime = Long.MAX_VALUE;
        long endTime = Long.MIN_VALUE;
        for ( HappyData d : questionAnswerList ) {
            startTime = Math.min( startTime, d.getAnswerTime() );
            endTime = Math.max( endTime, d.getAnswerTime() );
        }
        JsonArray dummyArray = new JsonArray();
        JsonElement happyListElement = mGson.toJsonTree( questionAnswerList, new TypeToken<List<HappyData>>() {}.getType() );
        JsonArray happyDataJson = dummyArray;
        // If the list does not serialize to an array, the empty array goes under HAPPY_DATA
        // instead.
        if ( happyListElement.isJsonArray() ) {
            happyDataJson = happyListElement.getAsJsonArray();
        }
        JsonObject jsonObject = new JsonObject();
        // The answers go under HAPPY_DATA; the sensor sections are written as empty arrays.
        jsonObject.add( "HAPPY_DATA", happyDataJson );
        jsonObject.add( "ACCE_DATA", dummyArray );
        jsonObject.addProperty( "APP_VERSION", Utils.getVersionName( this ) );
        jsonObject.add( "BATT_DATA", dummyArray );
        jsonObject.add( "CELL_CDMA_DATA", dummyArray );
        jsonObject.add( "CELL_GSM_DATA", dummyArray );
        jsonObject.add( "WIFI_DATA", dummyArray );
        jsonObject.add( "GPS_DATA", dummyArray );
        // Both times are written as strings, not JSON numbers.
        jsonObject.addProperty( "END_TIME", Long.toString( endTime ) );
        jsonObject.addProperty( "START_TIME", Long.toString( startTime ) );
        return mGson.toJson( jsonObject );
    }

    private void configureActionBar() {
        View titleView = getLayoutInflater().inflate( R.layout.title_bar, null );
        TextView title = (TextView) titleView.findViewById( R.id.actionBarTitle );
        Typeface font = Typeface.createFromAsset( getAssets(), "fonts/VanCondensedRegular.otf" );
        title.setText( R.string.happy_screen_title );
        title.setTypeface( font );
        ActionBar.LayoutParams params = new ActionBar.LayoutParams( ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER );
        getSupportActionBar().setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
        getSupportActionBar().setCustomView( titleView, params );
    }

    /**
     * A JSONException from parsing the cached questions is swallowed; in that case neither a
     * question nor a reload is started on this resume.
     */
    private void resetAndCommenceSurveyIfApplicable() {
        // Clear any fragment and answers from an earlier resume before showing the first question again.
        removeExistingFragment();
        mCurrentQuestionIndex = 0;
        mQuestionAnswerSelection.clear();
        try {
            retrieveSurveyQuestionsUsingCommonIdentifiers();
        }
        catch ( JSONException jsonException ) {
        }
    }

    private void retrieveSurveyQuestionsUsingCommonIdentifiers() throws JSONException {
        String commonIdentifier = "happiness";
        String surveyJSON = SharePreferencesManager.getHappinessSurveyPreferences( this ).getString( "HAPPY_SURVEY_QUESTIONS", null );
        // Cached questions are shown at once, then refreshed in the background without a dialog.
        // With no cache, or one that is not JSON, loading shows a progress dialog and the first
        // question appears only when the load finishes.
        if ( surveyJSON != null && FileManagementStore.isJSONValid( surveyJSON ) ) {
            mQuestionBank = QuestionBankStore.get( this ).parseQuestionsAndAnswersIntoQuestionBank( new JSONObject( surveyJSON ) );
            Question question = mQuestionBank.get( mCurrentQuestionIndex );
            mQuestionTextView.setText( QuestionBankStore.configureQuestionLabelBasedOnContext( question, this ) );
            performFragmentTransition( HappySurveyFragment.newInstance( question ) );
            // With refreshUI false, the background load only replaces mQuestionBank and the cache;
            // the question already on screen stays.
            reloadQuestions( commonIdentifier, false );
        }
        else {
            // No usable cache: the task shows a progress dialog and displays the first question
            // when loading completes.
            reloadQuestions( commonIdentifier, true );
        }
    }

    @Override
    public void reloadQuestions( String commonIdentifier, boolean refreshUI ) {
        new LoadingQuestionsTask( this, commonIdentifier, refreshUI ).execute();
    }

    /**
     * The alert can't be cancelled; its only button finishes the activity.
     */
    private void acknowledgementAlert( String message ) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
        alertDialogBuilder.setTitle( R.string.happy_screen_title );

        alertDialogBuilder.setMessage( message ).setCancelable( false )
                .setPositiveButton( "Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        finish();
                    }
                } );
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Fetches the survey JSON off the main thread, parses it into mQuestionBank and caches the raw
     * JSON for the next start.
     */
    public class LoadingQuestionsTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        String mSurveyIdentifier;
        boolean mRefreshUI;

        public LoadingQuestionsTask( Context context, String surveyIdentifier, boolean refreshUI ) {
            mContext = context;
            mSurveyIdentifier = surveyIdentifier;
            mRefreshUI = refreshUI;
        }

        @Override
        protected void onPreExecute() {
            if ( mRefreshUI ) {
                // The dialog is created only when mRefreshUI is set, and onPostExecute dismisses
                // it only under the same flag.
                mProgressDialog = new ProgressDialog( mContext );
                mProgressDialog.setMessage( getString( R.string.screen_loading_questions ) );
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground( Void... params ) {
            try {
                String surveyJSON = loadSurveyQuestions( mSurveyIdentifier );
                mQuestionBank = QuestionBankStore.get( HappySurveyActivity.this ).parseQuestionsAndAnswersIntoQuestionBank( new JSONObject( surveyJSON ) );
                //Store survey questions in case offline access is required.
                mHappyPrefs.edit().putString( "HAPPY_SURVEY_QUESTIONS", surveyJSON ).apply();
            }
            catch ( IOException | JSONException e ) {
            }
            return null;
        }

        @Override
        protected void onPostExecute( Void param ) {
            if ( mRefreshUI ) {
                mProgressDialog.dismiss();
                // An empty or missing bank after a visible load leads to a retry prompt instead of
                // a question.
                if ( mQuestionBank == null || mQuestionBank.size() == 0 ) {
                    retryAlert( getString( R.string.happy_error_message ), mSurveyIdentifier );
                    return;
                }
                // The index is 0 here because the resume that started this load reset it.
                Question question = mQuestionBank.get( mCurrentQuestionIndex );
                mQuestionTextView.setText( QuestionBankStore.configureQuestionLabelBasedOnContext( question, HappySurveyActivity.this ) );
                performFragmentTransition( HappySurveyFragment.newInstance( question ) );
            }
        }
    }
}
