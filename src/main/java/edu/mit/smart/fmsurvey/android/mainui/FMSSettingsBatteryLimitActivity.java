package edu.mit.smart.fmsurvey.android.mainui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import edu.mit.smart.fmsurvey.android.R;

/**
 * Hosts the battery limit fragment in the same top-bar layout as the settings screen.
 */
public class FMSSettingsBatteryLimitActivity extends FragmentActivity {
	
	public Button buttonTopBarClickLeft;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fmssettings_top_bottom_layout);
		
        /*
		 * Top Menu UI components
		 */
		buttonTopBarClickLeft = (Button)findViewById(R.id.ButtonTopBarClickLeft);
		
		// The top-left button only closes this screen.
		buttonTopBarClickLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					FMSSettingsBatteryLimitActivity.this.finish();
				}catch(NullPointerException e){
					e.printStackTrace();
				}
			}
		});
		
		/*
		 * fragment of top layout
		 */
		FMSSettingsBatteryLimitFragment fragment = new FMSSettingsBatteryLimitFragment();
        // The fragment goes into fragment_container in the shared layout, unless the fragment
        // manager has restored it after a re-creation.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
	}	
}
