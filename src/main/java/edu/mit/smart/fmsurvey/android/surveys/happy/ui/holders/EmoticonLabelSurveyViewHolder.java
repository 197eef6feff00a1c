/*
 * Row holder that shows an Answer's text in the emoticon label view, storing the answer through
 * the base class before replacing the text on every bind.
 */
package edu.mit.smart.fmsurvey.android.surveys.happy.ui.holders;

import android.view.View;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.surveys.Answer;

public class EmoticonLabelSurveyViewHolder extends BaseSurveyViewHolder{

    private TextView mTextView;

    public EmoticonLabelSurveyViewHolder(View cell) {
        super(cell);
        mTextView = (TextView) cell.findViewById(R.id.emoticonLabel);
    }

    @Override
    public void bindAnswer(Answer answer) {
        super.bindAnswer(answer);
        mTextView.setText(answer.getAnswerText());
    }
}
