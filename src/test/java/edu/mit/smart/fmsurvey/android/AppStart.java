/*
 * Walks the app's startup path and records each screen it reaches. The test resets app state, runs
 * LoadingActivity through its lifecycle, and advances the main looper's clock so that delayed
 * posts fire. It then follows every activity the current screen started, building each one from
 * the intent it was started with, until a screen starts nothing more. For each screen, show prints
 * the class name and the visible texts, then writes a PNG of the window's decor view.
 */
package edu.mit.smart.fmsurvey.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.login.ui.LoadingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README.md): starts the backend stand-in, launches the app as a phone
 * would, lets its timers run, then prints the screen that came up with its texts and saves a
 * screenshot of it under target/screenshots. Not part of the test suite (run it with -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Must come first, so that singletons left over from any earlier run in the same JVM are
        // dropped and the backend is running.
        TestSupport.freshApp();
        System.out.println("Backend stand-in: " + System.getProperty("fmsurvey.baseUrl"));
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views have been measured and laid out before the screenshot.
        Activity screen = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        show(screen);
        // The main looper is paused, so runnables posted with a delay run only when its clock
        // moves forward; here it moves forward two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next;
        // getNextStartedActivity removes the intent it returns, so each started screen is visited
        // once, and the loop ends when the current screen has started nothing.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            // Loads the started component's class by name and builds it with that same intent, so
            // the next screen receives the extras the previous screen put in.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            show(screen);
        }
    }

    private static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);
        File folder = new File("target/screenshots");
        folder.mkdirs();
        // Draws the whole window, decor included, at its laid-out size into an ARGB bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(folder, screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG compression is lossless, so the quality argument of 100 has no effect on the
            // result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped in one step.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Uses the text if there is any, otherwise the hint in parentheses, otherwise nothing,
            // so empty fields still show what they ask for.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty()) {
                // Removing "AppCompat" prints an AppCompatButton as Button, for example.
                System.out.println("  " + view.getClass().getSimpleName().replace("AppCompat", "") + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
