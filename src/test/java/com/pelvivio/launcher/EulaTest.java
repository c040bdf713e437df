/*
 * Checks the EULA on a fresh install: the page comes from the bundled raw resource, acceptance is
 * remembered across launches and leads to the phone-state request, and declining ends the process.
 */
package com.pelvivio.launcher;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.webkit.WebView;

import com.pelvivio.tlauncher.R;

import java.io.IOException;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

public class EulaTest extends LauncherTestBase {

    @Test
    public void firstLaunchShowsTheBundledEula() throws IOException {
        launch();

        assertTrue(shows(R.id.btnEulaYes));
        String page = new String(activity.getResources().openRawResource(R.raw.vrbt_eula).readAllBytes());
        // The WebView must have been given exactly the text of vrbt_eula, the VRBT page, through
        // loadData.
        assertEquals(page, shadowOf((WebView) activity.findViewById(R.id.viewEula)).getLastLoadData().data);
    }

    @Test
    public void acceptIsKeptAndAsksForThePhoneState() {
        // With the serial "unknown", the app is expected to report that it can't get a device ID,
        // both after the grant and on the next launch.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
        launch();
        click(R.id.btnEulaYes);

        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(911, request.requestCode);
        assertArrayEquals(new String[]{READ_PHONE_STATE}, request.requestedPermissions);
        allow(911, READ_PHONE_STATE);
        assertEquals("Can't get device ID", text(R.id.txt_1));

        // A second launch makes a new activity but keeps the application's stored state, so the
        // EULA must not show again.
        launch();
        assertFalse(shows(R.id.btnEulaYes));
        assertEquals("Can't get device ID", text(R.id.txt_1));
    }

    @Test
    public void declineEndsTheApp() {
        launch();
        SecurityManager old = System.getSecurityManager();
        // System.exit becomes a SecurityException that carries the status. checkPermission is
        // emptied so that installing and later restoring the manager is not refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(R.id.btnEulaNo);
            fail("the app did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so that the JVM-wide manager does not reach other tests.
            System.setSecurityManager(old);
        }
        // The throw stops the click handler at exit, so finish() must have been called before
        // System.exit(0).
        assertTrue(activity.isFinishing());
    }
}
