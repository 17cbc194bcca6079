/*
 * Calls the private isBlankScreenActive of both command services through reflection, on a fresh
 * service each time. Each schedule is a seven-day JSON week built around the current local weekday
 * and hour. Today gets the window under test, and every other day gets the opposite whole-day
 * entry, so a service that read the wrong day gives the wrong answer. The cases cover whole days,
 * windows inside a day, windows across midnight with the zone moved to about 02:00 local time, and
 * text or arrays the rule cannot use. The default time zone is restored after each test.
 */
package net.elmemex.player.commands;

import static org.junit.Assert.assertEquals;

import android.app.Service;

import java.lang.reflect.Method;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The on/off schedule rule of both services, Monday first: today's entry decides, and every other
 * day holds the opposite answer, so reading another day's entry fails.
 */
@RunWith(RobolectricTestRunner.class)
public class BlankScheduleTest {

    /**
     * 00:00 to 24:00 keeps the screen on all day. The reversed pair gives a blank screen all day.
     */
    private static final String ON = "00:00-24:00";
    private static final String OFF = "24:00-00:00";
    private final TimeZone timeZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    private static String week(String today, String otherDays) {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Adding 5 mod 7 makes Monday 0 and
        // Sunday 6, for example (2 + 5) % 7 = 0.
        int todayIndex = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        List<String> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            String[] times = (i == todayIndex ? today : otherDays).split("-");
            // Splits each "on-off" pair into a turnOnTime and a turnOffTime for one day's JSON
            // object.
            days.add("{\"turnOnTime\":\"" + times[0] + "\",\"turnOffTime\":\"" + times[1] + "\"}");
        }
        return "[" + String.join(",", days) + "]";
    }

    private static String hour(int hour) {
        // Zero-padded whole hours, so 8 becomes "08:00" and 24 becomes "24:00".
        return String.format("%02d:00", hour);
    }

    private static void assertRule(boolean blank, String schedule) throws Exception {
        for (Class<? extends Service> service : List.of(QplayServerIntentService.class, QplayServerIntentServiceV4.class)) {
            Method rule = service.getDeclaredMethod("isBlankScreenActive", String.class);
            rule.setAccessible(true);
            // The failure message names the service and the schedule. The returned Boolean is
            // compared against the expected value.
            assertEquals(service.getSimpleName() + " " + schedule, blank, rule.invoke(Robolectric.buildService(service).get(), schedule));
        }
    }

    @Test
    public void wholeDayRules() throws Exception {
        assertRule(false, week(ON, OFF));
        assertRule(true, week(OFF, ON));
        // Equal on and off times count as on all day.
        assertRule(false, week("08:00-08:00", OFF));
    }

    @Test
    public void windowInsideADay() throws Exception {
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The window from this hour to the next contains now. At 23 it ends at "24:00".
        assertRule(false, week(hour(now) + "-" + hour(now + 1), OFF));
        // A window starting an hour later excludes now. From 22 on it would pass 24:00, so a 01:00
        // to 02:00 window is used instead.
        assertRule(true, week(now <= 21 ? hour(now + 1) + "-" + hour(now + 2) : "01:00-02:00", ON));
    }

    @Test
    public void windowAcrossMidnight() throws Exception {
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertRule(false, week(hour(now) + "-00:00", OFF));
        // A window that starts next hour and ends at 00:30 is still ahead, so the screen is blank.
        assertRule(true, week(hour(now + 1) + "-00:30", ON));

        // At about 02:00 local time the window that began at 22:00 runs until 06:00.
        int utcHour = Instant.now().atZone(ZoneOffset.UTC).getHour();
        // Picks the whole-hour offset that makes local time about 02:00. For UTC hour 10, (2 - 10
        // + 36) % 24 - 12 = -8, and 10 - 8 = 2. The result stays within -12 to +11.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((2 - utcHour + 36) % 24 - 12)));
        assertRule(false, week("22:00-06:00", OFF));
    }

    @Test
    public void badScheduleKeepsTheScreenOn() throws Exception {
        // Text that is not a schedule, or an array with one day only, keeps the screen on.
        assertRule(false, "not a schedule");
        assertRule(false, "[{\"turnOnTime\":\"08:00\",\"turnOffTime\":\"18:00\"}]");
    }
}
