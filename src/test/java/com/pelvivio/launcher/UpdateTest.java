/*
 * Runs the update check against the version file and APK that StubServer serves. Equal versions,
 * an unreachable server and a silent server all lead to the startup screen. A newer version is
 * downloaded after WRITE_EXTERNAL_STORAGE is granted and handed to the package installer, and on
 * return the installed version is checked again.
 */
package com.pelvivio.launcher;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelvivio.tlauncher.R;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class UpdateTest extends LauncherTestBase {
    /**
     * Any bytes will do here; the download is compared with them byte for byte.
     */
    private static final byte[] APK = "player 2.0".getBytes(StandardCharsets.UTF_8);

    @Test
    public void sameVersionShowsTheStartupScreen() throws Exception {
        installPlayer("1.0");
        serve("1.0", APK);
        launchAndAccept();

        assertTrue(shows(R.id.btnFreeTour));
    }

    @Test
    public void newVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        Intent install = downloadNewVersion();

        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertEquals("Install a new version.\nDone", text(R.id.txt_1));
    }

    @Test
    public void backFromTheInstallerChecksThePlayersVersion() throws Exception {
        downloadNewVersion();

        // The pause and resume play the user's return from the installer without installing, so
        // version 1.0 is still present.
        controller.userLeaving().pause().resume();
        assertEquals("Actual version not installed", text(R.id.txt_1));

        controller.userLeaving().pause();
        installPlayer("2.0");
        controller.resume();
        assertTrue(shows(R.id.btnFreeTour));
    }

    @Test
    public void unreachableServerShowsTheStartupScreen() {
        server.stop(0);
        launchAndAccept();

        assertTrue(shows(R.id.btnFreeTour));
    }

    @Test
    public void silentServerShowsTheStartupScreenAfterATimeout() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // Nothing accepts on this socket, so connections wait with no reply, and only a
            // timeout in the app can end the request.
            MainActivity.sServerHost = "http://127.0.0.1:" + silent.getLocalPort();
            // Closed after 20 s as a backstop, while the check below requires the startup screen
            // within 15 s of real time.
            Executors.newSingleThreadScheduledExecutor().schedule(() -> { silent.close(); return null; }, 20, TimeUnit.SECONDS);
            long start = System.nanoTime();
            launchAndAccept();

            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(15));
            assertTrue(shows(R.id.btnFreeTour));
        }
    }

    /** Runs the update from the start to the installer, and returns the installer's intent. */
    private Intent downloadNewVersion() throws Exception {
        installPlayer("1.0");
        serve("2.0", APK);
        launchAndAccept();
        assertEquals("Requesting a new version.\nPlease wait ... ", text(R.id.txt_1));

        // The READ_PHONE_STATE request (911) made in launchAndAccept keeps the last request
        // non-null until the app asks for 910.
        await(() -> shadowOf(activity).getLastRequestedPermission().requestCode == 910);
        assertEquals("Downloading a new version.\nPlease wait ... ", text(R.id.txt_1));
        allow(910, WRITE_EXTERNAL_STORAGE);

        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // A further second of looper time must start nothing more, so the installer is started
        // only once.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        return install;
    }
}
