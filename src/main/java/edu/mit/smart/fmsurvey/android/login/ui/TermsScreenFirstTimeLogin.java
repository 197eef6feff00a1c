package edu.mit.smart.fmsurvey.android.login.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.gpsperiodic.GPSPeriodicService;
import edu.mit.smart.fmsurvey.android.main.ApplicationController;
import edu.mit.smart.fmsurvey.android.mainui.FMSMainActivity;

/**
 * Terms screen shown on the user's first login.
 */
public class TermsScreenFirstTimeLogin extends Activity {

    /* Text views for the various display fields */
    TextView textViewContentTermsScreen;
    TextView textViewTitleTermsScreen;


    /* shared preferences */
    SharedPreferences sp_user;


    private static Context CONTEXT = null;
    Bundle mBundle;

    ProgressDialog progressDialog;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.reg);

        CONTEXT = this;

        // creating fonts
        final Typeface font = Typeface.createFromAsset(getAssets(),
                "fonts/VanCondensedRegular.otf");

        // getting the title for the terms screen
        textViewTitleTermsScreen = (TextView) findViewById(R.id.TextView_Title_TermsScreen);
        textViewTitleTermsScreen.setTypeface(font);

        // getting the content for the terms screen
        textViewContentTermsScreen = (TextView) findViewById(R.id.TextView_terms_message);
        textViewContentTermsScreen.setTypeface(font);

        // setting up the accept button
        Button accept_button = (Button) findViewById(R.id.Button_terms_accept_registration);
        accept_button.setTypeface(font);
        accept_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                on_click_accept_button();
            }
        });

        // setting up the decline button
        Button decline_button = (Button) findViewById(R.id.Button_terms_decline_registration);
        decline_button.setTypeface(font);

        decline_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                on_click_decline_button();
            }
        });

    }


    /**
     * When user clicks on the accept button.
     */
    public void on_click_accept_button() {

        // marking the first-time login as done
        sp_user = getSharedPreferences("MOVE_USER", Context.MODE_PRIVATE);
        sp_user.edit().putBoolean("IS_USER_FIRST_TIME_LOGGEDIN", false).commit();

        // launching the main screen
        Intent mIntent = new Intent(CONTEXT, FMSMainActivity.class);
        startActivity(mIntent);

        // calling the activity to finish
        finish();
    }


    /**
     * When the user clicks on the decline button
     */
    public void on_click_decline_button() {

        // stopping the periodic GPS service
        Intent mIntentService = new Intent(this, GPSPeriodicService.class);
        stopService(mIntentService);

        // logging out, which also cancels the collection alarm
        ApplicationController.logout(getApplicationContext());

        // going back to the login page
        Intent mIntent = new Intent(CONTEXT, LoginActivity.class);
        mIntent.setFlags(mIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        CONTEXT.startActivity(mIntent);

        // finishing the activity
        finish();
    }
}
