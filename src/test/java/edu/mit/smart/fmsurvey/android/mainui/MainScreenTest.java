/*
 * Checks the main screen for a participant who is already signed in: the tab layout, the Today map
 * drawn from saved location fixes, and the diary web view that signs in on the host. setUp calls
 * logIn before each test, so FMSMainActivity opens without the login flow. fragment finds a hosted
 * fragment by type, and todayMap reaches the GoogleMap inside the Today fragment. saveFix writes
 * fixes through LocationHelper before the activity is built, so the map reads them when it is
 * drawn.
 */
package edu.mit.smart.fmsurvey.android.mainui;

import static edu.mit.smart.fmsurvey.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.db.LocationHelper;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = freshApp();
        logIn(mContext, PARTICIPANT, PASSWORD);
    }

    /**
     * Returns the first fragment of the requested type held by the activity's support manager, and
     * fails the test if there is none.
     */
    private static <T extends Fragment> T fragment(FMSMainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    /**
     * The map fragment lives in the Today fragment's child manager. getMapAsync hands over the map
     * in a callback, so a one-element array carries it out of the lambda, and idle runs the
     * callback before the value is read; a null return means the callback never ran.
     */
    private static GoogleMap todayMap(FMSMainActivity main) {
        SupportMapFragment mapFragment = (SupportMapFragment) fragment(main, FMSTodayViewFragment.class)
                .getChildFragmentManager().findFragmentById(R.id.mapToday);
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }

    /**
     * Builds a GPS-provider fix with accuracy 10 and stores it through LocationHelper; time is in
     * epoch milliseconds, so callers can place fixes just before now.
     */
    private void saveFix(long time, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        LocationHelper.getLocationHelper(mContext).saveLocation(location);
    }

    @Test
    public void showsTodayAndDiaryTabsAndTheSettingsButtonOpensSettings() {
        FMSMainActivity main = Robolectric.buildActivity(FMSMainActivity.class).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.sliding_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Today", tabs.getTabAt(0).getText().toString());
        assertEquals("Diary", tabs.getTabAt(1).getText().toString());
        // The transport survey invitation is for transit riders only.
        android.app.NotificationManager notifications =
                (android.app.NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening the main screen for this participant must post no notification.
        assertEquals(0, shadowOf(notifications).size());

        main.findViewById(R.id.buttonSettings).performClick();
        startNext(main, FMSSettingsActivity.class);
    }

    @Test
    public void withoutAMapOnlyTheDiaryTabIsOffered() {
        FMSMainActivity main = Robolectric.buildActivity(FMSMainActivity.class).setup().get();
        // Building the adapter with false, the case without a map, must yield a single Diary page
        // holding the diary fragment.
        FMSMainActivity.AppSectionsPagerAdapter adapter =
                new FMSMainActivity.AppSectionsPagerAdapter(main, main.getSupportFragmentManager(), false);
        assertEquals(1, adapter.getCount());
        assertEquals("Diary", adapter.getPageTitle(0).toString());
        assertTrue(adapter.getItem(0) instanceof FMSWebActivityDiaryViewFragment);
    }

    @Test
    public void todayTabDrawsTheTraceOfTodaysFixes() {
        // Three fixes one second apart end a second ago. The second fix lies about a metre from
        // the first, and the test expects markers only at the first and last fixes and a red
        // polyline with just two points.
        long now = System.currentTimeMillis();
        saveFix(now - 3000, 42.3601, -71.0589);
        saveFix(now - 2000, 42.36011, -71.05891);
        saveFix(now - 1000, 42.3621, -71.0569);

        FMSMainActivity main = Robolectric.buildActivity(FMSMainActivity.class).setup().get();
        GoogleMap map = todayMap(main);
        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertEquals(new LatLng(42.3601, -71.0589), markers.get(0).getPosition());
        assertEquals(new LatLng(42.3621, -71.0569), markers.get(1).getPosition());
        assertNotNull(markers.get(0).getIcon().getBitmap());
        assertEquals(1, map.getPolylines().size());
        assertEquals(Color.RED, map.getPolylines().get(0).getColor());
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        // The camera centres on the midpoint of the first and last latitudes, (42.3601 + 42.3621)
        // / 2 = 42.3611, at zoom 14.
        assertEquals(42.3611, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(14f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void todayTabDrawsNothingWithoutFixes() {
        FMSMainActivity main = Robolectric.buildActivity(FMSMainActivity.class).setup().get();
        GoogleMap map = todayMap(main);
        assertTrue(map.getMarkers().isEmpty());
        assertTrue(map.getPolylines().isEmpty());
        // With no fixes saved, the test expects no markers, no polylines and no camera position at
        // all.
        assertNull(map.getCameraPosition());
    }

    @Test
    public void diaryLoadsTheReportAndLogsInWithTheStoredCredentialsOnTheHostOnly() {
        FMSMainActivity main = Robolectric.buildActivity(FMSMainActivity.class).setup().get();
        // On this first opening the diary loads the host's /pages/newuser page; a later activity
        // loads /report instead.
        WebView webView = (WebView) fragment(main, FMSWebActivityDiaryViewFragment.class).getView().findViewById(R.id.webview);
        String host = FileManagementStore.get(mContext).getHostURL();
        assertEquals(host + "/pages/newuser", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        final List<String> scripts = new ArrayList<>();
        // A WebView subclass records scripts instead of running them, so the client's
        // onPageFinished can be checked without a JavaScript engine.
        WebView page = new WebView(main) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        };
        // A page that finishes on another host must get no script, so the stored credentials go
        // only to the configured host.
        client.onPageFinished(page, "https://elsewhere.example/pages/newuser");
        assertTrue(scripts.isEmpty());

        client.onPageFinished(page, host + "/pages/newuser");
        // On the host, exactly three scripts are sent in order: the one ending in the email, the
        // one ending in the password, and the submit of the new_user_session form.
        assertEquals(3, scripts.size());
        assertTrue(scripts.get(0).endsWith("\"" + PARTICIPANT + "\""));
        assertTrue(scripts.get(1).endsWith("\"" + PASSWORD + "\""));
        assertEquals("document.forms['new_user_session'].submit()", scripts.get(2));

        // Once logged in, the diary opens on the report.
        FMSMainActivity again = Robolectric.buildActivity(FMSMainActivity.class).setup().get();
        WebView diary = (WebView) fragment(again, FMSWebActivityDiaryViewFragment.class).getView().findViewById(R.id.webview);
        assertEquals(host + "/report", shadowOf(diary).getLastLoadedUrl());
    }
}
