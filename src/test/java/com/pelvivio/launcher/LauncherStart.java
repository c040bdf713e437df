/*
 * Runs the launcher once in Robolectric against a chosen server and serial, and prints the screen
 * that results for a person to read; it asserts nothing.
 */
package com.pelvivio.launcher;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.tlauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test: Robolectric stands in for the device and Android's launcher. It points the app at the
 * update server (setting launcher.server), gives the device's serial (setting launcher.serial), launches
 * MainActivity and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {
    @Test
    public void start() {
        // Set before setup(), which runs the activity from create to resume, so the activity sees
        // the chosen host from the start.
        MainActivity.sServerHost = System.getProperty("launcher.server", "http://127.0.0.1:8099");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", System.getProperty("launcher.serial", "LAUNCHER0001"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The views are checked in this order and the first visible one wins; "none" means none of
        // the three is visible.
        String screen = shown(activity, R.id.btnEulaYes) ? "EULA" : shown(activity, R.id.btnLogin) ? "login"
                : shown(activity, R.id.btnFreeTour) ? "startup" : "none";
        System.out.println("Screen: " + screen);
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.txt_1)).getText());
        System.out.println("Server: " + MainActivity.sServerHost);
    }

    private static boolean shown(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // findViewById gives null when the current layout lacks the id, and isShown also needs
        // every ancestor to be visible.
        return view != null && view.isShown();
    }
}
