/*
 * Hosts the main screen: a top bar with a custom-font title and a settings button, above a tabbed
 * ViewPager. onCreate starts Crashlytics through Fabric and inflates the layout. It then builds
 * the pager, with readyToGo() deciding whether it has two tabs (today and diary) or only the
 * diary. On every resume, onResume checks whether an entrance notification is due and asks
 * InferenceEngine to fire it.
 */
package edu.mit.smart.fmsurvey.android.mainui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.login.UserManagementStore;
import edu.mit.smart.fmsurvey.android.surveys.tqs.InferenceEngine;

import io.fabric.sdk.android.Fabric;

public class FMSMainActivity extends AbstractMapActivity {

	public TextView mTextViewTopBarTitle;
	public Button mButtonSettings;
	public ImageView mButtonSettingsImageView;
	/**
	 * Written only in onResume, from the host name check.
	 */
	private boolean mMBTAEnabled;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.fmsmainactivity_top_layout_tabs_top);
		
		// The font file is read from assets on each onCreate and applied only to the title.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/VanCondensedRegular.otf");

		mTextViewTopBarTitle = (TextView)findViewById(R.id.TextViewTopBarTitle);
		mTextViewTopBarTitle.setTypeface(font);

		mButtonSettings = (Button)findViewById(R.id.buttonSettings);
		mButtonSettingsImageView = (ImageView)findViewById(R.id.buttonSettings_image);

		mButtonSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(FMSMainActivity.this, FMSSettingsActivity.class));
			}
		});

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		// The readyToGo() result is fixed into the adapter at creation, so the tab count does not
		// change until the activity is re-created.
		viewPager.setAdapter(new AppSectionsPagerAdapter(this, getSupportFragmentManager(), readyToGo()));
		TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		// setupWithViewPager takes the tab titles from the adapter's getPageTitle.
		tabLayout.setupWithViewPager(viewPager);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Fire Notification
		mMBTAEnabled = UserManagementStore.get(this).isBostonMBTAHostName();
		if(mMBTAEnabled){ // Enabled only for MBTA
			SharedPreferences pref = SharePreferencesManager.getTQSPreferences(this);
			if(!pref.getBoolean("ENTRANCE_ANSWERED", false)){ // Enabled only for MBTA and if first survey entrance is not yet answered
				// Repeats on each resume until ENTRANCE_ANSWERED is true in the TQS preferences.
				InferenceEngine.get(this).fireEntranceNotification();
			}	
		}
	}

	/**
	 * Pager adapter providing the today and diary tabs, or only the diary tab when no map is available.
	 */
	public static class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {
		private Context mContext;
		private boolean mMapAvailable;

		public AppSectionsPagerAdapter(Context context, FragmentManager fm, boolean mapAvailable) {
			super(fm);
			mContext = context;
			mMapAvailable = mapAvailable;
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment;
			// With the map, position 1 gives the diary and any other position, in practice 0,
			// gives today; without it, the single position gives the diary.
			if (mMapAvailable) {
				switch (i)
				{   case 1:
					fragment = new FMSWebActivityDiaryViewFragment();
					break;
				default:
					fragment = new FMSTodayViewFragment();
					break;
				}
			}
			else {
				fragment = new FMSWebActivityDiaryViewFragment();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Bounds the positions the pager asks getItem and getPageTitle for.
			return mMapAvailable ? 2 : 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mMapAvailable && position == 0 ?
					mContext.getResources().getString(R.string.fms_main_activity_top_layout_today) :
					mContext.getResources().getString(R.string.fms_main_activity_top_layout_diary);
		}
	}
}
