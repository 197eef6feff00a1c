/*
 * Slider row with a tappable toggle. A tap flips the bound answer's checked flag, recolors the
 * circle and reports to the adapter. For display type "default" the adapter gets the question and
 * answer to replace. Otherwise the new checked state is passed to updateAllSliders, whose
 * parameter is named allDisabled.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.surveys.Answer;

public class SliderToggleViewHolder extends SliderViewHolder implements View.OnClickListener {

    private ImageView mImageView;
    private TextView mTextView;

    public SliderToggleViewHolder(View cell, RecyclerView.Adapter adapter) {
        super(cell, adapter);

        mImageView = (ImageView)cell.findViewById(R.id.iconToggle);
        mTextView = (TextView)cell.findViewById(R.id.labelDisplay);
        cell.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both bindQuestion and bindAnswer must have run before the first tap, because mAnswer and
        // mQuestion are read here.
        mAnswer.setChecked(!mAnswer.isChecked());
        if(mAnswer.isChecked()){
            mImageView.setBackgroundResource(R.drawable.tqs_choice_circle_green);
        }else{
            mImageView.setBackgroundResource(R.drawable.tqs_choice_circle_light);
        }
        if(mQuestion.getDisplayType().equals("default")){
            mAdapterCallback.replaceAnswer(mQuestion, mAnswer);
        }else{
            mAdapterCallback.updateAllSliders(mAnswer.isChecked());
        }
    }

    /**
     * The icon is drawn from the answer's stored flag, so a recycled row shows this answer's state
     * and not the one it showed before.
     */
    public void bindAnswer(Answer answer){
        super.bindAnswer(answer);
        mTextView.setText(mAnswer.getAnswerText());
        if(answer.isChecked()){
            mImageView.setBackgroundResource(R.drawable.tqs_choice_circle_green);
        }else{
            mImageView.setBackgroundResource(R.drawable.tqs_choice_circle_light);
        }

    }
}
