/*
 * Shows the answers of a text-input question as a RecyclerView list of TextViewHolder rows. It
 * also takes over the host's action bar right button. A press checks that an answer is selected,
 * hides the keyboard, compiles the answers through QuestionBankStore and hands them to the host's
 * finishSurveyQuestions. The host activity must implement Callbacks.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.helpers.UtilityMethods;
import edu.mit.smart.fmsurvey.android.surveys.Answer;
import edu.mit.smart.fmsurvey.android.surveys.Question;
import edu.mit.smart.fmsurvey.android.surveys.QuestionBankStore;
import edu.mit.smart.fmsurvey.android.surveys.tqs.model.TQSData;
import edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders.TQSBaseViewHolder;
import edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders.TextViewHolder;

import java.util.List;

public class TQSTextQuestionFragment extends Fragment {

	private class SurveyAdapter extends RecyclerView.Adapter<TQSBaseViewHolder> {
		private List<Answer> mAnswerBank;

		public SurveyAdapter(List<Answer> answerBank) {
			setAnswers(answerBank);
		}

		public void setAnswers(List<Answer> answerBank) {
			mAnswerBank = answerBank;
		}

		@Override
		public TQSBaseViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			return new TextViewHolder(layoutInflater.inflate(
					R.layout.fragment_text_list, parent, false));
		}

		@Override
		public void onBindViewHolder(TQSBaseViewHolder holder, int position) {

			// Binds from mQuestion's answer bank; this is the same list the adapter was built with
			// in onCreateView, so positions line up with getItemCount.
			holder.bindQuestion(mQuestion);
			holder.bindAnswer(mQuestion.getAnswerBank().get(position));

		}

		@Override
		public int getItemCount() {
			return mAnswerBank.size();
		}

	}

	private static final String QUESTION_KEY = "question_key";
	private Callbacks mCallbacks;
	private Question mQuestion;
	private SurveyAdapter mAdapter;
	private List<TQSData> mQuestionAnswerSelection;
	private RecyclerView mRecyclerView;
	private Button mSubmitBtn;

	public interface Callbacks {
		void finishSurveyQuestions(List<TQSData> questionAnswerSelection);
	}

	/**
	 * The question travels as a Parcelable in the arguments bundle, so onCreate can read it back
	 * when the fragment is recreated.
	 */
	public static TQSTextQuestionFragment newInstance(Question question) {

		Bundle args = new Bundle();
		TQSTextQuestionFragment fragment = new TQSTextQuestionFragment();
		args.putParcelable(QUESTION_KEY, question);
		fragment.setArguments(args);
		return fragment;
	}

	private void compileAnswers() {
		// Answers are compiled with -1 for this question, and the result replaces any earlier
		// compilation before it is passed to the host.
		mQuestionAnswerSelection = QuestionBankStore.get(getActivity())
				.compileAnswers(-1, mQuestion);
		mCallbacks.finishSurveyQuestions(mQuestionAnswerSelection);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mQuestion = getArguments().getParcelable(QUESTION_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tqs_text_view_fragment, null);
		mRecyclerView = (RecyclerView) view
				.findViewById(R.id.tqs_survey_text_recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mAdapter = new SurveyAdapter(mQuestion.getAnswerBank());
		mRecyclerView.setAdapter(mAdapter);
		// The button belongs to the activity's action bar, so every question fragment that is
		// shown replaces its click listener with its own.
		mSubmitBtn = (Button) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.actionBarRightBtn);
		mSubmitBtn.setVisibility(View.VISIBLE);
		mSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no answer selected, it shows the error dialog and nothing is sent to the
				// host.
				if (!QuestionBankStore.isAnswerSelected(mQuestion.getAnswerBank())) {
					UtilityMethods.promptAlertDialog(getActivity(),
							getString(R.string.tqs_error_title),
							getString(R.string.tqs_error_content));
				} else {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard through the button's window token before the host
					// replaces this fragment with the next question.
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					compileAnswers();
				}
			}
		});
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws a ClassCastException if the host does not implement Callbacks.
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped on detach so the fragment does not keep a reference to the old activity.
		mCallbacks = null;
	}

}
