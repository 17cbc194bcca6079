/*
 * Drives QplayServerIntentServiceV4's JSON exchange against a local ContentServer fed with canned
 * replies, checking what each reply does to stored preferences, the connect text, the WebView,
 * broadcasts, started activities, uploads and app updates. start and run work as in the version 2
 * test, one reply per request with the last one repeated. The pairing test instead lets the
 * startup work run, and the update tests build the server themselves with a release file and
 * version through startWithRelease. week builds the seven-day schedule JSON both test classes
 * share.
 */
package net.elmemex.player.commands;

import static net.elmemex.player.PlayerTestSupport.exitTried;
import static net.elmemex.player.PlayerTestSupport.logged;
import static net.elmemex.player.PlayerTestSupport.runWork;
import static net.elmemex.player.PlayerTestSupport.startPlayer;
import static net.elmemex.player.PlayerTestSupport.startServer;
import static net.elmemex.player.PlayerTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import net.elmemex.player.MainActivity;
import net.elmemex.player.PlayerTestSupport;
import net.elmemex.player.Preferences;
import net.elmemex.player.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.InstallSession;
import host.WorkQueue;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class QplayServerIntentServiceV4Test {

    private static final String CONTENT = "https://1.playerapi.tessera.example/playContent.php";
    private ContentServer server;
    private MainActivity activity;
    private Preferences preferences;

    @After
    public void tearDown() throws Exception {
        server.stop();
        PlayerTestSupport.reset();
    }

    private void start(String... replies) throws Exception {
        server = startServer(replies);
        activity = startPlayer();
        preferences = new Preferences(activity);
        WorkQueue.clear();
    }

    private void run(String command) {
        QplayServerIntentServiceV4.runQplayCommand(activity, command);
        runWork();
    }

    /**
     * Requests are kept in arrival order, so index 0 is the first call to that path.
     */
    private List<ContentServer.Request> requests(String path) {
        return server.requests().stream().filter(r -> r.path().equals(path)).collect(Collectors.toList());
    }

    /** Seven days of the same on and off times. */
    static String week(String on, String off) {
        // week("24:00", "00:00") gives a JSON array of seven copies of
        // {"turnOnTime":"24:00","turnOffTime":"00:00"}; the on-off test compares the stored
        // schedule with this string character for character.
        String day = "{\"turnOnTime\":\"" + on + "\",\"turnOffTime\":\"" + off + "\"}";
        return "[" + String.join(",", day, day, day, day, day, day, day) + "]";
    }

    @Test
    public void pairingShowsConnectCodeThenContent() throws Exception {
        // This test skips start, so WorkQueue is not cleared and the work the player enqueues at
        // startup sends startup and takes the first reply.
        server = startServer("{\"command\":\"deviceNotConnected\",\"connectCode\":\"4711\",\"token\":\"T1\"}",
                "{\"command\":\"deviceConnected\"}");
        activity = startPlayer();
        preferences = new Preferences(activity);
        TextView code = activity.findViewById(R.id.text_connectinfo);

        runWork();
        assertEquals("Connect code: 4711", code.getText().toString());
        assertEquals(View.VISIBLE, code.getVisibility());
        assertEquals(CONTENT + "?token=YOUR_DEFAULT_TOKEN", webView(activity).getUrl());
        assertEquals("T1", preferences.getToken());
        // deviceNotConnected stores the reply's token and shows the connect code, but the WebView
        // keeps the default-token URL until the device is connected; isTokenStoredInDB is queued
        // as the next command.
        assertEquals("isTokenStoredInDB", preferences.getNextCommand());

        // Moving the main looper's clock 10 s on lets the queued isTokenStoredInDB request go out,
        // and it gets the deviceConnected reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        runWork();
        assertEquals(View.GONE, code.getVisibility());
        assertEquals(CONTENT + "?token=T1", webView(activity).getUrl());
        assertTrue(preferences.getPlayerConnected());
        assertEquals("checkForCommandFlags", preferences.getNextCommand());

        List<ContentServer.Request> sent = requests("/play/requestV4.php");
        assertEquals("startup", new JSONObject(sent.get(0).body()).getString("request"));
        assertEquals("isTokenStoredInDB", new JSONObject(sent.get(1).body()).getString("request"));
        // Version 4 sends JSON bodies, where the version 2 exchange sends form data.
        assertEquals("application/json", sent.get(0).contentType());
    }

    @Test
    public void deviceDeletedForgetsPairing() throws Exception {
        // The reply's contentHostID 7 is not taken over: deleting the device resets the host to 1
        // and sends the player back to startup.
        start("{\"command\":\"deviceDeleted\",\"contentHostID\":\"7\"}");
        preferences.setToken("T1");
        preferences.setConnectCode("4711");
        preferences.setPlayerConnected(true);
        preferences.setServerHost("7.playerapi.tessera.example");

        run("checkForCommandFlags");

        assertEquals("", preferences.getToken());
        assertEquals("", preferences.getConnectCode());
        assertFalse(preferences.getPlayerConnected());
        assertEquals("1.playerapi.tessera.example", preferences.getServerHost());
        assertEquals("startup", preferences.getNextCommand());
    }

    @Test
    public void onOffScheduleBlanksThenShowsTheScreen() throws Exception {
        // The second reply, {}, is repeated for any later request and carries no schedule.
        start("{\"onOffSchedule\":" + week("24:00", "00:00") + "}", "{}");

        run("checkForCommandFlags");
        // The schedule is stored as the exact JSON text the server sent.
        assertEquals(week("24:00", "00:00"), preferences.getOnOffSchedule());
        assertEquals(View.INVISIBLE, webView(activity).getVisibility());

        run("checkForCommandFlags");
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
    }

    @Test
    public void newContentHostAndNewerContentReload() throws Exception {
        // The second reply is repeated on the third run, so that run sees the same timestamp
        // again.
        start("{\"contentHostID\":\"7\"}", "{\"contentUpdatedTimestamp\":\"2026-01-01 10:00:00\"}");

        run("checkForCommandFlags");
        assertEquals("7.playerapi.tessera.example", preferences.getServerHost());
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());

        run("checkForCommandFlags");
        assertTrue(preferences.getContentUpdatedTimestamp() > 0);
        assertEquals(2, shadowOf(webView(activity)).getReloadInvocations());

        run("checkForCommandFlags");
        // A timestamp equal to the stored one reloads nothing, so the count stays at 2.
        assertEquals(2, shadowOf(webView(activity)).getReloadInvocations());
    }

    @Test
    public void remoteCommandsReachPlayer() throws Exception {
        // Five replies, one per run, in the order the runs below expect.
        start("{\"command\":\"reloadContent\"}", "{\"command\":\"clear\"}", "{\"command\":\"rebootDevice\"}",
                "{\"command\":\"relaunchPlayer\"}", "{\"command\":\"exitPlayer\"}");

        run("checkForCommandFlags");
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());

        run("checkForCommandFlags");
        assertTrue(shadowOf(webView(activity)).wasClearCacheCalled());
        assertTrue(shadowOf(webView(activity)).wasClearHistoryCalled());

        // rebootDevice tries a process exit, sends the vendor reboot action as the last broadcast
        // and starts MainActivity again in a cleared task.
        assertTrue(exitTried(() -> run("checkForCommandFlags")));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.sony.dtv.b2b.intent.action.REBOOT", broadcasts.get(broadcasts.size() - 1).getAction());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // relaunchPlayer also tries an exit and starts MainActivity; exitPlayer after it only
        // finishes the activity.
        assertTrue(exitTried(() -> run("checkForCommandFlags")));
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        assertFalse(exitTried(() -> run("checkForCommandFlags")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenCapturePostsPngToServerOne() throws Exception {
        start("{\"command\":\"screenCapture\",\"contentHostID\":\"7\"}");

        run("checkForCommandFlags");

        ContentServer.Request capture = requests("/play/capture.php").get(0);
        assertEquals("application/x-www-form-urlencoded", capture.contentType());
        // note holds the size the server decoded from the PNG, so one side must be 512 pixels in
        // either orientation; on failure the note, such as "not an image: ...", is the assert
        // message.
        assertTrue(capture.note(), capture.note().matches("image (512x\\d+|\\d+x512)"));
    }

    @Test
    public void logCapturePostsBufferedLogAndReports() throws Exception {
        // ANDROID_ID is set before the player starts so that the log upload carries it as
        // deviceSN.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        start("{\"command\":\"logCapture\"}");
        preferences.setToken("T1");

        run("checkForCommandFlags");

        JSONObject log = new JSONObject(requests("/play/capturelog.php").get(0).body());
        assertEquals("device-1", log.getString("deviceSN"));
        assertEquals("T1", log.getString("deviceToken"));
        assertTrue(log.getString("message").contains("Log requested from server."));
        assertTrue(logged("Report sent for user"));
    }

    private void startWithRelease(String version) throws Exception {
        // The four bytes begin a ZIP file, as an APK is; the downloaded copy must keep their
        // length of 4.
        Path apk = Files.createTempFile("player", ".apk");
        Files.write(apk, new byte[]{'P', 'K', 3, 4});
        // Every request gets updateSoftware; the content server listens on 443 for HTTPS and the
        // time server on 2020.
        server = new ContentServer(List.of("{\"command\":\"updateSoftware\"}"), apk, version).start(443, 2020);
        activity = startPlayer();
        WorkQueue.clear();
    }

    @Test
    public void updateSoftwareInstallsANewerRelease() throws Exception {
        // 2.2.100 must count as newer than the player's 2.2.32, so versions compare part by part
        // as numbers; a plain string compare would put "2.2.100" before "2.2.32".
        startWithRelease("2.2.100");

        QplayServerIntentServiceV4.runQplayCommand(activity, "checkForCommandFlags");
        runWork();
        // finishCommitted reports the committed install session as a success, which leads to the
        // two installation log lines checked below.
        InstallSession.finishCommitted();

        String query = requests("/releases/index.php").get(0).query();
        assertTrue(query, query.startsWith("platform=android&arch="));
        // The download lands in the app's external Download folder, named from the package and the
        // release version.
        File download = new File(activity.getExternalFilesDir("Download"), "net.elmemex.player-2.2.100.apk");
        assertEquals(4, download.length());
        assertTrue(logged("Application installation completed"));
        assertTrue(logged("installation complete net.elmemex.player"));
    }

    @Test
    public void updateSoftwareKeepsTheSameRelease() throws Exception {
        startWithRelease("2.2.32");

        QplayServerIntentServiceV4.runQplayCommand(activity, "checkForCommandFlags");
        runWork();

        assertTrue(logged("up-to-date"));
        // Only the index query reaches /releases/; the APK itself is not fetched when the version
        // is the same.
        assertEquals(1, server.requests().stream().filter(r -> r.path().startsWith("/releases/")).count());
    }

    @Test
    public void updateSoftwareFromTheStoreGoesToPlay() throws Exception {
        startWithRelease("2.2.100");
        // Naming the store package as installer makes the update skip the release server entirely.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");

        QplayServerIntentServiceV4.runQplayCommand(activity, "checkForCommandFlags");
        runWork();

        assertTrue(logged("Update is handled via Google Play"));
        assertTrue(requests("/releases/index.php").isEmpty());
        // Play cannot be asked here, so the keep-running alarm is armed again.
        assertEquals(60 * 1000, shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getIntervalMs());
    }
}
