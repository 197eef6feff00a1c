/*
 * Shows one question's answers as a grid in which each answer fills a row of three cells: an
 * emoticon, a button and a label, chosen by position % 3. The answer for any cell is position / 3.
 * Tapping any cell of a row checks that answer and unchecks the one chosen before. The Submit
 * button lives in the host activity's action bar custom view and passes the checked answer to the
 * host's onAnswerSubmit. The host must implement Callbacks and must already have installed a
 * custom view containing actionBarRightBtn.
 */
package edu.mit.smart.fmsurvey.android.surveys.happy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.helpers.UtilityMethods;
import edu.mit.smart.fmsurvey.android.surveys.Answer;
import edu.mit.smart.fmsurvey.android.surveys.ColumnWeightSpanSizeLookup;
import edu.mit.smart.fmsurvey.android.surveys.Question;
import edu.mit.smart.fmsurvey.android.surveys.happy.ui.holders.BaseSurveyViewHolder;
import edu.mit.smart.fmsurvey.android.surveys.happy.ui.holders.EmoticonButtonSurveyViewHolder;
import edu.mit.smart.fmsurvey.android.surveys.happy.ui.holders.EmoticonLabelSurveyViewHolder;
import edu.mit.smart.fmsurvey.android.surveys.happy.ui.holders.EmoticonSurveyViewHolder;

import java.util.List;

public class HappySurveyFragment extends Fragment {
    public static final String HAPPY_QUESTION_KEY = "happy_question_key";
    private Callbacks mCallbacks;
    private RecyclerView mRecyclerView;
    private Question mQuestion;
    private Button mSubmitBtn;
    /**
     * One weight per cell of an answer row, giving the middle button cell twice the width of the
     * emoticon and the label.
     */
    private static final int[] COLUMN_WEIGHTS = { 2, 4, 2 };
    /**
     * Adapter position of the last tapped cell, or -1 before any tap; any of the row's three cells
     * may be stored, so it is divided by 3 to find the answer.
     */
    private int mSelectedPosition = -1;

    public static Fragment newInstance( Question question ) {
        Bundle args = new Bundle();

        HappySurveyFragment fragment = new HappySurveyFragment();
        args.putParcelable( HAPPY_QUESTION_KEY, question );
        fragment.setArguments( args );

        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        mQuestion = getArguments().getParcelable( HAPPY_QUESTION_KEY );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.happiness_survey_fragment, container, false );
        mRecyclerView = (RecyclerView) view.findViewById( R.id.happiness_survey_recycler_view );
        ColumnWeightSpanSizeLookup spanSizer = new ColumnWeightSpanSizeLookup( COLUMN_WEIGHTS );
        GridLayoutManager mgr = new GridLayoutManager( getActivity(), spanSizer.getTotalSpans() );
        mgr.setSpanSizeLookup( spanSizer );
        mRecyclerView.setLayoutManager( mgr );
        SurveyAdapter adapter = new SurveyAdapter( mQuestion.getAnswerBank() );
        mRecyclerView.setAdapter( adapter );
        // The button belongs to the activity's action bar, not to this fragment's layout, and is
        // made visible here.
        mSubmitBtn = (Button) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById( R.id.actionBarRightBtn );
        mSubmitBtn.setVisibility( View.VISIBLE );
        mSubmitBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Submitting before any tap shows an error dialog instead of an answer.
                if ( mSelectedPosition == -1 ) {
                    UtilityMethods.promptAlertDialog( getActivity(), getString( R.string.survey_error_title ), getString( R.string.happy_error_content ) );
                    return;
                }
                // Tapping the label cell at position 7, for example, submits answer 7 / 3 = 2.
                mCallbacks.onAnswerSubmit( mQuestion.getAnswerBank().get( mSelectedPosition / 3 ) );
            }
        } );
        return view;
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        // A host that does not implement Callbacks fails here with a ClassCastException.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    public interface Callbacks {
        void onAnswerSubmit( Answer answer );
    }

    //--- Recycler view adapter
    private class SurveyAdapter extends RecyclerView.Adapter<BaseSurveyViewHolder> {

        private List<Answer> mAnswerBank;

        public SurveyAdapter( List<Answer> answerBank ) {
            setAnswers( answerBank );
        }

        public void setAnswers( List<Answer> answerBank ) {
            mAnswerBank = answerBank;
        }

        @Override
        public BaseSurveyViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
            LayoutInflater layoutInflater = LayoutInflater.from( getActivity() );
            BaseSurveyViewHolder holder;

            switch( viewType ) {
                case 0:
                    holder = new EmoticonSurveyViewHolder( layoutInflater.inflate( R.layout.emoticon, parent, false ) );
                    break;
                case 1:
                    holder = new EmoticonButtonSurveyViewHolder( layoutInflater.inflate( R.layout.emoticon_button, parent, false ) );
                    break;
                default:
                    holder = new EmoticonLabelSurveyViewHolder( layoutInflater.inflate( R.layout.emoticon_label, parent, false ) );
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder( BaseSurveyViewHolder holder, int position ) {
            Answer answer = mAnswerBank.get( position / 3 );
            holder.bindAnswer( answer );
            // The listener captures this binding's position and answer.
            holder.itemView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    // Switching from position 4 (answer 1) to 6 (answer 2) unchecks answer 1 and
                    // refreshes cell 4. It then checks answer 2 and refreshes cell 7. A different
                    // cell of the same row unchecks and then re-checks the same answer.
                    if ( mSelectedPosition != position && mSelectedPosition != -1 ) {
                        mAnswerBank.get( mSelectedPosition / 3 ).setChecked( false );
                        notifyItemChanged( indexToNotifyChanged( mSelectedPosition ) );
                    }
                    mSelectedPosition = position;
                    answer.setChecked( true );
                    notifyItemChanged( indexToNotifyChanged( mSelectedPosition ) );
                }
            } );
        }

        /**
         * Maps any cell to the middle cell of its row, so position 5 gives 1 * 3 + 1 = 4; only
         * that cell is rebound when the selection changes.
         */
        private int indexToNotifyChanged( int position ) {
            int row = position / 3;
            return row * 3 + 1;
        }

        @Override
        public int getItemViewType( int position ) {
            // 0, 1 and 2 select the emoticon, button and label holders in onCreateViewHolder.
            return position % 3;
        }

        @Override
        public int getItemCount() {
            return mAnswerBank.size() * 3; // one grid cell per column for each answer
        }
    }
}
