/*
 * Row holder that shows an emoticon image for an Answer, picking the drawable from its common
 * identifier and clearing the image for identifiers that have no drawable.
 */
package edu.mit.smart.fmsurvey.android.surveys.happy.ui.holders;

import android.view.View;
import android.widget.ImageView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.surveys.Answer;

public class EmoticonSurveyViewHolder extends BaseSurveyViewHolder{

    private ImageView mThumbnail;

    public EmoticonSurveyViewHolder(View cell) {
        super(cell);
        mThumbnail = (ImageView) cell.findViewById(R.id.emoticon);
    }

    @Override
    public void bindAnswer(Answer answer) {
        super.bindAnswer(answer);
        // Only these three identifiers get an image; any other clears the ImageView, so a recycled
        // row shows no stale emoticon. The identifier must be non-null, since equals is called on
        // it.
        if(answer.getCommonIdentifier().equals("VeryUnhappy") || answer.getCommonIdentifier().equals("Neutral") || answer.getCommonIdentifier().equals("VeryHappy")) {
            mThumbnail.setImageResource(loadEmoticon(answer.getCommonIdentifier()));
        }
        else {
            mThumbnail.setImageDrawable(null);
        }
    }

    /**
     * Maps an identifier to a drawable id: "VeryUnhappy" and "Neutral" match cases, while
     * "VeryHappy", like any unmatched string, falls to default and keeps the very-happy starting
     * value.
     */
    public int loadEmoticon(String commonIdentifier) {
        int resource = R.drawable.happy_7_very_happy;
        switch(commonIdentifier)
        {
            case "VeryUnhappy":
                resource =  R.drawable.happy_7_very_unhappy;
                break;
            case "Neutral":
                resource =  R.drawable.happy_7_neutral;
                break;
            default:
                break;
        }
        return resource;
    }
}
