/*
 * Shows one survey question as a scrolling list, with one row per option, or a single row for the
 * question itself when it has no options. Each row's view holder is picked from the option's
 * display type and custom class. onCreate builds mQuestionAnswerSelection with the middle answer
 * preselected for each slider option. Holder callbacks on the adapter then edit that list, either
 * by overwriting an answer ID or by swapping every entry for a toggle's answer and back. The
 * action bar's right button runs compileAnswers, which hands the list to the host activity through
 * Callbacks. The host must implement Callbacks and be an AppCompatActivity whose support action
 * bar custom view contains that button.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.surveys.Answer;
import edu.mit.smart.fmsurvey.android.surveys.Question;
import edu.mit.smart.fmsurvey.android.surveys.QuestionBankStore;
import edu.mit.smart.fmsurvey.android.surveys.tqs.model.TQSAnswerSave;
import edu.mit.smart.fmsurvey.android.surveys.tqs.model.TQSData;
import edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders.SliderEmoticonViewHolder;
import edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders.SliderImageViewHolder;
import edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders.SliderTextDisplayViewHolder;
import edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders.SliderTextInputViewHolder;
import edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders.SliderToggleViewHolder;
import edu.mit.smart.fmsurvey.android.surveys.tqs.ui.holders.SliderViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TQSSliderQuestionFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the Parcelable question and onCreate reads it
     * back.
     */
    private static final String QUESTION_KEY = "question_key";
    private Callbacks mCallbacks;
    private Question mQuestion;
    private RecyclerView mRecyclerView;
    private SurveyAdapter mAdapter;
    private Button mSubmitBtn;
    /**
     * Answers sent to the host: one entry per slider option in option order, or a single toggle
     * entry while a toggle is switched on. The adapter edits this list in place.
     */
    private List<TQSData> mQuestionAnswerSelection;

    public static TQSSliderQuestionFragment newInstance(Question question) {
        Bundle args = new Bundle();
        args.putParcelable(QUESTION_KEY, question);
        TQSSliderQuestionFragment fragment = new TQSSliderQuestionFragment();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before initializeDefaultSelectedAnswers, which reads mQuestion through
        // hasOptions. getActivity is already set here because onAttach runs before onCreate.
        mQuestion = getArguments().getParcelable(QUESTION_KEY);
        initializeDefaultSelectedAnswers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tqs_slider_view_fragment, null);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.tqs_survey_slider_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter holds the same options list object as mQuestion, so any random_2 trimming
        // done in onCreate is already reflected in the rows.
        mAdapter = new SurveyAdapter(mQuestion.getQuestionOptions());
        mRecyclerView.setAdapter(mAdapter);

        // The button belongs to the activity's action bar custom view rather than this fragment's
        // layout. That is why it is looked up through getActivity and made visible here.
        mSubmitBtn = (Button) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.actionBarRightBtn);
        mSubmitBtn.setVisibility(View.VISIBLE);
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                compileAnswers();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement Callbacks.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on mCallbacks is null, so compileAnswers relies on the fragment still being
        // attached when the button is pressed.
        mCallbacks = null;
    }

    /**
     * The toggle check runs first, because it clears the selection so the toggle's answer replaces
     * every slider entry. The comment check runs second and only appends, so a checked text option
     * is kept either way. Both use the first answer in the option's bank.
     */
    private void compileAnswers() {
        Question slider_question = null;
        if ((slider_question = retrieveQuestionOptionIfAnswerIsDenial()) != null) {
            mQuestionAnswerSelection.clear();
            List<TQSAnswerSave> answers =  new ArrayList<>();
            answers.add(QuestionBankStore.get(getActivity()).compileAnswer(slider_question.getAnswerBank().get(0)));
            mQuestionAnswerSelection.add(QuestionBankStore.get(getActivity()).compileAnswersInTQSFormat(slider_question,answers));
        }

        if ((slider_question = retrieveQuestionOptionIfCommentsProvided()) != null) {
            List<TQSAnswerSave> answers=  new ArrayList<>();
            answers.add(QuestionBankStore.get(getActivity()).compileAnswer(slider_question.getAnswerBank().get(0)));
            mQuestionAnswerSelection.add(QuestionBankStore.get(getActivity()).compileAnswersInTQSFormat(slider_question,answers));
        }
        // The list object itself is passed to the host, not a copy.
        mCallbacks.finishSurveyQuestions(mQuestionAnswerSelection);
    }

    /**
     * Returns the first slider_text option whose first answer is checked, or null when there is
     * none or when the question has no options.
     */
    private Question retrieveQuestionOptionIfCommentsProvided() {
        if (hasOptions()) {
            for (Question option : mQuestion.getQuestionOptions()) {
                if (option.getDisplayType() != null && option.getDisplayType().equals("slider_text")) {
                    if (option.getAnswerBank().get(0).isChecked()) {
                        return option;
                    }
                }
            }

        }
        return null;
    }

    /**
     * Same search as retrieveQuestionOptionIfCommentsProvided, but for slider_toggle options.
     */
    private Question retrieveQuestionOptionIfAnswerIsDenial() {
        if (hasOptions()) {
            for (Question option : mQuestion.getQuestionOptions()) {
                if (option.getDisplayType() != null && option.getDisplayType().equals("slider_toggle")) {
                    if (option.getAnswerBank().get(0).isChecked()) {
                        return option;
                    }
                }
            }

        }
        return null;
    }

    /**
     * True only for a non-null, non-empty option list. This decides everywhere between per-option
     * rows and the single row for mQuestion.
     */
    private boolean hasOptions() {
        return mQuestion.getQuestionOptions() != null && mQuestion.getQuestionOptions().size() > 0;

    }

    /**
     * Builds one row per option. getItemViewType's code selects the holder class and layout.
     * Holders report user changes back through the AdapterCallback methods, which edit the
     * fragment's answer selection.
     */
    private class SurveyAdapter extends RecyclerView.Adapter<SliderViewHolder> implements SliderViewHolder.AdapterCallback {
        private List<Question> mQuestionOption;
        /**
         * Applied to every row on bind, so it locks or unlocks all sliders together.
         */
        private boolean mDisableSlider;
        /**
         * Holds the slider entries while a toggle is on, so they can be restored when it goes off.
         */
        private List<TQSData> mSliderData = new ArrayList<>();

        public SurveyAdapter(List<Question> options) {
            setQuestionOptions(options);
        }

        public void setQuestionOptions(List<Question> options) {
            this.mQuestionOption = options;
        }

        private boolean isEmoticon(Question question) {
            return question.getCustomClass() != null && question.getCustomClass().contains("emoticon");
        }

        private boolean isUpperEmoticon(Question question) {
            return question.getDisplayType() != null && question.getDisplayType().equals("slider_upper_emoticon");
        }

        private boolean isImage(Question question) {
            return question.getCustomClass() != null && question.getCustomClass().contains("image");
        }

        private boolean isTextInput(Question question) {
            return question.getDisplayType() != null && question.getDisplayType().equals("slider_text");
        }

        private boolean isDefault(Question question) {
            return question.getDisplayType() != null && (question.getDisplayType().equals("default") || question.getDisplayType().equals("slider_toggle"));
        }


        @Override
        public SliderViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            SliderViewHolder viewHolder;
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case 0:
                    viewHolder = new SliderEmoticonViewHolder(inflater
                            .inflate(R.layout.fragment_slider_emoticon_list, parent, false), this);
                    break;
                case 1:
                    viewHolder = new SliderImageViewHolder(inflater
                            .inflate(R.layout.fragment_slider_image_list, parent, false), this);
                    break;
                case 2:
                    viewHolder = new SliderToggleViewHolder(inflater
                            .inflate(R.layout.fragment_toggle_list, parent, false), this);
                    break;
                case 3:
                    viewHolder = new SliderEmoticonViewHolder(inflater
                            .inflate(R.layout.fragment_slider_emoticon_upper_list, parent, false), this);
                    break;
                case 4:
                    viewHolder = new SliderTextInputViewHolder(inflater
                            .inflate(R.layout.fragment_text_list, parent, false), this);
                    break;
                default:
                    viewHolder = new SliderTextDisplayViewHolder(inflater
                            .inflate(R.layout.fragment_slider_list, parent, false), this);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(SliderViewHolder viewHolder, int position) {
            Question question;
            // With no options there is a single row, which shows mQuestion itself.
            if (hasOptions()) {
                question = mQuestionOption.get(position);
            } else {
                question = mQuestion;
            }

            viewHolder.bindQuestion(question);

            if (isDefault(question) || isTextInput(question)) {
                // Only default, toggle and text rows get an answer bound here, always the first in
                // their bank.
                viewHolder.bindAnswer(question.getAnswerBank().get(0));
            }
            viewHolder.disableSlider(mDisableSlider);
            // The recorded position is what the holder later passes to replaceAnswer(int, Answer).
            viewHolder.recordPosition(position);
        }

        @Override
        public void replaceAnswer(Question option, Answer answer) {
            // A checked toggle stashes the slider entries and disables the sliders. Unchecking it
            // restores the entries and enables the sliders again.
            if (answer.isChecked()) {
                replaceSliderAnswerWithToggledAnswer(option);
                mDisableSlider = true;
            } else {
                restoreToggledAnswerWithSliderAnswer();
                mDisableSlider = false;
            }
            updateSliderRow(option);
        }

        @Override
        public void replaceAnswer(int position, Answer answer) {
            // Example: for options [emoticon, toggle, image] and position 2, only the emoticon is
            // counted, giving index 1, which is the image's entry.
            int selectionIndex = 0;
            // The selection holds an entry for each option with a preselected answer, in option
            // order, so this row's entry is the number of such options above it. Only the first
            // saved answer of that entry has its ID overwritten.
            for (int i = 0; i < position; i++) {
                // isDefault also matches slider_toggle, so this skips the same display types that
                // initializeDefaultSelectedAnswers gives no entry.
                if (!isDefault(mQuestionOption.get(i)) && !isTextInput(mQuestionOption.get(i))) {
                    selectionIndex++;
                }
            }
            TQSData emoticon_answer = mQuestionAnswerSelection.get(selectionIndex);
            TQSAnswerSave selected_answer = emoticon_answer.getSelectedAnswers().get(0);
            selected_answer.setID(answer.getAnswerID());
        }

        @Override
        public void updateAllSliders(boolean allDisabled) {
            // Rebinding every row is what applies the new flag to each holder.
            mDisableSlider = allDisabled;
            notifyDataSetChanged();
        }

        private void updateSliderRow(Question toggleOption) {
            // Refreshes the other of the first two rows. A toggle at index 1 refreshes row 0; a
            // toggle at index 0, or one not in the list (indexOf gives -1), refreshes row 1.
            int toggleRow = mQuestionOption.indexOf(toggleOption);
            if (toggleRow > 0) {
                notifyItemChanged(0);
            } else {
                notifyItemChanged(1);
            }
        }

        private void restoreToggledAnswerWithSliderAnswer() {
            // This puts back the entries stashed by replaceSliderAnswerWithToggledAnswer. Calling
            // it with nothing stashed leaves the selection empty.
            mQuestionAnswerSelection.clear();
            mQuestionAnswerSelection.addAll(mSliderData);
            mSliderData.clear();
        }

        private void replaceSliderAnswerWithToggledAnswer(Question toggledOption) {
            // The current entries are stashed before clearing, so they can be restored when the
            // toggle is switched off. The toggle's answer then becomes the only entry.
            mSliderData = new ArrayList<>(mQuestionAnswerSelection);
            mQuestionAnswerSelection.clear();
            // The toggle's entry is built from the first answer in its bank.
            recordAnswer(0, toggledOption);

        }

        @Override
        public int getItemViewType(int position) {

            Question question;
            if (hasOptions()) {
                question = mQuestionOption.get(position);
            } else {
                question = mQuestion;
            }

            // Order matters: custom class is checked before display type. So an option with an
            // "emoticon" custom class gets 0 even if its display type is slider_text, and "image"
            // beats default.
            return isEmoticon(question) ? 0 : isImage(question) ? 1 : isDefault(question) ? 2 : isUpperEmoticon(question) ? 3 : isTextInput(question) ? 4 : 5;
        }

        @Override
        public int getItemCount() {
            // With no options the list still shows one row, for mQuestion.
            return hasOptions() ? mQuestionOption.size() : 1;
        }
    }

    /**
     * Implemented by the host activity, which receives the compiled answers when the right action
     * bar button is pressed.
     */
    public interface Callbacks {
        public void finishSurveyQuestions(List<TQSData> values);
    }

    // Preselects the middle answer of every slider question
    private void initializeDefaultSelectedAnswers() {
        // Rebuilt on every onCreate, so any earlier selection is dropped.
        mQuestionAnswerSelection = new ArrayList<TQSData>();
        if (hasOptions()) {
            // Trimming happens before the loop, so only the two kept options get preselected
            // entries.
            if ("random_2".equals(mQuestion.getDisplayType())) {
                reinitializeQuestionOptionsWithRandom2Selection();
            }
            for (Question option : mQuestion.getQuestionOptions()) {
                if ("default".equals(option.getDisplayType()) || "slider_text".equals(option.getDisplayType()) || "slider_toggle".equals(option.getDisplayType())) {
                    continue;
                } else {
                    // Lower middle index: 5 answers give (6)/2-1 = 2, the third answer; 4 answers
                    // give 5/2-1 = 1, the second; 1 answer gives 0.
                    int medianPosition = (option.getAnswerBank().size() + 1) / 2 - 1;
                    recordAnswer(medianPosition, option);
                }
            }
        } else {
            int medianPosition = (mQuestion.getAnswerBank().size() + 1) / 2 - 1;
            recordAnswer(medianPosition, mQuestion);
        }
    }

    /**
     * This mutates the options list held by mQuestion in place, so the adapter later shows only
     * these two. The second draw skips the first option, so two different options are kept
     * whenever there are two or more.
     */
    private void reinitializeQuestionOptionsWithRandom2Selection() {
        List<Question> options = mQuestion.getQuestionOptions();
        // Example with 4 options and index1 = 2: the second draw is 0 to 2, so (2+1+k)%4 is 3, 0
        // or 1, never 2. With a single option Math.max keeps the bound at 1, and the same option
        // is kept twice.
        int index1 = new Random().nextInt(options.size());
        Question question1 = options.get(index1);
        Question question2 = options.get((index1 + 1 + new Random().nextInt(Math.max(options.size() - 1, 1))) % options.size());
        options.clear();
        options.add(question1);
        options.add(question2);
    }

    private void recordAnswer(int position, Question question) {
        List<TQSAnswerSave> tqsAnswerSaves = new ArrayList<TQSAnswerSave>();
        // The answer at the given bank position is compiled and wrapped with its question, then
        // appended. The call goes through getActivity, so it runs only while the fragment is
        // attached.
        tqsAnswerSaves.add(QuestionBankStore.get(getActivity()).compileAnswer(question.getAnswerBank().get(position)));
        mQuestionAnswerSelection.add(QuestionBankStore.get(getActivity()).compileAnswersInTQSFormat(question, tqsAnswerSaves));
    }

}
