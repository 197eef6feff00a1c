/*
 * Base RecyclerView row holder that records the Answer bound to its row. Each subclass overrides
 * bindAnswer, calls this version first, then updates its own views.
 */
package edu.mit.smart.fmsurvey.android.surveys.happy.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import edu.mit.smart.fmsurvey.android.surveys.Answer;

public abstract class BaseSurveyViewHolder extends RecyclerView.ViewHolder{

    private Answer mAnswer;

    public BaseSurveyViewHolder(View cell) {
        super(cell);
    }

    public void bindAnswer(Answer answer){
        this.mAnswer = answer;
    }
}
