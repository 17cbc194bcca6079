package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import server.ContentServer;

/**
 * The start command (README): starts the content-server stand-in on this machine, then the player
 * under Robolectric, which plays Android's part (PlayerSession).
 *
 * <p>Arguments: REPLY_FILE CYCLES [APK_FILE APK_VERSION]
 */
public class PlayerHost {

    public static void main(String[] args) throws Exception {
        boolean hasApk = args.length > 3 && !args[2].isEmpty();
        ContentServer server = ContentServer.fromArgs(hasApk ? new String[]{args[0], args[2], args[3]} : new String[]{args[0]})
                .start(443, 2020);
        System.setProperty(PlayerSession.CYCLES, args[1]);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("[host] process ended")));

        Result result = new JUnitCore().run(Request.method(PlayerSession.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println("[host] " + failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
