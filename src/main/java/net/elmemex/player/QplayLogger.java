/*
 * Sends each log line to three places: Android logcat, an in-memory deque shared by all callers,
 * and Crashlytics. The error variant also records the throwable. The deque keeps entries newest
 * first and is read back as one newline-joined string by getBufferedLogMessages until
 * flushBufferedLogMessages clears it.
 */
package net.elmemex.player;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ConcurrentLinkedDeque;

public class QplayLogger {
    /**
     * A concurrent deque lets AsyncTask workers and the UI thread add entries at the same time
     * without extra locking.
     */
    private static ConcurrentLinkedDeque<String> logMessages = new ConcurrentLinkedDeque<String>();

    /**
     * Write local and remote
     */
    public static void LogRemote(String tag, String msg) {

        Log.i(tag, msg);
        // Tag and message are tab-separated in the buffered and remote copy, e.g. tag T and
        // message hi give T, a tab, then hi.
        String logTxt = tag + "\t" + msg;

        bufferLogMessage(logTxt);
        FirebaseCrashlytics.getInstance().log(logTxt);
    }

    /**
     * Log remote error message
     */
    public static void LogRemote(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        // tr.toString() adds the throwable's class and message to the text, so tr must not be
        // null.
        String logTxt = tag + "\t" + msg + "\t" + tr.toString();

        bufferLogMessage(logTxt);

        FirebaseCrashlytics.getInstance().log(logTxt);
        FirebaseCrashlytics.getInstance().recordException(tr);
    }

    public static String getBufferedLogMessages() {
        StringBuilder result = new StringBuilder();

        // Iteration runs newest to oldest because entries are added at the front; a message logged
        // during the loop may or may not appear.
        for (String msg : logMessages) {
            result.append(msg);
            result.append("\n");
        }

        return result.toString();
    }

    public static void flushBufferedLogMessages() {
        logMessages.clear();
    }

    private static void bufferLogMessage(String logTxt) {
        // Newest first; the oldest entry is dropped once the buffer is full.
        logMessages.addFirst(logTxt);
        // The size is checked after each insert, so when calls don't overlap, one removeLast
        // brings the count back to 200000.
        if (logMessages.size() > 200000)
            logMessages.removeLast();
    }
}
