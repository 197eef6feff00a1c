/*
 * Row in a toggle list: a tap flips the bound answer's checked flag, redraws the icon and reports
 * the row position to the adapter, which keeps single-pick questions to one checked row. The icon
 * shape follows the question's pick rule, a circle when pick is "one" and a square otherwise,
 * green when checked and light when not. bindQuestion must run before bindAnswer, because
 * configureToggleIcon reads the question.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.surveys.Answer;

public class ToggleViewHolder extends TQSBaseViewHolder implements View.OnClickListener{

    protected ImageView mImageView;
    private TextView mTextView;
    protected AdapterCallback mAdapterCallback;
    public interface AdapterCallback{
        void handleToggleForPreviousRow(int position);
    }
    /**
     * Set by recordPosition on every bind, so it is the adapter position this holder currently
     * shows.
     */
    protected int mPosition;

    public ToggleViewHolder(View cell, RecyclerView.Adapter adapter) {
        super(cell);
        mImageView = (ImageView)cell.findViewById(R.id.iconToggle);
        mTextView = (TextView)cell.findViewById(R.id.labelDisplay);
        mAdapterCallback = (AdapterCallback) adapter;
        cell.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        mAnswer.setChecked(!mAnswer.isChecked());
        configureToggleIcon();
        // The report comes after the local flip, so the adapter can uncheck the earlier row while
        // this one keeps its new state.
        mAdapterCallback.handleToggleForPreviousRow(mPosition);
    }

    public void bindAnswer(Answer answer){
        super.bindAnswer(answer);
        configureToggleIcon();
        mTextView.setText(answer.getAnswerText());
    }

    protected void configureToggleIcon(){
        if(mAnswer.isChecked()){
            // Any pick value other than "one" counts as multi-pick and gets square icons.
            if(!mQuestion.getPick().equals("one")) {
                mImageView.setBackgroundResource(R.drawable.tqs_choice_square_green);
            }else{
                mImageView.setBackgroundResource(R.drawable.tqs_choice_circle_green);
            }
        }else{
            if(!mQuestion.getPick().equals("one")) {
                mImageView.setBackgroundResource(R.drawable.tqs_choice_square_light);
            }else{
                mImageView.setBackgroundResource(R.drawable.tqs_choice_circle_light);
            }
        }
    }

    public void recordPosition(int position){
        mPosition = position;
    }
}
