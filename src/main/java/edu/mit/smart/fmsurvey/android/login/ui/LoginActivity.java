/*
 * Hosts LoginFragment under a custom centred title bar. Once login succeeds, it sends the user to
 * the terms screen on a first login or to FMSMainActivity otherwise, then calls
 * ApplicationController.resumeApp and closes itself.
 */
package edu.mit.smart.fmsurvey.android.login.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.main.ApplicationController;
import edu.mit.smart.fmsurvey.android.mainui.FMSMainActivity;
import edu.mit.smart.fmsurvey.android.mainui.SingleFragmentActivity;

/**
 * Login Activity
 */
public class LoginActivity extends SingleFragmentActivity implements LoginFragment.Callbacks {

    @Override
    protected Fragment createFragment() {
        // Sets up the title bar as a side effect of creating the fragment; nothing else in this
        // class configures it.
        configureActionBar();
        return LoginFragment.newInstance();
    }

    private void configureActionBar() {
        // The view is inflated with no parent, so its layout comes from the ActionBar.LayoutParams
        // set below rather than from the layout's own root.
        View titleView = getLayoutInflater().inflate(R.layout.title_bar, null);
        TextView title = (TextView) titleView.findViewById(R.id.actionBarTitle);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/VanCondensedRegular.otf");
        title.setText(R.string.screen_login_title);
        title.setTypeface(font);

        // Without a support action bar, the text and font are prepared but never shown.
        if(getSupportActionBar() != null) {
            // Passing DISPLAY_SHOW_CUSTOM alone replaces all other display options, so only the
            // custom view shows and the default title does not.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            getSupportActionBar().setCustomView(titleView, params);
        }
    }

    @Override
    public void onSuccessfulLogin() {
        Intent intent = new Intent(this, FMSMainActivity.class);
        // Until the terms are accepted once (unset counts as a first login), they come first.
        if (SharePreferencesManager.getUserPreferences(this).getBoolean("IS_USER_FIRST_TIME_LOGGEDIN", true)) {
            intent = new Intent(this, TermsScreenFirstTimeLogin.class);
        }
        startActivity(intent);
        // resumeApp is called after the next screen is started. finish then removes login from the
        // back stack.
        ApplicationController.resumeApp(this);
        finish();
    }
}
