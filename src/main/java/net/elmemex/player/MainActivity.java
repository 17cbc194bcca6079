/*
 * Runs the player's single full-screen activity, which hosts a web view, wires device-policy and
 * kiosk handling, and drives a repeating command loop. onCreate builds the watchdog, preferences,
 * Player, network callback and button panel. onStart registers the install and auth-code receiver
 * and builds the web view, and onStop undoes both. onResume restarts MainTaskFunction with the
 * "startup" command, and the task then re-posts itself and runs whatever command preferences hold
 * next. A PIN dialog opens a maintenance panel that pauses the keep-running logic and hides the
 * web view until the panel is left again. The preferences, the webView field and the static
 * instance are shared by all of these paths.
 */
package net.elmemex.player;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elmemex.player.commands.QplayDeviceManagerHandler;
import net.elmemex.player.commands.QplayServerIntentServiceV4;
import net.elmemex.player.webviews.ChromeWebView;
import net.elmemex.player.webviews.IWebView;

public class MainActivity extends QplayActivity {
    private static final String LOG_TAG = MainActivity.class.getName();
    /**
     * Assigned at the start of onCreate, so getInstance returns null until the first activity has
     * been created, and afterwards returns the most recently created one.
     */
    private static MainActivity instance = null;

    private Preferences preferences;
    public Player player;
    private QplayDeviceManagerHandler qplayDeviceManagerHandler;
    private String userAgent;
    private ANRWatchDog anrWatchDog;

    public boolean verificationOK = false;
    /**
     * Stays null until loadWebView's UI-thread runnable has run, and is set back to null by
     * destroyWebView. Readers such as EnterMaintenanceMode and updateDebugInformation therefore
     * test it before use.
     */
    public IWebView<WebView> webView = null;
    public boolean requestedNewAuthCode = false;
    public String command = "";

    public static MainActivity getInstance() {
        return MainActivity.instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        QplayLogger.LogRemote(LOG_TAG, "pre onCreate() event happened.");
        // The watchdog fires when the main thread has not run its tick for 30000 ms, which is 30
        // s. The listener then records the error, flushes pending crash reports and asks Player to
        // relaunch the app.
        anrWatchDog = new ANRWatchDog(30000);
        anrWatchDog.setANRListener(error -> {
            FirebaseCrashlytics.getInstance().recordException(
                    new QplayException("App has not been responding for 30 secs, in tries to restart the app.", error)
            );
            FirebaseCrashlytics.getInstance().sendUnsentReports();
            Player.triggerRelaunchPlayer(this);
        });

        // The watchdog is only built and given its listener before super.onCreate; it does not
        // start watching until after the rest of setup further down.
        super.onCreate(savedInstanceState);
        // get instance
        MainActivity.instance = this;
        // load preferences
        this.preferences = new Preferences(this, this);
        // The blank-screen flag is cleared on every creation, so a new activity never starts with
        // a stored blank screen.
        preferences.setBlankScreen(false);

        // setup the player
        this.player = new Player(this);

        QplayLogger.LogRemote(LOG_TAG, "onCreate() event happened.");
        hideSystemUI();
        setContentView(R.layout.activity_main);


        // The force-running value is written before startKeepRunningLogic on the next lines, so
        // the keep-running logic starts with that value on these devices.
        if (QplayFunctionManager.getInstance().isX96H()) {
            preferences.setForceRunning(0);
        }
        // Startup
        this.player.startKeepRunningLogic();

        // Register message listener
        LocalBroadcastManager.getInstance(this).registerReceiver(
                this.player,
                this.player.getIntentFilter()
        );
        // Registers on ANR (Application is not Responding) errors
        anrWatchDog.setReportMainThreadOnly().start();

        // Fills the AppVersion static fields that the startup log line below, the network toasts
        // and the debug panel all read.
        AppVersion.GetBuildAndVersionInfo(getApplicationContext());
        if (QplayFunctionManager.getInstance().isX96H()) {
            QplayFunctionManager.getInstance().isMyAppLauncherDefault(this); // run to check status
        }
        QplayLogger.LogRemote(LOG_TAG, "Starting up. Q-Play Android APP version: " + AppVersion.QPAppversionName + " / " + AppVersion.QPAppversionCode );

        // Registers a network callback that tracks the connection state and shows a toast message.
        registerNetworkCallback();

        this.qplayDeviceManagerHandler = new QplayDeviceManagerHandler(this);
        try {
            // A SecurityException from the status check is logged and swallowed, so onCreate goes
            // on to configure the buttons even without the needed rights.
            this.qplayDeviceManagerHandler.DevicePolicyManagerCheckStatus();
        } catch (SecurityException e) {
            QplayLogger.LogRemote(LOG_TAG, "Problem occurred while checking policy manager for status", e);
        }

        // On these devices the named launcher package is disabled instead of turning kiosk mode
        // on, and a SecurityException from that call is logged and swallowed.
        if (QplayFunctionManager.getInstance().isX96H()) {
            try {
                qplayDeviceManagerHandler.disableApp("com.droidlogic.xlauncher");
            } catch (SecurityException e) {
                QplayLogger.LogRemote(LOG_TAG, "Problem occurred while trying to disable SmartBox Home App", e);
            }
        } else {
            qplayDeviceManagerHandler.enableKioskMode(true);
        }
        // Must run after setContentView, since it looks up views by id, and after
        // qplayDeviceManagerHandler exists, because the button listeners call into it.
        ConfigureButtons();

        // Request update async check
        if (AppTypeChecker.isAppInSystemPartition(this) || AppTypeChecker.isPrivilegedApp(this)) {
            Player.triggerRequestPlayerUpdate(getBaseContext());
        }

        // The stored token becomes the Crashlytics user id, so crash reports can be matched to the
        // paired player.
        FirebaseCrashlytics.getInstance().setUserId(preferences.getToken());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Play update flow's request code is logged. Every result still reaches super.
        if (requestCode == Player.MY_REQUEST_CODE) {
            // Any result other than RESULT_OK, including a cancel, is logged as a failure.
            if (resultCode != RESULT_OK) {
                QplayLogger.LogRemote(LOG_TAG, "Update flow failed! Result code: " + resultCode);
            } else {
                QplayLogger.LogRemote(LOG_TAG, "Update flow success! Result code: " + resultCode);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {

        super.onResume();
        QplayLogger.LogRemote(LOG_TAG, "onRESUME() event happened. Forcing reinit of app");
        // Removing pending posts first keeps at most one MainTaskFunction queued. Without it,
        // every resume would start an extra loop alongside the old one.
        maintaskHandler.removeCallbacks(MainTaskFunction);
        // The next command is reset to "startup", so the first cycle after a resume, posted with a
        // 10 ms delay, reinitialises the player.
        this.preferences.setNextCommand("startup");
        maintaskHandler.postDelayed(MainTaskFunction, 10);

        TimeManager timeManager = new TimeManager();
        // When the system clock reports a year not newer than 2020, the time is fetched from the
        // server before anything else depends on it.
        if (!timeManager.verifySystemTimeYearIsNewerThan(2020)) {
            timeManager.setSystemTimeBasedOnQplayServerTime();
        }

        // The time zone is applied only while the stored flag is 0. Storing 1 afterwards means
        // later resumes skip it.
        if (this.preferences.getTimeZoneServerSetOnce() == 0) {
            timeManager.setTimeZone(this);
            this.preferences.setTimeZoneServerSetOnce(1);
        }

        inAppHideSystemUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        QplayLogger.LogRemote(LOG_TAG, "onPause() called");
        // Stop the main task cycle
        maintaskHandler.removeCallbacks(MainTaskFunction);
        FirebaseCrashlytics.getInstance().sendUnsentReports();
    }

    @Override
    public void onStart() {
        // register the different receivers
        final IntentFilter intentFilter = new IntentFilter();
        // These four actions go to mIntentReceiver, which handles install results and showing or
        // hiding the auth code.
        intentFilter.addAction(Preferences.ACTION_INSTALL_COMPLETE);
        intentFilter.addAction(Preferences.ACTION_EXIT_KIOSK_MODE);
        intentFilter.addAction(Preferences.ACTION_SHOW_AUTH_CODE);
        intentFilter.addAction(Preferences.ACTION_HIDE_AUTH_CODE);

        // The three-argument registerReceiver overload is used only from API 26. Older versions
        // take the two-argument form. Not exported: only the system and this app reach it.
        if (Build.VERSION.SDK_INT >= 26) {
            registerReceiver(mIntentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mIntentReceiver, intentFilter);
        }

        // The web view is null on the first start and after onStop has destroyed it. Each start
        // then rebuilds it with an empty URL, which shows the splash screen.
        if (webView == null) {
            // Setup the WEB view...
            loadWebView("");
        }

        super.onStart();
        QplayLogger.LogRemote(LOG_TAG, "onStart() state called");
    }

    @Override
    public void onStop() {
        QplayLogger.LogRemote(LOG_TAG, "onStop() state called");
        // Pairs with the registration in onStart. The web view is destroyed here too, so a stopped
        // activity keeps no web view in memory.
        unregisterReceiver(mIntentReceiver);
        destroyWebView();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        QplayLogger.LogRemote(LOG_TAG, "onDestroy() state called");
        // Stops the watchdog thread so it cannot relaunch the player after the activity is gone.
        anrWatchDog.interrupt();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.player);
        super.onDestroy();


    }

    @Override
    public void onLowMemory() {
        FirebaseCrashlytics.getInstance().recordException(
                new QplayException("Running extremely low on memory. This is at the risk om being killed by Android.")
        );
        QplayLogger.LogRemote(LOG_TAG, "Running extremely low on memory. This is at the risk om being killed by Android.");
        // Low memory is reported to Crashlytics and then answered by relaunching the player.
        Player.triggerRelaunchPlayer(this);
    }

    /**
     * Hides the text for null, for an empty string, and for exactly "Connect code: " (a label with
     * no code after it); any other text is shown in front. For example, "Connect code: 42" is
     * shown, while "" hides the view. Every call is logged, including those that hide it.
     */
    public void setStatusMessage(String msgString) {
        TextView txt = findViewById(R.id.text_connectinfo);
        if (msgString != null && msgString.compareTo("Connect code: ") == 0) {
            txt.setVisibility(View.GONE);
        } else if (msgString != null && msgString.length() > 0) {
            txt.setText(msgString);
            txt.bringToFront();
            txt.setVisibility(View.VISIBLE);
            txt.bringToFront();
        } else {
            txt.setVisibility(View.GONE);
        }

        QplayLogger.LogRemote(LOG_TAG, "Status message: \t" + msgString);
    }


    /**
     * resolveActivity returns null when no installed activity handles the action. The result
     * decides whether a settings button stays visible and whether it launches anything.
     */
    private boolean checkDeviceSupportsIntent(String intentAction) {
        final Intent intent = new Intent(intentAction);

        if (intent.resolveActivity(getPackageManager()) == null) {
            QplayLogger.LogRemote(LOG_TAG, "Could not start activity with intent: " + intentAction);
            return false;
        }
        QplayLogger.LogRemote(LOG_TAG, "Starts activity with intent: " + intentAction);
        return true;
    }

    /**
     * Checks support again at click time before starting the settings screen, and logs when the
     * action cannot be resolved.
     */
    private void startSettingsActivity(String intentAction) {
        if (checkDeviceSupportsIntent(intentAction)) {
            QplayLogger.LogRemote(LOG_TAG, "Starts activity with intent: " + intentAction);
            this.startActivity(new Intent(intentAction));
        } else {
            QplayLogger.LogRemote(LOG_TAG, "Could not start activity with intent: " + intentAction);
        }
    }

    /**
     * Binds every panel button. The date, Wi-Fi and Android settings buttons are removed from the
     * layout when their intent does not resolve, and the Android settings button also depends on
     * the function manager's flag.
     */
    private void ConfigureButtons() {
        Button toggleKioskBtn = findViewById(R.id.button_toggle_kiosk);
        toggleKioskBtn.setOnClickListener(view -> this.qplayDeviceManagerHandler.toggleKioskMode());

        // Tapping the debug text records a remote-log exception and flushes it, so the server
        // receives a report on demand.
        findViewById(R.id.text_debuginfo).setOnClickListener(view -> {
            FirebaseCrashlytics.getInstance().log("CaptureLog Requested");
            FirebaseCrashlytics.getInstance().recordException(new QplayRemoteLogException("Log request by server"));
            FirebaseCrashlytics.getInstance().sendUnsentReports();
        });

        findViewById(R.id.button_remove_admin).setOnClickListener(view -> {
            try {
                QplayLogger.LogRemote(LOG_TAG, "clearDeviceOwnerApp()");
                this.qplayDeviceManagerHandler.clearQplayAsDeviceOwnerApp();
            } catch (final Exception ex) {
                QplayLogger.LogRemote(LOG_TAG, "clearDeviceOwnerApp failed");
            }
        });

        findViewById(R.id.button_delete_temp_files).setOnClickListener(view -> {
            Toast.makeText(getApplicationContext(),
                    "Deleting temporary files.",
                    Toast.LENGTH_LONG).show();
            // Clears web view data through whatever webView holds at the moment of the click.
            this.webView.clearWebViewData();
        });

        findViewById(R.id.button_check_update).setOnClickListener(view -> {
            Player.triggerRequestPlayerUpdate(getBaseContext());
        });

        Button settingsDatetimeBtn = findViewById(R.id.button_date_settings);
        if (checkDeviceSupportsIntent(Settings.ACTION_DATE_SETTINGS)) {
            settingsDatetimeBtn.setOnClickListener(view -> startSettingsActivity(Settings.ACTION_DATE_SETTINGS));
        } else {
            settingsDatetimeBtn.setVisibility(View.GONE);
        }
        Button settingsWifiBtn = findViewById(R.id.button_wifi_settings);
        if (checkDeviceSupportsIntent(Settings.ACTION_WIFI_SETTINGS)) {
            settingsWifiBtn.setOnClickListener(view -> startSettingsActivity(Settings.ACTION_WIFI_SETTINGS));
        } else {
            settingsWifiBtn.setVisibility(View.GONE);
        }
        Button androidSettingsBtn = findViewById(R.id.button_android_settings);
        if (QplayFunctionManager.getInstance().showAndroidSettingsButton() && checkDeviceSupportsIntent(Settings.ACTION_SETTINGS)) {
            androidSettingsBtn.setOnClickListener(view -> startSettingsActivity(Settings.ACTION_SETTINGS));
        } else {
            androidSettingsBtn.setVisibility(View.GONE);
        }


        findViewById(R.id.button_maintenancemode).setOnClickListener(view -> showPinForMaintenancemode(this));

        findViewById(R.id.button_exit_maintmode).setOnClickListener(view -> {
            ExitMaintenanceMode();
        });

        // The exit order is: stop keep-running first, then wait three seconds, turn kiosk mode
        // off, send the task to the back, and finally ask Player to exit.
        findViewById(R.id.button_exit).setOnClickListener(view -> {
            this.player.stopKeepRunningLogic();
            Toast.makeText(getApplicationContext(),
                    "Closing app.... please wait...",
                    Toast.LENGTH_LONG).show();
            QplayLogger.LogRemote(LOG_TAG, "Manual exit button pressed");

            // Wait 3 seconds before leaving
            try {
                Thread.sleep(3 * 1000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag when the wait is cut short, and the exit steps still
                // run.
                Thread.currentThread().interrupt();
            }
            qplayDeviceManagerHandler.enableKioskMode(false);
            moveTaskToBack(true);
            Player.triggerExitPlayer(this);
        });

        Button forceCrash = findViewById(R.id.button_force_crash);
        forceCrash.setVisibility(View.INVISIBLE);

        forceCrash.setOnClickListener(view -> {
            throw new RuntimeException("Test Crash"); // Force a crash
        });

        // The panel and the connect info both start hidden. Only the PIN flow shows the panel, and
        // only setStatusMessage shows the info.
        findViewById(R.id.layout_buttons).setVisibility(View.INVISIBLE);
        findViewById(R.id.text_connectinfo).setVisibility(View.INVISIBLE);
    }

    /**
     * The splash screen's release type follows isProductionModel: Production on production models
     * and Beta on all others.
     */
    private void InitSplashScreen() {
        String msg = "";

        QplayLogger.LogRemote(LOG_TAG, "WEBVIEW USERAGENT INFO: " + webView.getUserAgent());

        if (QplayFunctionManager.getInstance().isProductionModel()) {
            webView.loadSplashScreen(IWebView.RelaseType.Production);
        } else {
            webView.loadSplashScreen(IWebView.RelaseType.Beta);
        }
        msg = "HW:" + AppVersion.QPHWModel;

        QplayLogger.LogRemote(LOG_TAG, msg);

        msg = "Init webview. Browser version:" + webView.getUserAgent();
        QplayLogger.LogRemote(LOG_TAG, msg);
    }

    /**
     * The PIN can be confirmed in two ways, with the OK button or with Enter in the field. Both
     * compare the typed text with getLockPin and call EnterMaintenanceMode on a match.
     */
    private void showPinForMaintenancemode(Context context) {
        QplayLogger.LogRemote(LOG_TAG, "Corner clicked");

        final EditText edittext = new EditText(context);
        edittext.setSingleLine();
        edittext.setImeOptions(EditorInfo.IME_ACTION_SEND);

        AlertDialog myPasswordDialog = new AlertDialog.Builder(context)
                .setTitle("Enter Control Panel")
                .setMessage("Enter PIN-code")
                .setView(edittext)
                .setPositiveButton("OK", (dialog, whichButton) -> {
                    if (edittext.getText().toString().equals(preferences.getLockPin())) {
                        Toast.makeText(getApplicationContext(), "PIN-code accepted. Enter Control Panel", Toast.LENGTH_SHORT).show();
                        EnterMaintenanceMode();
                    } else {
                        Toast.makeText(getApplicationContext(), "Wrong PIN-code", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", (dialog, whichButton) -> {
                    // Nothing to implement
                })
                .create();

        myPasswordDialog.show();

        // The key listener is attached after show(). Enter has to dismiss the dialog itself,
        // because only the dialog's buttons close it automatically.
        edittext.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {

                // The PIN is checked on key down only; the key up is consumed as well.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                if (edittext.getText().toString().equals(preferences.getLockPin())) {
                    myPasswordDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "PIN-code accepted. Enter Control Panel", Toast.LENGTH_SHORT).show();
                    EnterMaintenanceMode();
                } else {
                    Toast.makeText(getApplicationContext(), "Wrong PIN-code", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            return false;
        });

    }

    /**
     * Keep-running is stopped so that it does not run while the panel is open. The panel is made
     * visible before updateDebugInformation because that method writes text only while
     * layout_buttons is visible.
     */
    private void EnterMaintenanceMode() {
        QplayLogger.LogRemote(LOG_TAG, "Entered control panel");
        this.player.stopKeepRunningLogic();
        findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
        findViewById(R.id.button_maintenancemode).setVisibility(View.GONE);
        if (this.webView != null) {
            this.webView.setVisibility(View.INVISIBLE);
        }
        // Focus moves to the exit button, so the panel can be used from a key-driven input without
        // touch.
        findViewById(R.id.button_exit_maintmode).requestFocus();
        updateDebugInformation();
    }

    /**
     * If the web view was destroyed while the panel was open, the player is relaunched instead of
     * showing a view that does not exist.
     */
    private void ExitMaintenanceMode() {
        QplayLogger.LogRemote(LOG_TAG, "Exit maintenance mode");
        this.player.startKeepRunningLogic();
        findViewById(R.id.layout_buttons).setVisibility(View.GONE);
        if (this.webView == null) {
            Player.triggerRelaunchPlayer(this);
        } else {
            this.webView.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.button_maintenancemode).setVisibility(View.VISIBLE);
        inAppHideSystemUI();
    }

    /**
     * The body is empty and super is not called, so the back key does nothing in this activity.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The work runs on the UI thread, because the view has to be removed from MainLayout before it
     * is destroyed. The field is then cleared, and System.gc only hints that a collection would be
     * welcome.
     */
    public void destroyWebView() {
        runOnUiThread(() -> {
            QplayLogger.LogRemote(LOG_TAG, "Destroy Webview");
            if (webView != null) {
                RelativeLayout MainLayout = findViewById(R.id.MainLayout);
                MainLayout.removeView(this.webView.getWebView());
                this.webView.destroy();
                this.webView = null;
                System.gc();
            }
        });
    }

    /**
     * Replaces any existing web view and adds a ChromeWebView to MainLayout. The splash screen is
     * loaded only for an empty URL; a null URL skips it.
     */
    public void loadWebView(String url) {
        runOnUiThread(() -> {
            QplayLogger.LogRemote(LOG_TAG, "Preferences stored webview: " + preferences.webViewType);
            if (this.webView != null) {
                // Called inside the UI-thread runnable, so destroyWebView's own runOnUiThread runs
                // at once, and the old view is gone before the field is reassigned.
                destroyWebView();
            }
            this.webView = new ChromeWebView();
            this.webView.loadUrl(url);

            // The greedy leading .* backtracks to the last "Chrome/", and the group takes the
            // digits and dots after it. For example, "X Chrome/1.2.3 Safari" yields "1.2.3". When
            // no digits follow, the group is an empty string.
            Pattern pattern = Pattern.compile("^.*Chrome\\/([0-9.]*)");
            this.userAgent = this.webView.getUserAgent();
            Matcher matcher = pattern.matcher(this.userAgent);
            if (matcher.find()) {
                final String version = matcher.group(1);
                preferences.setChromeVersion(version);
                QplayLogger.LogRemote(LOG_TAG, "Chrome Version: " + this.userAgent);
            }
            //Adds the webview to a blank relative layout
            RelativeLayout MainLayout = findViewById(R.id.MainLayout);
            MainLayout.addView(this.webView.getWebView());
            if (url != null && url.isEmpty()) {
                InitSplashScreen();
            }
        });
    }

    /**
     * Runs on the UI thread and writes nothing unless a web view exists and the panel is visible.
     * Network callbacks can therefore call it at any time without side effects while the panel is
     * closed.
     */
    private void updateDebugInformation() {
        runOnUiThread(() -> {
            if (this.webView != null) {
                if (findViewById(R.id.layout_buttons).getVisibility() == View.VISIBLE) {
                    TextView view = findViewById(R.id.text_debuginfo);

                    String content = "Status: ";
                    // Only a token equal to the empty string is shown as UN-PAIRED; otherwise the
                    // token and account id are listed.
                    if ("".equals(preferences.getToken())) {
                        content += " UN-PAIRED\r\n";
                    } else {
                        content += "   PAIRED\r\n";
                        content += "Token(account id): " + "   " + preferences.getToken() + "(" + preferences.getAccountId() + ")" + "\r\n";
                    }

                    // Network status
                    content += "Network:  ";
                    content += (preferences.isOnline() ? "Connected" : "Connecting ...");
                    content += "\r\n";

                    content +=  "App\u00a0Version:  " + AppVersion.QPAppversionName + " / " + AppVersion.QPAppversionCode + "\r\n" +
                                "App\u00a0build type:  " + "Beta" + " " + AppVersion.QPAppversionBuildType + "\r\n" +
                                "HW model:  " + AppVersion.QPHWModel + "\r\n" +
                                "Device ID:  " + AppVersion.androidDeviceId + "\r\n" +
                                "Installed from:  " + getPackageManager().getInstallerPackageName(getPackageName()) + "\r\n";
                    content +=  "WebView user agent:" + "\r\n" + this.webView.getUserAgent();

                    view.setText(content);
                }
            }
        });

    }

    /**
     * Gives a one-line summary of an intent's action and data for the logs, and an empty string
     * for a null intent.
     */
    public static String intentToString(Intent intent) {
        if (intent == null) {
            return "";
        }

        return "action: " + intent.getAction() + " data: " + intent.getDataString() + " extras: ";
    }

    /**
     * Every lock-task state other than LOCK_TASK_MODE_NONE counts as locked, so both a locked task
     * and a pinned screen return true.
     */
    public boolean isTaskLocked() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int lockTaskModeState = am.getLockTaskModeState();

        boolean isPinned = false;
        if (lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
            isPinned = true;
            // App is pinned OR screen pinning is enabled
        }

        return isPinned;
    }

    /**
     * An empty NetworkRequest matches any network. Each callback updates the online flag, shows a
     * toast with the version, refreshes the debug panel and logs the new state.
     */
    public void registerNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    preferences.setOnline(true);
                    Toast.makeText(getApplicationContext(), "APP version: " + AppVersion.QPAppversionName + " / " + AppVersion.QPAppversionCode + ". Network connection: Is connected", Toast.LENGTH_SHORT).show();
                    // Update debug from any thread
                    updateDebugInformation();
                    QplayLogger.LogRemote(LOG_TAG, "Network status: isConnected:" + preferences.isOnline());
                }

                @Override
                public void onLost(Network network) {
                    preferences.setOnline(false);
                    Toast.makeText(getApplicationContext(), "APP version: " + AppVersion.QPAppversionName + " / " + AppVersion.QPAppversionCode + ". Network connection: Is disconnected", Toast.LENGTH_SHORT).show();
                    // Update debug from any thread
                    updateDebugInformation();
                    QplayLogger.LogRemote(LOG_TAG, "Network status: disconnected:" + preferences.isOnline());

                }
            });
            // Online when a network is connected at registration. The callbacks correct the flag
            // when the network state changes.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // For example, no active network at registration leaves the flag false, so
            // MainTaskFunction waits 60 s between cycles until onAvailable sets it to true.
            preferences.setOnline(activeNetwork != null && activeNetwork.isConnected());
            updateDebugInformation();
        } catch (Exception ex) {
            QplayLogger.LogRemote(LOG_TAG, "Exception occurred when registering a network connectivity callback.", ex);
            FirebaseCrashlytics.getInstance().recordException(
                    new QplayException("Exception occurred when registering a network connectivity callback.", ex)
            );
        }
    }


    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Preferences.ACTION_INSTALL_COMPLETE.equals(action)) {
                // A missing status extra defaults to STATUS_FAILURE, so it ends up in the default
                // branch that logs the intent.
                int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                switch (result) {
                    case PackageInstaller.STATUS_PENDING_USER_ACTION:
                        // requireNonNull throws when a pending-user-action result carries no
                        // EXTRA_INTENT.
                        Intent activityIntent = Objects.requireNonNull(intent.getParcelableExtra(Intent.EXTRA_INTENT));
                        ComponentName apkInstaller = activityIntent.resolveActivity(getPackageManager());

                        QplayLogger.LogRemote(LOG_TAG, "Package %s installation require user interaction " + packageName + " apk installer package: " + apkInstaller.getPackageName());
                        break;
                    case PackageInstaller.STATUS_SUCCESS:
                        QplayLogger.LogRemote(LOG_TAG, "Package %s installation complete " + packageName);
                        break;
                    default:
                        QplayLogger.LogRemote(LOG_TAG, "Install failed " + result);
                        QplayLogger.LogRemote(LOG_TAG, "Intent data: " + intentToString(intent));
                }
            } else if (Preferences.ACTION_SHOW_AUTH_CODE.equals(action)) {
                // The stored connect code is forwarded to Player, which handles the show and hide
                // requests.
                Player.triggerShowConnectCode(getBaseContext(), preferences.getConnectCode());
            } else if (Preferences.ACTION_HIDE_AUTH_CODE.equals(action)) {
                Player.triggerHideConnectCode(getBaseContext());
            }
        }
    };

    @Override
    public void onTrimMemory(int level) {
        // Every trim call is reported with its level before the superclass handles it.
        FirebaseCrashlytics.getInstance().recordException(
            new QplayException("Memory trim requested with level: " + level)
        );
        QplayLogger.LogRemote(LOG_TAG, "Memory trim requested with level: " + level);
        super.onTrimMemory(level);
    }

    /**
     * Created on the thread that constructs the activity, so every post of MainTaskFunction runs
     * on that thread's looper.
     */
    public Handler maintaskHandler = new Handler();
    /**
     * The next cycle is posted before the command runs, 10 s when online and 60 s when offline, so
     * the schedule is set even while runQplayCommand is still busy.
     */
    public Runnable MainTaskFunction = new Runnable() {
        @Override
        public void run() {
            if (!preferences.isOnline()) {
                maintaskHandler.postDelayed(MainTaskFunction, 60 * 1000);
            } else {
                maintaskHandler.postDelayed(MainTaskFunction, 10 * 1000);
            }

            // Runs whatever command the preferences hold next. After a resume this is "startup".
            QplayServerIntentServiceV4.runQplayCommand(MainActivity.this, preferences.getNextCommand());

            if (preferences.isOnline()) {
                QplayLogger.LogRemote(LOG_TAG, "No action interval cycle. Possible slow network connections, intentServiceQueue has more than 4 commands should be 0-2");
            } else {
                // While offline, a missing or empty token only shows "Connecting ..." in the
                // status text.
                if (preferences.getToken() == null || preferences.getToken().length() == 0) {
                    // Set no connected status message anyways
                    setStatusMessage("Connecting ...");
                } else {
                    // While offline with a token, a connected player whose active URL lacks its
                    // token query gets the content URL reloaded. For example, content URL "P" and
                    // token "abc" give "P?token=abc", and that URL is skipped on later cycles.
                    if (preferences.getPlayerConnected() && !webView.getActiveUrl().contains("?token=" + preferences.getToken())) {
                        // Close any open connection popups
                        Player.triggerHideConnectCode(getApplicationContext());
                        Player.triggerLoadUrl(MainActivity.this, preferences.getContentUrl() + "?token=" + preferences.getToken());
                        QplayLogger.LogRemote(LOG_TAG, "Set offline webview Content PLAY URL: " + preferences.getContentUrl());
                    } else {
                        QplayLogger.LogRemote(LOG_TAG, "Nothing to do intentQueue: " + Preferences.intentServiceQueueLength);
                    }
                }
            }
        }
    };
}
