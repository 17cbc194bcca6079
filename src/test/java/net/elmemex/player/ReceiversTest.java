/*
 * Robolectric tests for the receivers that start MainActivity. The keep-running alarm restarts a
 * player that lacks window focus and starts nothing once it has focus. A direct broadcast with the
 * ONE_TIME extra starts nothing while focused. Boot completed and package replaced each start the
 * player. Every start must carry both the new-task and clear-task flags.
 */
package net.elmemex.player;

import static net.elmemex.player.PlayerTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        PlayerTestSupport.reset();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertPlayerStartedInNewTask() {
        Intent started = nextStarted();
        // Each expected start names MainActivity as its component.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Masks the flags, so only NEW_TASK and CLEAR_TASK are compared, and both must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void keepRunningAlarmRestartsAPlayerWithoutFocus() throws Exception {
        // Force running of 3 minutes gives an alarm interval of 3 * 60 * 1000 = 180 000 ms.
        new Preferences(app).setForceRunning(3);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains the intents the start itself asked for, so only the receiver's own start is
        // checked.
        while (nextStarted() != null) {
            // Drops what the start itself asked for.
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(3 * 60 * 1000, alarm.getIntervalMs());

        // Fires the alarm's PendingIntent by hand. Without window focus it starts the player
        // again.
        alarm.operation.send();
        idle();
        assertPlayerStartedInNewTask();

        // With focus, the same alarm starts nothing.
        controller.windowFocusChanged(true);
        alarm.operation.send();
        idle();
        assertNull(nextStarted());

        // The ONE_TIME broadcast, sent while the player still has focus, starts nothing either.
        app.sendBroadcast(new Intent(app, KeepRunningReceiver.class).putExtra(KeepRunningReceiver.ONE_TIME, true));
        idle();
        assertNull(nextStarted());
    }

    @Test
    public void bootAndPackageReplacedStartThePlayer() {
        // Boot completed starts the player in a new, cleared task.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertPlayerStartedInNewTask();

        // Package replaced does the same, so an update brings the player back.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();
        assertPlayerStartedInNewTask();
    }
}
