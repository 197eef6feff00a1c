/*
 * Shows a login form, checks that both fields are filled, and signs the user in on a background
 * thread. The sign-in makes two HTTP POSTs in order: a check call to the fixed base URL with the
 * email, which returns a host and an optional module, and then a login call to
 * FileManagementStore's host URL with the email, password and device details. The comma-separated
 * reply to the login call is passed to UserManagementStore unless its first field is "-1". Any
 * failure is shown in a dialog. On success the code starts the device-token registration service
 * and tells the host activity, which must implement Callbacks.
 */
package edu.mit.smart.fmsurvey.android.login.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.gcm.RegistrationIntentService;
import edu.mit.smart.fmsurvey.android.helpers.UtilityMethods;
import edu.mit.smart.fmsurvey.android.login.UserManagementStore;
import edu.mit.smart.fmsurvey.android.network.URL;
import edu.mit.smart.fmsurvey.android.terms.TermsAndConditionsWebView;
import edu.mit.smart.fmsurvey.android.utilities.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user interface for the login fragment, which offers a UI for providing the user credentials.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Replaced on each valid login click and kept so that onDestroy can cancel a sign-in that is
     * still running.
     */
    private PerformLoginTask mPerformLoginTask;
    private Button mLoginButton;
    private EditText mEditTextUserName;
    private EditText mEditTextPassword;
    private CheckBox mCheckBoxRememberMe;
    /**
     * Created in the task's onPreExecute and dismissed in its onPostExecute, both on the UI
     * thread.
     */
    private ProgressDialog mProgressDialog;
    private Typeface mFont;
    private TextView mTerms;
    /**
     * Obtained in onCreate, before the configure methods called from onCreateView read it.
     */
    private SharedPreferences mUserPreferences;

    /**
     * Set in onAttach and cleared in onDetach; onPostExecute calls it after a successful sign-in.
     */
    private Callbacks mCallbacks;

    /**
     * Required interface for hosting activities.
     */
    public interface Callbacks {
        void onSuccessfulLogin ();
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded in onCreate so that the configure methods run from onCreateView can apply it to
        // the input fields.
        mFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/VanCondensedRegular.otf");
        mUserPreferences = SharePreferencesManager.getUserPreferences(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity does not implement Callbacks.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_login, container, false);
        // The username and password fields are set up before the checkbox. On a first run, when
        // USER_REMEMBER_ME is absent, they read false and stay empty, even though
        // configureCheckboxView then stores true.
        configureUserNameTextView(view);
        configurePasswordTextView(view);
        configureCheckboxView(view);
        configureLoginButton(view);
        mTerms = (TextView) view.findViewById(R.id.TextView_screenlogin_information_label);
        mTerms.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPerformLoginTask != null) {
            // cancel(false) does not interrupt the HTTP calls already running. AsyncTask then
            // calls onCancelled instead of onPostExecute, so no dialog or callback follows.
            mPerformLoginTask.cancel(false);
        }
    }

    /**
     * Handler for the terms link. Allows user to view the terms and conditions.
     */
    @Override
    public void onClick(View v) {
        // Only the terms label is routed here; the login button has its own listener.
        if (v == mTerms) {
            Intent intent = new Intent(getActivity(), TermsAndConditionsWebView.class);
            intent.putExtra("FROM_LOGIN", true);
            getActivity().startActivity(intent);
        }
    }

    /*
        UI Setup
     */

    private void configureUserNameTextView(View view) {
        mEditTextUserName = (EditText) view.findViewById(R.id.username);
        mEditTextUserName.setTypeface(mFont);

        // The field is prefilled only when remember-me is stored as true; a missing key counts as
        // false.
        boolean remembercurremail = mUserPreferences.getBoolean("USER_REMEMBER_ME", false);
        if ( remembercurremail == true ) {
            mEditTextUserName.setText( mUserPreferences.getString("USER_EMAIL", "") );
        }
    }

    private void configurePasswordTextView(View view) {
        mEditTextPassword = (EditText) view.findViewById(R.id.password);
        mEditTextPassword.setTypeface(mFont);

        boolean remembercurremail = mUserPreferences.getBoolean("USER_REMEMBER_ME", false);
        if ( remembercurremail == true ) {
            mEditTextPassword.setText( mUserPreferences.getString("USER_PASS", "") );
        }
    }

    private void configureCheckboxView(View view) {
        mCheckBoxRememberMe = (CheckBox) view.findViewById(R.id.remember_user);
        // When the key is absent, which happens on the first run, the box defaults to checked and
        // true is stored, so later launches show the saved choice.
        if (mUserPreferences.contains("USER_REMEMBER_ME")) {
            mCheckBoxRememberMe.setChecked(mUserPreferences.getBoolean("USER_REMEMBER_ME", false));
        } else {
            mCheckBoxRememberMe.setChecked(true);
            mUserPreferences.edit().putBoolean("USER_REMEMBER_ME", true).apply();
        }
        mCheckBoxRememberMe.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each toggle is saved at once; apply() writes to disk asynchronously.
                mUserPreferences.edit().putBoolean("USER_REMEMBER_ME", b).apply();
            }
        });
    }

    private void configureLoginButton(View view) {
        mLoginButton = (Button) view.findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The username is checked first, so only one missing-field dialog appears. isEmpty
                // does not trim, so text made only of spaces passes.
                if (mEditTextUserName.getText().toString().isEmpty()) {
                    UtilityMethods.promptAlertDialog(getActivity(), getString(R.string.dialog_error_username_missing_title), getString(R.string.dialog_error_username_missing_message));
                } else if (mEditTextPassword.getText().toString().isEmpty()) {
                    UtilityMethods.promptAlertDialog(getActivity(), getString(R.string.dialog_error_password_missing_title), getString(R.string.dialog_error_password_missing_message));
                } else {
                    /* User input is validated. Store the user credentials in user preferences for future use. */
                    mUserPreferences.edit().putString("USER_EMAIL", mEditTextUserName.getText().toString()).apply();
                    // Both values are saved before any network call, whatever the remember-me
                    // state and whether or not the login succeeds.
                    mUserPreferences.edit().putString("USER_PASS", mEditTextPassword.getText().toString()).apply();

                    // The activity is passed as the task's context, which its progress dialog
                    // uses.
                    mPerformLoginTask = new PerformLoginTask(getActivity(), mEditTextUserName.getText().toString(), mEditTextPassword.getText().toString());
                    mPerformLoginTask.execute();
                }
            }
        });
    }

    /* Registration service will send the current device token to the FMS server */
    private void startServiceToSendDeviceTokenToServer() {
        // The token service starts only when checkPlayServices returns true; otherwise the login
        // still completes without it.
        if(UserManagementStore.get(getActivity()).checkPlayServices()) {
            Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
            getActivity().startService(intent);
        }
    }


    /* FUNCTIONS TO CHECK USER'S CREDENTIALS & RETRIEVE DATA UPON LOGGING IN*/

    private String checkAll(String username) throws IOException {
        // Uses the fixed base URL, because the user's own host is not known until this reply is
        // stored.
        String url = URL.getBaseUrl() + "/api/checkAll";
        RequestBody formBody = new FormEncodingBuilder()
                .add("email", username)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        // execute() is synchronous and blocks the calling thread; this method is called only from
        // doInBackground.
        Response response = URL.DEFAULT_CLIENT.newCall(request).execute();

        return handleAuthenticationResponse(response);
    }

    private String login(String username, String password) throws IOException {

        // doInBackground stores the host from the checkAll reply just before calling this method.
        String url = FileManagementStore.get(getActivity()).getHostURL() + "/api/login";

        RequestBody formBody = new FormEncodingBuilder()
                .add("email", username)
                .add("password", password)
                .add("device_model", Utils.getDeviceModel())
                .add("device_os_version", Utils.getDeviceOS())
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        Response response = URL.DEFAULT_CLIENT.newCall(request).execute();
        return handleAuthenticationResponse(response);
    }


    private void handleCredentialsInformation(String responseString) throws IOException {
        // Example: the reply "-1,x" splits into ["-1","x"], which raises the login error message.
        // The reply "12,abc" becomes ["12","abc"] and is stored as it is. An empty reply splits
        // into [""], which is not "-1", so it is passed on.
        String[] credentials = responseString.split(",");

        if (credentials[0].equals("-1")) {
            throw new IOException(getString(R.string.dialog_loginerror__message));
        }
        UserManagementStore.get(getActivity()).storeLoginCredentialsInUserPreferences(credentials);
    }

    private String handleAuthenticationResponse(Response response) throws IOException {
        // Only status 200 returns the body text. A 403 becomes the localized login error, and any
        // other status gives a message with the response. The error branches close the body to
        // release the connection.
        if (response.code() == 200) {
            String responseString =  response.body().string();
            return responseString;
        } else if (response.code() == 403) {
            response.body().close();
            throw new IOException(getString(R.string.dialog_loginerror__message));
        } else {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * An asynchronous task that verifies the user credentials over the network.
     */
    private class PerformLoginTask extends AsyncTask<Void, Void, Void> {

        /**
         * At most one of the two exceptions is set per run, because the first one thrown ends the
         * try block.
         */
        private IOException mIOException;
        private JSONException mJSONException;
        private Context mContext;
        private String mUsername;
        private String mPassword;

        public PerformLoginTask(Context context, String username, String password) {
            this.mContext = context;
            this.mUsername = username;
            this.mPassword = password;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String responseString;
            try {
                /* call the check all method to check if the username is valid & retrieve host & module */
                responseString = checkAll(mUsername);
                // A body that is not JSON, or a reply missing the "host" key, throws
                // JSONException. The user then sees the generic server error.
                JSONObject responseJSON = new JSONObject(responseString);
                String host = responseJSON.getString("host");
                String module = null;
                // The module is optional: getString throws when the key is absent, so null is
                // passed to storeHostAndModule.
                try {
                    module = responseJSON.getString("module");
                } catch (JSONException e) {
                    //No module. Do nothing.
                }
                UserManagementStore.get(mContext).storeHostAndModule(host, module);

                /* call the login method to verify the user password & retrieve data */
                responseString = login(mUsername, mPassword);
                // This reply is treated as plain comma-separated text, not JSON.
                handleCredentialsInformation(responseString);
            } catch (IOException ioe) {
                mIOException = ioe;
            } catch (JSONException joe) {
                mJSONException = joe;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(getString(R.string.screen_login_signin_progress_text));
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mProgressDialog.dismiss();
            if (mIOException != null) {
                // The message is the localized login error for a 403 or a "-1" reply, "Unexpected
                // code …" for other statuses, or the network library's own message when the
                // connection fails.
                UtilityMethods.promptAlertDialog(getActivity(), "Error", mIOException.getMessage());
            } else if (mJSONException != null) {
                UtilityMethods.promptAlertDialog(getActivity(), "Error", "Server has encountered an error");
            } else {
                startServiceToSendDeviceTokenToServer();
                // The token service is started before the host activity is told of the successful
                // login.
                mCallbacks.onSuccessfulLogin();
            }
        }
    }
}
