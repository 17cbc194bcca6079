/*
 * Sets the device clock and time zone. setSystemTime runs only on rooted devices: it turns epoch
 * milliseconds into an MMDDhhmmYYYY.ss date argument in the default time zone. It hands that
 * argument to changeSystemTime, which runs date in a root shell. setTimeZone applies a fixed zone
 * only when the app has system privileges, and setSystemTimeBasedOnQplayServerTime delegates to
 * SyncTimeCommand.
 */
package net.elmemex.player;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import net.elmemex.player.commands.SyncTimeCommand;

public class TimeManager {
    private static String LOG_TAG = TimeManager.class.getName();

    public void setSystemTime(long timeInMills) {
       if(AppTypeChecker.onRootedDevice()) {
            Calendar calendar = Calendar.getInstance();

            TimeZone tz = calendar.getTimeZone();
            // The raw offset is only logged; the calendar keeps its default zone, so the fields
            // below are local wall-clock values.
            int offset = tz.getRawOffset();
            Log.e(LOG_TAG, "Standard raw offset: " + offset);

            // E.g. month 3, day 5 at 14:07:09 yields "0305", then "1407", then the year, with
            // seconds "09".
            calendar.setTimeInMillis(timeInMills);

            int month = calendar.get(Calendar.MONTH)+1; // Month + 1 because month starts at 0.
            String dateSetting = String.format("%02d", month);

            int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
            dateSetting += String.format("%02d", day_of_month);

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            dateSetting += String.format("%02d", hour);

            int minute = calendar.get(Calendar.MINUTE);
            dateSetting += String.format("%02d", minute);

            int year = calendar.get(Calendar.YEAR);
            // The year is appended unpadded, so a four-digit year gives the 12-character
            // MMDDhhmmYYYY form.
            dateSetting += "" + year;

            String secondSetting = String.format("%02d", calendar.get(Calendar.SECOND));
            // Milliseconds are not set; only seconds matter
            changeSystemTime(dateSetting, secondSetting);
        }
   }

    private void changeSystemTime(String time, String seconds){
        try {
            // Opens a root shell; the date command and then exit are written to its standard
            // input.
            Process su = Runtime.getRuntime().exec("su");
            DataOutputStream outputStream = new DataOutputStream(su.getOutputStream());
            String command = "date "+time+"."+seconds+"\n";
            Log.e("command",command);
            outputStream.writeBytes(command);
            outputStream.flush();

            // exit ends the shell so that waitFor below can return.
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            su.waitFor();

        } catch (InterruptedException e) {
            // Failures are only printed; setSystemTime returns normally either way.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves the current moment into newerThanYear and checks that it lies before now. A year
     * earlier than the current one gives true, and a later one gives false.
     */
    public boolean verifySystemTimeYearIsNewerThan(int newerThanYear) {
        Calendar sameMomentInYear = Calendar.getInstance();
        sameMomentInYear.set(Calendar.YEAR, newerThanYear);

        return sameMomentInYear.getTimeInMillis() < Calendar.getInstance().getTimeInMillis();
    }

    public void setTimeZone(QplayActivity activity) {

        TimeZone.getAvailableIDs();

        String currentTimezone = TimeZone.getDefault().getID();

        // AlarmManager.setTimeZone needs the SET_TIME_ZONE permission, so it is attempted only for
        // system-partition, system-signed or privileged installs; otherwise nothing changes.
        if(AppTypeChecker.isAppInSystemPartition(activity) ||
                AppTypeChecker.isSignedBySystem(activity) ||
                AppTypeChecker.isPrivilegedApp(activity)) {
            AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

            QplayLogger.LogRemote(LOG_TAG, "Current Timezone:" + currentTimezone);

            try {
                // If the first zone ID is rejected, a second fixed ID is tried; a second failure
                // is only printed.
                alarm.setTimeZone("Europe/Copenhagen");
            } catch (Exception e1) {
                try {
                    alarm.setTimeZone("Europe/Amsterdam");
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
    /**
     * Syncs the internal system time with the time retrieved from the server.
     */
    public void setSystemTimeBasedOnQplayServerTime() {
        // Passes an empty token and a fixed server address.
        new SyncTimeCommand("", "http://wc.acme.example:2020/").doSyncTime();
    }
}
