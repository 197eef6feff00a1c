/*
 * Shows a question's answers as image buttons in a four-column grid, lets the user pick one, and
 * hands the pick to the host activity through Callbacks. The question arrives as a Parcelable
 * argument. The adapter binds each Answer with its position. The view holder's click handler
 * clears the old choice, checks the new one and redraws both cells. mSelectedPosition holds the
 * single chosen index, with -1 meaning nothing has been picked.
 */
package edu.mit.smart.fmsurvey.android.surveys.happy.ui;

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
import edu.mit.smart.fmsurvey.android.surveys.helper.SurveyHelper;

import java.util.List;

public class ActivitySurveyFragment extends Fragment {
    // class fields
    private int mSelectedPosition = -1;
    private Question mQuestion;
    private RecyclerView mRecyclerView;
    private SurveyAdapter mAdapter;
    private Button mSubmitBtn;
    private Callbacks mCallbacks;

    /**
     * The Bundle key written here must match the one onCreate reads back.
     */
    public static Fragment newInstance(Question question) {
        Bundle args = new Bundle();

        ActivitySurveyFragment fragment = new ActivitySurveyFragment();

        args.putParcelable("happy_question_key", question);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created through newInstance; otherwise getArguments() returns null
        // here.
        mQuestion = getArguments().getParcelable("happy_question_key");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.travel_activity_survey_fragment, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.travel_activity_survey_recycler_view);
        // Four answers per row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        mAdapter = new SurveyAdapter(mQuestion.getAnswerBank());
        mRecyclerView.setAdapter(mAdapter);

        // The host must be an AppCompatActivity whose support action bar has a custom view
        // containing actionBarRightBtn; otherwise this chain fails before the button is found.
        mSubmitBtn = (Button) ((AppCompatActivity) getActivity())
                .getSupportActionBar()
                .getCustomView()
                .findViewById(R.id.actionBarRightBtn);
        mSubmitBtn.setVisibility(View.VISIBLE);

        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While mSelectedPosition is still -1, an alert is shown instead of submitting.
                if (mSelectedPosition == -1)
                    UtilityMethods.promptAlertDialog(getActivity(),
                            getString(R.string.survey_error_title),
                            getString(R.string.happy_error_content));
                else {
                    // The selected index is resolved against the question's answer bank, the same
                    // list the grid was built from.
                    mCallbacks.onAnswerSubmit(mQuestion.getAnswerBank().get(mSelectedPosition));
                }
            }
        });

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement Callbacks throws ClassCastException here.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment keeps no reference to its former activity.
        mCallbacks = null;
    }

    public interface Callbacks {
        void onAnswerSubmit(Answer userAnswer);
    }

    private class SurveyAdapter extends RecyclerView.Adapter<ActivitySurveyViewHolder> {
        private List<Answer> mAnswerBank;

        public SurveyAdapter(List<Answer> answers) {
            setAnswers(answers);
        }

        public void setAnswers(List<Answer> answers) {
            mAnswerBank = answers;
        }

        @Override
        public ActivitySurveyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater =
                    LayoutInflater.from(ActivitySurveyFragment.this.getActivity());

            return new ActivitySurveyViewHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(ActivitySurveyViewHolder activitySurveyViewHolder, int position) {
            Answer answer = mAnswerBank.get(position);
            // The position is handed to the holder so a click can report which index was chosen.
            activitySurveyViewHolder.bindAnswer(answer, position);
        }

        @Override
        public int getItemCount() {
            return mAnswerBank.size();
        }
    }

    private class ActivitySurveyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageButton mButton;
        private Answer mAnswer;
        private int mPosition;

        public ActivitySurveyViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater.inflate(R.layout.travel_activity, parent, false));
            mButton = (ImageButton) itemView.findViewById(R.id.list_item_activityButton);
            mButton.setOnClickListener(this);
        }

        public void bindAnswer(Answer answer, int position) {
            mAnswer = answer;
            mPosition = position;

            // The drawable depends on both the answer's identifier and its checked state, which is
            // how the current selection becomes visible.
            mButton.setBackgroundResource(
                    SurveyHelper.getActivityBackground(mAnswer.getCommonIdentifier(), mAnswer.isChecked()));
        }

        @Override
        public void onClick(View v) {
            // Example: with 2 selected, tapping 5 unchecks answer 2 and redraws cell 2, then
            // checks 5 and redraws it. Tapping 5 again only re-checks it, so a choice can be
            // changed but never cleared.
            if (mSelectedPosition != mPosition && mSelectedPosition != -1) {
                mQuestion.getAnswerBank().get(mSelectedPosition).setChecked(false);
                mAdapter.notifyItemChanged(mSelectedPosition);
            }

            mSelectedPosition = mPosition;
            mAnswer.setChecked(true);
            mAdapter.notifyItemChanged(mSelectedPosition);
        }
    }
}
