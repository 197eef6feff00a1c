/*
 * Runs the transit quality survey for one pending beacon notification at a time. It picks the
 * first notification in the inference engine's survey bank that is unanswered and has a fire date,
 * maps its mode to a question-set identifier and a title, and loads that set from the preferences
 * cache or in a background task. Each question fragment returns its answers through its Callbacks.
 * They are appended to mQuestionAnswerSelection and passed to processQuestionAndPresentView, which
 * moves mCurrentQuestionIndex forward. When the survey ends, the answers are written to a JSON
 * file, and the alert's Exit button settles the notification and restarts with the next one.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.surveys.Answer;
import edu.mit.smart.fmsurvey.android.surveys.MainSurveyActivity;
import edu.mit.smart.fmsurvey.android.surveys.Question;
import edu.mit.smart.fmsurvey.android.surveys.QuestionBankStore;
import edu.mit.smart.fmsurvey.android.surveys.tqs.BeaconNotification;
import edu.mit.smart.fmsurvey.android.surveys.tqs.InferenceEngine;
import edu.mit.smart.fmsurvey.android.surveys.tqs.model.Dependency;
import edu.mit.smart.fmsurvey.android.surveys.tqs.model.TQSAnswerSave;
import edu.mit.smart.fmsurvey.android.surveys.tqs.model.TQSData;
import edu.mit.smart.fmsurvey.android.utilities.PersistJSONDataTask;
import edu.mit.smart.fmsurvey.android.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TQSSurveyActivity extends MainSurveyActivity implements
		TQSGridViewQuestionFragment.Callbacks,
		TQSToggleViewQuestionFragment.Callbacks,
		TQSSliderQuestionFragment.Callbacks, TQSTextQuestionFragment.Callbacks,
		TQSFeedbackQuestionFragment.Callbacks {

	/**
	 * Holds the answers from every question shown so far in the current survey, in the order they
	 * were given; it is serialized as TQS_DATA when the survey ends.
	 */
	public List<TQSData> mQuestionAnswerSelection;
	private Gson mGson;
	public TextView mQuestionTextView;
	private TextView mTitleView;
	private SharedPreferences mTQSPrefs;
	/**
	 * The notification being surveyed; it is set by retrieveSurveyQuestionsUsingCommonIdentifier
	 * and then read by the prompt recording, the context question text and the Exit handler.
	 */
	private BeaconNotification mCurrentNotification;
	/**
	 * When this is set, a question marked context_ibeacon is skipped as it is left; resetSurvey
	 * clears it.
	 */
	private boolean mIBeaconSurveyAnswered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		clearRemainingMBTANotifications();
		setContentView(R.layout.tqs_survey_mainview);
		mTQSPrefs = SharePreferencesManager.getTQSPreferences(this);
		mQuestionBank = new ArrayList<Question>();
		GsonBuilder builder = new GsonBuilder();
		mGson = builder.create();
		mQuestionTextView = (TextView) findViewById(R.id.tqsQuestionTitle);
		// Must run before the survey starts, because retrieveSurveyQuestionsUsingCommonIdentifier
		// writes the title into mTitleView.
		configureActionBar();
		resetAndCommenceSurveyIfApplicable();
	}

	private void configureActionBar() {
		View titleView = getLayoutInflater().inflate(R.layout.title_bar, null);
		mTitleView = (TextView) titleView.findViewById(R.id.actionBarTitle);
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/VanCondensedRegular.otf");
		mTitleView.setTypeface(font);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(titleView, params);
	}

	private void clearRemainingMBTANotifications() {
		NotificationManagerCompat mgr = NotificationManagerCompat.from(this);
		mgr.cancel(InferenceEngine.NOTIFICATION_ID_ENTRY);
		mgr.cancel(InferenceEngine.NOTIFICATION_ID_ON_BUS);
		mgr.cancel(InferenceEngine.NOTIFICATION_ID_ALIGHT);
		mgr.cancel(InferenceEngine.NOTIFICATION_ID_ON_BUS_WAITING);
	}

	private void resetSurvey() {
		mQuestionBank = null;
		mQuestionAnswerSelection = null;
		mCurrentQuestionIndex = 0;
		mIBeaconSurveyAnswered = false;
		mCurrentNotification = null;
	}

	/**
	 * A JSONException from parsing the cached questions is dropped, so the screen simply stays
	 * without a question fragment.
	 */
	private void resetAndCommenceSurveyIfApplicable() {
		resetSurvey();
		removeExistingFragment();
		try {
			retrieveSurveyQuestionsUsingCommonIdentifier();
		} catch (JSONException e) {
		}
	}

	@Override
	public void reloadQuestions(String commonIdentifier, boolean refreshUI) {
		new LoadingQuestionsTask(this, commonIdentifier, refreshUI).execute();
	}

	/**
	 * A notification qualifies only if its beacon survey is not yet answered and its fire date is
	 * not the -1 marker.
	 */
	public static boolean checkBeaconNotificationFitForDisplay(
			BeaconNotification beaconNotification) {
		return !beaconNotification.isIBeaconEventSurveyAnswered()
				&& beaconNotification.getFireDate() != -1;
	}

	private void retrieveSurveyQuestionsUsingCommonIdentifier()
			throws JSONException {
		// Takes the first qualifying notification in bank order; if none qualifies,
		// mCurrentNotification stays null from resetSurvey and the activity finishes.
		synchronized (this) {
			for (BeaconNotification beaconNotification : InferenceEngine.get(
					getApplicationContext()).retrieveSurveyBank()) {
				if (checkBeaconNotificationFitForDisplay(beaconNotification)) {
					mCurrentNotification = beaconNotification;
					break;
				}
			}
		}
		if (mCurrentNotification == null) {
			finish();
		} else {
			String commonIdentifier;
			switch (mCurrentNotification.getMode()) {
			case STOP:
				commonIdentifier = "on_board_waiting";
				mTitleView.setText("At Stop");
				break;
			case BUS:
				commonIdentifier = "on_board_real_time";
				mTitleView.setText("On Board");
				break;
			case ALIGHT:
				commonIdentifier = "end_of_trip";
				mTitleView.setText("End of trip");
				break;
			default:
				commonIdentifier = "entrance_mbta";
				mTitleView.setText("Entrance");
				break;
			}
			String surveyJSON = mTQSPrefs.getString(commonIdentifier, null);
			// Cached questions are shown at once, then refreshed in the background without
			// touching the UI. Without a cache, or with one that is not JSON, the task shows a
			// progress dialog and builds the bank itself.
			if (surveyJSON != null && FileManagementStore.isJSONValid(surveyJSON)) {
				mQuestionBank = QuestionBankStore.get(this)
						.parseQuestionsAndAnswersIntoQuestionBank(
								new JSONObject(surveyJSON));
				mQuestionAnswerSelection = new ArrayList<TQSData>();
				processQuestionAndPresentView(true, null);
				reloadQuestions(commonIdentifier, false);
			} else {
				reloadQuestions(commonIdentifier, true);
			}
		}
	}
	/**
	 * Looks at the question after the current one. It counts as feedback only if its first answer
	 * has the response class "string"; an empty answer bank or a null class means there is no
	 * feedback.
	 */
	private boolean terminateQuestionHasNoFeedback() {
		Question feedbackQn = mQuestionBank.get(mCurrentQuestionIndex + 1);
		return (feedbackQn.getAnswerBank().size() == 0
				|| feedbackQn.getAnswerBank().get(0).getResponseClass() == null || !feedbackQn
				.getAnswerBank().get(0).getResponseClass().equals("string"));
	}

	/**
	 * Zeroes the notification's beacon event time and saves the answers collected so far, then
	 * waits for Exit on the alert.
	 */
	private void abortSurvey() {
		acknowledgementAlert("Thanks for answering! That's all we need today.");
		mCurrentNotification.setBeaconEventTime(0);
		createJSONFileForTQSDATA();
	}

	/**
	 * With firstQn the question at the current index is shown as is. Otherwise the index moves
	 * past the question just answered, skipping extra questions by the rules below, before the
	 * next one is shown.
	 */
	private void processQuestionAndPresentView(boolean firstQn,
			List<TQSData> answers) {
		Question currentQn = mQuestionBank.get(mCurrentQuestionIndex);
		// currentQn is the question just answered and stays so; the context_ibeacon check further
		// down also tests this question, not the next one.
		if (!firstQn) {
			if (currentQn.getCustomClass() != null
					&& currentQn.getCustomClass().equals("context_terminate")) {
				if (checkIfSelectedAnswerIsTerminate(currentQn, answers)) {
					if (terminateQuestionHasNoFeedback()) {
						abortSurvey();
						return;
					}
					Question feedbackQn = mQuestionBank
							.get(mCurrentQuestionIndex + 1);
					mQuestionTextView.setText(feedbackQn.getQuestion());
					configureSubmitButton(true);
					presentFeedbackSurvey(feedbackQn);
					return;
				} else {
					// A context_terminate question is followed by its feedback question. A
					// non-terminate answer skips that one too, together with the increment below:
					// at index 2 the index goes to 4, past the feedback at 3.
					mCurrentQuestionIndex++;
				}

			}
			mCurrentQuestionIndex++;
			if (!checkIfCurrentQuestionIndexExceedBank()) {
				Question question = mQuestionBank.get(mCurrentQuestionIndex);
				boolean inDependencies = checkIfSelectedAnswerIsInQuestionDependency(
						question, answers);
				// If the last dependency uses "!=", the match is inverted, so the question is
				// shown only when none of the dependency answers were chosen.
				if (checkExcludeScenarioInQuestionDependency(question)) {
					if (!inDependencies) {
						inDependencies = true;
					} else {
						inDependencies = false;
					}
				}
				// Skips at most one gated question; the question after it is not checked against
				// its own dependencies.
				if (question.getDependencies() != null && !inDependencies) {
					mCurrentQuestionIndex++;
				}
			}
		}
		if (currentQn.getCustomClass() != null
				&& currentQn.getCustomClass().equals("context_ibeacon")
				&& mIBeaconSurveyAnswered) {
			mCurrentQuestionIndex++;
		}
		// Also reached on the first question when it is the only one, because the context_ibeacon
		// skip can move the index from 0 to 1.
		if (checkIfCurrentQuestionIndexExceedBank()) {
			acknowledgementAlert("Thanks for answering! That's all we need today.");
			createJSONFileForTQSDATA();

		} else {
			configureSubmitButton(false);
			Question currentQuestionInBank = mQuestionBank
					.get(mCurrentQuestionIndex);
			String customClass = currentQuestionInBank.getCustomClass();
			InferenceEngine.get(TQSSurveyActivity.this)
					.recordMBTASurveyQuestionPromptLocationAndTime(
							mCurrentNotification);
			if (customClass != null && customClass.contains("context")) {
				mQuestionTextView.setText(QuestionBankStore.get(this)
						.configureTQSQuestionBasedOnTimeContext(
								currentQuestionInBank, mCurrentNotification));
			} else {
				mQuestionTextView.setText(currentQuestionInBank.getQuestion());
			}
			// Grid is tested first, so a grid question with options still gets the grid view. A
			// question with options or a "slider" display type gets the slider before the
			// text_input class is checked. Toggle is the fallback.
			if (customClass != null && customClass.contains("grid")) {
				presentGridSurvey(currentQuestionInBank);
			} else if ((currentQuestionInBank.getQuestionOptions() != null && currentQuestionInBank
					.getQuestionOptions().size() > 0)
					||
					(currentQuestionInBank.getDisplayType()
							.equals("slider"))) {
				presentSliderQuestionSurvey(currentQuestionInBank);
			} else if (customClass != null && customClass.equals("text_input")) {
				presentTextInputSurvey(currentQuestionInBank);
			} else {
				presentToggleChoiceSurvey(currentQuestionInBank);
			}
		}
	}

	/**
	 * Shows "Submit" on the last question or on feedback, and "Next" otherwise; for a bank of 5,
	 * index 4 gives Submit.
	 */
	private void configureSubmitButton(boolean feedback) {
		Button submitBtn = (Button) getSupportActionBar().getCustomView()
				.findViewById(R.id.actionBarRightBtn);
		if (mQuestionBank.size() - 1 != mCurrentQuestionIndex && !feedback) {
			submitBtn.setText("Next");
		} else {
			submitBtn.setText("Submit");
		}
	}

	/**
	 * An entrance survey also sets the ENTRANCE_ANSWERED flag. The notification is then dropped
	 * from the shared bank, and the bank is persisted so the removal lasts.
	 */
	private void removeCurrentNotificationFromSurveyBank() {
		if (mCurrentNotification.getMode() == InferenceEngine.MODE.ENTRANCE) {
			SharePreferencesManager.getTQSPreferences(this).edit()
					.putBoolean("ENTRANCE_ANSWERED", true).commit();
		}
		InferenceEngine.get(this)
				.retrieveSurveyBank().remove(mCurrentNotification);
		InferenceEngine.get(this)
				.persistSurveyBank();
	}

	/**
	 * The dialog cannot be cancelled, so Exit is the only way on, and the notification is always
	 * settled before the next survey starts.
	 */
	private void acknowledgementAlert(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Transport Quality Survey");
		alertDialogBuilder
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Exit",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// A beacon event notification stays in the bank but is marked
								// answered, so the fit-for-display check skips it from now on; any
								// other kind is removed.
								if (InferenceEngine.get(
										TQSSurveyActivity.this)
										.checkIBeaconEventNotification(
												mCurrentNotification)) {
									mIBeaconSurveyAnswered = true;
									mCurrentNotification
											.setIBeaconEventSurveyAnswered(true);
									InferenceEngine.get(
											TQSSurveyActivity.this)
											.persistSurveyBank();
								} else {
									removeCurrentNotificationFromSurveyBank();
								}
								// Starts again with the next qualifying notification, or finishes
								// the activity if none is left.
								resetAndCommenceSurveyIfApplicable();
							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void presentFeedbackSurvey(Question question) {
		performFragmentTransition(TQSFeedbackQuestionFragment
				.newInstance(question));
	}

	private void presentTextInputSurvey(Question question) {
		performFragmentTransition(TQSTextQuestionFragment.newInstance(question));
	}

	private void presentGridSurvey(Question question) {
		performFragmentTransition(TQSGridViewQuestionFragment
				.newInstance(question));
	}

	private void presentToggleChoiceSurvey(Question question) {
		performFragmentTransition(TQSToggleViewQuestionFragment
				.newInstance(question));
	}

	private void presentSliderQuestionSurvey(Question question) {
		performFragmentTransition(TQSSliderQuestionFragment
				.newInstance(question));
	}

	@Override
	public void finishFeedback(List<TQSData> questionAnswerSelection) {
		if (questionAnswerSelection != null) {
			mQuestionAnswerSelection.addAll(questionAnswerSelection);
		}
		abortSurvey();
	}

	@Override
	public void finishSurveyQuestions(List<TQSData> questionAnswerSelection) {
		if (questionAnswerSelection != null) {
			mQuestionAnswerSelection.addAll(questionAnswerSelection);
			processQuestionAndPresentView(false, questionAnswerSelection);
		}

	}

	/**
	 * The result comes from the last dependency alone, because each pass overwrites the flag: [==,
	 * !=] gives true, [!=, ==] gives false.
	 */
	private boolean checkExcludeScenarioInQuestionDependency(Question question) {
		boolean excludeFlag = false;
		if (question.getDependencies() != null) {
			for (Dependency dependency : question.getDependencies()) {
				if (dependency.getOpFlag().equals("!=")) {
					excludeFlag = true;
				} else {
					excludeFlag = false;
				}
			}
		}
		return excludeFlag;
	}

	/**
	 * True if any selected answer ID in any returned TQSData equals any dependency's answer ID;
	 * the break leaves only the innermost loop.
	 */
	private boolean checkIfSelectedAnswerIsInQuestionDependency(
			Question question, List<TQSData> answers) {
		boolean inDependencies = false;
		if (question.getDependencies() != null) {
			for (Dependency dependency : question.getDependencies()) {
				for (TQSData tqs_data : answers) {
					List<TQSAnswerSave> ansArray = tqs_data
							.getSelectedAnswers();
					for (TQSAnswerSave answerSave : ansArray) {
						int ansID = answerSave.getID();
						if (dependency.getAnswerID() == ansID) {
							inDependencies = true;
							break;
						}
					}
				}
			}
		}
		return inDependencies;
	}

	/**
	 * Passes the JSON text and a file name to PersistJSONDataTask. The name is the current time in
	 * the shared format followed by "_5".
	 */
	private void createJSONFileForTQSDATA() {
		String jsonString = getJsonDataString(mQuestionAnswerSelection);
		String[] tempArr = {
				jsonString,
				SharePreferencesManager.format_fileName
						.format(System.currentTimeMillis())
						+ "_" + 5 };
		PersistJSONDataTask task = new PersistJSONDataTask(
				getApplicationContext());
		task.execute(tempArr);
	}

	/**
	 * Wraps the survey answers in the same top-level layout as the other data files. The sensor
	 * sections all share one empty array, and the start and end times are both read at the moment
	 * of serialization.
	 */
	private String getJsonDataString(List<TQSData> questionAnswerSelection) {
		JsonArray dummyArray = new JsonArray();
		JsonElement tqsListElement = mGson.toJsonTree(
				questionAnswerSelection, new TypeToken<List<TQSData>>() {
				}.getType());
		// If the list is null, Gson gives a JsonNull rather than an array, so TQS_DATA falls back
		// to the empty array.
		JsonArray tqsDataJson = dummyArray;
		if (tqsListElement.isJsonArray()) {
			tqsDataJson = tqsListElement.getAsJsonArray();
		}
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("ACCE_DATA", dummyArray);
		jsonObject.addProperty("APP_VERSION", Utils.getVersionName(this));
		jsonObject.add("BATT_DATA", dummyArray);
		jsonObject.add("CELL_CDMA_DATA", dummyArray);
		jsonObject.add("CELL_GSM_DATA", dummyArray);
		jsonObject.add("WIFI_DATA", dummyArray);
		jsonObject.add("GPS_DATA", dummyArray);
		jsonObject.add("TQS_DATA", tqsDataJson);
		jsonObject.addProperty("END_TIME",
				Long.toString(System.currentTimeMillis()));
		jsonObject.addProperty("START_TIME",
				Long.toString(System.currentTimeMillis()));
		return mGson.toJson(jsonObject);
	}

	/**
	 * Checks only the first selected answer of the first TQSData; it is a terminate answer if its
	 * ID matches an answer in the bank whose custom class is "terminate".
	 */
	private boolean checkIfSelectedAnswerIsTerminate(Question question,
			List<TQSData> answers) {
		boolean terminate = false;
		TQSData ansDict = answers.get(0);
		List<TQSAnswerSave> ansList = ansDict.getSelectedAnswers();
		TQSAnswerSave answerSave = ansList.get(0);
		for (Answer answer : question.getAnswerBank()) {
			if (answer.getAnswerID() == answerSave.getID()
					&& answer.getCustomClass() != null
					&& answer.getCustomClass().equals("terminate")) {
				terminate = true;
				break;
			}
		}
		return terminate;
	}

	/**
	 * The bank is finished once the index is a nonzero multiple of its size: for a size of 5,
	 * index 5 gives 5 % 5 == 0, which is true, and index 0 is excluded by the first test.
	 */
	private boolean checkIfCurrentQuestionIndexExceedBank() {
		return mCurrentQuestionIndex != 0
				&& mCurrentQuestionIndex % mQuestionBank.size() == 0;
	}

	/**
	 * Fetches the question set for one identifier and always refreshes its cached JSON. Only with
	 * refreshUI does it show a progress dialog, rebuild the bank and present the first question;
	 * otherwise it just updates the cache for the next run.
	 */
	public class LoadingQuestionsTask extends AsyncTask<Void, Void, Void> {

		private Context mContext;
		String mSurveyIdentifier;
		boolean mRefreshUI;

		public LoadingQuestionsTask(Context context, String surveyIdentifier,
				boolean refreshUI) {
			mContext = context;
			mSurveyIdentifier = surveyIdentifier;
			mRefreshUI = refreshUI;
		}

		@Override
		protected void onPreExecute() {
			if (mRefreshUI) {
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setMessage(getString(R.string.screen_loading_questions));
				mProgressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// IO and JSON failures are dropped here. With refreshUI the bank then stays null from
			// resetSurvey, and onPostExecute shows the retry alert.
			try {
				String surveyJSON = loadSurveyQuestions(mSurveyIdentifier);
				mTQSPrefs.edit().putString(mSurveyIdentifier, surveyJSON)
						.apply();
				// Without refreshUI the bank on screen came from the old cache and is left alone,
				// so a survey in progress keeps its indexes valid.
				if (mRefreshUI) {
					mQuestionBank = QuestionBankStore.get(mContext)
							.parseQuestionsAndAnswersIntoQuestionBank(
									new JSONObject(surveyJSON));
					mQuestionAnswerSelection = new ArrayList<TQSData>();
				}
			} catch (IOException e) {
			} catch (JSONException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			if (mRefreshUI) {
				mProgressDialog.dismiss();
				if (mQuestionBank == null || mQuestionBank.size() == 0) {
					retryAlert(getString(R.string.happy_error_message),
							mSurveyIdentifier);
				} else {
					processQuestionAndPresentView(true, null);
				}
			}
		}
	}
}
