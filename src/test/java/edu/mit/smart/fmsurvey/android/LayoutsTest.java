/*
 * Inflates every file under src/main/res/layout inside a real activity, finds each resource id by
 * reflection on R.layout from the file name, and fails with the layout's name attached when
 * inflation throws.
 */
package edu.mit.smart.fmsurvey.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // Inflated in an activity, as the app does: the map layout's <fragment> needs one.
        Context activity = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class)
                .setup().get();
        // Supplies layout parameters only; attachToRoot is false, so nothing is added to it.
        FrameLayout parent = new FrameLayout(activity);
        String[] layouts = new File("src/main/res/layout").list();
        // Pins the number of layout files, so adding or removing a layout also means updating this
        // count.
        assertEquals(34, layouts.length);
        for (String name : layouts) {
            // The file name without ".xml" must match an R.layout field; any other file in the
            // folder makes getField throw.
            int id = R.layout.class.getField(name.replace(".xml", "")).getInt(null);
            try {
                assertNotNull(LayoutInflater.from(activity).inflate(id, parent, false));
            } catch (RuntimeException e) {
                // Wraps the failure so the report names the layout that broke.
                throw new AssertionError("layout " + name, e);
            }
        }
    }
}
