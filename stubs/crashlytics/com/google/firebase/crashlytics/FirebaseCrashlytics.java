package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the crash-report service, which no registry here serves. It keeps what it is given
 * and writes it to the Android log; sendUnsentReports logs the reports recorded since the last
 * send and marks them sent.
 */
public class FirebaseCrashlytics {

    private static final String LOG_TAG = "CrashReportStandIn";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> unsentReports = new ArrayList<>();
    private String userId = "";

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized void recordException(Throwable throwable) {
        unsentReports.add(throwable);
        Log.w(LOG_TAG, "Report recorded: " + throwable);
    }

    public synchronized void sendUnsentReports() {
        for (Throwable report : unsentReports) {
            Log.w(LOG_TAG, "Report sent for user " + userId + ": " + report + " (" + logs.size() + " log lines)");
        }
        unsentReports.clear();
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(LOG_TAG, "User id: " + id);
    }
}
