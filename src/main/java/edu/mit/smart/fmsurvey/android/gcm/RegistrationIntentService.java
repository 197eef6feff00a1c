package edu.mit.smart.fmsurvey.android.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.network.URL;
import edu.mit.smart.fmsurvey.android.utilities.Utils;

import java.io.IOException;
import java.util.Locale;

/**
 * Fetches the GCM instance ID token, posts it to the app server and then subscribes it to TOPICS.
 * IntentService handles one intent at a time on its worker thread, so the blocking network calls
 * below are allowed.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    // list of topic subscribed to by app
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // In the (unlikely) event that multiple refresh operations occur simultaneously,
            // ensure that they are processed sequentially.
            synchronized (TAG) {
                // Initially this call goes out to the network to retrieve the token, subsequent calls
                // are local.
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                // This call returns after its attempts whether or not the server accepted the
                // token, so topic subscription runs in both cases.
                sendRegistrationToServer(token);

                // Subscribe to topics.
                subscribeTopics(token);
            }

        } catch (Exception e) {
            // registration failures are ignored
        }

    }

    /**
     * Send token to server for later query/update of push message
     *
     * @param push_token - a string registration token obtained upon calling getToken()
     */
    private void sendRegistrationToServer(String push_token) {
        // send registration token to server
        int execution_attempts = 0;
        int max_attempts = 3;

        // A 200 ends the loop at once, and any other status or an IOException uses up one of the
        // three attempts.
        while (execution_attempts < max_attempts) {
            try {
                // construct parameters, URL and network request for web api
                SharedPreferences sharedPreferences = SharePreferencesManager.getUserPreferences(this);
                // Missing preferences are sent as they are: an empty user token and an id of -1.
                String user_token = sharedPreferences.getString("USER_TOKEN", "");
                int user_id = sharedPreferences.getInt("USER_ID", -1);

                // setup server endpoint for device registration, set environment always to production
                String environment = "production";
                String url_api_endpoint = FileManagementStore.get(this).getHostURL() + "/api/user/devices";

                // setup default locale as backup value
                String locale = Locale.getDefault().getLanguage();

                // build platform string from the OS version
                String userAgent = "android-";
                userAgent += Utils.getDeviceOS();

                // fall back to a placeholder version when the OS version is unavailable
                if (userAgent.equals("android-")){
                    userAgent += "0.0";
                }

                // build request body with user's id and token
                FormEncodingBuilder formBuilder = new FormEncodingBuilder()
                        .add("id", String.valueOf(user_id))
                        .add("token", user_token)
                        .add("push_token", push_token != null ? push_token : "")
                        .add("platform", userAgent)
                        .add("identifier", InstanceID.getInstance(this).getId())
                        .add("environment", environment);

                if (locale == null) {
                    locale = "en";
                }
                formBuilder = formBuilder.add("locale", locale);

                // build body
                RequestBody requestBody = formBuilder.build();

                Request request = new Request.Builder().url(url_api_endpoint).post(requestBody).build();

                // execute() blocks until the response arrives, which is why this runs on the
                // service's worker thread.
                Response response = URL.DEFAULT_CLIENT.newCall(request).execute();
                response.body().close();

                if (response.code() == 200) {
                    execution_attempts = max_attempts;
                } else {
                    execution_attempts++;
                }

            } catch (IOException e) {
                execution_attempts++;
                e.printStackTrace();
            }
        }
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        // Each topic is sent with a "/topics/" prefix, so "global" becomes "/topics/global".
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
