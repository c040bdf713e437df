/*
 * Drives the startup and login screens for build type T: site links, the free tour that starts the
 * player, the saved account filled into the form, and each reply of the sign-in service mapped to
 * its message. Accounts come from the file that StubServer reads, and the login URL is pointed at
 * the local server after launch.
 */
package com.pelvivio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.pelvivio.tlauncher.R;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The stand-in holds no player version here: no update is due, and the startup screen shows. */
public class LoginTest extends LauncherTestBase {
    /**
     * The player activity that every successful path starts.
     */
    private static final ComponentName PLAYER =
            new ComponentName("com.pelvivio.vrt", "com.unity3d.player.UnityPlayerActivity");

    @Test
    public void freeTourLaunchesThePlayerWithoutAnAccount() {
        launchAndAccept();
        click(R.id.btnFreeTour);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PLAYER, intent.getComponent());
        // The free tour passes no credentials; the intent has no extras at all.
        assertNull(intent.getExtras());
    }

    @Test
    public void joinRegisterAndForgotOpenTheSite() {
        launchAndAccept();
        click(R.id.btnJoin);
        // Join and, later, Register open the same page; each assertOpened consumes one started
        // intent in order.
        assertOpened("https://site-three.example/join-now/");

        click(R.id.btnShowLogin);
        click(R.id.btnRegister);
        assertOpened("https://site-three.example/join-now/");
        click(R.id.btnForgot);
        assertOpened("https://site-three.example/forgot-password/");
    }

    @Test
    public void loginScreenShowsTheSavedAccountAndBackReturns() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("vrb_lau_gear_T", Context.MODE_PRIVATE);
        // Committed before launch so the login form is filled from these keys of the
        // vrb_lau_gear_T preferences.
        preferences.edit().putString("vrb_unm", "ann@example.com").putString("vrb_pwd", "secret").commit();
        launchAndAccept();

        click(R.id.btnShowLogin);
        assertTrue(shows(R.id.btnLogin));
        assertFalse(shows(R.id.btnFreeTour));
        assertEquals("ann@example.com", text(R.id.edtLgn));
        assertEquals("secret", text(R.id.edtPwd));

        click(R.id.btnBack);
        assertTrue(shows(R.id.btnFreeTour));
        assertFalse(shows(R.id.btnLogin));
    }

    @Test
    public void loginAnswersEachAccountState() throws Exception {
        // Fields are name, password, state and an optional role: ann has state 2 and role 3, bob
        // has 5 and cat has 6. A pair that matches no line gets status_code 1.
        Files.write(data.toPath().resolve("accounts"), List.of("ann@example.com secret 2 3", "bob pw 5", "cat pw 6"));
        launchAndAccept();
        click(R.id.btnShowLogin);
        // A format taking n, p and vrid in that order; it is set by reflection after launch, so
        // the login must read it at click time.
        ReflectionHelpers.setField(activity, "sURL_Login", host() + "/wp-json/vrapi/login?n=%s&p=%s&vrid=%s");

        // Empty fields give their own messages, and a wrong password matches no line, so the
        // answer is status_code 1.
        assertEquals("Email value is required.", login("", "x"));
        assertEquals("Password value is required.", login("ann@example.com", ""));
        assertEquals("Incorrect user name or password.", login("ann@example.com", "wrong"));

        assertEquals("Your account is inactive!", login("bob", "pw"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The inactive account's dialog sends its positive button to the site's login page once
        // the looper runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertOpened("https://site-three.example/login/");

        assertEquals("You account is locked!", login("cat", "pw"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Each refused account opens a new dialog instead of reusing the last one.
        assertTrue(ShadowDialog.getLatestDialog() != dialog);

        ReflectionHelpers.setField(activity, "sURL_Login", host() + "/none?n=%s&p=%s&vrid=%s");
        // No handler is registered for /none, so the reply carries no status_code.
        assertEquals("Empty response from server.", login("ann@example.com", "secret"));

        ReflectionHelpers.setField(activity, "sURL_Login", host() + "/wp-json/vrapi/login?n=%s&p=%s&vrid=%s");
        assertEquals("", login("ann@example.com", "secret"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PLAYER, intent.getComponent());
        assertEquals("ann@example.com", intent.getStringExtra("lgn"));
        assertEquals("secret", intent.getStringExtra("pwd"));
        // The reply's role reaches the player as the string "3", next to the credentials as typed,
        // and the credentials are also saved.
        assertEquals("3", intent.getStringExtra("rol"));
        SharedPreferences preferences = activity.getSharedPreferences("vrb_lau_gear_T", Context.MODE_PRIVATE);
        assertEquals("ann@example.com", preferences.getString("vrb_unm", null));
        assertEquals("secret", preferences.getString("vrb_pwd", null));
    }

    /** Logs in on the login screen, waits for the server's answer and returns the error line. */
    private String login(String name, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.edtLgn)).setText(name);
        ((EditText) activity.findViewById(R.id.edtPwd)).setText(password);
        click(R.id.btnLogin);
        // Returns once the button is enabled again; this holds at once when a field check sent no
        // request.
        await(() -> activity.findViewById(R.id.btnLogin).isEnabled());
        return text(R.id.txtErrorMsg);
    }
}
