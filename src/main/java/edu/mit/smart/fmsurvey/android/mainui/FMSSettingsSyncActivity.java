/*
 * Shows the sync settings screen. It inflates the shared top/bottom settings layout and makes the
 * top-bar left button close the activity. It then places an FMSSettingsSyncFragment in the
 * fragment container, which supplies the actual sync options.
 */
package edu.mit.smart.fmsurvey.android.mainui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import edu.mit.smart.fmsurvey.android.R;

public class FMSSettingsSyncActivity extends FragmentActivity {
	public Button buttonTopBarClickLeft;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fmssettings_top_bottom_layout);

		buttonTopBarClickLeft = (Button) findViewById(R.id.ButtonTopBarClickLeft);

		buttonTopBarClickLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// Closing returns to the screen that started this activity. The settings list
					// then refreshes its sync text in onResume.
					finish();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}

		});
		
		// Attach the fragment, unless the fragment manager has restored it after a re-creation.
		FragmentManager fragmentManager = getSupportFragmentManager();
		// A fragment is built on every creation but committed only when the container is empty, so
		// a restored instance is not duplicated.
		Fragment fragment = new FMSSettingsSyncFragment();
		if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
			fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}
}
