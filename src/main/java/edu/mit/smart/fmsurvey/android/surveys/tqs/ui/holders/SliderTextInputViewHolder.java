/*
 * Slider row with a free-text comment box whose text is copied into the bound answer on every
 * edit. Non-empty text marks the answer checked, and empty text unchecks it.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import edu.mit.smart.fmsurvey.android.R;

public class SliderTextInputViewHolder extends SliderViewHolder implements TextWatcher {
    private EditText mEditText;

    public SliderTextInputViewHolder(View cell, RecyclerView.Adapter adapter) {
        super(cell, adapter);
        mEditText = (EditText) cell.findViewById(R.id.editTextInput);
        mEditText.addTextChangedListener(this);
        mEditText.setHint(itemView.getContext().getResources().getString(R.string.tqs_comment_hint));

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // Not needed
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Edits that arrive before an answer is bound are dropped.
        if (mAnswer != null) {
            if (charSequence.toString().length() > 0) {
                mAnswer.setChecked(true);

            } else {
                mAnswer.setChecked(false);
            }
            // The answer's response is always the box's full current text, so clearing "ok" stores
            // "" and unchecks the answer.
            mAnswer.setAnswerResponse(charSequence.toString());

        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Not needed
    }
}
