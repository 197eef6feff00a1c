/*
 * Base row holder that keeps the question and answer the row was last bound to, for subclasses to
 * read in their tap, text and slider handlers.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import edu.mit.smart.fmsurvey.android.surveys.Answer;
import edu.mit.smart.fmsurvey.android.surveys.Question;

public class TQSBaseViewHolder extends RecyclerView.ViewHolder {

    protected Question mQuestion;
    protected Answer mAnswer;

    TQSBaseViewHolder(View cell) {
        super(cell);
    }

    public void bindQuestion(Question question) {
        mQuestion = question;
    }

    public void bindAnswer(Answer answer){
        mAnswer = answer;
    }
}
