/*
 * Drives the sign-in flow end to end under Robolectric by clicking real views through the splash,
 * login, terms and main screens. Each test then checks what the app left behind in user
 * preferences, started or stopped services, alarms and the files returned by serverState. The
 * helpers chain in a fixed order: splashThenLogin gives a login screen, submit fills and sends the
 * form and then drains queued work with idle, and latestDialogMessage reads the alert that
 * submission raised. Tests that need a participant who is already signed in call logIn first
 * instead of using the form.
 */
package edu.mit.smart.fmsurvey.android.login;

import static edu.mit.smart.fmsurvey.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.gcm.RegistrationIntentService;
import edu.mit.smart.fmsurvey.android.gpsperiodic.GPSPeriodicService;
import edu.mit.smart.fmsurvey.android.login.ui.LoadingActivity;
import edu.mit.smart.fmsurvey.android.login.ui.LoginActivity;
import edu.mit.smart.fmsurvey.android.login.ui.TermsScreenFirstTimeLogin;
import edu.mit.smart.fmsurvey.android.mainui.FMSMainActivity;
import edu.mit.smart.fmsurvey.android.terms.TermsAndConditionsWebView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Application context from freshApp, rebuilt before every test so preferences and services
     * from one test are not read by the next.
     */
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = freshApp();
    }

    /**
     * Starts the splash screen and lets the main looper run for half a second of simulated time.
     * It then requires that the splash has finished before asking startNext for the LoginActivity
     * it launched, so every test using it depends on the splash deciding within 500 ms.
     */
    private LoginActivity splashThenLogin() {
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // idleFor advances Robolectric's main-looper clock instead of sleeping, so posts delayed
        // within that window run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.isFinishing());
        return startNext(splash, LoginActivity.class);
    }

    /**
     * Both fields are set before the click so the submission sees this pair. The idle afterwards
     * runs the work the click queued, so dialogs and stored preferences are in place when the
     * caller asserts.
     */
    private void submit(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        idle();
    }

    /**
     * Reads the newest AlertDialog Robolectric has recorded, so after several submissions in one
     * test this is the dialog from the most recent one.
     */
    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void loggedOutLaunchEndsOnLoginScreen() {
        LoginActivity login = splashThenLogin();
        assertNotNull(login.findViewById(R.id.login_button));
        // The title is read from a custom action-bar view through getCustomView, not from the
        // activity title.
        assertEquals("Sign in", ((TextView) login.getSupportActionBar().getCustomView()
                .findViewById(R.id.actionBarTitle)).getText().toString());
    }

    @Test
    public void loggedInLaunchResumesCollectionAndEndsOnMainScreen() throws Exception {
        // Signed-in state is set up directly, so the splash is expected to route to the main
        // screen and start collection without the form.
        logIn(mContext, PARTICIPANT, PASSWORD);
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        startNext(splash, FMSMainActivity.class);
        // getNextStartedService pops from the application's queue of started services, so the
        // first service recorded must be GPSPeriodicService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GPSPeriodicService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void emptyEmailAndEmptyPasswordEachShowTheirDialog() {
        LoginActivity login = splashThenLogin();
        // Only the email is empty here, so the username-missing message is expected; the second
        // submission, on the same screen, leaves only the password empty.
        submit(login, "", "secret");
        assertEquals(mContext.getString(R.string.dialog_error_username_missing_message), latestDialogMessage());
        submit(login, PARTICIPANT, "");
        assertEquals(mContext.getString(R.string.dialog_error_password_missing_message), latestDialogMessage());
    }

    @Test
    public void correctLoginStoresCredentialsRegistersDeviceAndOpensMainScreen() throws Exception {
        LoginActivity login = splashThenLogin();
        submit(login, PARTICIPANT, PASSWORD);

        // The defaults are chosen so the assertions fail if a key was never written, for example
        // -1 for USER_ID and false for the logged-in flag.
        SharedPreferences user = SharePreferencesManager.getUserPreferences(mContext);
        assertTrue(user.getBoolean("IS_USER_LOGGEDIN", false));
        assertEquals(7, user.getInt("USER_ID", -1));
        String token = user.getString("USER_TOKEN", "");
        // The stored token must map back to user 7 in the server's tokens file, which ties this
        // token to this login.
        assertEquals("7", loadProperties("tokens.properties").getProperty(token));
        // A successful first login finishes the login screen and opens the first-time terms screen
        // rather than the main screen.
        assertTrue(login.isFinishing());
        startNext(login, TermsScreenFirstTimeLogin.class);

        // The registration service the login started posts this install's device to the server.
        Intent registration = null;
        // Drains the whole started-service queue and keeps the last RegistrationIntentService
        // intent, because other services can sit in the queue before or after it.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) {
                registration = started;
            }
        }
        assertNotNull(registration);
        // Robolectric does not run a started service by itself, so the captured intent is replayed
        // on a built service; startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // The server writes the device record on its own schedule, so the test polls until the
        // devices folder for user 7 exists.
        waitUntil(() -> exists("devices", "7"));
        try (java.util.stream.Stream<java.nio.file.Path> devices = Files.list(serverState("devices", "7"))) {
            Properties device = new Properties();
            // Takes the first file listed in that folder as a properties file; only its
            // environment and the prefix relation between push_token and identifier are checked.
            device.load(Files.newBufferedReader(devices.findFirst().get()));
            assertEquals("production", device.getProperty("environment"));
            assertTrue(device.getProperty("push_token").startsWith(device.getProperty("identifier")));
        }
    }

    @Test
    public void aLoginThatEndsWhileTheScreenIsAwayOpensTheNextScreen() {
        // Builds LoginActivity directly, skipping the splash, and clicks login before any idle so
        // the request is still pending.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.username)).setText(PARTICIPANT);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        // Pausing and stopping before idle makes the login result arrive while the activity is in
        // the background. After restart and resume, the latest dialog must no longer be showing
        // and the terms screen must still be launched.
        controller.pause().stop();
        idle();
        controller.restart().start().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        startNext(login, TermsScreenFirstTimeLogin.class);
    }

    @Test
    public void aDeviceRegistrationThatTheServerRefusesEndsAfterItsAttempts() throws Exception {
        logIn(mContext, PARTICIPANT, PASSWORD);
        // Replacing the stored token with "expired" makes the server refuse the registration; the
        // test passes once the service has stopped itself, which waitUntil polls for.
        SharePreferencesManager.getUserPreferences(mContext).edit().putString("USER_TOKEN", "expired").commit();
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class).create().startCommand(0, 1).get();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void wrongPasswordShowsTheLoginError() {
        LoginActivity login = splashThenLogin();
        // A wrong password must leave the user logged out and must start no activity from the
        // login screen.
        submit(login, PARTICIPANT, "wrong");
        assertEquals(mContext.getString(R.string.dialog_loginerror__message), latestDialogMessage());
        assertFalse(SharePreferencesManager.getUserPreferences(mContext).getBoolean("IS_USER_LOGGEDIN", false));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberMeRefillsTheFieldsOnlyWhenChecked() {
        // Remember-me starts checked, so even a failed submission keeps the email for the next
        // login screen.
        LoginActivity login = splashThenLogin();
        assertTrue(((CheckBox) login.findViewById(R.id.remember_user)).isChecked());
        submit(login, PARTICIPANT, "wrong");
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(PARTICIPANT, ((EditText) again.findViewById(R.id.username)).getText().toString());

        ((CheckBox) again.findViewById(R.id.remember_user)).performClick();
        LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("", ((EditText) third.findViewById(R.id.username)).getText().toString());
        assertFalse(((CheckBox) third.findViewById(R.id.remember_user)).isChecked());
    }

    @Test
    public void termsLinkOpensTheTerms() {
        LoginActivity login = splashThenLogin();
        // The information label works as the link, and the web view must load TERMS_URL exactly.
        login.findViewById(R.id.TextView_screenlogin_information_label).performClick();
        TermsAndConditionsWebView terms = startNext(login, TermsAndConditionsWebView.class);
        assertEquals(TermsAndConditionsWebView.TERMS_URL,
                shadowOf((android.webkit.WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void firstLoginShowsTheTermsWhoseAcceptOpensMainScreenAndLaterLoginsSkipThem() {
        LoginActivity login = splashThenLogin();
        submit(login, PARTICIPANT, PASSWORD);
        TermsScreenFirstTimeLogin terms = startNext(login, TermsScreenFirstTimeLogin.class);
        terms.findViewById(R.id.Button_terms_accept_registration).performClick();
        startNext(terms, FMSMainActivity.class);

        // A second login after acceptance goes straight to the main screen, so the acceptance must
        // outlast the activity instance that recorded it.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(again, PARTICIPANT, PASSWORD);
        startNext(again, FMSMainActivity.class);
    }

    @Test
    public void decliningTheFirstLoginTermsLogsOutAndStopsCollection() {
        LoginActivity login = splashThenLogin();
        submit(login, PARTICIPANT, PASSWORD);
        // Login schedules at least one alarm. Declining the terms must cancel it, stop
        // GPSPeriodicService, clear the logged-in flag and return to LoginActivity.
        AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        TermsScreenFirstTimeLogin terms = startNext(login, TermsScreenFirstTimeLogin.class);
        terms.findViewById(R.id.Button_terms_decline_registration).performClick();

        // The default true makes this fail unless the flag was explicitly written as false.
        assertFalse(SharePreferencesManager.getUserPreferences(mContext).getBoolean("IS_USER_LOGGEDIN", true));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(GPSPeriodicService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        startNext(terms, LoginActivity.class);
    }

    /**
     * Wraps serverState for use inside a waitUntil lambda and turns any exception into an
     * AssertionError.
     */
    private static boolean exists(String... parts) {
        try {
            return Files.exists(serverState(parts));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Loads a properties file from the server state, such as the map from token to user id.
     */
    private static Properties loadProperties(String name) throws Exception {
        Properties properties = new Properties();
        properties.load(Files.newBufferedReader(serverState(name)));
        return properties;
    }
}
