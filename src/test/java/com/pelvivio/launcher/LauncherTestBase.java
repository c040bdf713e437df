/*
 * Gives each test a fresh data folder served by StubServer on a free port, points MainActivity at
 * it and fixes the serial. Helpers then launch the activity, press views, grant permissions and
 * read what it shows or starts. Stored application state, such as preferences and installed
 * packages, survives repeated launch() calls within one test.
 */
package com.pelvivio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.tlauncher.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/** Runs MainActivity (build type VRBT) from its start, against the stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new folder for each test, so files written by serve() never carry over.
     */
    File data;
    HttpServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startStandIn() throws IOException {
        data = tmp.newFolder();
        // Port 0 lets the system choose a free port, and host() reads back the one it chose.
        server = StubServer.start(0, data);
        MainActivity.sServerHost = host();
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "DEV42");
    }

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void serve(String version, byte[] apk) throws IOException {
        // StubServer reads folder "T" for requests with t=T, the build type these tests run.
        File dir = new File(data, "T");
        dir.mkdirs();
        Files.writeString(new File(dir, "version").toPath(), version);
        Files.write(new File(dir, "player.apk").toPath(), apk);
    }

    void installPlayer(String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.pelvivio.vrt";
        info.versionName = version;
        // Registers com.pelvivio.vrt with this version name in Robolectric's package manager, so
        // the app sees that player as installed. A later call with another version replaces it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    void launch() {
        // setup() takes a new activity through create, start and resume; each call replaces both
        // controller and activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Launches, accepts the EULA where it shows, allows READ_PHONE_STATE and lets the update check run. */
    void launchAndAccept() {
        launch();
        if (shows(R.id.btnEulaYes)) {
            click(R.id.btnEulaYes);
            allow(911, android.Manifest.permission.READ_PHONE_STATE);
        }
        // Runs the main-looper tasks that fall due within 500 ms of simulated time; no real time
        // passes.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The user's Allow; the permission dialog's intent is taken off the started activities. */
    void allow(int requestCode, String permission) {
        shadowOf(activity).clearNextStartedActivities();
        // The grant comes before the callback, so any permission check made inside the callback
        // succeeds.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shows(int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    void assertOpened(String url) {
        // Takes the oldest started activity not yet read, so successive calls check the starts in
        // order. With none left, the intent is null and the call fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** Lets the app's threads work in real time while its timers run on the main looper. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 20 ms real sleep plus 100 ms of looper time, about 10 s real and
        // 50 s simulated, before the final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }
}
