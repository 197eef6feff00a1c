/*
 * Shows a question's answers as image buttons in a grid and toggles them, either as a single
 * choice or as a multi-select depending on the question's custom class string. Each tap changes
 * the checked flags in the question's answer bank and asks the adapter to redraw the affected
 * cells. Each cell's background comes from SurveyHelper, based on the answer's identifier and
 * checked state. mSelectedPosition is shared by all holders and the fragment; it tracks the
 * single-choice pick and goes to QuestionBankStore when the action-bar submit button compiles
 * answers for the host's finishSurveyQuestions. Submitting with nothing selected shows an alert
 * dialog instead.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.helpers.UtilityMethods;
import edu.mit.smart.fmsurvey.android.surveys.Answer;
import edu.mit.smart.fmsurvey.android.surveys.Question;
import edu.mit.smart.fmsurvey.android.surveys.QuestionBankStore;
import edu.mit.smart.fmsurvey.android.surveys.helper.SurveyHelper;
import edu.mit.smart.fmsurvey.android.surveys.tqs.model.TQSData;

import java.util.List;

public class TQSGridViewQuestionFragment extends Fragment {

    public interface Callbacks {
        void finishSurveyQuestions(List<TQSData> surveyData);
    }

    private static final String QUESTION_KEY = "question_key";
    private Button mSubmitBtn;

    private RecyclerView mRecyclerView;
    private Question mQuestion;
    /**
     * -1 means no pick yet. Only single-choice taps change it, so in multi-select mode it stays
     * -1.
     */
    private int mSelectedPosition = -1;
    private Callbacks mCallbacks;
    private List<TQSData> mQuestionAnswerSelection;
    private SurveyAdapter mAdapter;

    private class TQSSurveyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageButton mButton;

        private Answer mAnswer;
        /**
         * The adapter position captured at bind time, used to index the answer bank and to name
         * the cell to redraw.
         */
        private int mPosition;

        public TQSSurveyViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.tqs_grid_row_answer, container, false));

            mButton = (ImageButton) itemView.findViewById(R.id.list_item_tqsGridButton);
            mButton.setOnClickListener(this);
        }

        public void bindAnswer(Answer answer, int position){
            mAnswer = answer;
            mPosition = position;
            // The background depends on the checked flag, which is why every toggle is followed by
            // notifyItemChanged to rebind the cell.
            mButton.setBackgroundResource(SurveyHelper.getTQSBackground(mAnswer.getCommonIdentifier(), mAnswer.isChecked()));
        }

        @Override
        public void onClick(View view) {

            // Example in single mode with mSelectedPosition 2: tapping cell 4 unchecks answer 2,
            // redraws cell 2, sets mSelectedPosition to 4, then checks and redraws cell 4. Tapping
            // cell 4 again leaves it checked, so a pick can only be moved, never cleared.
            if(checkSingleSelection()) {
                // Uncheck the previously selected answer, if there is one
                if(mSelectedPosition != mPosition && mSelectedPosition != -1) {
                    mQuestion.getAnswerBank().get(mSelectedPosition).setChecked(false);
                    mAdapter.notifyItemChanged(mSelectedPosition);
                }

                mSelectedPosition = mPosition;
                mAnswer.setChecked(true);
                mAdapter.notifyItemChanged(mSelectedPosition);
            } else {
                // do a multi-select here
                mAnswer.setChecked(!mAnswer.isChecked());
                // Only the tapped cell changes, and mSelectedPosition is left alone.
                mAdapter.notifyItemChanged(mPosition);
            }

        }
    }

    private class SurveyAdapter extends RecyclerView.Adapter<TQSSurveyViewHolder>{
        private List<Answer> mAnswerBank;

        public SurveyAdapter(List<Answer> answerBank) {
            setAnswers(answerBank);
        }

        public void setAnswers(List<Answer> answerBank){
            mAnswerBank = answerBank;
        }

        @Override
        public TQSSurveyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The holder inflates its own row layout, with attachToRoot false, inside its
            // constructor.
            return new TQSSurveyViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(TQSSurveyViewHolder activitySurveyViewHolder, int position) {
            Answer answer = mAnswerBank.get(position);
            activitySurveyViewHolder.bindAnswer(answer, position);
        }

        @Override
        public int getItemCount() {
            return mAnswerBank.size();
        }
    }

    public static TQSGridViewQuestionFragment newInstance(Question question){
        Bundle args = new Bundle();
        TQSGridViewQuestionFragment fragment = new TQSGridViewQuestionFragment();
        args.putParcelable(QUESTION_KEY, question);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * In multi-select mode the store receives -1 here and must work from the checked flags alone.
     */
    private void compileAnswers(){
        mQuestionAnswerSelection = QuestionBankStore.get(getActivity())
                .compileAnswers(mSelectedPosition, mQuestion);
        mCallbacks.finishSurveyQuestions(mQuestionAnswerSelection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQuestion = getArguments().getParcelable(QUESTION_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tqs_grid_view_fragment, null);

        mRecyclerView = (RecyclerView) view
                .findViewById(R.id.tqs_survey_grid_recycler_view);

        // "grid_bool" gets two columns and every other custom class gets three; the same class
        // also counts as single choice in checkSingleSelection.
        if(mQuestion.getCustomClass().equals("grid_bool")){
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        } else {
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        }

        mAdapter = new SurveyAdapter(mQuestion.getAnswerBank());
        mRecyclerView.setAdapter(mAdapter);

        mSubmitBtn = (Button) ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.actionBarRightBtn);
        mSubmitBtn.setVisibility(View.VISIBLE);

        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!QuestionBankStore.isAnswerSelected(mQuestion.getAnswerBank())) {
                    // With nothing selected, the fragment stays on this question and the callback
                    // is not called.
                    UtilityMethods.promptAlertDialog(getActivity(), getString(R.string.tqs_error_title), getString(R.string.tqs_error_content));
                } else {
                    compileAnswers();
                }

            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the activity does not implement Callbacks.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * A substring test, so "grid_bool" (contains "bool") and any class containing "single" select
     * one answer at a time; every other class is multi-select.
     */
    private boolean checkSingleSelection(){
        return (mQuestion.getCustomClass().contains("single")) || (mQuestion.getCustomClass().contains("bool"));
    }
}
