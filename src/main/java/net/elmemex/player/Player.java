/*
 * Lets any part of the app send player commands as in-process broadcasts and carries them out when
 * they arrive. Each static trigger method wraps one KEYS constant, plus any extra, in an Intent
 * and sends it through LocalBroadcastManager. onReceive, registered with getIntentFilter, turns
 * the action back into the constant and dispatches to a private handler. Most handlers reach the
 * UI through MainActivity.getInstance() and run on its UI thread via runOnUiThread. The
 * keep-running alarm is cancelled before relaunch, exit or update, and the Play update path turns
 * it back on whenever no update flow starts.
 */
package net.elmemex.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.elmemex.player.commands.CheckForUpdateCommand;

public class Player extends BroadcastReceiver {

    private static final String LOG_TAG = Player.class.getName();

    /**
     * Passed as the request code to startUpdateFlowForResult, so the activity's result callback
     * can tell the Play update flow apart from other results.
     */
    public static final int MY_REQUEST_CODE = 14;
    /**
     * Created lazily by startKeepRunningLogic and reused afterwards; stopKeepRunningLogic
     * dereferences it, so startKeepRunningLogic must have run at least once first.
     */
    private KeepRunningReceiver keepRunningReceiver;
    /**
     * Overwritten by every acquireWakeLock and releaseWakeLock call, so it only ever refers to the
     * most recently created lock.
     */
    private PowerManager.WakeLock mWakeLock;
    private PowerManager powerManager;

    /**
     * Keeps no reference to the given activity; every handler looks the activity up through
     * MainActivity.getInstance() at the moment it runs.
     */
    public Player(MainActivity mainActivity) {
    }

    /**
     * Adds one action per KEYS constant, so a receiver registered with this filter hears every
     * trigger, and a new constant is covered without further changes here.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        for (KEYS key : KEYS.values()) {
            intentFilter.addAction(key.name());
        }
        return intentFilter;
    }

    /**
     * The constant names double as the broadcast action strings; senders and onReceive both go
     * through name() and valueOf, so the two sides always agree.
     */
    public enum KEYS {DEVICE_REBOOT, RELAUNCH_PLAYER, EXIT_PLAYER, SHOW_CONNECT_CODE, HIDE_CONNECT_CODE, WEBVIEW_LOAD_URL, CLEAR_CONTENT_DATA, RELOAD_CONTENT, REQUEST_PLAYER_UPDATE, TURN_OFF_SCREEN, TURN_ON_SCREEN }

    /**
     * Local broadcasts stay inside this app's process and reach only receivers registered with the
     * same LocalBroadcastManager, not system-wide receivers.
     */
    private static void sendAction(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void triggerDeviceReboot(Context context) {
        sendAction(context, new Intent(KEYS.DEVICE_REBOOT.name()));
    }

    public static void triggerLoadUrl(Context context, String urlToLoad) {
        Intent intent = new Intent(KEYS.WEBVIEW_LOAD_URL.name());
        // The extra key "url" must match the one onReceive reads back, or the handler gets null
        // and loadUrl logs and ignores the command.
        intent.putExtra("url", urlToLoad);
        sendAction(context, intent);
    }

    public static void triggerShowConnectCode(Context context, String connectCode) {
        Intent intent = new Intent(KEYS.SHOW_CONNECT_CODE.name());
        // The extra key "connectCode" must match the one read in onReceive; a missing extra
        // arrives as null and is shown as the text "Connect code: null".
        intent.putExtra("connectCode", connectCode);
        sendAction(context, intent);
    }

    public static void triggerHideConnectCode(Context context) {
        sendAction(context, new Intent(KEYS.HIDE_CONNECT_CODE.name()));
    }

    public static void triggerRelaunchPlayer(Context context) {
        sendAction(context, new Intent(KEYS.RELAUNCH_PLAYER.name()));
    }

    public static void triggerExitPlayer(Context context) {
        sendAction(context, new Intent(KEYS.EXIT_PLAYER.name()));
    }

    public static void triggerReloadContent(Context context) {
        sendAction(context, new Intent(KEYS.RELOAD_CONTENT.name()));
    }

    public static void triggerClearContentData(Context context) {
        sendAction(context, new Intent(KEYS.CLEAR_CONTENT_DATA.name()));
    }

    public static void triggerRequestPlayerUpdate(Context context) {
        sendAction(context, new Intent(KEYS.REQUEST_PLAYER_UPDATE.name()));
    }

    public static void triggerTurnOffScreen(Context context) {
        sendAction(context, new Intent(KEYS.TURN_OFF_SCREEN.name()));
    }

    public static void triggerTurnOnScreen(Context context) {
        sendAction(context, new Intent(KEYS.TURN_ON_SCREEN.name()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // An action string that names no KEYS constant makes valueOf throw
            // IllegalArgumentException, which is only logged by the catch below.
            KEYS key = KEYS.valueOf(intent.getAction());

            if (key.equals(KEYS.DEVICE_REBOOT)) {
                rebootDevice();

            } else if (key.equals(KEYS.WEBVIEW_LOAD_URL)) {
                String url = intent.getStringExtra("url");
                loadUrl(url);

            } else if (key.equals(KEYS.SHOW_CONNECT_CODE)) {
                String connectCode = intent.getStringExtra("connectCode");
                showConnectCode(connectCode);

            } else if (key.equals(KEYS.HIDE_CONNECT_CODE)) {
                hideConnectCode();

            } else if (key.equals(KEYS.RELAUNCH_PLAYER)) {
                // Relaunch, exit and the update request all cancel the keep-running alarm before
                // acting; this relies on startKeepRunningLogic having created the receiver
                // already.
                stopKeepRunningLogic();
                relaunchPlayer();

            } else if (key.equals(KEYS.EXIT_PLAYER)) {
                stopKeepRunningLogic();
                exitPlayer();

            } else if (key.equals(KEYS.RELOAD_CONTENT)) {
                reloadContent();

            } else if (key.equals(KEYS.CLEAR_CONTENT_DATA)) {
                clearContentData();

            } else if (key.equals(KEYS.REQUEST_PLAYER_UPDATE)) {
                stopKeepRunningLogic();
                requestPlayerUpdate();

            } else if (key.equals(KEYS.TURN_OFF_SCREEN)) {
                turnOffScreen();

            } else if (key.equals(KEYS.TURN_ON_SCREEN)) {
                turnOnScreen();
            }

        } catch (IllegalArgumentException exception) {
            QplayLogger.LogRemote(LOG_TAG,"Player do not"+ exception.getMessage(), exception);
        }
    }

    /**
     * The vendor reboot broadcast is always sent first. PowerManager.reboot is then tried only for
     * privileged or system apps; a SecurityException, or a normal app, falls back to relaunching
     * the player instead.
     */
    private void rebootDevice() {
        QplayLogger.LogRemote(LOG_TAG, "Reboot function called");
        MainActivity.getInstance().runOnUiThread(() -> {

            Intent intent = new Intent("com.sony.dtv.b2b.intent.action.REBOOT");
            MainActivity.getInstance().sendBroadcast(intent);

            QplayLogger.LogRemote(LOG_TAG,"Is Privledged: " + AppTypeChecker.isPrivilegedApp(MainActivity.getInstance()));

            if (AppTypeChecker.isPrivilegedApp(MainActivity.getInstance()) || AppTypeChecker.isSystemApp(MainActivity.getInstance())) {
                try {
                    PowerManager pm = (PowerManager) MainActivity.getInstance().getSystemService(Context.POWER_SERVICE);
                    // A null reason asks for a plain reboot with no special boot mode.
                    pm.reboot(null);

                }catch(SecurityException e) {
                    QplayLogger.LogRemote(LOG_TAG, "App is privileged but reboot not permitted. trigger restart app instead.", e);
                    relaunchPlayer();
                }
            }

            else {
                QplayLogger.LogRemote(LOG_TAG, "Can only run system and privileged apps called relaunch instead.");
                relaunchPlayer();
            }
        });
    }

    private void relaunchPlayer() {
        QplayLogger.LogRemote(LOG_TAG, "Relaunch function called");

        // Lock task is left before restarting; if that fails, the error is logged and reported to
        // Crashlytics, but the relaunch still goes ahead.
        MainActivity.getInstance().runOnUiThread(() -> {
            try {
                // stop task lock before restarting the app
                if (MainActivity.getInstance().isTaskLocked()) {
                    MainActivity.getInstance().stopLockTask();
                }
            } catch (Exception e) {
                QplayLogger.LogRemote(LOG_TAG, "Problem relaunch app because of task lock", e);
                FirebaseCrashlytics.getInstance().recordException(new QplayException("Problem relaunch app because of task lock", e));
            }

            Context context = MainActivity.getInstance().getApplicationContext();
            PackageManager packageManager = context.getPackageManager();
            // The package's launcher intent supplies the main component; makeRestartActivityTask
            // builds an intent that clears the task and starts that component as its new root.
            Intent mainIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            ComponentName mainComponent = mainIntent.getComponent();
            Intent restartIntent = Intent.makeRestartActivityTask(mainComponent);
            context.startActivity(restartIntent);
            MainActivity.getInstance().finishAffinity();

            // Ending the process after the restart intent has been handed to the system means the
            // relaunched activity starts in a fresh process, with no static state carried over.
            Runtime.getRuntime().exit(0);
        });
    }

    /**
     * The force-running preference defaults to 1, so the alarm is set unless a value of 0 or below
     * has been stored; such a value does not cancel an alarm that is already set.
     */
    public void startKeepRunningLogic() {
        Preferences preferences = new Preferences(MainActivity.getInstance());
        if (keepRunningReceiver == null) {
            keepRunningReceiver = new KeepRunningReceiver(MainActivity.getInstance());
        }

        if (preferences.getForceRunning() > 0) {
            keepRunningReceiver.setAlarm(preferences.getForceRunning());
        }
    }

    public void stopKeepRunningLogic() {
        keepRunningReceiver.cancelAlarm();
    }

    /**
     * Unlike relaunchPlayer, this leaves the process alive: the task moves to the back and all
     * activities of the affinity finish.
     */
    private void exitPlayer() {
        QplayLogger.LogRemote(LOG_TAG, "Exit app function called");

        MainActivity.getInstance().runOnUiThread(() -> {
            MainActivity.getInstance().moveTaskToBack(true);
            MainActivity.getInstance().finishAffinity();
        });
    }

    private void showConnectCode(String connectCode) {
        MainActivity.getInstance().runOnUiThread(() -> MainActivity.getInstance().setStatusMessage("Connect code: " + connectCode));
    }

    private void hideConnectCode() {
        // An empty status message is how the connect code is cleared.
        MainActivity.getInstance().runOnUiThread(() -> MainActivity.getInstance().setStatusMessage(""));
    }

    /**
     * Logs the activity and WebView state on every call; it returns true only when both the
     * activity instance and its webView are non-null.
     */
    private boolean checkMainActivityAndWebviewIsNotNull() {
        if (MainActivity.getInstance() != null) {
            QplayLogger.LogRemote(LOG_TAG, "Powered - activity different from null");

        } else {
            QplayLogger.LogRemote(LOG_TAG, "Powered - activity is null");
        }

        if (MainActivity.getInstance() != null && MainActivity.getInstance().webView != null) {
            QplayLogger.LogRemote(LOG_TAG, "Powered - activity different from null and webview different from null");
            return true;
        } else {
            QplayLogger.LogRemote(LOG_TAG, "Powered - activity is null or webview is null");
            return false;
        }
    }

    private void loadUrl(String urlToLoad) {
        // The null checks run on the broadcast thread, while the load itself is posted to the UI
        // thread.
        if (this.checkMainActivityAndWebviewIsNotNull() && urlToLoad != null) {
           MainActivity.getInstance().runOnUiThread(() -> MainActivity.getInstance().webView.loadUrl(urlToLoad));
        } else {
            QplayLogger.LogRemote(LOG_TAG,"Load url could not be called because MainActivity, WebView or url was null.");
        }
    }

    private void reloadContent() {
        if(this.checkMainActivityAndWebviewIsNotNull())
        MainActivity.getInstance().runOnUiThread(() -> MainActivity.getInstance().webView.reloadWebView());
        else
        QplayLogger.LogRemote(LOG_TAG,"reloadWebView() could not be called because MainActivity or WebView.");
    }

    private void clearContentData() {
        if(this.checkMainActivityAndWebviewIsNotNull())
            MainActivity.getInstance().runOnUiThread(() -> MainActivity.getInstance().webView.clearWebViewData());
        else
            QplayLogger.LogRemote(LOG_TAG,"clearWebViewData() could not be called because MainActivity or WebView");
    }

    /**
     * Builds that are not store versions check the player's own update server through
     * CheckForUpdateCommand; store builds ask Google Play for an immediate update.
     */
    private void requestPlayerUpdate() {
        MainActivity.getInstance().runOnUiThread(() -> {
            if (!AppTypeChecker.isStoreVersion(MainActivity.getInstance())) {
                QplayLogger.LogRemote(LOG_TAG, "Checking Tessera server for Tessera update.");
                Toast.makeText(MainActivity.getInstance().getApplicationContext(), "Checking Tessera server for Tessera update.", Toast.LENGTH_LONG).show();

                // Downloads go to the app-specific external Downloads directory, built from the
                // update URL derived from the stored server host.
                String destination = MainActivity.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
                CheckForUpdateCommand checkForUpdateCommand = new CheckForUpdateCommand("",
                        new Preferences(MainActivity.getInstance().getBaseContext()).getUpdateUrl(),
                        destination);
                checkForUpdateCommand.checkForUpdate();

            } else {
                // The alarm stays off while the Play check runs; any outcome that does not start
                // an update flow calls startKeepRunningLogic again, and so does the failure
                // listener.
                stopKeepRunningLogic();

                QplayLogger.LogRemote(LOG_TAG, "Update is handled via Google Play");
                Toast.makeText(MainActivity.getInstance().getApplicationContext(), "Update is handled via Google Play", Toast.LENGTH_LONG).show();

                // Creates instance of the manager.
                AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(MainActivity.getInstance());

                // Checks that the platform will allow the specified type of update.
                appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                    // An immediate update starts only when one is available and Play allows the
                    // IMMEDIATE type for it; otherwise the alarm is restored and the current
                    // version is logged.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            // Applies an immediate update.
                            && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        try {
                            // Request the update.
                            appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    AppUpdateType.IMMEDIATE,
                                    MainActivity.getInstance(),
                                    MY_REQUEST_CODE);
                        } catch (IntentSender.SendIntentException e) {
                            QplayLogger.LogRemote(LOG_TAG, "Error install update from Play: " + e.getMessage());
                            // The update could not start, so the keep-running alarm is restored.
                            startKeepRunningLogic();
                        }

                    } else {
                        startKeepRunningLogic();

                        QplayLogger.LogRemote(LOG_TAG, "No play store update available. Current version: " + AppVersion.QPAppversionBuildType);
                    }
                }).addOnFailureListener(exception -> startKeepRunningLogic());
            }
        });
    }

    /**
     * The SCREEN_OFF preference makes this a no-op when the screen is already marked off. Turning
     * it off only hides the WebView, and the persisted flag is what turnOnScreen checks later.
     */
    private void turnOffScreen() {
        MainActivity.getInstance().runOnUiThread(() -> {
            Preferences preferences = new Preferences(MainActivity.getInstance().getBaseContext());
            if (!preferences.isBlankScreen()) {
                preferences.setBlankScreen(true);

                if (checkMainActivityAndWebviewIsNotNull()) {
                    QplayLogger.LogRemote(LOG_TAG, "Powered off screen - Set webview invisible.");
                    MainActivity.getInstance().webView.setVisibility(View.INVISIBLE);
                }

                QplayLogger.LogRemote(LOG_TAG, "Powered off screen - Sony");
            }
        });
    }

    /**
     * Mirrors turnOffScreen: it acts only when the flag is set, clears it, and makes the WebView
     * visible again.
     */
    private void turnOnScreen() {
        MainActivity.getInstance().runOnUiThread(() -> {
            Preferences preferences = new Preferences(MainActivity.getInstance().getBaseContext());
            if (preferences.isBlankScreen()) {
                preferences.setBlankScreen(false);

                if (checkMainActivityAndWebviewIsNotNull()) {
                    QplayLogger.LogRemote(LOG_TAG, "Powered on screen - Set webview visible.");
                    MainActivity.getInstance().webView.setVisibility(View.VISIBLE);
                }

                QplayLogger.LogRemote(LOG_TAG, "Powered on screen - Sony");
            }
        });
    }

    /**
     * Each call creates and acquires a new lock; the bright-screen and ACQUIRE_CAUSES_WAKEUP flags
     * turn the screen on when it is acquired.
     */
    private void acquireWakeLock() {
        powerManager = (PowerManager) MainActivity.getInstance().getSystemService(Context.POWER_SERVICE);
        QplayLogger.LogRemote(LOG_TAG, "ON!");


        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, LOG_TAG);
        mWakeLock.acquire();
    }

    /**
     * Releases nothing; it acquires a new proximity screen-off wake lock and stores it in
     * mWakeLock in place of the earlier reference.
     */
    private void releaseWakeLock() {
        powerManager = (PowerManager) MainActivity.getInstance().getSystemService(Context.POWER_SERVICE);
        QplayLogger.LogRemote(LOG_TAG, "OFF!");


        mWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, LOG_TAG);
        mWakeLock.acquire();
    }
}
