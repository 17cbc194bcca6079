package net.elmemex.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;

import host.WorkQueue;
import server.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper: starts the player and the content-server stand-in, and ends each test by stopping
 * the ANR watchdog threads and dropping the LocalBroadcastManager singleton, which outlive a test.
 */
public final class PlayerTestSupport {

    private PlayerTestSupport() {
    }

    /**
     * MainActivity created, started and resumed, with AsyncTasks run where they are started. Its
     * first command cycle has queued "startup" by then.
     */
    public static MainActivity startPlayer() {
        return startPlayerController().get();
    }

    /** The same start, with the controller that moves MainActivity through its lifecycle. */
    public static ActivityController<MainActivity> startPlayerController() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> player = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return player;
    }

    public static ContentServer startServer(String... replies) throws Exception {
        return new ContentServer(List.of(replies), null, null).start(443, 2020);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the work queued for the services and what they post to the main looper. */
    public static void runWork() {
        WorkQueue.runAll();
        idle();
    }

    /** Whether the app's log holds a message containing the text. */
    public static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    public static WebView webView(MainActivity activity) {
        return activity.webView.getWebView();
    }

    /**
     * Runs the action with Runtime.exit refused, so an app that ends its process does not end the
     * test's JVM. Returns whether the action tried to exit.
     */
    public static boolean exitTried(Runnable action) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException expected) {
            return true;
        } finally {
            System.setSecurityManager(null);
        }
    }

    public static void reset() throws ReflectiveOperationException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().contains("ANR-WatchDog")) {
                thread.interrupt();
            }
        }
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkQueue.clear();
    }
}
