package net.elmemex.player;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;

import host.WorkQueue;

/**
 * Test helper: the ANR watchdog threads and the LocalBroadcastManager singleton outlive a test, so
 * each test ends by stopping the one and dropping the other.
 */
public final class PlayerTestSupport {

    private PlayerTestSupport() {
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
