/*
 * Shows a question's answers as a vertical list of text fields; typing into a field writes the
 * text into that row's Answer and marks it checked whenever the text is non-empty. The Question
 * comes in through the fragment arguments, and its answer bank backs the adapter. The host
 * activity must implement Callbacks. A submit button in the activity's custom action bar reports
 * null when QuestionBankStore.isAnswerSelected finds nothing selected; otherwise the store
 * compiles the answers and they go to finishFeedback.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.surveys.Answer;
import edu.mit.smart.fmsurvey.android.surveys.Question;
import edu.mit.smart.fmsurvey.android.surveys.QuestionBankStore;
import edu.mit.smart.fmsurvey.android.surveys.tqs.model.TQSData;

import java.util.List;

public class TQSFeedbackQuestionFragment extends Fragment {

    public interface Callbacks {
        void finishFeedback(List<TQSData> surveyData);
    }

    private static final String QUESTION_KEY = "question_key";
    private Button mSubmitBtn;

    private RecyclerView mRecyclerView;
    private Question mQuestion;
    /**
     * Nothing in this class assigns this, so compileAnswers always passes -1 to the store.
     */
    private int mSelectedPosition = -1;
    private Callbacks mCallbacks;
    private List<TQSData> mQuestionAnswerSelection;
    private FeedbackAdapter mAdapter;

    /**
     * The holder is its own TextWatcher, registered once in the constructor. The same watcher
     * therefore stays with the holder across rebinds and always writes to whichever Answer is
     * currently bound.
     */
    private class FeedbackViewHolder extends RecyclerView.ViewHolder implements TextWatcher {

        private EditText mEditText;
        private Answer mAnswer;

        public FeedbackViewHolder(View view) {
            super(view);

            mEditText = (EditText) view.findViewById(R.id.editTextInput);
            mEditText.setHint(view.getContext().getResources().getString(R.string.tqs_feedback_hint));
            mEditText.addTextChangedListener(this);

        }

        /**
         * The EditText shows the newly bound Answer's text, so a recycled field does not keep
         * another answer's text; the watcher writes that text back to the Answer.
         */
        public void bindAnswer(Answer answer){
            // mAnswer must be set before setText, because setText runs onTextChanged against the
            // current mAnswer.
            mAnswer = answer;
            // setText triggers onTextChanged, so binding also resets the checked flag from the
            // bound text: an answer whose response is empty comes out unchecked.
            mEditText.setText(answer.getAnswerResponse());
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Typing "a" checks the answer and clearing back to "" unchecks it, so checked always
            // means the response is non-empty.
            if(charSequence.toString().length() > 0){
                mAnswer.setChecked(true);
            } else {
                mAnswer.setChecked(false);
            }
            mAnswer.setAnswerResponse(charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    private class FeedbackAdapter extends RecyclerView.Adapter<FeedbackViewHolder>{

        private List<Answer> mAnswerBank;

        public FeedbackAdapter(List<Answer> answerBank) {
            setAnswers(answerBank);
        }

        public void setAnswers(List<Answer> answerBank){
            mAnswerBank = answerBank;
        }

        @Override
        public FeedbackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with attachToRoot false takes layout params from the RecyclerView
            // and leaves attaching to it.
            View view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.fragment_text_list, parent, false);
            return new FeedbackViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FeedbackViewHolder holder, int position) {
            Answer answer = mAnswerBank.get(position);
            holder.bindAnswer(answer);
        }

        @Override
        public int getItemCount() {
            return mAnswerBank.size();
        }
    }

    /**
     * The Question must be Parcelable; keeping it in the arguments lets a recreated fragment read
     * it again in onCreate.
     */
    public static TQSFeedbackQuestionFragment newInstance(Question question){
        Bundle args = new Bundle();
        TQSFeedbackQuestionFragment fragment = new TQSFeedbackQuestionFragment();
        args.putParcelable(QUESTION_KEY, question);
        fragment.setArguments(args);
        return fragment;
    }

    private void compileAnswers(){
        mQuestionAnswerSelection = QuestionBankStore.get(getActivity())
                .compileAnswers(mSelectedPosition, mQuestion);
        mCallbacks.finishFeedback(mQuestionAnswerSelection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView relies on mQuestion having been read here first.
        mQuestion = getArguments().getParcelable(QUESTION_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tqs_toggle_view_fragment, null);

        mRecyclerView = (RecyclerView) view
                .findViewById(R.id.tqs_survey_toggle_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mAdapter = new FeedbackAdapter(mQuestion.getAnswerBank());
        mRecyclerView.setAdapter(mAdapter);

        // Requires the host to be an AppCompatActivity whose action bar has a custom view
        // containing actionBarRightBtn.
        mSubmitBtn = (Button) ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.actionBarRightBtn);
        mSubmitBtn.setVisibility(View.VISIBLE);

        // The button belongs to the activity, so this listener replaces any listener set earlier
        // on it.
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!QuestionBankStore.isAnswerSelected(mQuestion.getAnswerBank())) {
                    mCallbacks.finishFeedback(null);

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
        // Cleared so the fragment keeps no reference to the activity once it is detached.
        mCallbacks = null;
    }
}
