/*
 * Shared setup for the Robolectric tests. backend() starts one Backend for the whole JVM,
 * publishes its base URL as the system property fmsurvey.baseUrl, and adds an interceptor to both
 * of the app's HTTP clients. freshApp must run at the start of each test: it nulls the static
 * fields of the app's singletons, makes AsyncTask background work run on the calling thread, makes
 * sure the backend is up, and sets the battery to 80%. logIn calls the backend directly and then
 * writes the results into the app's stores. waitUntil and idle drive the main looper, and
 * workingFiles and startNext inspect what the app produced.
 */
package edu.mit.smart.fmsurvey.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;

import backend.Backend;

import edu.mit.smart.fmsurvey.android.login.UserManagementStore;
import edu.mit.smart.fmsurvey.android.network.URL;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests share: the backend stand-in, a fresh app state for each test, logging in, and
 * waiting for work that runs on other threads.
 */
public final class TestSupport {

    /**
     * The accounts the tests log in with through logIn.
     */
    public static final String PARTICIPANT = "participant@survey-host.example";
    public static final String PASSWORD = "fieldsurvey1";
    public static final String RIDER = "rider@transit.example";
    public static final String RIDER_PASSWORD = "fieldsurvey2";

    /**
     * One instance for the JVM, so server state outlives single tests; guarded by the synchronized
     * backend().
     */
    private static Backend sBackend;

    private TestSupport() {
    }

    /**
     * The backend stand-in, started once; the app's base URL setting points at it, and the
     * transit participant's host, transit.example, is routed to it as a name server would.
     */
    public static synchronized Backend backend() throws Exception {
        if (sBackend == null) {
            // Port 0 is passed, and the port actually used is read back with port(). The server
            // keeps its state in a new temporary folder.
            sBackend = Backend.start(0, Files.createTempDirectory("backend-state"));
            final int port = sBackend.port();
            System.setProperty("fmsurvey.baseUrl", "https://localhost:" + port);
            // Requests to any other host pass through unchanged. For transit.example, only the
            // host and port are rewritten to the local server, and the path and query are kept.
            Interceptor transitHost = chain -> {
                HttpUrl url = chain.request().httpUrl();
                if (!url.host().equals("transit.example")) {
                    return chain.proceed(chain.request());
                }
                HttpUrl local = url.newBuilder().host("localhost").port(port).build();
                return chain.proceed(chain.request().newBuilder().url(local).build());
            };
            // Runs only on first start because of the null check above; running it again would
            // stack more interceptors on the same shared clients.
            URL.DEFAULT_CLIENT.interceptors().add(transitHost);
            URL.FILE_UPLOAD_CLIENT.interceptors().add(transitHost);
        }
        return sBackend;
    }

    /**
     * Joins the parts under the backend's state folder, so ("uploads", "7") gives
     * stateDir/uploads/7. Starts the backend first if it is not running yet.
     */
    public static Path serverState(String... parts) throws Exception {
        Path path = backend().stateDir();
        for (String part : parts) {
            path = path.resolve(part);
        }
        return path;
    }

    /**
     * A fresh app: the process-wide singletons of the last test are dropped, and AsyncTasks run
     * their background work at once on the calling thread.
     */
    public static Context freshApp() throws Exception {
        // The names are relative to the app package. If one of these classes is renamed or moved,
        // Class.forName throws and every test that calls freshApp fails in setup.
        for (String name : new String[] {"filemanager.FileManagementStore", "filemanager.FileUploadManager",
                "login.UserManagementStore", "gpsperiodic.GPSPeriodicAlarmManager", "gpsperiodic.AccelerationLogger",
                "gpsperiodic.GSMCellLogger", "gpsperiodic.LocationLogger", "gpsperiodic.TripLogger",
                "gpsperiodic.datacollection.DataCollectionModel", "db.LocationHelper", "mainui.ModeManagerStore",
                "mainui.FMSWebActivityDiaryViewFragment", "surveys.QuestionBankStore",
                "surveys.happy.HappySurveyNotificationStore", "surveys.tqs.InferenceEngine",
                "surveys.tqs.TransportSatisfactionLogic"}) {
            clearStatics(Class.forName("edu.mit.smart.fmsurvey.android." + name));
        }
        // The beacon library's manager keeps static state of its own, which is cleared the same
        // way.
        clearStatics(Class.forName("org.altbeacon.beacon.BeaconManager"));
        // Recorded activity recognition requests live in a shared collection, so entries left by
        // earlier tests are dropped here.
        ActivityRecognitionClient.getRequests().clear();
        // Runnable::run executes doInBackground on the calling thread, so the background work is
        // done by the time execute() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        backend();
        Context context = RuntimeEnvironment.getApplication();
        // Each test starts at 80 out of a scale of 100. collectionStopsBelowTheBatteryLimit lowers
        // this level.
        setBatteryLevel(context, 80);
        return context;
    }

    /** The battery state that a phone broadcasts (sticky) to whoever asks. */
    public static void setBatteryLevel(Context context, int percent) {
        // A sticky broadcast stays stored, so code that registers for ACTION_BATTERY_CHANGED later
        // still receives this level.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Resets only static, non-final reference fields; primitives, Strings and Class fields are
     * left alone. A value that is AutoCloseable is closed before it is nulled, so the next test
     * starts with no resources held by the old instance.
     */
    private static void clearStatics(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()
                    && field.getType() != String.class && field.getType() != Class.class) {
                field.setAccessible(true);
                if (field.get(null) instanceof AutoCloseable) {
                    ((AutoCloseable) field.get(null)).close();
                }
                field.set(null, null);
            }
        }
    }

    /**
     * Logs the participant in on the server and stores the answers as the login screen does.
     * Returns the token.
     */
    public static String logIn(Context context, String email, String password) throws Exception {
        // Two server steps: checkAll returns the host that serves this email, then login returns a
        // comma-separated reply. Both are stored as the login screen stores them, and the reply's
        // second field is returned as the token.
        String host = new org.json.JSONObject(post("/api/checkAll", "email=" + encode(email))).getString("host");
        UserManagementStore.get(context).storeHostAndModule(host, null);
        String[] credentials = post("/api/login", "email=" + encode(email) + "&password=" + encode(password)).split(",");
        UserManagementStore.get(context).storeLoginCredentialsInUserPreferences(credentials);
        SharePreferencesManager.getUserPreferences(context).edit()
                .putString("USER_EMAIL", email).putString("USER_PASS", password).commit();
        return credentials[1];
    }

    private static String post(String path, String form) throws Exception {
        // Goes straight to the backend's port, not through the app's clients or their interceptor.
        HttpURLConnection connection = (HttpURLConnection) new java.net.URL("https://localhost:" + backend().port() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a failed login step fails the calling test.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds in nanoseconds, measured with nanoTime, which a change of wall-clock time
        // does not affect.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Runs queued main-thread work before each check, because results that background
            // threads post only arrive once the looper runs them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            // Pauses between checks so that other threads can make progress.
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data files waiting in the working folder whose names end with the suffix, e.g. "_1.json". */
    public static List<File> workingFiles(Context context, String suffix) throws Exception {
        List<File> result = new ArrayList<>();
        // Lists only files directly in the working folder, not in subfolders.
        File[] files = new File(SharePreferencesManager.getWorkingFolder(context)).listFiles();
        for (File file : files) {
            if (file.getName().endsWith(suffix)) {
                result.add(file);
            }
        }
        return result;
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        // Takes the oldest start not yet consumed, and fails with the actual intent shown if it is
        // missing or started a different class.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("Expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        // Builds the activity with the same intent, so its extras arrive as the system would
        // deliver them.
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
