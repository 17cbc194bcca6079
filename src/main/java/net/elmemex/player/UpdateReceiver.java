/*
 * Broadcast receiver that logs each received intent remotely and then launches MainActivity.
 */
package net.elmemex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {

    private static String LOG_TAG = UpdateReceiver.class.getName();

    /** Restarts the main activity in a fresh task. */
    @Override
    public void onReceive(Context context, Intent intent) {
        QplayLogger.LogRemote(LOG_TAG, "UpdateReceiver received Intent");

        Intent updateIntent = new Intent(context, MainActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK, which a receiver's context needs in
        // order to start an activity.
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(updateIntent);
    }
}
