package edu.mit.smart.fmsurvey.android.surveys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.network.URL;

import java.io.IOException;
import java.util.List;

/**
 * Base of the survey screens: the question bank being walked, the fragment of the current question
 * in the layout's fragment_container, and loading a survey's questions from the server.
 */
public abstract class MainSurveyActivity extends AppCompatActivity {

    private static final String SURVEYS_URL_SEGMENT = "/api/surveys/";

    protected List<Question> mQuestionBank;
    protected int mCurrentQuestionIndex;
    protected Gson mGson;
    protected ProgressDialog mProgressDialog;

    /**
     * Loads the survey again; with refreshUI the first question is shown once it is loaded.
     */
    public abstract void reloadQuestions(String commonIdentifier, boolean refreshUI);

    protected void performFragmentTransition(Fragment fragment) {
        // Questions can finish loading after the screen is left and its state saved; the question
        // is shown when it returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    protected void removeExistingFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Fetches the survey's JSON from the server with the user's credentials. Blocks, so it runs
     * off the main thread.
     */
    protected String loadSurveyQuestions(String commonIdentifier) throws IOException {
        SharedPreferences userPrefs = SharePreferencesManager.getUserPreferences(this);
        HttpUrl url = HttpUrl.parse(FileManagementStore.get(this).getHostURL() + SURVEYS_URL_SEGMENT + commonIdentifier);
        if (url == null) {
            throw new IOException("No server to load the survey from");
        }
        url = url.newBuilder()
                .addQueryParameter("id", String.valueOf(userPrefs.getInt("USER_ID", -1)))
                .addQueryParameter("token", userPrefs.getString("USER_TOKEN", ""))
                .build();
        Response response = URL.DEFAULT_CLIENT.newCall(new Request.Builder().url(url).get().build()).execute();
        if (!response.isSuccessful()) {
            throw new IOException("Unexpected code " + response);
        }
        return response.body().string();
    }

    /**
     * Tells the user the survey could not be loaded and offers to try again or to close it.
     */
    protected void retryAlert(String message, final String commonIdentifier) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.survey_error_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reloadQuestions(commonIdentifier, true);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
