package edu.mit.smart.fmsurvey.android.mainui;

import android.support.v7.app.AppCompatActivity;

import edu.mit.smart.fmsurvey.android.login.UserManagementStore;

/**
 * Base of the activities that show a map.
 */
public abstract class AbstractMapActivity extends AppCompatActivity {

	/**
	 * Whether the map can be shown: it needs Google Play services.
	 */
	protected boolean readyToGo() {
		return UserManagementStore.get(this).checkPlayServices();
	}
}
