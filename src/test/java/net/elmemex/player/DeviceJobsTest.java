/*
 * Robolectric tests for device jobs that run when the player starts. The first test sets the clock
 * from the time server through su. The second sets the time zone once when the app has the system
 * flag. The third covers X96H hardware: another splash page, a hidden settings button, no
 * keep-running alarm, a home intent, a device-admin request, and a hidden stock launcher once the
 * app is admin. Each test ends with the default time zone restored and the QplayFunctionManager
 * singleton cleared, so the next test builds it again.
 */
package net.elmemex.player;

import static net.elmemex.player.PlayerTestSupport.idle;
import static net.elmemex.player.PlayerTestSupport.startPlayer;
import static net.elmemex.player.PlayerTestSupport.startServer;
import static net.elmemex.player.PlayerTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * Captured when the test object is built, so tearDown can put back a zone that a test changed.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone timeZone = TimeZone.getDefault();

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(timeZone);
        // Sets the private static instance to null through reflection, so no test sees the
        // instance an earlier test built for its hardware model.
        Field instance = QplayFunctionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PlayerTestSupport.reset();
    }

    @Test
    public void clockFromTheTimeServerGoesToSu() throws Exception {
        // The file of su commands comes from an environment variable. It is deleted first, so only
        // this test's lines are read.
        Path suLog = Path.of(System.getenv("SU_STANDIN_LOG"));
        Files.deleteIfExists(suLog);
        ContentServer server = startServer();
        try {
            startPlayer();
            // idle then runs what the request posts back to the main looper.
            new TimeManager().setSystemTimeBasedOnQplayServerTime();
            idle();
            assertEquals("time /", server.requests().get(0).path());
            // The time request goes to the "time /" path with a form body whose json field holds a
            // JSON object.
            assertTrue(server.requests().get(0).body().startsWith("json={"));
        } finally {
            server.stop();
        }
        List<String> su = Files.readAllLines(suLog);
        // Expects a date command followed by twelve digits, a dot and two digits. The message
        // lists every su line when the check fails.
        assertTrue(su.toString(), su.stream().anyMatch(line -> line.matches("date \\d{12}\\.\\d{2}")));
    }

    @Test
    public void timeZoneIsSetOnceForASystemApp() {
        // Sets FLAG_SYSTEM on the app's own package info, which is the system-app condition this
        // test needs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        // Starting from UTC makes the zone the player sets show up as a change.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

        MainActivity activity = startPlayer();

        assertEquals("Europe/Copenhagen", TimeZone.getDefault().getID());
        // Records that the zone has been set once, stored as 1.
        assertEquals(1, new Preferences(activity).getTimeZoneServerSetOnce());
    }

    @Test
    public void x96hHardware() {
        // The model starts with X96H, so it parses as X96H hardware (see PlayerRulesTest).
        ShadowBuild.setModel("X96H-MAX");
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "com.droidlogic.xlauncher";
        launcher.applicationInfo = new ApplicationInfo();
        launcher.applicationInfo.packageName = launcher.packageName;
        // Installs the stock launcher package, so a later start has a package to hide.
        shadowOf(app.getPackageManager()).installPackage(launcher);
        // Makes the settings intent resolvable, so the hidden button below is not caused by a
        // missing settings app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), MainActivityTest.settingsScreen());

        MainActivity activity = startPlayer();

        assertEquals("file:///android_asset/splashscreen.html", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.button_android_settings).getVisibility());
        // Force running is 0 and no alarm is armed for this hardware, unlike the default 60 second
        // alarm in MainActivityTest.
        assertEquals(0, new Preferences(activity).getForceRunning());
        assertNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        List<String> started = new ArrayList<>();
        // Drains every started intent into "action categories" text. An intent without categories
        // prints "null".
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent.getAction() + " " + intent.getCategories());
        }
        assertTrue(started.toString(), started.contains(Intent.ACTION_MAIN + " {" + Intent.CATEGORY_HOME + "}"));
        assertTrue(started.toString(), started.contains(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN + " null"));

        // Once the user has made the app a device admin, the next start hides the stock launcher.
        ComponentName admin = new ComponentName(app, DevAdminReceiver.class);
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(policy).setActiveAdmin(admin);
        startPlayer();
        // Only the second start, with the app now an active admin, hides the launcher package.
        assertTrue(policy.isApplicationHidden(admin, launcher.packageName));
    }
}
