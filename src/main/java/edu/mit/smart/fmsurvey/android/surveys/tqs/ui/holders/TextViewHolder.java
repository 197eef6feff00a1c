/*
 * Row with a number-only text box whose content becomes the bound answer's response. Any non-empty
 * text marks the answer checked, and clearing it unchecks it. Edits made before an answer is bound
 * are dropped.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import edu.mit.smart.fmsurvey.android.R;

public class TextViewHolder extends TQSBaseViewHolder implements TextWatcher {

    private EditText mEditText;

    public TextViewHolder(View cell) {
        super(cell);
        mEditText = (EditText) cell.findViewById(R.id.editTextInput);
        mEditText.addTextChangedListener(this);
        // The number input class brings up a numeric keyboard, but the response is still stored as
        // the box's text string.
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not needed
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(mAnswer != null){
            if(s.toString().length() > 0){
                mAnswer.setChecked(true);

            }else{
                mAnswer.setChecked(false);
            }
            mAnswer.setAnswerResponse(s.toString());

        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Not needed
    }
}
