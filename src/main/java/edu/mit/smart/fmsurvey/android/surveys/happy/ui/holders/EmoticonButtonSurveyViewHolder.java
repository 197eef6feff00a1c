/*
 * Row holder for a single emoticon button whose background shows whether its Answer is checked,
 * switching between pressed and normal drawables on every bind.
 */
package edu.mit.smart.fmsurvey.android.surveys.happy.ui.holders;

import android.view.View;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.surveys.Answer;

public class EmoticonButtonSurveyViewHolder  extends BaseSurveyViewHolder {

    private TextView mEmoticonButton;

    public EmoticonButtonSurveyViewHolder(View cell) {
        super(cell);
        mEmoticonButton = (TextView) cell.findViewById(R.id.list_item_emoticon_button);
    }

    @Override
    public void bindAnswer(Answer answer) {
        super.bindAnswer(answer);
        // Both branches set a background, so a recycled row never keeps the pressed look of the
        // answer it showed before.
        if(answer.isChecked()){
            mEmoticonButton.setBackgroundResource(R.drawable.happy_button_pressed);
        } else {
            mEmoticonButton.setBackgroundResource(R.drawable.happy_button_normal);
        }
    }
}
