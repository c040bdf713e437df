/*
 * Runs a launcher screen that leads the user through a fixed sequence before starting a separate
 * player app: EULA acceptance, a phone-state permission for the device serial, a server version
 * check, an optional APK download and install, then a start screen offering a free tour or a
 * login. The static bType picks one of three parallel sets of URLs, package name, APK name and
 * preference file in onCreate, and the rest of the class reads those fields. Steps hand off
 * through button listeners, onRequestPermissionsResult with request codes 911 and 910, and
 * CountDownTimer callbacks that poll background work from the main thread. The EULA and version
 * requests go through the static GetReq on the main thread, while login, the new-version request
 * and the download run on worker threads. The player is started by explicit component name, with
 * credentials and role as extras after a successful login, and this process then kills itself.
 */
package com.pelvivio.launcher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvivio.tlauncher.R;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
{
    /**
     * Base of every server URL built by the three Get_URL_ methods; login, join, forgot and EULA
     * pages use their own full URLs instead.
     */
    public static String    sServerHost= "http://site-one.example:8099";
    /**
     * Read in onCreate to choose the URL, package and preference set, and by GetBTParam for the t
     * query value; it must be set before onCreate runs.
     */
    public static EBuiltType bType = EBuiltType.VRBT;

    /**
     * Builds the URL for the new-version request; with bType VRBT and serial ABC123 it yields
     * sServerHost + "/osig?cmd=apk&id=ABC123&t=T". Until OnPremissionOK sets sDeviceID,
     * String.format writes "null" for the id.
     */
    public static String Get_URL_REQNEWVER(){
        return String.format("%s/osig?cmd=apk&id=%s&t=%s", sServerHost, sDeviceID, GetBTParam());
    }

    /**
     * Same shape as the other two builders but with cmd=dwl; DownloadApk passes it to the loader
     * as the APK download address.
     */
    public static String Get_URL_REQDWLFILE(){
        return String.format("%s/osig?cmd=dwl&id=%s&t=%s", sServerHost, sDeviceID, GetBTParam());
    }

    /**
     * Version query URL used by CheckNewVersion, whose response must be JSON with a "version" key.
     */
    public static String Get_URL_GETVER(){
        return String.format("%s/osig?cmd=ver&id=%s&t=%s", sServerHost, sDeviceID, GetBTParam());
    }

    private WebView webEula;
    private Button btnEulaYes;
    private Button btnEulaNo;
    private View viewEula = null;
    private View viewStartup = null;
    private View viewLogin = null;

    private TextView txtStatus;
    private ImageView imgViewDw;
    private ProgressBar bgBar;
    /**
     * Static so the static URL builders can read it; assigned only in OnPremissionOK from
     * Build.SERIAL.
     */
    public static String sDeviceID;
    /**
     * Default when the player package is not installed, so any server version other than "0.0.0"
     * counts as new and leads to a download.
     */
    private String sVerCurr = "0.0.0";
    /**
     * Set only by a successful CheckNewVersion; IsCanStartApp returns false while it is still null
     * or empty.
     */
    private String sVerServ = null;

    private String sURL_Login = null;
    /**
     * Format strings take the URL-encoded user name, the URL-encoded password and a fixed "gear"
     * value, in that order.
     */
    private final String URL_LOGIN_S  = "https://site-one.example/wp-json/vrapi/login?n=%s&p=%s&vrid=%s";
    private final String URL_LOGIN_G  = "https://site-two.example/wp-json/vrapi/login?n=%s&p=%s&vrid=%s";
    private final String URL_LOGIN_T  = "https://site-three.example/wp-json/vrapi/login?n=%s&p=%s&vrid=%s";

    private String sURL_Activate = null;
    private final String URL_ACTIVATE_S  = "https://site-one.example/login/";
    private final String URL_ACTIVATE_G  = "https://site-two.example/login/";
    private final String URL_ACTIVATE_T  = "https://site-three.example/login/";

    private final String URL_GET_JOIN_S = "https://site-one.example/join-now/";
    private final String URL_GET_JOIN_G = "https://site-two.example/join-now/";
    private final String URL_GET_JOIN_T = "https://site-three.example/join-now/";

    private final String URL_GET_FORGOT_S = "https://site-one.example/forgot-password/";
    private final String URL_GET_FORGOT_G = "https://site-two.example/forgot-password/";
    private final String URL_GET_FORGOT_T = "https://site-three.example/forgot-password/";

    private final String ERR_ALTER_UNBLOCK = "You account is locked!";
    private final String ALTER_UNBLOCK_TTL = "Uh-Oh! You account is locked!";
    private final String ALTER_UNBLOCK_MSG = "No worries, we have sent you an email with unlocking instructions.";

    private final String ERR_ALTER_INACTIVE = "Your account is inactive!";
    private final String ALTER_INACTIVE_TTL = "Your account is inactive!";
    private final String ALTER_INACTIVE_MSG = "To activate your account please complete the SUBSCRIBE PAYMENT\nWant to visit the site?";

    /**
     * Name of the SharedPreferences file, chosen per bType in onCreate, so each build keeps its
     * own EULA flag and saved credentials.
     */
    private String sKeyPrefs = null;
    private String sKeyEula = "vrb_eul";
    private String sKeyUsr = "vrb_unm";
    private String sKeyPwd = "vrb_pwd";
    /**
     * Static flag set when the UI is hidden or the user leaves, and cleared by onResume, so only a
     * return from the background triggers the player check there.
     */
    private static boolean isInBackground = false;

    @Override
    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_UI_HIDDEN marks the activity as backgrounded; other trim levels leave
        // the flag alone.
        if (level == TRIM_MEMORY_UI_HIDDEN){
            isInBackground = true;
        }
    }

    @Override
    public void onUserLeaveHint()
    {
        // Catches the user pressing Home or switching away, including into the installer started
        // by InstallApk.
        isInBackground = true;
    }

    private final String URL_EULA_S  = "https://app.site-one.example/vr_app/commons/vrbs_eula.html";
    private final String URL_EULA_G  = "https://app.site-one.example/vr_app/commons/vrbg_eula.html";
    private final String URL_EULA_T  = "https://app.site-one.example/vr_app/commons/vrbt_eula.html";
    private String sURL_Eula = null;

    private final String PACKAGE_NAME_S  = "com.pelvivio.vrs";
    private final String PACKAGE_NAME_G  = "com.pelvivio.vrg";
    private final String PACKAGE_NAME_T  = "com.pelvivio.vrt";
    private String sPlayerPackageName;

    private final String APK_FILE_NAME_S  = "vrbs_player.apk";
    private final String APK_FILE_NAME_G  = "vrbg_player.apk";
    private final String APK_FILE_NAME_T  = "vrbt_player.apk";
    private String sApkFileName;
    private String sApkFilePath;

    /**
     * Needed because the installer intent gets its own task; InstallApk sets it with setFlags,
     * which replaces any other flags on that intent.
     */
    private final int APK_INTENT_FLAG = Intent.FLAG_ACTIVITY_NEW_TASK;

    private final String PLAYER_NAME_S  = "VRBPlayer";
    private final String PLAYER_NAME_G  = "VRBGayPlayer";
    private final String PLAYER_NAME_T  = "VRBTransPlayer";
    private String sPlayerName;

    private String sDownloadDirPath;
    private String sUserRol;
    private String sUserName;
    private String sUserPwd;

    private EditText edtLgn;
    private EditText edtPwd;

    private Button btnRegister;
    private Button btnLogin;
    private Button btnForgot;
    private Button btnBack;

    /**
     * True from onCreate until InstallApk clears it, so onResume checks the installed player
     * version only after the installer has been launched.
     */
    private boolean isSkipCheckPlayerOnResume = false;

    /**
     * Persists acceptance before moving on; commit writes synchronously, so CheckEula on a later
     * start already sees the flag.
     */
    private View.OnClickListener OnClick_EulaYes = view -> {

        SharedPreferences preferences = getSharedPreferences(sKeyPrefs, MODE_PRIVATE );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(sKeyEula, true);
        editor.commit();

        OnEulaDone();
    };

    /**
     * Declining closes every activity in the task and then ends the VM, so the flow never goes
     * past the EULA.
     */
    private View.OnClickListener OnClick_EulaNo = view -> {
        finishAffinity();
        System.exit(0);
    };

    private final String msgDownload = "Downloading a new version.";
    /**
     * Rotated every 15 seconds by StartMsgLoop while a request or download is pending; msgCount is
     * captured once from its size.
     */
    private  List<String> msgList = Arrays.asList("Applying make up to the girls", "Pimpin' her up", "Hold your pants, almost there.");
    /**
     * Index into msgList, or -1 while downloading, which makes ShowCurrMsg show msgDownload
     * instead.
     */
    private int msgIndex = 0;
    private int msgCount = msgList.size();
    private CountDownTimer  timer;
    private CountDownTimer  timerText;
    /**
     * Holds the running new-version task while ReqNewVersion polls it; cleared once the task
     * reports it is done.
     */
    private DXReqNewVer taskReqNewVer = null;
    /**
     * Created at most once per activity in DownloadApk; the polling timer reads its statusCode,
     * downloadedSize and totalSize.
     */
    private DXLoader loader = null;
    private FrameLayout mainLayout = null;
    /**
     * Guards so the startup and login views are added to mainLayout only once; adding a view that
     * already has a parent throws.
     */
    boolean isInitedStartup = false;
    boolean isInitedLogin = false;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must run first, since InitArrounds, CheckEula and every later step read the fields set
        // here; an unmatched bType would leave them null.
        switch (bType)
        {
            case VRBS:
                sURL_Login = URL_LOGIN_S;
                sURL_Activate = URL_ACTIVATE_S;
                sPlayerPackageName = PACKAGE_NAME_S;
                sApkFileName = APK_FILE_NAME_S;
                sPlayerName = PLAYER_NAME_S;
                sURL_JoinNow = URL_GET_JOIN_S;
                sURL_Forgot = URL_GET_FORGOT_S;
                sURL_Eula = URL_EULA_S;
                sKeyPrefs = "vrb_lau_gear_S";
                break;
            case VRBG:
                sURL_Login = URL_LOGIN_G;
                sURL_Activate = URL_ACTIVATE_G;
                sPlayerPackageName = PACKAGE_NAME_G;
                sApkFileName = APK_FILE_NAME_G;
                sPlayerName = PLAYER_NAME_G;
                sURL_JoinNow = URL_GET_JOIN_G;
                sURL_Forgot = URL_GET_FORGOT_G;
                sURL_Eula = URL_EULA_G;
                sKeyPrefs = "vrb_lau_gear_G";
                break;
            case VRBT:
                sURL_Login = URL_LOGIN_T;
                sURL_Activate = URL_ACTIVATE_T;
                sPlayerPackageName = PACKAGE_NAME_T;
                sApkFileName = APK_FILE_NAME_T;
                sPlayerName = PLAYER_NAME_T;
                sURL_JoinNow = URL_GET_JOIN_T;
                sURL_Forgot = URL_GET_FORGOT_T;
                sURL_Eula = URL_EULA_T;
                sKeyPrefs = "vrb_lau_gear_T";
                break;
        }

        super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        // allow all for http.req
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        mainLayout = getWindow().getDecorView().findViewById(android.R.id.content);

        // Inflated without a parent and kept detached; ShowLoginAsk and the ShowLogin listener
        // attach them, and only then does findViewById find their children.
        viewStartup = getLayoutInflater().inflate(R.layout.startup, null);
        viewLogin = getLayoutInflater().inflate(R.layout.login, null);

        // These views belong to activity_main and stay under the overlays that are added later.
        txtStatus = findViewById(R.id.txt_1);
        bgBar = findViewById(R.id.pgBar_1);
        bgBar.setVisibility(View.INVISIBLE);
        imgViewDw = findViewById(R.id.imageViewDw);

        // Blocks the onResume player check until InstallApk runs, since a resume before then has
        // nothing to check yet.
        isSkipCheckPlayerOnResume = true;

        InitArrounds();

        // When the EULA is not yet accepted, the flow pauses here and resumes from
        // OnClick_EulaYes.
        if(CheckEula())
            OnEulaDone();
    }

    /**
     * Build.SERIAL, read in OnPremissionOK, needs READ_PHONE_STATE; if the permission is
     * requested, the flow continues in onRequestPermissionsResult under code 911, and a denial
     * ends it there.
     */
    private void OnEulaDone(){

        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{
                    Manifest.permission.READ_PHONE_STATE,
            }, 911);
        } else {
            OnPremissionOK();
        }
    }

    /**
     * Returns true at once when the stored flag is set; otherwise it shows the EULA overlay and
     * returns false, so the caller waits for a button press.
     */
    private boolean CheckEula(){

        SharedPreferences preferences = getSharedPreferences(sKeyPrefs, MODE_PRIVATE );

        boolean isApplyed = preferences.getBoolean(sKeyEula, false);
        if(isApplyed){
            return true;
        }

        // Builds the overlay only once, so a second call while it is shown neither adds it twice
        // nor requests the text again.
        if(viewEula == null)
        {
            viewEula = getLayoutInflater().inflate(R.layout.eula, null);
            mainLayout.addView(viewEula);

            // These lookups succeed only because the overlay was added to the window on the line
            // above.
            btnEulaYes = findViewById(R.id.btnEulaYes);
            btnEulaNo = findViewById(R.id.btnEulaNo);
            webEula = findViewById(R.id.viewEula);

            btnEulaYes.setOnClickListener(OnClick_EulaYes);
            btnEulaNo.setOnClickListener(OnClick_EulaNo);

            LogT("REQ.EULA: %s", sURL_Eula);
            // Blocking request on the main thread; GetReq returns null on any error or timeout,
            // which selects the bundled copy below.
            String sBody = GetReq(sURL_Eula, false);

            if(TextUtils.isEmpty(sBody)){
                LogE("REQ.EULA.Error: use local data");
                try {
                    InputStream rawResource;
                    // Each build bundles its own EULA text; any type other than VRBG and VRBT uses
                    // the S copy.
                    switch (bType)
                    {
                        case VRBG: rawResource = getResources().openRawResource(R.raw.vrbg_eula); break;
                        case VRBT: rawResource = getResources().openRawResource(R.raw.vrbt_eula); break;
                        default: rawResource = getResources().openRawResource(R.raw.vrbs_eula); break;
                    }
                    int read = rawResource.available();
                    byte[] bytes = new byte[read];
                    rawResource.read(bytes);
                    rawResource.close();
                    sBody = new String(bytes);
                } catch (Exception ex) { }
            }

            webEula.getSettings().setStandardFontFamily("Arial");
            webEula.getSettings().setFixedFontFamily("Arial");
            webEula.loadData(sBody, "text/html; charset=utf-8", "UTF-8");

            webEula.getSettings().setStandardFontFamily("Arial");
            webEula.getSettings().setFixedFontFamily("Arial");
        }

        return false;
    }

    /**
     * Drops the EULA overlay and its references, shows a checking status, then runs the version
     * check from a timer callback.
     */
    private void CheckUpdate(){

        if(viewEula != null)
        {
            mainLayout.removeView(viewEula);
            viewEula = null;
            btnEulaYes = null;
            btnEulaNo = null;
            webEula = null;
        }

        txtStatus.setText("Checking for a new version\nPlease wait ...");
        bgBar.setVisibility(View.VISIBLE);

        // The 500 ms timer returns control to the main looper, so the status text and progress bar
        // draw before the blocking request in CheckNewVersion.
        CountDownTimer timer = new CountDownTimer(500, 20) {
            @Override
            public void onTick(long l) {}
            @Override
            public void onFinish()
            {
                // A failed check counts as no update, so the user still reaches the start screen
                // when the server cannot be reached.
                boolean isNewVersion = CheckNewVersion(true);
                if(isNewVersion)
                    ReqNewVersion();
                else
                    ShowLoginAsk();
            }
        };
        timer.start();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LogT("ON_RESUME, isInBackground = %s", isInBackground ? "YES" : "NO");

        // Runs only on a return from the background; once isSkipCheckPlayerOnResume is false, a
        // matching installed version leads back to the start screen.
        if(isInBackground) {
            isInBackground = false;

            if(isSkipCheckPlayerOnResume)
                return;

            if (IsCanStartApp())
                ShowLoginAsk();
            else {
                LogT("Can't start %s", sPlayerName);
                txtStatus.setVisibility(View.VISIBLE);
                txtStatus.setText("Actual version not installed");
            }
        }
    }

    /**
     * True only when the installed player's versionName equals the last version the server
     * reported; a missing package or a differing version gives false.
     */
    private boolean IsCanStartApp() {

        if(TextUtils.isEmpty(sVerServ))
            return false;

        PackageInfo pInfo = null;
        try {

            pInfo = getPackageManager().getPackageInfo(sPlayerPackageName, 0);
            if(pInfo == null){
                LogE("IsCanStartApp.ERROR: pInfo == null");
                return false;
            }

            sVerCurr = pInfo.versionName;
            // Plain string equality, so "1.2" and "1.2.0" count as different versions.
            boolean isSameVersion = sVerServ.equals(sVerCurr);
            if(!isSameVersion){
                LogE("IsCanStartApp.ERROR: version not equal");
            }
            return isSameVersion;

        } catch (PackageManager.NameNotFoundException e) {
            LogE("IsCanStartApp.ERROR: %s", e.getMessage());
            return false;
        }
    }

    /**
     * Works out where the APK is saved and reads the installed player's version; it needs the
     * fields that onCreate set from bType.
     */
    private void InitArrounds() {

        // getExternalFilesDir is app-specific external storage; the trailing slash lets the file
        // name be joined directly.
        sDownloadDirPath = this.getExternalFilesDir(null) + "/";
        sApkFilePath = sDownloadDirPath + sApkFileName;
        LogT("sApkFilePath = %s", sApkFilePath);

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(sPlayerPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // When the player is missing, sVerCurr keeps "0.0.0", which forces the update path in
        // CheckNewVersion.
        if(pInfo != null){
            sVerCurr = pInfo.versionName;
            LogT("%s.versionName = %s", sPlayerName, sVerCurr);
        }
    }

    /**
     * Turns a permission grant result into a readable name for the log.
     */
    private void LogPermResult(int grantResult){
        String sRes = "PERMISSION_UNKNOWN_VALUE";
        switch (grantResult)
        {
            case PackageManager.PERMISSION_GRANTED: sRes = "PERMISSION_GRANTED"; break;
            case PackageManager.PERMISSION_DENIED: sRes = "PERMISSION_DENIED"; break;
        }
        LogT("..grantResult=%s", sRes);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        LogT("onRequestPermissionsResult: code = %d", requestCode);

        // Each request code asks for exactly one permission, so exactly one result is expected;
        // anything else is ignored.
        if (requestCode == 911 && grantResults.length == 1){
            LogPermResult(grantResults[0]);
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                OnPremissionOK();
        }

        // Code 910 comes from DownloadApk, which on a grant is called a second time to actually
        // start the download.
        if (requestCode == 910 && grantResults.length == 1){
            LogPermResult(grantResults[0]);
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                DownloadApk();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reads the serial that every server URL carries and stops with a status message when it is
     * empty or "unknown", before any server call is made.
     */
    private void OnPremissionOK() {

        sDeviceID = Build.SERIAL;
        LogT("DEVICE_SERIAL = %s", sDeviceID);

        if(TextUtils.isEmpty(sDeviceID) || sDeviceID.equals("unknown")) {
            txtStatus.setText("Can't get device ID");
            return;
        }

        CheckUpdate();
    }

    private void OnPremissionNO() {
    }

    /**
     * Shows the current message and then steps the index, wrapping with three messages as 0, 1, 2,
     * 0; from -1 it shows the download text and moves to 0.
     */
    private void ShowNextMsg(){
        ShowCurrMsg();
        ++msgIndex;
        if(msgIndex >= msgCount)
            msgIndex = 0;
    }

    /**
     * During a download it adds a percentage; with downloadedSize 512 and totalSize 2048 it shows
     * 25 %.
     */
    private void ShowCurrMsg(){
        String msg = msgIndex == -1 ? msgDownload : msgList.get(msgIndex);

        // loader status 1: download in progress
        if(loader != null && loader.statusCode == 1){
            // Float division avoids integer truncation to 0; a float NaN casts to 0 and infinity
            // casts to Integer.MAX_VALUE.
            int progress = (int)((float)loader.downloadedSize / loader.totalSize * 100);
            txtStatus.setText(String.format("%s\nProgress: %d %%", msg, progress));
        }
        else
            txtStatus.setText(String.format("%s\nPlease wait ... ", msg));
    }

    /**
     * Starts the new-version task on a worker thread and polls it every 5 seconds from a
     * main-thread timer until it stops waiting, then moves to DownloadApk.
     */
    private void ReqNewVersion(){
        txtStatus.setText("Requesting a new version.\nPlease wait ... ");

        bgBar.setVisibility(View.VISIBLE);

        final DXReqNewVer task = new DXReqNewVer();
        // Set before the thread starts, so the first poll cannot see a stale false and skip ahead.
        task.isWait = true;
        taskReqNewVer = task;
        new Thread(task).start();

        msgIndex = 0;
        StartMsgLoop();

        try {
            // The poll reschedules itself while the task is waiting; a task that finishes at 7
            // seconds is noticed at the 10-second tick.
            timer = new CountDownTimer(5000, 20) {
                @Override
                public void onTick(long l) {}
                @Override
                public void onFinish() {
                    try {
                        if (!task.isWait) {
                            taskReqNewVer = null;
                            timer = null;
                            StopMsgLoop();
                            DownloadApk();
                        } else
                            timer.start();
                    } catch (Exception ex) {
                        Log.e("Error", "Error: " + ex.toString());
                    }
                }
            };
            timer.start();

        } catch (Exception ex) {
            LogE("CheckNewVersion.Error: %s", ex.getMessage());
        }
    }

    /**
     * Tells the message timer whether to keep rescheduling itself; StopMsgLoop clears it to break
     * the cycle.
     */
    private boolean isTimerTextStarted = false;
    /**
     * Starts the 15-second message rotation once; a call while it is already running is a no-op.
     */
    private void StartMsgLoop()
    {
        if(timerText == null) {
            timerText = new CountDownTimer(15000, 20) {
                @Override
                public void onTick(long l) {}
                @Override
                public void onFinish() {

                    // The timer restarts itself, so it only ends through StopMsgLoop or when this
                    // flag is false at expiry.
                    if(isTimerTextStarted) {
                        ShowNextMsg();
                        timerText.start();
                    }
                    else
                        timerText = null;
                }
            };
        }

        if(!isTimerTextStarted)
        {
            timerText.start();
            isTimerTextStarted = true;
        }
    }

    /**
     * Clears the flag first, so a timer that expires later does not restart, then cancels and
     * drops the timer.
     */
    private void StopMsgLoop(){

        isTimerTextStarted = false;

        if(timerText != null) {
            timerText.cancel();
            timerText = null;
        }
    }

    /**
     * Starts a 100 ms main-thread poll of the loader that shows progress and calls InstallApk when
     * the download finishes, then makes sure storage permission is granted before starting the
     * loader.
     */
    private void DownloadApk()
    {
        txtStatus.setText(String.format("%s\nPlease wait ... ", msgDownload));
        // -1 makes ShowCurrMsg use the download message instead of msgList.
        msgIndex = -1;

        // a second call (after the storage permission) replaces the first call's timer
        if(timer != null)
            timer.cancel();
        timer = new CountDownTimer(100, 20) {
            @Override
            public void onTick(long l) {}
            @Override
            public void onFinish() {

                try {

                    // loader status: 0 idle, 1 downloading, 2 downloaded
                    if(loader == null || loader.statusCode == 0)
                        timer.start();
                    else if(loader.statusCode == 1){
                        // The rotation may have been stopped by ReqNewVersion, so it is restarted
                        // once the download is under way.
                        if(!isTimerTextStarted)
                            StartMsgLoop();
                        ShowCurrMsg();
                        timer.start();
                    }
                    else if(loader.statusCode == 2){
                        // No timer restart here, so the poll ends at completion and InstallApk
                        // runs only once.
                        StopMsgLoop();
                        txtStatus.setText("Download complete.");
                        InstallApk();
                    }
                }
                catch (Exception ex){
                    LogE("Error: " + ex.toString());
                }
            }
        };
        timer.start();

        // The poll timer is already running when the permission is requested, so the code-910
        // callback reruns this method, which cancels that timer and starts a new one.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            LogT("Request permission for download APK");
            requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, }, 910);
            return;
        }

        File fileObject = new File(sApkFilePath);
        // Removes an APK left from an earlier run before a new download is started.
        if (fileObject.exists()) {
            LogT("Delete last apk file: %s", fileObject.getAbsolutePath());
            if(!fileObject.delete())
                LogE("Can't delete last apk file: %s", fileObject.getAbsolutePath());
        }

        // Ensures a single loader; a repeat call reuses the existing one instead of downloading
        // twice.
        if(loader == null) {
            loader = new DXLoader(Get_URL_REQDWLFILE(), sApkFileName, sDownloadDirPath);
            new Thread(loader).start();
        }
    }

    /**
     * Hands the saved APK to the system installer, hides the status UI and enables the onResume
     * version check for when the user comes back.
     */
    private void InstallApk()
    {
        txtStatus.setText("Install a new version.\nPlease wait ... ");
        LogT("TryInstallApk: %s", sApkFilePath);

        File file = new File(sApkFilePath);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(APK_INTENT_FLAG);
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() { startActivity(intent); }
            });

            txtStatus.setText("Install a new version.\nDone");
            LogT("InstallApk - DONE");
        } else {
            txtStatus.setText("APK file not found.\nDone");
            LogE("InstallApk - APK file not found");
        }

        bgBar.setVisibility(View.INVISIBLE);
        txtStatus.setVisibility(View.INVISIBLE);

        // From now on a return from the installer makes onResume compare the installed player
        // against sVerServ.
        isSkipCheckPlayerOnResume = false;
    }

    /**
     * Shows the start screen with free tour, login and join buttons, loading any saved credentials
     * to prefill the login form.
     */
    private void ShowLoginAsk()
    {
        // Default role passed to the player; a successful login replaces it with the role the
        // server returns.
        sUserRol = "0";

        StopMsgLoop();
        txtStatus.setText("");
        txtStatus.setVisibility(View.INVISIBLE);

        bgBar.setVisibility(View.INVISIBLE);
        imgViewDw.setVisibility(View.INVISIBLE);

        // ShowLoginAsk runs again after an install via onResume, and this guard keeps viewStartup
        // from being added a second time.
        if(!isInitedStartup) {

            SharedPreferences preferences = getSharedPreferences(sKeyPrefs, MODE_PRIVATE);
            sUserName = preferences.getString(sKeyUsr, null);
            sUserPwd = preferences.getString(sKeyPwd, null);

            mainLayout.addView(viewStartup);

            btnFreeTour = findViewById(R.id.btnFreeTour);
            btnShowLogin = findViewById(R.id.btnShowLogin);
            btnJoin = findViewById(R.id.btnJoin);

            btnFreeTour.setOnClickListener(OnClick_FreeTour);
            btnShowLogin.setOnClickListener(OnClick_ShowLogin);
            btnJoin.setOnClickListener(OnClick_Join);

            isInitedStartup = true;
        }
    }

    private Button btnJoin;
    private Button btnShowLogin;
    private Button btnFreeTour;
    private TextView txtErrorMsg;

    private class ReqVerAsyncTask extends AsyncTask <String, Integer, Double>
    {
        public boolean isFinish = false;

        @Override
        protected Double doInBackground(String... params) {

            try {
                isFinish = true;

            } catch (Exception ex) {
                LogE("Test.Get.Req.Error: %s", ex.getMessage());
                isFinish = true;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {}

        @Override
        protected void onPostExecute(Double aDouble) {

        }
    }

    /**
     * Builds the login overlay the first time, then hides the start screen, shows the login form
     * and fills it with the last saved or typed credentials.
     */
    private View.OnClickListener OnClick_ShowLogin = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            viewStartup.setVisibility(View.INVISIBLE);

            if(!isInitedLogin){

                mainLayout.addView(viewLogin);

                btnRegister = findViewById(R.id.btnRegister);
                btnLogin = findViewById(R.id.btnLogin);
                btnForgot = findViewById(R.id.btnForgot);
                btnBack = findViewById(R.id.btnBack);
                txtErrorMsg = findViewById(R.id.txtErrorMsg);

                edtLgn = findViewById(R.id.edtLgn);
                edtPwd = findViewById(R.id.edtPwd);

                btnRegister.setOnClickListener(OnClick_Register);
                btnForgot.setOnClickListener(OnClick_Forgot);
                btnLogin.setOnClickListener(OnClick_Login);
                btnBack.setOnClickListener(OnClick_Back);

                isInitedLogin = true;
            }

            viewLogin.setVisibility(View.VISIBLE);
            // txtErrorMsg exists only after the first-time setup above, so this and the prefill
            // must stay after that block.
            txtErrorMsg.setVisibility(View.INVISIBLE);

            edtLgn.setText(sUserName);
            edtPwd.setText(sUserPwd);
        }
    };

    private String sURL_JoinNow = null;
    /**
     * Join and Register both open the same join page.
     */
    private View.OnClickListener OnClick_Join = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            OpenUrl(sURL_JoinNow);
        }
    };

    private String sURL_Forgot = null;
    private View.OnClickListener OnClick_Register = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            OpenUrl(sURL_JoinNow);
        }
    };

    private View.OnClickListener OnClick_Forgot = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            OpenUrl(sURL_Forgot);
        }
    };

    /**
     * Only toggles visibility, so the typed name and password stay in the fields.
     */
    private View.OnClickListener OnClick_Back = view -> {
        viewLogin.setVisibility(View.INVISIBLE);
        viewStartup.setVisibility(View.VISIBLE);
    };

    /**
     * Checks the input, locks the form and sends the login request on a worker thread, then hands
     * the response back to the main thread.
     */
    private View.OnClickListener OnClick_Login = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Ignores taps while a request is in flight, since SetLock(true) disables the form
            // only after this check passes.
            if(isLock)
                return;

            HideErrorMsg();

            sUserName = edtLgn.getText().toString();
            sUserPwd = edtPwd.getText().toString();

            if(TextUtils.isEmpty(sUserName)) {
                ShowErrorMsg("Email value is required.");
                return;
            }

            if(TextUtils.isEmpty(sUserPwd)) {
                ShowErrorMsg("Password value is required.");
                return;
            }

            SetLock(true);

            Runnable runnable = () -> {
                try {
                    // Encoding keeps reserved characters out of the query; a name like "a b@c"
                    // becomes "a+b%40c".
                    String sURL = String.format(sURL_Login, URLEncoder.encode(sUserName, "UTF-8"),
                            URLEncoder.encode(sUserPwd, "UTF-8"), "gear");
                    // the request URL carries the password, so it is not logged
                    final String sBody = GetReq(sURL, false);

                    // OnLoginCallback updates views and shows dialogs, so it has to run on the
                    // main thread.
                    runOnUiThread(() -> OnLoginCallback(sBody));

                } catch (Exception ex) {
                    ShowErrorMsg("Invalid response from server.");
                    LogE("Login.Req.Error: %s", ex.getMessage());
                }
            };

            new Thread(runnable).start();
        }
    };

    /**
     * Clears the credentials and role so StartApp launches the player without login extras.
     */
    private View.OnClickListener OnClick_FreeTour = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(isLock)
                return;

            sUserName = null;
            sUserPwd = null;
            sUserRol = null;
            StartApp();
        }
    };

    private boolean isLock = false;
    /**
     * Parses the login response and acts on status_code: 1 wrong credentials, 2 success with role,
     * 5 inactive with an offer to open the activation page, 6 locked; every outcome other than
     * success ends in ShowErrorMsg, which unlocks the form.
     */
    private void OnLoginCallback(String sBody)
    {
        try {

            if(TextUtils.isEmpty(sBody)){
                ShowErrorMsg("Empty response from server.");
                return;
            }

            // GetJsonDic returns null for unparsable text; the has call then throws and the catch
            // below reports an invalid response.
            JSONObject jsonDic = GetJsonDic(sBody);
            if(!jsonDic.has("status_code")){
                ShowErrorMsg("Wrong response from server.");
                return;
            }

            int status_code = jsonDic.getInt("status_code");
            LogT("RSP.Status=%d", status_code);

            switch (status_code)
            {
                case 1: {
                    // Incorrect user name or password.
                    ShowErrorMsg("Incorrect user name or password.");
                    return;
                }
                case 2:{
                    if(!jsonDic.has("role")){
                        ShowErrorMsg("User role not receive from server.");
                        return;
                    }

                    int role = jsonDic.getInt("role");
                    LogT("RSP.Role=%d", role);

                    // Role goes to the player as a string; a response of 3 becomes "3".
                    sUserRol = Integer.toString(role);
                    // Saved credentials prefill the login form on the next start and are sent to
                    // the player by StartApp.
                    SharedPreferences preferences = getSharedPreferences(sKeyPrefs, MODE_PRIVATE );
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(sKeyUsr, sUserName);
                    editor.putString(sKeyPwd, sUserPwd);
                    editor.commit();

                    SetLock(false);
                    StartApp();
                    return;
                }
                case 5: {
                    ShowErrorMsg(ERR_ALTER_INACTIVE);

                    AlertDialog.Builder dial = new AlertDialog.Builder(this);
                    dial.setMessage(ALTER_INACTIVE_MSG);
                    dial.setTitle(ALTER_INACTIVE_TTL);
                    dial.setPositiveButton("Yes", (dialog, which) -> OpenUrl(sURL_Activate));
                    dial.setNegativeButton("No", null);
                    dial.setCancelable(true);

                    AlertDialog alertDialog = dial.create();
                    alertDialog.show();

                    // getIdentifier returns 0 when a framework id is absent, in which case the
                    // divider tint is skipped.
                    int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    int color = getResources().getColor(R.color.colorPrimary);
                    if (dividerId != 0) {
                        View divider = alertDialog.findViewById(dividerId);
                        if (divider != null) divider.setBackgroundColor(color);
                    }

                    // Tints the dialog title with the app's primary colour when the framework
                    // title view can be found.
                    int titleId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    if (titleId != 0) {
                        TextView title = alertDialog.findViewById(titleId);
                        title.setTextColor(color);
                    }

                    return;
                }
                case 6:{

                    ShowErrorMsg(ERR_ALTER_UNBLOCK);

                    AlertDialog.Builder dial = new AlertDialog.Builder(this);
                    dial.setMessage(ALTER_UNBLOCK_MSG);
                    dial.setTitle(ALTER_UNBLOCK_TTL);
                    dial.setPositiveButton("OK", null);
                    dial.setCancelable(true);

                    AlertDialog alertDialog = dial.create();
                    alertDialog.show();

                    int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    int color = getResources().getColor(R.color.colorPrimary);
                    if (dividerId != 0) {
                        View divider = alertDialog.findViewById(dividerId);
                        if (divider != null) divider.setBackgroundColor(color);
                    }

                    int titleId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    if (titleId != 0) {
                        TextView title = alertDialog.findViewById(titleId);
                        title.setTextColor(color);
                    }

                    return;
                }
                default:
                    ShowErrorMsg("Wrong user status.");
            }

        } catch (Exception ex) {
            ShowErrorMsg("Invalid response from server.");
            LogE("Login.Req.Error: %s", ex.getMessage());
        }
    }

    /**
     * Every error path goes through here, so showing a message also unlocks the form.
     */
    private void ShowErrorMsg(String sMsg){
        SetLock(false);
        txtErrorMsg.setVisibility(View.VISIBLE);
        txtErrorMsg.setText(sMsg);
    }

    private void HideErrorMsg(){
        txtErrorMsg.setText(null);
        txtErrorMsg.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the URL with whatever app handles ACTION_VIEW for it, normally a browser.
     */
    private void OpenUrl(String sURL){
        LogT("OPEN_URL: %s", sURL);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
        startActivity(intent);
    }

    /**
     * Enables or disables every login control together; locking also clears any shown error.
     */
    private void SetLock(boolean isl){

        isLock = isl;
        boolean isEnable = !isLock;

        if(isLock){
            txtErrorMsg.setText(null);
            txtErrorMsg.setVisibility(View.INVISIBLE);
        }

        edtLgn.setEnabled(isEnable);
        edtPwd.setEnabled(isEnable);
        btnLogin.setEnabled(isEnable);
        btnForgot.setEnabled(isEnable);
        btnRegister.setEnabled(isEnable);
        btnBack.setEnabled(isEnable);
    }

    /**
     * Starts the player's Unity activity by explicit package and class, adding credential extras
     * only when name, password and role are all non-empty, then ends this process.
     */
    private void StartApp()
    {
        LogT("Start %s  pkgName: %s", sPlayerName, sPlayerPackageName);

        bgBar.setVisibility(View.INVISIBLE);

        Intent launchIntent = null;
        try {
            launchIntent = new Intent();
            launchIntent.setClassName(sPlayerPackageName, "com.unity3d.player.UnityPlayerActivity");

            if(!TextUtils.isEmpty(sUserName) && !TextUtils.isEmpty(sUserPwd) && !TextUtils.isEmpty(sUserRol)) {
                launchIntent.putExtra("lgn", sUserName);
                launchIntent.putExtra("pwd", sUserPwd);
                launchIntent.putExtra("rol", sUserRol);
            }
            if (launchIntent != null) {
                txtStatus.setText(String.format("Launch %s ...", sPlayerName));
                startActivity(launchIntent);
                // Killing the launcher after startActivity leaves only the player running; the
                // next launch starts again from onCreate.
                Process.killProcess(Process.myPid());
            } else
                txtStatus.setText(String.format("%s not installed", sPlayerName));

        } catch (Exception ex) {
            txtStatus.setText(String.format("%s search error", sPlayerName));
            LogE("StartApp.ERROR: %s", ex.getMessage());
        }
    }

    /**
     * Returns a context for another installed package with its code included, or null when that
     * package is not installed.
     */
    public static Context getPackageContext(final Context context, final String packageName) {
        try {
            return context.getApplicationContext().createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException ex) {
            LogE("getPackageContext.ERROR: %s", ex.getMessage());
            return null;
        }
    }

    /**
     * Asks the server for the current version and returns true when it differs from the installed
     * one; any failure gives false, so the caller goes on to login.
     */
    private boolean CheckNewVersion(boolean log)
    {
        if(log) LogT("Version on device: %s", sVerCurr);
        try {
            String sBody = GetReq(Get_URL_GETVER(), log);
            if(TextUtils.isEmpty(sBody))
                return false;

            JSONObject jsonDic = GetJsonDic(sBody);

            if(!jsonDic.has("version"))
                return false;

            // Stored even when it matches, since IsCanStartApp later compares against this value.
            sVerServ = jsonDic.getString("version");

            // Any difference counts as new, with no ordering: device "1.2.0" and server "1.1.9"
            // also return true.
            boolean isNewVersion = !sVerCurr.equals(sVerServ);

            if(log) LogT("Version on server: %s", sVerServ);

            if(isNewVersion){
                if(log) LogT("A new version is available");
                return true;
            }

        } catch (Exception ex) {
            LogE("CheckNewVersion.Error: %s", ex.getMessage());
        }

        return false;
    }

    /**
     * Returns null for invalid JSON instead of throwing, so callers must handle a null result.
     */
    public static JSONObject GetJsonDic(String json) {
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(json);
        } catch (JSONException ex) {
            LogE("GetJsonDic.Err: %s", ex.getMessage());
        }
        return jObject;
    }

    // The EULA and version requests run on the main thread: a slow server must not hold it for long.
    private static final int HTTP_TIMEOUT_MS = 5000;

    /**
     * Blocking GET that returns the body as a string, or null on connection errors, timeouts or
     * HTTP statuses that BasicResponseHandler rejects; callers treat null as failure.
     */
    public static String GetReq(String url, boolean log)
    {
        String responseBody = null;

        if(log) LogT("GET.REQ: %s", url);

        DefaultHttpClient client = new DefaultHttpClient();
        // Caps both connecting and each socket read at 5 seconds, so a stalled server holds the
        // calling thread for a bounded time per wait.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), HTTP_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(client.getParams(), HTTP_TIMEOUT_MS);
        try {
            BasicResponseHandler handler = new BasicResponseHandler();
            responseBody = client.execute(new HttpGet(url), handler);
            if(log) LogT("GET.RSP: %s", responseBody);
        }
        catch (Exception ex) { LogE("Get.Req.Error: %s", ex.getMessage()); }
        finally { client.getConnectionManager().shutdown(); }
        return responseBody;
    }

    /**
     * Maps bType to the t query letter sent to the server; for example VRBG gives "G", and the
     * initial "S" covers any unmatched value.
     */
    public static String GetBTParam()
    {
        String sRes = "S";

        switch (bType)
        {
            case VRBS: sRes = "S"; break;
            case VRBG: sRes = "G"; break;
            case VRBT: sRes = "T"; break;
        }
        return sRes;
    }

    /**
     * The single-argument overloads skip String.format, so a message with a literal % is logged as
     * is; a concatenated string such as the one in DownloadApk's catch binds here.
     */
    static public void LogT(String msg) { Log.i("VRBLauncher", msg); }

    static public void LogT(String format, Object... args) { Log.i("VRBLauncher", String.format(format, args)); }

    static public void LogE(String msg) { Log.e("VRBLauncher", msg); }

    static public void LogE(String format, Object... args) { Log.e("VRBLauncher", String.format(format, args)); }
}
