/*
 * Labels a slider row according to the question's custom class. "emoticon" and "context_emoticon"
 * show the first and last answers' text at the ends; "emoticon_text" also puts the question text
 * in the center; "center" shows only the question text. SliderViewHolder.bindQuestion runs first
 * to set the seek bar range and middle position. Any other class leaves the three views as they
 * were.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.surveys.Answer;
import edu.mit.smart.fmsurvey.android.surveys.Question;

public class SliderEmoticonViewHolder extends SliderViewHolder {

    private TextView mCenterTextView;
    private TextView mLeftTextView;
    private TextView mRightTextView;

    public SliderEmoticonViewHolder(View cell, RecyclerView.Adapter adapter) {
        super(cell, adapter);

        mCenterTextView = (TextView) cell.findViewById(R.id.textViewCenter);
        mLeftTextView = (TextView) cell.findViewById(R.id.textViewLeft);
        mRightTextView = (TextView) cell.findViewById(R.id.textViewRight);
    }

    @Override
    public void bindQuestion(Question question) {
        super.bindQuestion(question);
        // Set up the UI
        if(question.getCustomClass().equals("emoticon")|| question.getCustomClass().equals("context_emoticon")) {
            mLeftTextView.setVisibility(View.VISIBLE);
            mRightTextView.setVisibility(View.VISIBLE);
            mCenterTextView.setVisibility(View.GONE);
            // The ends are index 0 and size - 1, so a one-answer bank shows the same text on both
            // sides, and an empty bank throws on get(0).
            Answer answerMin = question.getAnswerBank().get(0);
            Answer answerMax = question.getAnswerBank().get(question.getAnswerBank().size() - 1);
            mLeftTextView.setText(answerMin.getAnswerText());
            mRightTextView.setText(answerMax.getAnswerText());
        }
        if(question.getCustomClass().equals("emoticon_text")) {
            mLeftTextView.setVisibility(View.VISIBLE);
            mRightTextView.setVisibility(View.VISIBLE);
            mCenterTextView.setVisibility(View.VISIBLE);
            Answer answerMin = question.getAnswerBank().get(0);
            Answer answerMax = question.getAnswerBank().get(question.getAnswerBank().size() - 1);
            mLeftTextView.setText(answerMin.getAnswerText());
            mRightTextView.setText(answerMax.getAnswerText());
            // The center view shows the question itself, between the two end labels.
            mCenterTextView.setText(question.getQuestion());
        }
        if(question.getCustomClass().equals("center")) {
            mCenterTextView.setVisibility(View.VISIBLE);
            mCenterTextView.setText(question.getQuestion());
            // INVISIBLE, unlike GONE, keeps the side views' space, so the center text stays in
            // place.
            mLeftTextView.setVisibility(View.INVISIBLE);
            mRightTextView.setVisibility(View.INVISIBLE);
        }
    }
}
