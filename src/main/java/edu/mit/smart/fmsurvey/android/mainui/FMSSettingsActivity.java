/*
 * Hosts FMSSettingsFragment under a top bar whose left button closes the screen, and provides the
 * logout path back to the login screen.
 */
package edu.mit.smart.fmsurvey.android.mainui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.login.ui.LoginActivity;
import edu.mit.smart.fmsurvey.android.main.ApplicationController;

public class FMSSettingsActivity extends FragmentActivity {
	
	public Button buttonTopBarClickLeft;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fmssettings_top_bottom_layout);
		
        /*
		 * Top Menu UI components
		 */
		buttonTopBarClickLeft = (Button)findViewById(R.id.ButtonTopBarClickLeft);
		
		
		buttonTopBarClickLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// finish closes only this screen, returning to whatever launched it.
					FMSSettingsActivity.this.finish();
				}catch(NullPointerException e){
					e.printStackTrace();
				}
			}
		});
				/*
				 * fragment of top layout
				 */
				FMSSettingsFragment fragment = new FMSSettingsFragment();
				// unless the fragment manager has restored it after a re-creation
				if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			        getSupportFragmentManager()
			                .beginTransaction()
			                .add(R.id.fragment_container, fragment)
			                .commit();
				}
	}

	/**
	 * Clears app state through ApplicationController.logout first, then opens LoginActivity in a
	 * new task. CLEAR_TASK removes the existing activities and NO_HISTORY keeps the login screen
	 * out of the back stack once it is left, so Back cannot return to the settings or main
	 * screens.
	 */
	protected void showLoginScreenAfterSuccessfulLogout(){
		ApplicationController.logout(getApplicationContext()); // clean up
		Intent intent = new Intent(FMSSettingsActivity.this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		FMSSettingsActivity.this.finish();
	}
	
		
}
