/*
 * Slider row that shows a crowding picture picked from an answer's common identifier, with a fixed
 * crowding label. bindQuestion shows the picture for the first answer. When the user lets go of
 * the slider, SliderViewHolder passes the answer at the new position to replaceImage, which swaps
 * the picture.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.surveys.Answer;
import edu.mit.smart.fmsurvey.android.surveys.Question;

public class SliderImageViewHolder extends SliderViewHolder {

    private ImageView mImageView;
    private TextView  mCenterTextView;

    public SliderImageViewHolder(View cell, RecyclerView.Adapter adapter) {
        super(cell, adapter);
        mImageView = (ImageView) cell.findViewById(R.id.imageViewCenter);
        mCenterTextView = (TextView) cell.findViewById(R.id.textViewCenter);
        // The label does not depend on the question, so it is set once when the holder is created.
        mCenterTextView.setText(itemView.getContext().getResources().getString(R.string.tqs_crowding_label));
    }

    @Override
    public void bindQuestion(Question question) {
        super.bindQuestion(question);
        // The first answer in the bank decides the starting picture.
        mImageView.setImageResource(getBusCrowdingImage(mQuestion.getAnswerBank().get(0).getCommonIdentifier()));
    }

    @Override
    void replaceImage(Answer answer) {
        super.replaceImage(answer);
        // Called only for questions whose custom class contains "image"; the picture follows the
        // answer now under the slider.
        mImageView.setImageResource(getBusCrowdingImage(answer.getCommonIdentifier()));
    }

    /**
     * "crowd-level-1" through "crowd-level-4" each map to their own drawable, and any other
     * identifier falls to tqs_c3_05. A null identifier throws NullPointerException in the string
     * switch.
     */
    private int getBusCrowdingImage(String commonIdentifier) {
        int imageToDisplay;
        switch (commonIdentifier) {
            case "crowd-level-1":
                imageToDisplay = R.drawable.tqs_c3_01;
                break;
            case "crowd-level-2":
                imageToDisplay = R.drawable.tqs_c3_02;
                break;
            case "crowd-level-3":
                imageToDisplay = R.drawable.tqs_c3_03;
                break;
            case "crowd-level-4":
                imageToDisplay = R.drawable.tqs_c3_04;
                break;
            default:
                imageToDisplay = R.drawable.tqs_c3_05;
                break;
        }
        return imageToDisplay;
    }
}
