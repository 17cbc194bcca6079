/*
 * Reports this device's status to the player server as a background job and acts on the server's
 * JSON reply. runQplayCommand wraps a command string in an intent and enqueues it. onHandleWork
 * creates the Preferences object and passes intents with the matching action to
 * handleActionRunQplayCommand. That method posts the device data, then applies the reply in order:
 * screen schedule, content host, content timestamp and finally the reply's command.
 * qplayServerResponseCommand runs that command by updating the shared Preferences (token, connect
 * code, next command) and triggering Player actions.
 */
package net.elmemex.player.commands;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.elmemex.player.AppVersion;
import net.elmemex.player.Player;
import net.elmemex.player.Preferences;
import net.elmemex.player.QplayException;
import net.elmemex.player.QplayLogger;
import net.elmemex.player.QplayRemoteLogException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QplayServerIntentServiceV4 extends JobIntentService {

    private static final String LOG_TAG = QplayServerIntentServiceV4.class.getName();

    /**
     * The action and the extra key tie the intent built in runQplayCommand to the check and the
     * lookup in onHandleWork; if either side changes, the command is never read.
     */
    private static final String ACTION_RUN_QPLAY_COMMAND = "net.elmemex.player.action.RUN_QPLAY_COMMAND";

    private static final String EXTRA_COMMAND = "net.elmemex.player.extra.COMMAND";

    /**
     * Created anew for each job in onHandleWork; every handler below reads it, so it must be set
     * before they run.
     */
    private Preferences Prefs;
    /**
     * JobIntentService expects the same job ID on every enqueue for this service class.
     */
    static final int JOB_ID = 234789;

    static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, QplayServerIntentServiceV4.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(final Intent intent) {

        // Rebuilt for each job, so the values read below come from the stored preferences at the
        // time the job runs.
        Prefs = new Preferences(this.getBaseContext());

        // An intent with any other action is dropped without a log entry.
        if (ACTION_RUN_QPLAY_COMMAND.equals(intent.getAction())) {
            final String command = intent.getStringExtra(EXTRA_COMMAND);
            handleActionRunQplayCommand(command);
        }
    }

    /**
     * Queues the given command to be sent to the server.
     */
    public static void runQplayCommand(Context context, String command) {
        Intent intent = new Intent(context, QplayServerIntentService.class);
        intent.setAction(ACTION_RUN_QPLAY_COMMAND);
        intent.putExtra(EXTRA_COMMAND, command);
        enqueueWork(context, intent);
    }

    /**
     * Sends the command with the device status to the server and handles the response.
     */
    private void handleActionRunQplayCommand(String command) {

        // This static counter is raised here and lowered at the end of the method, so a nonzero
        // value means a job is between those two points.
        Preferences.intentServiceQueueLength++;
        // If building the JSON fails, postData stays empty and that empty body is still posted
        // below.
        String postData = "";
        String urlstr = Prefs.getRequestUrlV4();
        String RemoteString = "";
        try {

            // MemoryInfo fills totalMem and availMem in bytes, and they are sent unchanged.
            ActivityManager actManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            Date date = new Date();
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // 'HH' prints hours 00–23, as the parser below reads them, in the calendar's UTC.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(calendar.getTimeZone());
            String lastRefreshTimeStamp = dateFormat.format(calendar.getTime());

            JSONObject requestData = new JSONObject();
            requestData.put("deviceSN", AppVersion.androidDeviceId);
            requestData.put("request", command);
            requestData.put("token", Prefs.getToken());
            requestData.put("status", "");
            requestData.put("totalMemory", memInfo.totalMem);
            requestData.put("availableMemory", memInfo.availMem);
            requestData.put("connectCode", Prefs.getConnectCode());
            requestData.put("accountID", Prefs.getAccountId());
            requestData.put("appVersion", AppVersion.QPAppversionName);
            requestData.put("deviceType", Prefs.getDeviceType());
            requestData.put("chromeVersion", Prefs.getChromeVersion());
            // Sends the Android release string followed by the device model in parentheses.
            requestData.put("systemVersion", Build.VERSION.RELEASE+"("+Build.MODEL+")");
            requestData.put("lastRefreshTimeStamp", lastRefreshTimeStamp);

            postData=requestData.toString();

        } catch (JSONException e) {
            QplayLogger.LogRemote(LOG_TAG, "Error parsing data " + e.toString(), e);
        }

        QplayLogger.LogRemote(LOG_TAG, "Command URL: " + urlstr);
        QplayLogger.LogRemote(LOG_TAG, "Command Post data: " + postData);

        try {
            // The body is sent with a JSON content type. A network failure surfaces as
            // QplayException and skips all reply handling below.
            RemoteString = Command.ByPostMethod(urlstr, postData, 9000, "application/json");

            QplayLogger.LogRemote(LOG_TAG, "Server returned: " + RemoteString);


            JSONObject RemoteObject;
            try {

                RemoteObject = new JSONObject(RemoteString);

                // With no onOffSchedule in the reply, the screen is always turned on. With a
                // schedule, it is stored first, and the stored copy is then evaluated for the
                // current minute.
                boolean blankScreenActive = true;
                QplayLogger.LogRemote(LOG_TAG, "Blank out screen value: " + !RemoteObject.isNull("onOffSchedule"));

                if(!RemoteObject.isNull("onOffSchedule")) {
                    Prefs.setOnOffSchedule(RemoteObject.getString("onOffSchedule"));
                    blankScreenActive = isBlankScreenActive(Prefs.getOnOffSchedule());

                    QplayLogger.LogRemote(LOG_TAG, "Blank out screen: " + blankScreenActive);
                    if(blankScreenActive) {
                        Player.triggerTurnOffScreen(this.getBaseContext());
                    }else{
                        Player.triggerTurnOnScreen(this.getBaseContext());
                    }
                }else{
                    Player.triggerTurnOnScreen(this.getBaseContext());
                }


                // The ID is mapped to a host URL. Content is reloaded only when the mapped URL
                // differs from the one stored before, so repeating the same ID does nothing.
                if(!RemoteObject.isNull("contentHostID")) {
                    String currentHost = Prefs.getServerHost();
                    Prefs.setServerHost(Preferences.contentHostUrlLookup(RemoteObject.getString("contentHostID")));
                    // reload content when content host has changed.
                    if(!Prefs.getServerHost().equals(currentHost)) {
                        QplayLogger.LogRemote(LOG_TAG, "Content Host changed. Forcing update to:" + Prefs.getServerHost());
                        Player.triggerReloadContent(this.getBaseContext());
                    }
                }


                if(!RemoteObject.isNull("contentUpdatedTimestamp")) {
                    String serverTimeStampStr = RemoteObject.getString("contentUpdatedTimestamp");
                    // A failed parse leaves this at 0, so the check below reloads only if the
                    // stored timestamp is negative.
                    long serverTimeStamp = 0;
                    Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        utcCalendar.setTime(df.parse(serverTimeStampStr));
                        serverTimeStamp = utcCalendar.getTimeInMillis();
                    } catch (ParseException e) {
                        QplayLogger.LogRemote(LOG_TAG, "Could not parse contentUpdatedTimestamp from server. received from server: " + serverTimeStampStr);
                    }
                    // The newer timestamp is stored before the reload, so the same server value
                    // cannot trigger a second reload on the next request.
                    if (serverTimeStamp > Prefs.getContentUpdatedTimestamp()) {
                        Prefs.setContentUpdatedTimestamp(serverTimeStamp);
                        QplayLogger.LogRemote(LOG_TAG, "Content on player older than content on server.");
                        Player.triggerReloadContent(this.getBaseContext());
                    }
                }

                if (!RemoteObject.isNull("command")) {
                    QplayLogger.LogRemote(LOG_TAG, "Command: " + RemoteObject.getString("command"));
                    qplayServerResponseCommand(RemoteObject.getString("command"), RemoteObject);
                }

            } catch (JSONException e) {
                // Wrapping the parse error sends it to the same catch as network failures, which
                // logs the raw reply.
                throw new QplayException("Invalid json was received: " + RemoteString, e);
            }

            QplayLogger.LogRemote(LOG_TAG, "App command was successful executed: " + RemoteString);
        } catch (QplayException e) {
            Log.e(LOG_TAG, "Intent service Error: ", e);
            QplayLogger.LogRemote(LOG_TAG, "Error parsing data " + e.toString(), e);
        }

        // Only this line lowers the counter raised at the start of the method.
        Preferences.intentServiceQueueLength--;
    }

    /**
     * Runs one server reply command. Registration commands change the stored credentials and set
     * the command sent on the next request. Other commands hand off to Player or to capture
     * helpers. A JSONException while reading reply fields is logged, and the rest of that case is
     * skipped.
     */
    private void qplayServerResponseCommand(String command, JSONObject RemoteObject) {
        QplayLogger.LogRemote(LOG_TAG, "Server response command: " + command);

        try {
            switch (command) {
                // Connects to the host mapped from ID "1" and clears the token and connect code.
                // Because the next command is "startup", the device registers again.
                case "deviceDeleted":
                    // forget token and connect code.
                    Prefs.setServerHost(Preferences.contentHostUrlLookup("1"));
                    Prefs.setPlayerConnected(false);
                    Prefs.setToken("");
                    Prefs.setConnectCode("");
                    Prefs.setNextCommand("startup");
                    break;

                case "deviceNotConnected":
                    // Either key being present enters the block, but both are then read. If only
                    // one is present, getString throws, and the catch below skips the
                    // setNextCommand call as well.
                    if (!RemoteObject.isNull("token") || !RemoteObject.isNull("connectCode")) {
                        String connectCode = RemoteObject.getString("connectCode");
                        String token = RemoteObject.getString("token");
                        Log.d(LOG_TAG, "command: storeToken");
                        Prefs.setConnectCode(connectCode);
                        Prefs.setToken(token);
                        Prefs.setPlayerConnected(false);
                        // The connect code is shown from the stored copy, so it matches what the
                        // next request sends.
                        Player.triggerShowConnectCode(this.getApplicationContext(), Prefs.getConnectCode());
                    Player.triggerLoadUrl(this,  Prefs.getContentUrl() + "?token=YOUR_DEFAULT_TOKEN");
                    }
                    Prefs.setNextCommand("isTokenStoredInDB");
                    break;

                case "deviceConnected":
                    Prefs.setPlayerConnected(true);
                    Player.triggerHideConnectCode(this.getApplicationContext());
                    // The content URL gets the stored token as a query parameter. Once connected,
                    // the device moves on to polling with "checkForCommandFlags".
                    Player.triggerLoadUrl(this, Prefs.getContentUrl() + "?token=" + Prefs.getToken());
                    QplayLogger.LogRemote(LOG_TAG, "Set webview Content PLAY URL: " + Prefs.getContentUrl());
                    Prefs.setNextCommand("checkForCommandFlags");
                    break;

                case "relaunchPlayer":
                    Player.triggerRelaunchPlayer(this);
                    break;


                case "rebootDevice":
                    Player.triggerDeviceReboot(this);
                    break;


                case "exitPlayer":
                    Player.triggerExitPlayer(this.getBaseContext());
                    break;


                case "clear":
                    Player.triggerClearContentData(this);
                    break;


                case "reloadContent":
                    Player.triggerReloadContent(this);
                    break;


                case "screenCapture":
                    // The capture is drawn on the UI thread and uploaded in the background, so
                    // this returns before the upload finishes.
                    new ScreenCaptureCommand(Prefs.getToken(), Prefs.getCaptureUrl()).doScreenCapture();
                    break;


                case "logCapture":
                    //just for receiving logs in crashlytics when server asks for it..
                    QplayLogger.LogRemote(LOG_TAG, "Log requested from server.");
                    // The recorded exception gives Crashlytics a report to send, and
                    // sendUnsentReports pushes it right away, together with the logs.
                    FirebaseCrashlytics.getInstance().recordException(new QplayRemoteLogException("Log requested by server"));
                    FirebaseCrashlytics.getInstance().sendUnsentReports();
                    new CaptureLogCommand(Prefs.getToken(), Prefs.getCaptureLogUrl()).doLogCapture();
                    break;


                case "updateSoftware":
                    Player.triggerRequestPlayerUpdate(this.getBaseContext());
                    break;


                // An unknown command is ignored after being logged above.
                default:
                    break;
            }
        } catch (JSONException e) {
            QplayLogger.LogRemote(LOG_TAG, "Error parsing data " + e.toString(), e);
        }
    }

    /**
     * Returns whether the screen should be blank now, by local device time. The schedule is a JSON
     * array of seven objects starting with Monday, and each has "turnOnTime" and "turnOffTime" as
     * "HH:MM". A parse error or a missing key returns false, so the screen stays on.
     */
    private boolean isBlankScreenActive(String onOffScheduleStr) {
        boolean blankScreenOut = false;

        try {
            JSONArray schedule = new JSONArray(onOffScheduleStr);

            Calendar c = Calendar.getInstance();
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            // schedule starts on Monday, so Sunday is the last entry
            if (dayOfWeek == Calendar.SUNDAY) {
                dayOfWeek += 7;
            }

            if (onOffScheduleStr != null) {
                // Calendar gives Monday as 2 through Saturday as 7, and Sunday becomes 8 above.
                // Subtracting 2 gives indexes 0 (Monday) to 6 (Sunday).
                JSONObject jsTurnOnOff = schedule.getJSONObject(dayOfWeek - 2);
                // The time is packed as an hour-minute integer: 9:05 becomes "9" + "05" = 905, and
                // "22:30" from the schedule becomes 2230. Ordering by integer then matches
                // ordering by clock time.
                String hourAndMinute = "" + c.get(Calendar.HOUR_OF_DAY) + String.format("%02d", c.get(Calendar.MINUTE));
                int currentTime = Integer.parseInt(hourAndMinute);
                int turnOnTime = Integer.parseInt(jsTurnOnOff.getString("turnOnTime").replace(":", ""));
                int turnOffTime = Integer.parseInt(jsTurnOnOff.getString("turnOffTime").replace(":", ""));

                // the screen is blanked outside of the turn-on period
                blankScreenOut = !(((turnOnTime < turnOffTime) && (turnOnTime <= currentTime) && (turnOffTime > currentTime)) ||
                        (((turnOnTime > turnOffTime) && ((turnOnTime <= currentTime) || (currentTime < turnOffTime))))
                );

                // These overrides run in order, and the last match wins. Equal times, including 0
                // and 0, always leave the screen on.
                if ((turnOnTime == 0) && (turnOffTime == 2400)) {
                    blankScreenOut = false;
                }

                if ((turnOnTime == 2400) && (turnOffTime == 0)) {
                    blankScreenOut = true;
                }

                if (turnOnTime == turnOffTime) {
                    blankScreenOut = false;
                }
            }

        } catch (JSONException e) {
            QplayLogger.LogRemote(LOG_TAG, e.getMessage(), e);
        }

        return blankScreenOut;
    }
}
