package edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.surveys.Answer;

/**
 * Toggle row with a text box, where typing checks the row and clearing the box unchecks it.
 */
public class ToggleTextInputViewHolder extends ToggleViewHolder implements TextWatcher{

    private EditText mEditText;

    public ToggleTextInputViewHolder(View cell, RecyclerView.Adapter adapter) {
        super(cell, adapter);
        mEditText = (EditText)cell.findViewById(R.id.editText);
        mEditText.addTextChangedListener(this);

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    // Not needed
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // No null check on mAnswer. Text is set in bindAnswer only after super.bindAnswer has
        // assigned it.
        if(charSequence.toString().length() > 0){
            mAnswer.setChecked(true);
            // Typing selects this row as a tap does, so a single-choice question unchecks the row
            // chosen before. Text set while binding comes without focus and is left out.
            if(mEditText.hasFocus()) mAdapterCallback.handleToggleForPreviousRow(mPosition);

        }else{
            mAnswer.setChecked(false);
        }
        mAnswer.setAnswerResponse(charSequence.toString());
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Redraws the icon once the edit is done, so it reflects the checked state set in
        // onTextChanged.
        configureToggleIcon();
    }

    public void bindAnswer(Answer answer){
        // Must run first so mAnswer is set before setText fires onTextChanged.
        super.bindAnswer(answer);
        // Configure text if there is a response. Otherwise a recycled box is emptied without
        // touching the answer.
        if(mAnswer.getAnswerResponse() != null) mEditText.setText(mAnswer.getAnswerResponse());
        else {
            mEditText.removeTextChangedListener(this);
            mEditText.setText(null);
            mEditText.addTextChangedListener(this);
        }
    }

}
