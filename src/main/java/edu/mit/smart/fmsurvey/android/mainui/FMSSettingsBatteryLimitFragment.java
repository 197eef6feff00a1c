/*
 * Shows four battery-limit rows (never turn off, 10, 20, 30) and marks the stored one with a check
 * image. Tapping a row writes its number, with 0 for never turn off, through
 * ApplicationController.setBatteryLimit, and makes that row's image the only visible one. When the
 * view is created, the value read through getBatteryLimit picks which image starts visible. The
 * stored number and the row shown are linked only by these literals, so adding a row means editing
 * both a click handler and the matching branch below.
 */
package edu.mit.smart.fmsurvey.android.mainui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.main.ApplicationController;

public class FMSSettingsBatteryLimitFragment extends Fragment {
	
	/**
	 * Check marks; each click handler, and the initial branch that matches, leaves exactly one of
	 * them visible.
	 */
	ImageView imageView_never_turn_off;
	ImageView imageView_ten;
	ImageView imageView_twenty;
	ImageView imageView_thirty;
	
	public static String selectedOption;
	
	static final int SELECTED_NEVER_TURN_OFF = 0;
	static final int SELECTED_TWENTY = 1;
	static final int SELECTED_FOURTY = 2;
	
	/*
	 * View components (from UI)
	 */
	TextView textViewNeverTurnOff;
	TextView textView10Percent;
	TextView textView20Percent;
	TextView textView30Percent;
	TextView textViewBatteryLimitInfo;
	
	
	/**
	 * The tap area for each row; the four listeners are attached to these rather than to the
	 * images or labels.
	 */
	RelativeLayout layout_never_turn_off;
	RelativeLayout layout_ten;
	RelativeLayout layout_twenty;
	RelativeLayout layout_thirty;
	
	/**
	 * Application context, captured in onCreateView and used by the click handlers and the initial
	 * read of the MOVE_SETTINGS preferences.
	 */
	Context context;
	ViewGroup fragment_container;
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		/* Inflate the layout for this fragment, passing it an instance of 
		 * ViewGroup (@param fragment_container). 
		 */
		this.fragment_container = container;
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.settings_battery_limit_fragment, container, false);
		
		context = getActivity().getApplicationContext();
		
		// The font is loaded from assets and set only on the five labels.
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/VanCondensedRegular.otf");
		
		textViewNeverTurnOff = (TextView) view.findViewById(R.id.textViewNeverTurnOff);
		textViewNeverTurnOff.setTypeface(font);
		textView10Percent = (TextView) view.findViewById(R.id.textView10Percent);
		textView10Percent.setTypeface(font);
		textView20Percent = (TextView) view.findViewById(R.id.textView20Percent);
		textView20Percent.setTypeface(font);
		textView30Percent = (TextView) view.findViewById(R.id.textView30Percent);
		textView30Percent.setTypeface(font);
		textViewBatteryLimitInfo = (TextView) view.findViewById(R.id.textViewBatteryLimitInfo);
		textViewBatteryLimitInfo.setTypeface(font);
		
		imageView_never_turn_off = (ImageView) view.findViewById(R.id.imageViewNeverTurnOff);
		imageView_ten = (ImageView) view.findViewById(R.id.imageViewTen);
		imageView_twenty = (ImageView) view.findViewById(R.id.imageViewTwenty);
		imageView_thirty = (ImageView) view.findViewById(R.id.imageViewThirty);
		
			layout_never_turn_off = (RelativeLayout) view.findViewById(R.id.layout_never_turn_off);
			layout_never_turn_off.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each handler writes before updating the images, and setBatteryLimit commits
					// synchronously, so the choice is saved even if the screen closes right after.
					ApplicationController.setBatteryLimit(context, 0);
					imageView_never_turn_off.setVisibility(View.VISIBLE);
					imageView_ten.setVisibility(View.INVISIBLE);
					imageView_twenty.setVisibility(View.INVISIBLE);
					imageView_thirty.setVisibility(View.INVISIBLE);
				}
			   });
			
			layout_ten = (RelativeLayout) view.findViewById(R.id.layout_ten);
			layout_ten.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ApplicationController.setBatteryLimit(context, 10);
					imageView_never_turn_off.setVisibility(View.INVISIBLE);
					imageView_ten.setVisibility(View.VISIBLE);
					imageView_twenty.setVisibility(View.INVISIBLE);
					imageView_thirty.setVisibility(View.INVISIBLE);
				}
			});
			
			layout_twenty = (RelativeLayout) view.findViewById(R.id.layout_twenty);
			layout_twenty.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ApplicationController.setBatteryLimit(context, 20);
					imageView_never_turn_off.setVisibility(View.INVISIBLE);
					imageView_ten.setVisibility(View.INVISIBLE);
					imageView_twenty.setVisibility(View.VISIBLE);
					imageView_thirty.setVisibility(View.INVISIBLE);
				}
			});
			
			layout_thirty = (RelativeLayout) view.findViewById(R.id.layout_thirty);
			layout_thirty.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ApplicationController.setBatteryLimit(context, 30);
					imageView_never_turn_off.setVisibility(View.INVISIBLE);
					imageView_ten.setVisibility(View.INVISIBLE);
					imageView_twenty.setVisibility(View.INVISIBLE);
					imageView_thirty.setVisibility(View.VISIBLE);
				}
			});
			
		// show the stored preference whenever the fragment is created
		if(ApplicationController.getBatteryLimit(context) == 0) {
			// Also reached when "-1" was stored, since getBatteryLimit rewrites it to 0 and
			// returns 0.
			imageView_never_turn_off.setVisibility(View.VISIBLE);
			imageView_ten.setVisibility(View.INVISIBLE);
			imageView_twenty.setVisibility(View.INVISIBLE);
			imageView_thirty.setVisibility(View.INVISIBLE);
		} else if(ApplicationController.getBatteryLimit(context) == 10) {
			imageView_never_turn_off.setVisibility(View.INVISIBLE);
			imageView_ten.setVisibility(View.VISIBLE);
			imageView_twenty.setVisibility(View.INVISIBLE);
			imageView_thirty.setVisibility(View.INVISIBLE);
		} else if(ApplicationController.getBatteryLimit(context) == 20) {
			imageView_never_turn_off.setVisibility(View.INVISIBLE);
			imageView_ten.setVisibility(View.INVISIBLE);
			imageView_twenty.setVisibility(View.VISIBLE);
			imageView_thirty.setVisibility(View.INVISIBLE);
		} else if(ApplicationController.getBatteryLimit(context) == 30) {
			imageView_never_turn_off.setVisibility(View.INVISIBLE);
			imageView_ten.setVisibility(View.INVISIBLE);
			imageView_twenty.setVisibility(View.INVISIBLE);
			imageView_thirty.setVisibility(View.VISIBLE);
		}
		
		// If no branch matched, for example with a stored 15, no check image was changed from the
		// layout's own visibility.
		return view;
    }
}
