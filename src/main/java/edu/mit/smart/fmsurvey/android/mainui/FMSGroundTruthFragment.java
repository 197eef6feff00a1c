/*
 * Lists the modes from ModeManagerStore in a RecyclerView, where each row has a checkbox to switch
 * a mode on or off and a button to discard it. onResume calls updateModeTable, which builds the
 * adapter the first time and afterwards swaps in a freshly retrieved list and redraws. Each click
 * on a row changes the Mode object and has the store act on it. It then calls updateModeTable
 * again, so every row is re-bound with the store's current enable-all flag.
 */
package edu.mit.smart.fmsurvey.android.mainui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.utilities.UTCTime;

import java.util.List;

public class FMSGroundTruthFragment extends Fragment {

	private RecyclerView mModeRecyclerView;
	private ModeAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fmsgroundtruth_fragment, container, false);
		mModeRecyclerView = (RecyclerView)view.findViewById(R.id.ground_truth_recycler_view);
		mModeRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		return view;
	}
	
	/**
	 * Needs mModeRecyclerView from onCreateView, which the framework runs before onResume; on
	 * later calls the adapter is reused and notifyDataSetChanged rebinds every visible row.
	 */
	private void updateModeTable(){
		List<Mode> modes = ModeManagerStore.get(getActivity()).retrieveModeBank();
		if(mAdapter == null){
			mAdapter = new ModeAdapter(modes);
			mModeRecyclerView.setAdapter(mAdapter);
		}else{
			mAdapter.setModes(modes);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Refresh the mode table content
		updateModeTable();
	}
	
	
	private class ModeHolder extends RecyclerView.ViewHolder{
		private TextView mTitleTextView;
		private Mode mMode;
		private CheckBox mModeEnabledCheckBox;
		private Button mDiscardMode;
		
		
		public ModeHolder(View itemView) {
			super(itemView);
			mTitleTextView = (TextView)itemView.findViewById(R.id.list_item_mode_title_text_view); 
			mDiscardMode = (Button)itemView.findViewById(R.id.list_item_mode_discard_button);
			mDiscardMode.setText("Discard");
			mModeEnabledCheckBox = (CheckBox)itemView.findViewById(R.id.list_item_mode_check_box);
		}
		
			
		/**
		 * A checkbox stays disabled unless the adapter's enable-all flag is set or the mode is
		 * already enabled; for example, a disabled mode with the flag off shows a greyed,
		 * unchecked box and a disabled discard button.
		 */
		public void bindMode(Mode mode, boolean enableAllCheckBoxByDefault){
			mMode = mode;
			mModeEnabledCheckBox.setEnabled(false);
			if(enableAllCheckBoxByDefault || mMode.isEnabled()){
				mModeEnabledCheckBox.setEnabled(true);
			}
			mModeEnabledCheckBox.setChecked(mMode.isEnabled());
			mDiscardMode.setEnabled(mMode.isEnabled());
			// Listeners are set on every bind because holders are recycled; they read the mMode
			// field, so they act on whichever mode was bound last.
			mModeEnabledCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMode.setIsEnabled(!mMode.isEnabled()); // toggle current value
					if(mMode.isEnabled()){
						// Turning on stamps the start time and turning off the end time, both from
						// the current clock passed through UTCTime, before the bank is persisted.
						mMode.setStartTime(UTCTime.getUTCdatetimeAsLong(System.currentTimeMillis()));
					}else{
						mMode.setEndTime(UTCTime.getUTCdatetimeAsLong(System.currentTimeMillis()));
					}
					ModeManagerStore.get(getActivity()).persistModeBank();
					updateModeTable();
				}
			});
			
			mDiscardMode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMode.setDiscard(true);
					// After the mode is flagged, the store resets the check marks of all modes and
					// the table is redrawn to show that.
					ModeManagerStore.get(getActivity()).resetCheckMarksForAllModes();
					updateModeTable();
				}
			});
			
			mTitleTextView.setText(mMode.getModeTitle());
		}
	}
	
	private class ModeAdapter extends RecyclerView.Adapter<ModeHolder>{
		
		private List<Mode> mModes;
		private boolean mEnabledAllCheckbox;
		
		public ModeAdapter(List<Mode> modes){
			setModes(modes);
		}
		
		@Override
		public ModeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.list_item_mode, parent, false);
			return new ModeHolder(view);
		}

		@Override
		public void onBindViewHolder(ModeHolder holder, int position) {
			Mode mode = mModes.get(position);
			holder.bindMode(mode, mEnabledAllCheckbox);
		}

		@Override
		public int getItemCount() { return mModes.size(); }
		
		public void setModes(List<Mode> modes){ 
			mModes = modes;
			// Recomputed on every setModes call, so the flag reflects the store's selection state
			// at each refresh.
			mEnabledAllCheckbox = ModeManagerStore.get(getActivity()).enableAllCheckBoxsByDefaultIfNoModesCurrentlySelected();
		}
	}
}
