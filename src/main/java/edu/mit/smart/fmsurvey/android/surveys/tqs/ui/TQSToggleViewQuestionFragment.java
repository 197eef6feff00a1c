/*
 * Shows one question's answers as a list of toggle rows and, on submit, hands the collected
 * selection to the host activity. newInstance stores the question in the arguments, onCreate reads
 * it back and may shuffle its answer bank, and onCreateView builds the adapter over that same list
 * and wires the action bar's right button. Rows flip the Answer objects' checked flags in place
 * and report taps through handleToggleForPreviousRow, which keeps single-pick questions to one
 * checked row. On submit, compileAnswers sends mSelectedPosition and the question to
 * QuestionBankStore and passes the result to the host through Callbacks.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.helpers.UtilityMethods;
import edu.mit.smart.fmsurvey.android.surveys.Answer;
import edu.mit.smart.fmsurvey.android.surveys.Question;
import edu.mit.smart.fmsurvey.android.surveys.QuestionBankStore;
import edu.mit.smart.fmsurvey.android.surveys.tqs.TQSUtilityMethods;
import edu.mit.smart.fmsurvey.android.surveys.tqs.model.TQSData;
import edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders.ToggleTextInputViewHolder;
import edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders.ToggleViewHolder;

import java.util.List;

public class TQSToggleViewQuestionFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the question and onCreate reads it back.
     */
    private static final String         QUESTION_KEY = "question_key";
    private RecyclerView                 mRecyclerView;
    private Question                     mQuestion;
    private SurveyAdapter                mAdapter;
    /**
     * Row chosen in a single-pick question, or -1 before any tap; only handleToggleForPreviousRow
     * changes it, and only when pick is "one", so for multi-pick questions it stays -1.
     */
    private int                          mSelectedPosition = -1;
    private Button                       mSubmitBtn;
    /**
     * Host activity, set in onAttach and cleared in onDetach; compileAnswers calls it, so submit
     * has to happen while the fragment is attached.
     */
    private Callbacks                    mCallbacks;
    private List<TQSData>       mQuestionAnswerSelection;

    public interface Callbacks {
        void finishSurveyQuestions(List<TQSData> questionAnswerSelection);
    }


    /**
     * The question goes in as a Parcelable argument, which the framework keeps when it recreates
     * the fragment.
     */
    public static TQSToggleViewQuestionFragment newInstance(Question question) {
        Bundle args = new Bundle();
        TQSToggleViewQuestionFragment fragment = new TQSToggleViewQuestionFragment();
        args.putParcelable(QUESTION_KEY, question);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called to collect responses
     */
    private void compileAnswers() {
        // The store builds the result from the selected position and the question's answers, whose
        // checked flags and responses the rows have already written.
        mQuestionAnswerSelection = QuestionBankStore.get(getActivity()).compileAnswers(mSelectedPosition, mQuestion);
        mCallbacks.finishSurveyQuestions(mQuestionAnswerSelection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments hold the question only when the fragment was made through newInstance.
        mQuestion = getArguments().getParcelable(QUESTION_KEY);
        // Shuffle the answers if this is a random prompt
        if(mQuestion.getCustomClass() != null && mQuestion.getCustomClass().contains("random")){
            // The shuffled list replaces the question's bank, so the adapter built later and
            // compileAnswers both see the same order.
            mQuestion.setAnswerBank(TQSUtilityMethods.shuffleSurveyAnswerList(mQuestion.getAnswerBank()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tqs_toggle_view_fragment, null);

        // Recycler View
        mRecyclerView = (RecyclerView) v.findViewById(R.id.tqs_survey_toggle_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter wraps the question's own answer list, so flags the rows set are the ones the
        // submit check and compileAnswers read.
        mAdapter = new SurveyAdapter(mQuestion.getAnswerBank());
        mRecyclerView.setAdapter(mAdapter);


        // Submit Button
        mSubmitBtn = (Button) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView()
                .findViewById(R.id.actionBarRightBtn);
        // The button lives in the activity's custom action bar view, not in this layout, so the
        // host has to be an AppCompatActivity whose custom view contains actionBarRightBtn.
        mSubmitBtn.setVisibility(View.VISIBLE);
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no checked answer an alert is shown and nothing is sent.
                if(!QuestionBankStore.isAnswerSelected(mQuestion.getAnswerBank())){
                    // If user hits submit, but hasn't clicked anything, update them
                    UtilityMethods.promptAlertDialog(getActivity(),
                            getString(R.string.tqs_error_title),
                            getString(R.string.tqs_error_content));
                } else {
                    compileAnswers();
                }
            }
        });
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement Callbacks.
        mCallbacks = (Callbacks)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    // Recycler View Code
    private class SurveyAdapter extends RecyclerView.Adapter<ToggleViewHolder> implements ToggleViewHolder.AdapterCallback{

        /**
         * Same list object as the question's answer bank; rows change its entries in place.
         */
        private List<Answer> mAnswerBank;

        public SurveyAdapter(List<Answer> AnswerBank){
            setAnswers(AnswerBank);
        }

        public void setAnswers(List<Answer> answerBank){
            mAnswerBank  = answerBank;
        }
        @Override
        public ToggleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Create a List Item if not able to recycle
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            ToggleViewHolder holder;
            // Type 0 comes from getItemViewType for "string" answers and gets a row with a text
            // box. Each holder gets this adapter as its callback.
            switch (viewType){
                case 0:
                    holder = new ToggleTextInputViewHolder(layoutInflater.inflate(R.layout.fragment_toggle_text_list,
                            parent, false), this);
                    break;
                default:
                    holder = new ToggleViewHolder(layoutInflater.inflate(R.layout.fragment_toggle_list,
                            parent, false), this);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ToggleViewHolder holder, int position) {

            Answer answer = mAnswerBank.get(position);
            // The question has to be bound before the answer, because bindAnswer draws the icon
            // from the question's pick rule.
            holder.bindQuestion(mQuestion);
            holder.bindAnswer(answer);
            // The stored position is what a tap later reports back to handleToggleForPreviousRow.
            holder.recordPosition(position);

        }

        @Override
        public void handleToggleForPreviousRow(int position) {
            // Single pick, for example: row 1 is checked and row 3 is tapped, so row 1 is
            // unchecked and redrawn and mSelectedPosition becomes 3. Tapping row 3 again unchecks
            // it in the holder but leaves mSelectedPosition at 3. For multi-pick nothing happens
            // here, and each row toggles on its own.
            if(mQuestion.getPick().equals("one")){
                // Only allow one at a time
                if(mSelectedPosition != position && mSelectedPosition != -1){
                    // Make sure you don't set it to unchecked the first time if a row is not already checked
                    mAnswerBank.get(mSelectedPosition).setChecked(false);
                    notifyItemChanged(mSelectedPosition);
                }
                mSelectedPosition = position;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Answers whose response class is "string" get the text-input row; all others get the
            // plain toggle row.
            return mAnswerBank.get(position).getResponseClass().equals("string") ? 0 : 1;
        }

        @Override
        public int getItemCount(){
            return mAnswerBank.size();
        }

    }
}
