/*
 * Runs player-to-server commands one at a time on a JobIntentService queue. runQplayCommand
 * enqueues a command name. Each work item posts the token, command, app version and a JSON device
 * report to the request URL, then reads the JSON reply. The reply blanks or wakes the screen from
 * a weekly schedule, records on MainActivity whether the account verified, may switch the content
 * host, and then dispatches the returned command. That command can enqueue follow-ups, such as
 * update leading to interval or authcode. Work is dropped while no MainActivity instance exists,
 * and Preferences.intentServiceQueueLength counts items being handled.
 */
package net.elmemex.player.commands;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

import net.elmemex.player.AppVersion;
import net.elmemex.player.MainActivity;
import net.elmemex.player.Player;
import net.elmemex.player.Preferences;
import net.elmemex.player.QplayException;
import net.elmemex.player.QplayLogger;
import net.elmemex.player.QplayRemoteLogException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QplayServerIntentService extends JobIntentService {
    private static final String ACTION_RUN_QPLAY_COMMAND = "net.elmemex.player.action.RUN_QPLAY_COMMAND";

    private static final String EXTRA_COMMAND = "net.elmemex.player.extra.COMMAND";
    /**
     * JobIntentService needs every piece of work for this service class to use the same job id.
     */
    static final int JOB_ID = 234789;
    private final static String LOG_TAG = QplayServerIntentService.class.getName();

    /**
     * Preferences
     */
    private Preferences preferences;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, QplayServerIntentService.class, JOB_ID, work);
    }

    private MainActivity mainActivity;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Work that arrives with no MainActivity is dropped, because the handler writes
        // verification flags on that instance.
        mainActivity = MainActivity.getInstance();
        if(mainActivity == null) {
            return;
        }
        preferences = new Preferences(getBaseContext());
        if (ACTION_RUN_QPLAY_COMMAND.equals(intent.getAction())) {
            final String command = intent.getStringExtra(EXTRA_COMMAND);
            handleActionRunQplayCommand(command);
        }
    }

    /**
     * Queues the given command to be sent to the server by this service.
     */
    public static void runQplayCommand(Context context, String command) {
        Intent intent = new Intent(context, QplayServerIntentService.class);
        intent.setAction(ACTION_RUN_QPLAY_COMMAND);
        intent.putExtra(EXTRA_COMMAND, command);
        enqueueWork(context, intent);
    }

    private void handleActionRunQplayCommand(String command) {
        // Counts commands in progress. The decrement at the end is reached both after success and
        // after a caught QplayException.
        Preferences.intentServiceQueueLength++;
        String urlParameters = "";
        // The token, command and version are appended as given, both to this query string and to
        // the POST body below.
        String urlString = preferences.getRequestUrl() + "?token=" + preferences.getToken();
        urlString = urlString + "&request=" + command;
        urlString = urlString + "&version=" + AppVersion.QPAppversionName;
        ActivityManager actManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills in total and available memory in bytes, and these are reported as
        // such.
        actManager.getMemoryInfo(memInfo);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("deviceSN", AppVersion.androidDeviceId);
            jsonObject.put("status", "");
            jsonObject.put("totalMemory", memInfo.totalMem);
            jsonObject.put("availMemory", memInfo.availMem);
            jsonObject.put("authcode", preferences.getConnectCode());
            jsonObject.put("accountID", preferences.getAccountId());
            jsonObject.put("deviceType", preferences.getDeviceType());
            jsonObject.put("chromeVersion", preferences.getChromeVersion());
            jsonObject.put("systemVersion", Build.VERSION.RELEASE + "(" + Build.MODEL + ")");

            // If building the JSON fails, urlParameters stays empty and the request is still sent
            // with an empty body.
            urlParameters = "token=" + preferences.getToken();
            urlParameters = urlParameters + "&request=" + command;
            urlParameters = urlParameters + "&version=" + AppVersion.QPAppversionName;
            urlParameters = urlParameters + "&deviceinfo=" + jsonObject.toString();
        } catch (JSONException ex) {
            QplayLogger.LogRemote(LOG_TAG, "Error parsing data " + ex.toString(), ex);
        }
        // The token is masked in the logged request
        final String tokenParameter = "token=" + preferences.getToken();
        QplayLogger.LogRemote(LOG_TAG, "Command URL: " + urlString.replace(tokenParameter, "token=***"));
        QplayLogger.LogRemote(LOG_TAG, "Command Post data: " + urlParameters.replace(tokenParameter, "token=***"));

        try {
            // 9000 ms limits connecting and each read. A non-200 reply still arrives here as text
            // and is parsed like any other.
            String response = Command.ByPostMethod(urlString, urlParameters, 9000);
            try {
                JSONObject jsonObject = new JSONObject(response);
                // isNull is true both for a missing key and for an explicit JSON null.
                if (!jsonObject.isNull("blankJSON")) {
                    boolean blankScreen = isBlankScreenActive(jsonObject.getString("blankJSON"));
                    QplayLogger.LogRemote(LOG_TAG, "Blank out screen: " + blankScreen);
                    if(blankScreen) {
                        Player.triggerTurnOffScreen(getBaseContext());
                    } else {
                        Player.triggerTurnOnScreen(getBaseContext());
                    }
                } else {
                    // No blank schedule, keep the screen on.
                    Player.triggerTurnOnScreen(getBaseContext());
                }
                // getString throws when command or verification is missing. That ends in the
                // invalid-json path and skips the dispatch below.
                QplayLogger.LogRemote(LOG_TAG, "Command(Verification): " + jsonObject.getString("command") + "(" + jsonObject.getString("verification") + ")");
                String cmd = jsonObject.getString("command");
                if (jsonObject.getString("verification").equals("ok")) {
                    mainActivity.verificationOK = true;
                } else {
                    // server can't verify your account
                    // if this player not added to server db, then server need to ask for new authcode
                    mainActivity.verificationOK = false;
                    // Only a failed verification while the flag is still unset replaces the
                    // server's command with update. Later failures run the server's own command.
                    if (!mainActivity.requestedNewAuthCode) {
                        cmd = "update";
                        mainActivity.requestedNewAuthCode = true;
                    }
                }
                // getString throws for a missing key rather than returning null, so a reply
                // without contentHostID also takes the invalid-json path.
                if (jsonObject.getString("contentHostID") != null) {
                    // Changing and forcing a content update if the host has changed
                    String previousHost = preferences.getServerHost();
                    // contentHostUrlLookup maps the id to a host. Content is reloaded only when
                    // that host differs from the stored one, so repeated replies with the same id
                    // cause no reload.
                    preferences.setServerHost(Preferences.contentHostUrlLookup(jsonObject.getString("contentHostID")));
                    // Force the device to fetch the new content from the new host.
                    if (!preferences.getServerHost().equals(previousHost)) {
                        QplayLogger.LogRemote(LOG_TAG, "Content HOST changed. Forcing update set to: " + preferences.getServerHost());
                        Player.triggerReloadContent(getBaseContext());
                    }
                }

                // Dispatches the possibly replaced cmd, so an unverified device that was sent
                // startup goes through the update case instead.
                qplayServerResponseCommand(cmd, jsonObject);
            } catch (JSONException ex) {
                // The raw reply text is kept in the exception message so it appears in the remote
                // log.
                throw new QplayException("Invalid json was received: " + response, ex);
            }
            QplayLogger.LogRemote(LOG_TAG, "App command was successful executed: " + response);
        } catch (QplayException e) {
            QplayLogger.LogRemote(LOG_TAG, "Error parsing data " + e.toString(), e);
        }
        Preferences.intentServiceQueueLength--;
    }

    /**
     * Maps the command name to a player action. Several cases enqueue another command, which runs
     * as a new work item after this one finishes, so pairing proceeds as a chain of server round
     * trips. Unknown names, shutdown and the acknowledgement-only names do nothing.
     */
    private void qplayServerResponseCommand(String commandStr, JSONObject jsonObject) {
        QplayLogger.LogRemote(LOG_TAG, "Server response command: " + commandStr);
        try {

            if (!commandStr.equals("none")) {
                QplayLogger.LogRemote(LOG_TAG, "Executing command:" + commandStr);
            }
            switch (commandStr) {
                case "verify":
                case "storeDevice":
                case "interval":
                case "none":
                    break;

                case "startup":
                    // Clearing the connect code and sending startup again restarts the pairing
                    // handshake.
                    preferences.setConnectCode("");
                    runQplayCommand(getApplicationContext(), "startup");
                    break;

                case "update":
                    String nextCommand = "authcode";
                    // verificationOK was set just before dispatch from this same reply. A verified
                    // device shows content and moves to interval polling, while an unverified one
                    // asks for an authcode.
                    if (mainActivity.verificationOK) {
                        Player.triggerHideConnectCode(this);
                        Player.triggerLoadUrl(this,preferences.getContentUrl() + "?token=" + preferences.getToken());
                        nextCommand = "interval"; // execute next
                        QplayLogger.LogRemote(LOG_TAG, "Set webview Content PLAY URL: " + preferences.getContentUrl());
                    }
                    runQplayCommand(getApplicationContext(), nextCommand);
                    break;
                case "relaunch":
                case "reload":
                    Player.triggerRelaunchPlayer(this);
                    break;
                case "exit":
                    Player.triggerExitPlayer(this);
                    break;
                case "reboot":
                    Player.triggerDeviceReboot(this);
                    break;
                case "shutdown":
                    break;
                case "storeToken":
                    // The token is accepted only when the server echoes the connect code stored by
                    // displayAuth. A mismatch asks for a new code instead.
                    if (preferences.getConnectCode().equals(jsonObject.getString("authcode"))) {
                        final String token = jsonObject.getString("token");
                        final String accountID = jsonObject.getString("accountID");
                        Log.d(LOG_TAG, "command: storeToken #" + accountID);
                        preferences.setToken(token);
                        preferences.setAccountId(accountID);
                        Player.triggerHideConnectCode(this);
                        runQplayCommand(getApplicationContext(), "storeDevice");
                    } else {
                        runQplayCommand(getApplicationContext(), "authcode");
                    }
                    break;
                case "clear":
                    Player.triggerClearContentData(this);
                    break;
                case "capture":
                    new ScreenCaptureCommand(preferences.getToken(), preferences.getCaptureUrl()).doScreenCapture();
                    break;
                case "updatesoftware":
                    Player.triggerRequestPlayerUpdate(getBaseContext());
                    break;
                case "updatecontent":
                    Player.triggerReloadContent(this);
                    break;
                case "displayAuth":
                    preferences.setConnectCode(jsonObject.getString("authcode"));
                    // While pairing, the content page is loaded with a fixed placeholder token,
                    // and then the stored code is shown on screen.
                    Player.triggerLoadUrl(this, preferences.getContentUrl() + "?token=YOUR_CONTENT_TOKEN");
                    Player.triggerShowConnectCode(this,preferences.getConnectCode());
                    break;
                case "logcapture":
                    QplayLogger.LogRemote(LOG_TAG, "Log requested from server.");
                    // A non-fatal is recorded and unsent Crashlytics reports are pushed before the
                    // log capture command runs.
                    FirebaseCrashlytics.getInstance().recordException(new QplayRemoteLogException("Log requested by server"));
                    FirebaseCrashlytics.getInstance().sendUnsentReports();
                    CaptureLogCommand captureLogCommand = new CaptureLogCommand(preferences.getToken(), preferences.getCaptureLogUrl());
                    captureLogCommand.doLogCapture();
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // A missing authcode, token or accountID field ends the command here after logging.
            QplayLogger.LogRemote(LOG_TAG, "Error parsing data " + e.toString(), e);
        }
    }

    /**
     * Expects a JSON array of seven day entries, Monday first, each with turnOnTime and
     * turnOffTime as "HH:MM". Returns true when the current time falls outside the on period.
     * Times become HHMM integers, e.g. "08:00" to 800 and "22:00" to 2200. A JSON error or a
     * missing day is logged and returns false, which leaves the screen on.
     */
    private boolean isBlankScreenActive(String blankInformation) {
        try {
            JSONArray blankJSON = new JSONArray(blankInformation);
            final Calendar now = Calendar.getInstance();
            int today = now.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs Sunday=1 to Saturday=7. Index today-2 makes Monday (2) read entry
            // 0, and Sunday, moved to 8, reads the last entry (6).
            if(today == Calendar.SUNDAY) today = 8;
            if (blankInformation != null) {
                final JSONObject blankToDay = blankJSON.getJSONObject(today - 2);
                // The hour is unpadded but the minutes are padded, so 9:05 gives "905", that is
                // 905, and 0:30 gives 30. Both compare correctly with the parsed schedule times.
                int currentTime = Integer.parseInt(now.get(Calendar.HOUR_OF_DAY)+""+String.format("%02d", now.get(Calendar.MINUTE)));
                int turnOnTime = Integer.parseInt(blankToDay.getString("turnOnTime").replace(":",""));
                int turnOffTime = Integer.parseInt(blankToDay.getString("turnOffTime").replace(":",""));
                // The screen is blank outside the turn-on .. turn-off period
                boolean blankScreen = true;
                // Same-day period: with on 800 and off 2200, 800 through 2159 is visible, and 2200
                // onward is blank.
                if (turnOnTime < turnOffTime && turnOnTime <= currentTime && turnOffTime > currentTime) {
                    blankScreen = false;
                } else if (turnOffTime < turnOnTime && (turnOnTime <= currentTime || currentTime < turnOffTime)) {
                    blankScreen = false;
                }
                // These overrides run after the range checks: 00:00 to 24:00 means always on, and
                // 24:00 to 00:00 means always blank.
                if (turnOnTime == 0 && turnOffTime == 2400) {
                    blankScreen = false;
                } else if (turnOnTime == 2400 && turnOffTime == 0) {
                    blankScreen = true;
                }
                // Equal times, such as 800 and 800, keep the screen on all day.
                if (turnOnTime == turnOffTime) {
                    blankScreen = false;
                }
                return blankScreen;
            }

        } catch (JSONException e) {
            QplayLogger.LogRemote(LOG_TAG, e.getMessage(), e);
        }
        return false;
    }

}
