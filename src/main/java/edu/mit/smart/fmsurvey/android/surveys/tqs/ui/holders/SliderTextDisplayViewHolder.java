/*
 * Slider row that always puts the question text in the center. Unless the custom class contains
 * "center", it labels the two ends with the first and last answers' text. The seek bar range comes
 * from SliderViewHolder.bindQuestion, which runs first.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.surveys.Answer;
import edu.mit.smart.fmsurvey.android.surveys.Question;

public class SliderTextDisplayViewHolder extends SliderViewHolder{
    private TextView mCenterTextView;
    private TextView mLeftTextView;
    private TextView mRightTextView;

    public SliderTextDisplayViewHolder(View cell, RecyclerView.Adapter adapter) {
        super(cell, adapter);

        mCenterTextView = (TextView) cell.findViewById(R.id.textViewCenter);
        mLeftTextView = (TextView) cell.findViewById(R.id.textViewLeft);
        mRightTextView = (TextView) cell.findViewById(R.id.textViewRight);
    }

    @Override
    public void bindQuestion(Question question) {
        super.bindQuestion(question);

        // Set up the UI
        mCenterTextView.setText(mQuestion.getQuestion());
        // A null custom class counts as not "center", so the ends get labels. With "center" the
        // side views keep whatever text they already had.
        if(mQuestion.getCustomClass() == null || !mQuestion.getCustomClass().contains("center")) {
            // Don't change the side labels if the custom class is center
            Answer answerMin = question.getAnswerBank().get(0);
            Answer answerMax = question.getAnswerBank().get(question.getAnswerBank().size() - 1);
            mLeftTextView.setText(answerMin.getAnswerText());
            mRightTextView.setText(answerMax.getAnswerText());
        }
    }
}
