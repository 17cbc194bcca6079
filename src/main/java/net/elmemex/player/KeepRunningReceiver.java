/*
 * Keeps MainActivity in front. An activity builds this receiver with its own context and calls
 * setAlarm, which schedules a repeating wake-up broadcast aimed back at this class. Each broadcast
 * goes to an instance the framework creates, which restarts MainActivity when there is no instance
 * or it lacks window focus. A broadcast whose onetime extra is true is only logged. cancelAlarm
 * stops the schedule by rebuilding a matching PendingIntent.
 */
package net.elmemex.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

//This is the repeating timer to restart the main activity if it is no longer in the foreground.
public class KeepRunningReceiver extends BroadcastReceiver {

    private static String LOG_TAG = KeepRunningReceiver.class.getCanonicalName();
    public static final String ONE_TIME = "onetime";
    /**
     * Null in instances the framework creates, so setAlarm and cancelAlarm work only on an
     * instance built with the context constructor.
     */
    private Context activityContext;


    //Only for use by Android framework
    public KeepRunningReceiver() {
        activityContext = null;
    }

    public KeepRunningReceiver(Context activityContext) {
        this.activityContext = activityContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        // A partial wake lock keeps the CPU running while the check is done, and it is released at
        // the end of onReceive.
        wakeLock.acquire();

        Bundle extras = intent.getExtras();
        // Missing extras or a missing onetime key default to false and take the repeating path.
        if (extras != null && extras.getBoolean(ONE_TIME, Boolean.FALSE)) {
            Log.i(LOG_TAG, "One time Timer");
        } else {
            Log.i(LOG_TAG, "Repeating timer");
            //Start the activity again if it is not running or not in the foreground.
            if (MainActivity.getInstance() == null) {
                startMainActivity(context);
            } else if (!MainActivity.getInstance().hasWindowFocus()) {
                startMainActivity(context);
            } else {
                Log.i(LOG_TAG, "Activity is in foregound.");
            }

        }

        wakeLock.release();

    }

    private void startMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void setAlarm(int interval) {
        AlarmManager alarmMgr = (AlarmManager) activityContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activityContext, KeepRunningReceiver.class);
        intent.putExtra(KeepRunningReceiver.ONE_TIME, Boolean.FALSE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activityContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // The first broadcast fires at once. interval is in minutes, so 5 gives 5 * 60 * 1000 =
        // 300000 ms between broadcasts.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval * 60 * 1000, pendingIntent);
    }

    public void cancelAlarm() {
        // This intent has no extras, but PendingIntent matching ignores extras, so it matches the
        // alarm set with the same component and request code 0.
        Intent intent = new Intent(activityContext, KeepRunningReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(activityContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) activityContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

}
