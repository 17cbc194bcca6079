/*
 * Robolectric tests of MainActivity. They cover the start state, the PIN dialog and the
 * maintenance panel with its debug text and buttons, the connect-info status line, the network
 * callback and the offline cycle, the connect-code broadcasts, and the relaunch after low memory,
 * an ANR or a lost renderer. The helpers tap views and then idle the main looper, so handlers and
 * posted work finish before the assertions. Most tests start through PlayerTestSupport, which also
 * runs AsyncTasks inline. Each test ends with PlayerTestSupport.reset, which stops the watchdog
 * threads and clears singletons that outlive a test.
 */
package net.elmemex.player;

import static net.elmemex.player.PlayerTestSupport.exitTried;
import static net.elmemex.player.PlayerTestSupport.logged;
import static net.elmemex.player.PlayerTestSupport.idle;
import static net.elmemex.player.PlayerTestSupport.startPlayer;
import static net.elmemex.player.PlayerTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.github.anrwatchdog.ANRWatchDog;

import java.lang.reflect.Field;
import java.time.Duration;

import host.WorkQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() throws Exception {
        PlayerTestSupport.reset();
    }

    private static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * performClick only runs the listener. idle lets what it posts to the main looper run before
     * the caller asserts.
     */
    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the corner button and returns the PIN dialog's text field with the PIN typed in. */
    private static EditText typePin(MainActivity activity, String pin) {
        click(activity, R.id.button_maintenancemode);
        // The dialog's custom view is the PIN field. getLatestAlertDialog returns the dialog that
        // the tap just opened.
        EditText field = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        field.setText(pin);
        return field;
    }

    private static void openPanel(MainActivity activity) {
        typePin(activity, "8920");
        // Submits through the dialog's OK button. pinCheck covers the Enter key path instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String debugText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_debuginfo)).getText().toString();
    }

    @Test
    public void startShowsSplashHidesPanelArmsAlarmAndQueuesStartup() {
        // Built directly rather than through startPlayer, so AsyncTasks keep their normal
        // executor. Idling 20 ms lets short delayed posts run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        WebView webView = activity.webView.getWebView();
        // The WebView is a direct child of MainLayout, which the Z-order check in panelActions
        // relies on.
        assertEquals(activity.findViewById(R.id.MainLayout), webView.getParent());
        // Default hardware shows the beta splash page. X96H shows another one (see
        // DeviceJobsTest).
        assertEquals("file:///android_asset/splashscreenbeta.html", shadowOf(webView).getLastLoadedUrl());
        // At start the panel and the status line are INVISIBLE, while closing the panel later
        // makes it GONE.
        assertEquals(View.INVISIBLE, visibility(activity, R.id.layout_buttons));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.text_connectinfo));
        // The keep-running alarm repeats every 60 * 1000 = 60 000 ms, one minute, when force
        // running has not been set.
        assertEquals(60 * 1000, shadowOf(alarms(activity)).peekNextScheduledAlarm().getIntervalMs());

        // The first queued work item targets the V4 command service with "startup" as its command
        // extra.
        Pair<ComponentName, Intent> work = WorkQueue.pending().get(0);
        assertEquals("net.elmemex.player.commands.QplayServerIntentServiceV4", work.first.getClassName());
        assertEquals("startup", work.second.getStringExtra("net.elmemex.player.extra.COMMAND"));
    }

    @Test
    public void rightPinOpensPanelWithDebugInformationAndExitClosesIt() {
        MainActivity activity = startPlayer();

        openPanel(activity);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_buttons));
        // Opening the panel hides the WebView and cancels the keep-running alarm, so the alarm
        // cannot restart the player while it is being serviced.
        assertEquals(View.INVISIBLE, webView(activity).getVisibility());
        assertNull(shadowOf(alarms(activity)).peekNextScheduledAlarm());
        String debug = debugText(activity);
        assertTrue(debug, debug.contains("UN-PAIRED"));
        assertTrue(debug, debug.contains("Network:  Connected"));
        // Version name and version code of the test build, as AppVersion reads them.
        assertTrue(debug, debug.contains("Version:  2.2.32 / 20232"));
        // Robolectric's default Build.MODEL.
        assertTrue(debug, debug.contains("HW model:  robolectric"));
        // No installer package is recorded under Robolectric, so the text shows null.
        assertTrue(debug, debug.contains("Installed from:  null"));
        // The debug text separates lines with \r\n.
        assertTrue(debug, debug.contains("WebView user agent:\r\n" + webView(activity).getSettings().getUserAgentString()));

        // Closing the panel makes it GONE, shows the WebView again and re-arms the 60 s alarm.
        click(activity, R.id.button_exit_maintmode);
        assertEquals(View.GONE, visibility(activity, R.id.layout_buttons));
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertEquals(60 * 1000, shadowOf(alarms(activity)).peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void pinCheck() {
        MainActivity activity = startPlayer();

        // A wrong PIN only shows a toast, and the panel stays closed.
        typePin(activity, "1234");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Wrong PIN-code", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, visibility(activity, R.id.layout_buttons));

        // The right PIN with a trailing space is rejected, so the field text is compared without
        // trimming. Enter submits as OK does.
        EditText field = typePin(activity, "8920 ");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.layout_buttons));

        // A stored lock PIN is accepted once it is set, here through the Enter key.
        new Preferences(activity).setLockPin("4444");
        typePin(activity, "4444").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_buttons));
    }

    @Test
    public void debugTextShowsThePairing() {
        MainActivity activity = startPlayer();
        Preferences preferences = new Preferences(activity);
        preferences.setToken("T1");
        preferences.setAccountId("A1");

        openPanel(activity);

        // A stored token and account id turn the status into PAIRED and print as token(account
        // id).
        assertTrue(debugText(activity).contains("   PAIRED\r\nToken(account id):    T1(A1)\r\n"));
    }

    /** A device's settings app, which answers a settings intent. */
    static ResolveInfo settingsScreen() {
        // activityInfo and its applicationInfo both carry the package, so the package manager can
        // resolve an intent to this entry.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "com.android.settings.Settings";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.android.settings";
        return info;
    }

    @Test
    public void panelActions() {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, DevAdminReceiver.class);
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // As device owner the player enters lock task mode when it starts, which the first
        // assertion after opening the panel checks.
        shadowOf(policy).setDeviceOwner(admin);
        // Only the Wi-Fi settings intent resolves here. The date and Android settings buttons are
        // hidden in this setup.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), settingsScreen());
        // A cookie on the content host, so the delete button can be seen clearing it.
        CookieManager.getInstance().setCookie("https://1.playerapi.tessera.example", "session=1");
        ActivityController<MainActivity> player = PlayerTestSupport.startPlayerController();
        MainActivity activity = player.get();
        openPanel(activity);

        assertTrue(shadowOf(activity).isLockTask());
        // The kiosk toggle leaves lock task mode.
        click(activity, R.id.button_toggle_kiosk);
        assertFalse(shadowOf(activity).isLockTask());

        assertEquals(View.GONE, visibility(activity, R.id.button_date_settings));
        assertEquals(View.GONE, visibility(activity, R.id.button_android_settings));
        click(activity, R.id.button_wifi_settings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Back from the settings screen: onStop destroyed the WebView and onStart added a new one
        // last to MainLayout. The open panel stays drawn above it.
        player.pause().stop().restart().start().resume();
        // Runs the lifecycle a return from another screen goes through. The panel must stay
        // visible and above the new WebView in Z order.
        idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_buttons));
        assertTrue(activity.findViewById(R.id.layout_buttons).getZ() > webView(activity).getZ());

        // One tap clears the WebView cache and history and removes the cookies.
        click(activity, R.id.button_delete_temp_files);
        assertTrue(shadowOf(webView(activity)).wasClearCacheCalled());
        assertTrue(shadowOf(webView(activity)).wasClearHistoryCalled());
        assertNull(CookieManager.getInstance().getCookie("https://1.playerapi.tessera.example"));

        click(activity, R.id.button_check_update);
        assertTrue(logged("Checking Tessera server for Tessera update."));

        click(activity, R.id.text_debuginfo);
        // Tapping the debug text logs a remote-log request.
        assertTrue(logged("QplayRemoteLogException: Log request by server"));

        click(activity, R.id.button_remove_admin);
        // Removing admin calls clearDeviceOwnerApp and logs no failure.
        assertTrue(logged("clearDeviceOwnerApp()"));
        assertFalse(logged("clearDeviceOwnerApp failed"));

        // Exit cancels the keep-running alarm and finishes the activity.
        click(activity, R.id.button_exit);
        assertNull(shadowOf(alarms(activity)).peekNextScheduledAlarm());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusMessage() {
        MainActivity activity = startPlayer();
        TextView status = activity.findViewById(R.id.text_connectinfo);

        // The status line shows only a message with content. A bare "Connect code: " with no code,
        // an empty string or null hides it with GONE.
        activity.setStatusMessage("Connect code: 12");
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Connect code: 12", status.getText().toString());
        activity.setStatusMessage("Connect code: ");
        assertEquals(View.GONE, status.getVisibility());
        activity.setStatusMessage("Connect code: 12");
        activity.setStatusMessage("");
        assertEquals(View.GONE, status.getVisibility());
        activity.setStatusMessage("Connect code: 12");
        activity.setStatusMessage(null);
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void networkStateAndOfflineCycles() {
        MainActivity activity = startPlayer();
        Preferences preferences = new Preferences(activity);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the first network callback registered with ConnectivityManager, which the test
        // takes to be the player's.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);
        openPanel(activity);

        // Losing the network marks the player offline, shows a toast and changes the debug text to
        // Connecting.
        callback.onLost(network);
        assertFalse(preferences.isOnline());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Is disconnected"));
        assertTrue(debugText(activity).contains("Network:  Connecting ..."));
        click(activity, R.id.button_exit_maintmode);

        // Ten seconds after the panel closes, the offline status shows "Connecting ..." on the
        // status line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TextView status = activity.findViewById(R.id.text_connectinfo);
        assertEquals("Connecting ...", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());

        // With a token and the connected flag set, the next minute of looper time hides the status
        // and loads playContent.php for token T1 on the default content host.
        preferences.setToken("T1");
        preferences.setPlayerConnected(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.GONE, status.getVisibility());
        assertEquals("https://1.playerapi.tessera.example/playContent.php?token=T1", webView(activity).getUrl());

        // onAvailable marks the player online again and shows the connected toast.
        callback.onAvailable(network);
        assertTrue(preferences.isOnline());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Is connected"));
    }

    @Test
    public void connectCodeBroadcasts() {
        MainActivity activity = startPlayer();
        new Preferences(activity).setConnectCode("4711");
        TextView status = activity.findViewById(R.id.text_connectinfo);

        // The show broadcast fills the status line from the stored connect code.
        activity.sendBroadcast(new Intent(Preferences.ACTION_SHOW_AUTH_CODE));
        idle();
        assertEquals("Connect code: 4711", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());

        activity.sendBroadcast(new Intent(Preferences.ACTION_HIDE_AUTH_CODE));
        idle();
        assertEquals(View.GONE, status.getVisibility());

        // Other apps cannot reach the receiver, so none can send it an install result.
        ShadowApplication.Wrapper receiver = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(Preferences.ACTION_INSTALL_COMPLETE)).findFirst().get();
        // Masks both export flags, so only a registration marked not exported passes.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & (Context.RECEIVER_EXPORTED | Context.RECEIVER_NOT_EXPORTED));
    }

    /**
     * Expects the action to try Runtime.exit and to have started MainActivity again in a new task.
     */
    private static void assertRelaunched(Runnable trouble) {
        assertTrue(exitTried(() -> {
            trouble.run();
            idle();
        }));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void lowMemoryAnrAndGoneRendererRelaunch() throws Exception {
        MainActivity activity = startPlayer();
        // Empties the started-activity queue, so the next intent read belongs to the relaunch.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // Drops what the start itself asked for.
        }

        assertRelaunched(activity::onLowMemory);

        // Finds the running watchdog thread and reads its private listener through reflection, so
        // an ANR can be reported directly.
        Thread watchDog = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ANRWatchDog).findFirst().get();
        Field listener = ANRWatchDog.class.getDeclaredField("_anrListener");
        listener.setAccessible(true);
        ANRWatchDog.ANRListener anr = (ANRWatchDog.ANRListener) listener.get(watchDog);
        assertRelaunched(() -> anr.onAppNotResponding(null));

        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // A lost renderer with no detail object also relaunches the player.
        assertRelaunched(() -> client.onRenderProcessGone(webView(activity), null));
    }
}
