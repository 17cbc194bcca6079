/*
 * Starts MainActivity in a fresh task when a broadcast arrives and the activity has no live
 * instance or lacks window focus; otherwise it only logs.
 */
package net.elmemex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    private static String LOG_TAG = BootReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        QplayLogger.LogRemote(LOG_TAG, "BootReceiver received Intent");
        if (MainActivity.getInstance() == null || !MainActivity.getInstance().hasWindowFocus()) {
            Intent mainActivityIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TASK
            // drops any existing task first.
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivityIntent);
        } else {
            Log.i(LOG_TAG, "Activity is in foregound and running.");
        }
    }

}
