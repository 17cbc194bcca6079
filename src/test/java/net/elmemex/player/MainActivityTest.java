package net.elmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import host.WorkQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() throws Exception {
        PlayerTestSupport.reset();
    }

    @Test
    public void startShowsSplashHidesPanelArmsAlarmAndQueuesStartup() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        WebView webView = activity.webView.getWebView();
        assertSame(activity.findViewById(R.id.MainLayout), webView.getParent());
        assertEquals("file:///android_asset/splashscreenbeta.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_buttons).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.text_connectinfo).getVisibility());

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(60 * 1000, shadowOf(alarmManager).peekNextScheduledAlarm().getIntervalMs());

        Pair<android.content.ComponentName, Intent> work = WorkQueue.pending().get(0);
        assertEquals("net.elmemex.player.commands.QplayServerIntentServiceV4", work.first.getClassName());
        assertEquals("startup", work.second.getStringExtra("net.elmemex.player.extra.COMMAND"));
    }
}
