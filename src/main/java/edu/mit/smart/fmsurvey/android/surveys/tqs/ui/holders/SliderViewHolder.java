package edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.surveys.Answer;
import edu.mit.smart.fmsurvey.android.surveys.Question;

/**
 * Base slider row. The seek bar is optional, so every use of it is null-checked.
 */
public class SliderViewHolder extends TQSBaseViewHolder implements SeekBar.OnSeekBarChangeListener {

    protected int mPosition;
    protected SeekBar mSeekBar;
    protected AdapterCallback mAdapterCallback;

    public interface AdapterCallback{
        void replaceAnswer(Question question, Answer answer);
        void replaceAnswer(int position, Answer answer);
        void updateAllSliders(boolean allDisabled);

    }

    public SliderViewHolder(View cell, RecyclerView.Adapter adapter) {
        super(cell);
        mSeekBar = (SeekBar) cell.findViewById(R.id.seekBarQuestion);
        if (mSeekBar != null) mSeekBar.setOnSeekBarChangeListener(this);
        // The adapter must implement AdapterCallback, otherwise construction throws
        // ClassCastException.
        mAdapterCallback = (AdapterCallback) adapter;
    }

    /**
     * This method is implemented if need to replace particular images. This occurs when the question has images and
     * the images need updating when the slider adjusts.
     * @param answer the answer now selected on the slider
     */
    void replaceImage(Answer answer) {

    }

    @Override
    public void bindQuestion(Question question) {
        super.bindQuestion(question);
        if (mSeekBar != null) {
            // Max is size - 1, so each progress value indexes one answer. For example, five
            // answers give 0..4.
            mSeekBar.setMax(question.getAnswerBank().size() - 1);
            // Starts at the middle answer. Five answers give (6/2)-1 = 2, and four answers give
            // (5/2)-1 = 1, the lower middle.
            mSeekBar.setProgress(((question.getAnswerBank().size() + 1) / 2) - 1);
        }
    }

    /**
     * Record which position was clicked by the user
     */
    public void recordPosition(int position) {
        // Passed to the adapter when the slider is released, so it knows which row changed.
        mPosition = position;
    }

    /**
     * Enable or disable the seekbar.
     * @param disableSlider flag for whether to disable the slider
     */
    public void disableSlider(boolean disableSlider){
        // Only enables or disables the slider. The current progress is kept.
        if(mSeekBar != null) mSeekBar.setEnabled(!disableSlider);
    }

    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
        // Not needed
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Not needed
    }

    /**
     * The answer is committed only when the thumb is released, not while dragging. Progress is
     * used directly as the answer index, relying on the max set in bindQuestion.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Update corresponding object
        Answer answer = mQuestion.getAnswerBank().get(seekBar.getProgress());
        // The picture is updated before the adapter is told about the new answer.
        if(isImage(mQuestion)){
            replaceImage(answer);
        }
        mAdapterCallback.replaceAnswer(mPosition, answer);
    }

    private boolean isImage(Question question){
        boolean isImage = false;
        // The custom class must not be null. Any class containing "image" counts.
        if (question.getCustomClass().contains("image")) isImage = true;
        return isImage;
    }
}
