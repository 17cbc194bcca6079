/*
 * Drives QplayServerIntentService's version 2 exchange against a local ContentServer that answers
 * with the canned replies each test passes to start, then checks the stored preferences, the
 * connect-code text, the WebView and the requests the server recorded. Each test calls start once,
 * then run once per command, and every request the player sends takes the next reply, the last one
 * repeated once the list runs out. The week schedule helper comes from
 * QplayServerIntentServiceV4Test.
 */
package net.elmemex.player.commands;

import static net.elmemex.player.PlayerTestSupport.exitTried;
import static net.elmemex.player.PlayerTestSupport.runWork;
import static net.elmemex.player.PlayerTestSupport.startPlayer;
import static net.elmemex.player.PlayerTestSupport.startServer;
import static net.elmemex.player.PlayerTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import net.elmemex.player.MainActivity;
import net.elmemex.player.PlayerTestSupport;
import net.elmemex.player.Preferences;
import net.elmemex.player.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.WorkQueue;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class QplayServerIntentServiceTest {

    /**
     * Content URL for content host 1; a reply's contentHostID N moves the player to
     * N.playerapi.tessera.example, as the blank-schedule test shows with 7.
     */
    private static final String CONTENT = "https://1.playerapi.tessera.example/playContent.php";
    private ContentServer server;
    private MainActivity activity;
    private Preferences preferences;

    @After
    public void tearDown() throws Exception {
        server.stop();
        PlayerTestSupport.reset();
    }

    /**
     * Clearing the WorkQueue after the player starts drops the work its startup enqueued, so only
     * the commands a test runs reach the server and the replies line up with them.
     */
    private void start(String... replies) throws Exception {
        server = startServer(replies);
        activity = startPlayer();
        preferences = new Preferences(activity);
        WorkQueue.clear();
    }

    /**
     * runWork follows the command so that the asserts see what the queued work did, including
     * follow-up requests such as storeDevice and interval.
     */
    private void run(String command) {
        QplayServerIntentService.runQplayCommand(activity, command);
        runWork();
    }

    /** The request parameter of each requestV2.php call, in order. */
    private List<String> requested() {
        // The regex keeps the value between "&request=" and the next "&", so
        // "token=&request=authcode&version=2.2.32" gives "authcode"; a body where request comes
        // first or last does not match and comes back whole.
        return server.requests().stream().filter(r -> r.path().equals("/play/requestV2.php"))
                .map(r -> r.body().replaceAll(".*&request=([^&]*)&.*", "$1")).collect(Collectors.toList());
    }

    /**
     * extra is pasted in raw before the closing brace, so it must be empty or start with a comma;
     * reply("none", "ok", "") gives {"command":"none","verification":"ok","contentHostID":"1"}.
     */
    private static String reply(String command, String verification, String extra) {
        return "{\"command\":\"" + command + "\",\"verification\":\"" + verification + "\",\"contentHostID\":\"1\"" + extra + "}";
    }

    @Test
    public void pairingWithDisplayAuthAndStoreToken() throws Exception {
        // Four replies for four requests: the first authcode gets displayAuth, the second gets
        // storeToken, after which the player sends storeDevice (answered by update) and then
        // interval (answered by none).
        start(reply("displayAuth", "ok", ",\"authcode\":\"1234\""),
                reply("storeToken", "ok", ",\"authcode\":\"1234\",\"token\":\"T2\",\"accountID\":\"A9\""),
                reply("update", "ok", ""), reply("none", "ok", ""));
        TextView code = activity.findViewById(R.id.text_connectinfo);

        run("authcode");
        assertEquals("1234", preferences.getConnectCode());
        assertEquals("Connect code: 1234", code.getText().toString());
        // Before pairing, the content URL carries the placeholder token.
        assertEquals(CONTENT + "?token=YOUR_CONTENT_TOKEN", webView(activity).getUrl());

        run("authcode");
        assertEquals("T2", preferences.getToken());
        assertEquals("A9", preferences.getAccountId());
        assertEquals(View.GONE, code.getVisibility());
        assertEquals(CONTENT + "?token=T2", webView(activity).getUrl());
        assertEquals(List.of("authcode", "authcode", "storeDevice", "interval"), requested());
        ContentServer.Request first = server.requests().get(0);
        assertEquals("application/x-www-form-urlencoded", first.contentType());
        // Before a token exists the query starts with an empty token; the same parameters also go
        // in the form body, which holds the deviceinfo JSON.
        assertTrue(first.query().startsWith("token=&request=authcode&version=2.2.32"));
        assertTrue(first.body().contains("&deviceinfo={"));
    }

    @Test
    public void failedVerificationAsksForAnAuthcodeAndStartupStartsOver() throws Exception {
        // The failed interval reply clears the stored connect code and makes the player ask for an
        // authcode; the failed reply to that makes it send startup, which takes the third reply.
        start(reply("none", "failed", ""), reply("startup", "failed", ""), reply("none", "failed", ""));
        preferences.setConnectCode("1234");

        run("interval");

        assertFalse(activity.verificationOK);
        assertEquals("", preferences.getConnectCode());
        assertEquals(List.of("interval", "authcode", "startup"), requested());
    }

    @Test
    public void storeTokenWithAnotherAuthcodeAsksAgain() throws Exception {
        // The storeToken reply names authcode 9999 while the stored code is 1234, so no token is
        // kept and a second authcode request follows.
        start(reply("storeToken", "ok", ",\"authcode\":\"9999\",\"token\":\"T2\",\"accountID\":\"A9\""), reply("none", "ok", ""));
        preferences.setConnectCode("1234");

        run("authcode");

        assertEquals("", preferences.getToken());
        assertEquals(List.of("authcode", "authcode"), requested());
    }

    @Test
    public void blankScheduleHostAndRemoteCommands() throws Exception {
        // All seven days turn on at 24:00 and off at 00:00, which blanks the screen; the same
        // reply also moves the player to content host 7.
        start("{\"command\":\"updatecontent\",\"verification\":\"ok\",\"contentHostID\":\"7\",\"blankJSON\":"
                        + QplayServerIntentServiceV4Test.week("24:00", "00:00") + "}",
                reply("clear", "ok", ""), reply("capture", "ok", ""), reply("logcapture", "ok", ""),
                reply("reboot", "ok", ""), reply("exit", "ok", ""));

        run("interval");
        assertEquals(View.INVISIBLE, webView(activity).getVisibility());
        assertEquals("7.playerapi.tessera.example", preferences.getServerHost());
        // This one updatecontent reply leads to two reloads.
        assertEquals(2, shadowOf(webView(activity)).getReloadInvocations());

        // The clear reply carries no blankJSON; after it the WebView is visible again and its
        // cache was cleared.
        run("interval");
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertTrue(shadowOf(webView(activity)).wasClearCacheCalled());

        // The capture and logcapture replies each lead to exactly one upload to their own path.
        run("interval");
        run("interval");
        assertEquals(1, server.requests().stream().filter(r -> r.path().equals("/play/capture.php")).count());
        assertEquals(1, server.requests().stream().filter(r -> r.path().equals("/play/capturelog.php")).count());

        // reboot is expected to try a process exit, while exit only finishes the activity.
        assertTrue(exitTried(() -> run("interval")));
        assertFalse(exitTried(() -> run("interval")));
        assertTrue(activity.isFinishing());
    }
}
