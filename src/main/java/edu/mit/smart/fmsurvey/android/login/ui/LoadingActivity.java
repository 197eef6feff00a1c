/*
 * Splash screen that checks Google Play services on each resume. Only when the services are
 * available does it wait half a second and route on: users who are logged in go to FMSMainActivity
 * after ApplicationController.resumeApp, and all others go to LoginActivity. If the services are
 * unavailable, it shows either the library's recovery dialog or a not-supported alert, and the
 * screen stays where it is. onPause cancels the pending route, so the route does not fire while
 * the screen is in the background.
 */
package edu.mit.smart.fmsurvey.android.login.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.login.UserManagementStore;
import edu.mit.smart.fmsurvey.android.main.ApplicationController;
import edu.mit.smart.fmsurvey.android.mainui.FMSMainActivity;

/**
 * Loading Activity
  */

public class LoadingActivity extends Activity {
    private static final String TAG = "LoadingActivity";
    Handler handler;
    TextView textViewTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_splash_newgen);
        textViewTitle = (TextView) findViewById(R.id.textViewTitleLoading);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/VanCondensedRegular.otf");
        textViewTitle.setTypeface(font);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only SUCCESS schedules navigation; any other status leaves the user on this screen with
        // a dialog. The value 9000 is the request code passed along with the recovery dialog.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        try {
            if(status != ConnectionResult.SUCCESS) {
                if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
                    GooglePlayServicesUtil.getErrorDialog(status, this, 9000).show();
                }
                else {
                    Log.i(TAG, "This device is not supported.");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("This device is not supported.")
                            .setTitle("Not supported!");
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
            else {
                // A new Handler is created on each resume on the main thread, so the runnable also
                // runs on the UI thread.
                handler = new Handler();
                handler.postDelayed(delayedExitRunnable, 500L);
            }
        }
        catch(Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("This device is not supported.")
                    .setTitle("Not supported!");
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The next resume posts the runnable again.
        if (handler != null) {
            handler.removeCallbacks(delayedExitRunnable);
        }
    }

    Runnable delayedExitRunnable = new Runnable() {
        @Override
        public void run() {
            if(UserManagementStore.get(LoadingActivity.this).isUserLoggedIn()) {
                ApplicationController.resumeApp(LoadingActivity.this.getApplicationContext());
                Intent mIntent = new Intent(LoadingActivity.this, FMSMainActivity.class);
                LoadingActivity.this.startActivity(mIntent);
            }
            else {
                Intent mIntent = new Intent(LoadingActivity.this, LoginActivity.class);
                // NO_HISTORY keeps the login screen off the back stack once the user leaves it.
                mIntent.setFlags(mIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                LoadingActivity.this.startActivity(mIntent);
                LoadingActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            // Finishing in both branches removes the splash screen, so pressing Back on the next
            // screen does not return here.
            finish();
        }
    };
}
