/*
 * Keeps the player's persistent settings in one private SharedPreferences file and builds server
 * URLs from the stored host. Each getter reads a KEYS entry with a fixed default, and each setter
 * writes with apply(), which updates memory at once and saves to disk in the background. The
 * two-argument constructor copies the token and account id from the activity's own preferences
 * when the shared file has none. contentHostUrlLookup turns a numeric host code into a host name
 * and also supplies the default host.
 */
package net.elmemex.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import net.elmemex.player.webviews.IWebView;

public class Preferences {

    public static final String ACTION_HIDE_AUTH_CODE = "net.elmemex.player.HIDE_AUTH_CODE";
    public static final String ACTION_SHOW_AUTH_CODE = "net.elmemex.player.SHOW_AUTH_CODE";
    public static final String ACTION_EXIT_KIOSK_MODE = "net.elmemex.player.EXIT_KIOSK_MODE";
    public static final String ACTION_INSTALL_COMPLETE = "net.elmemex.player.INSTALL_COMPLETE";
    public static final String EXTRA_AUTH_CODE = "net.elmemex.player.extra.AUTH_CODE";
    private final int QP_DEVICE_TYPE = 7;
    private static final String LOG_TAG = Preferences.class.getName();
    private static final String TOKEN = "token";
    private static final String ACCOUNT_ID = "accountID";
    /**
     * Static, so one counter is shared by every Preferences instance; nothing in this class
     * changes it from 0.
     */
    public static int intentServiceQueueLength = 0;
    public IWebView.WebViewType webViewType = IWebView.WebViewType.ChromeWebView;

    /**
     * The constant names are the stored keys, so renaming one makes previously saved values
     * unreachable under the new name.
     */
    private enum KEYS { FORCE_APP_RUNNING, SERVER_HOST, TIME_ZONE_SET_ONCE, SCREEN_OFF, AUTH_CODE, ACCOUNT_ID, TOKEN, LOCK_PIN, PLAYER_CONNECTED, NEXT_COMMAND, CHROME_VERSION, CONTENT_UPDATE_TIMESTAMP, ON_OFF_SCHEDULE, ONLINE }
    private final Context context;

    public Preferences(Context context) {
        this.context = context;
    }

    /**
     * Besides storing the context, this copies the legacy token and account id from the activity's
     * private preferences.
     */
    public Preferences(Context context, Activity mainActivity){
        this.context = context;
        reloadToken(mainActivity);
    }

    private void reloadToken(Activity mainActivity) {
        SharedPreferences sharedPref = mainActivity.getPreferences(Context.MODE_PRIVATE);
        // Copies only when the shared file holds an empty value, so a token already stored here is
        // never overwritten. The legacy keys are "token" and "accountID", which differ from the
        // new "TOKEN" and "ACCOUNT_ID".
        if(this.getAndroidSharedPreferences().getString(KEYS.TOKEN.name(), "").isEmpty()) this.setToken(sharedPref.getString(TOKEN, ""));
        if(this.getAndroidSharedPreferences().getString(KEYS.ACCOUNT_ID.name(), "").isEmpty()) this.setAccountId(sharedPref.getString(ACCOUNT_ID, ""));

    }

    private SharedPreferences getAndroidSharedPreferences() {
        // The file is looked up on every access; the file name comes from a string resource.
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }


    public void setToken(String newToken) {
        this.getAndroidSharedPreferences().edit().putString(KEYS.TOKEN.name(), newToken).apply();
    }

    public String getToken() {
        return this.getAndroidSharedPreferences().getString(KEYS.TOKEN.name(), "");
    }

    public void setLockPin(String newLockPin) {
        this.getAndroidSharedPreferences().edit().putString(KEYS.LOCK_PIN.name(), newLockPin).apply();
    }

    public String getLockPin() {
        // With no stored PIN this returns a fixed built-in default rather than an empty string.
        return this.getAndroidSharedPreferences().getString(KEYS.LOCK_PIN.name(), "8920");
    }

    public void setAccountId(String accountId) {
        this.getAndroidSharedPreferences().edit().putString(KEYS.ACCOUNT_ID.name(), accountId).apply();
    }

    public String getAccountId() {
        return this.getAndroidSharedPreferences().getString(KEYS.ACCOUNT_ID.name(), "");
    }

    public void setForceRunning(int forceRunning) {
        this.getAndroidSharedPreferences().edit().putInt(KEYS.FORCE_APP_RUNNING.name(), forceRunning).apply();
    }

    public int getForceRunning() {
        // Defaults to 1, which Player.startKeepRunningLogic treats as keep-running switched on.
        return this.getAndroidSharedPreferences().getInt(KEYS.FORCE_APP_RUNNING.name(), 1);
    }

    public void setTimeZoneServerSetOnce(int timeZoneServerSetOnce) {
        this.getAndroidSharedPreferences().edit().putInt(KEYS.TIME_ZONE_SET_ONCE.name(), timeZoneServerSetOnce).apply();
    }

    public int getTimeZoneServerSetOnce() {
        return this.getAndroidSharedPreferences().getInt(KEYS.TIME_ZONE_SET_ONCE.name(), 0);
    }

    public void setServerHost(String newServerHost) {
        this.getAndroidSharedPreferences().edit().putString(KEYS.SERVER_HOST.name(), newServerHost).apply();
    }

    public String getServerHost() {
        // With no stored host, this falls back to the server 1 host from
        // contentHostUrlLookup(null).
        return this.getAndroidSharedPreferences().getString(KEYS.SERVER_HOST.name(), this.getDefaultServerHost());
    }

    public void setConnectCode(String connectCode) {
        // The connect code is written to the remote log each time it is set.
        QplayLogger.LogRemote(LOG_TAG, "Connect code set: " + connectCode);
        this.getAndroidSharedPreferences().edit().putString(KEYS.AUTH_CODE.name(), connectCode ).apply();
    }

    public String getConnectCode() {
        return this.getAndroidSharedPreferences().getString(KEYS.AUTH_CODE.name(), "");
    }

    public void setContentUpdatedTimestamp(Long timestamp) {
        this.getAndroidSharedPreferences().edit().putLong(KEYS.CONTENT_UPDATE_TIMESTAMP.name(), timestamp).apply();
    }

    public Long getContentUpdatedTimestamp() {
        return this.getAndroidSharedPreferences().getLong(KEYS.CONTENT_UPDATE_TIMESTAMP.name(), 0L);
    }

    public void setPlayerConnected(boolean playerConnected) {
        this.getAndroidSharedPreferences().edit().putBoolean(KEYS.PLAYER_CONNECTED.name(), playerConnected).apply();
    }

    public boolean getPlayerConnected() {
        return this.getAndroidSharedPreferences().getBoolean(KEYS.PLAYER_CONNECTED.name(), false);
    }

    public void setNextCommand(String nextCommand) {
        this.getAndroidSharedPreferences().edit().putString(KEYS.NEXT_COMMAND.name(), nextCommand).apply();
    }

    public String getNextCommand () {
        return this.getAndroidSharedPreferences().getString(KEYS.NEXT_COMMAND.name(), "");
    }

    public void setChromeVersion (String chromeVersion) {
        this.getAndroidSharedPreferences().edit().putString(KEYS.CHROME_VERSION.name(), chromeVersion).apply();
    }

    public String getChromeVersion (){
        return this.getAndroidSharedPreferences().getString(KEYS.CHROME_VERSION.name(), "");
    }

    public String getDefaultServerHost() {
        return contentHostUrlLookup(null);
    }

    public String getRequestUrl() {
        return "https://" + this.getServerHost() + "/play/requestV2.php";
    }

    public String getRequestUrlV4() {
        return "https://" + this.getServerHost() + "/play/requestV4.php";
    }

    /**
     * Unlike the other URLs, this always uses the default server 1 host and ignores any stored
     * host.
     */
    public String getCaptureUrl() {
        return "https://" + this.getDefaultServerHost() + "/play/capture.php";
    }

    public String getCaptureLogUrl() {
        return "https://" + this.getServerHost() + "/play/capturelog.php";
    }

    public String getContentUrl() {
        return "https://" + this.getServerHost() + "/playContent.php";
    }

    public String getUpdateUrl() { return "https://" + this.getServerHost() + "/releases/index.php"; }

    public boolean isBlankScreen() {
        return this.getAndroidSharedPreferences().getBoolean(KEYS.SCREEN_OFF.name(), false);
    }

    public void setBlankScreen(boolean screenOff) {
        this.getAndroidSharedPreferences().edit().putBoolean(KEYS.SCREEN_OFF.name(), screenOff).apply();
    }

    public void setOnOffSchedule(String onOffSchedule) {
        this.getAndroidSharedPreferences().edit().putString(KEYS.ON_OFF_SCHEDULE.name(), onOffSchedule).apply();
    }

    public String getOnOffSchedule() {
        // Defaults to null, while the other string getters default to an empty string.
        return this.getAndroidSharedPreferences().getString(KEYS.ON_OFF_SCHEDULE.name(), null);
    }

    public boolean isOnline() {
        return this.getAndroidSharedPreferences().getBoolean(KEYS.ONLINE.name(), false);
    }

    public void setOnline(boolean online) {
        this.getAndroidSharedPreferences().edit().putBoolean(KEYS.ONLINE.name(), online).apply();
    }

    /**
     * Worked cases: "42" gives the 42.playerapi host, "99" the dev host and "100" the beta host.
     * null, "null", "0" and "150" all give the server 1 host, and so does "abc": parseInt throws,
     * the stack trace is printed, and the final return is reached.
     */
    public static String contentHostUrlLookup(String hostCode) {
        if(hostCode == null || hostCode.equals("null")) hostCode = "0"; // By design if you don't have this parameter you get server 1

        try {
            int hostCodeInt = Integer.parseInt(hostCode);
            if (hostCodeInt >= 1 && hostCodeInt < 99) {
                return hostCodeInt + ".playerapi.tessera.example";

            } else if (hostCodeInt == 99) {
                return "dev.tessera.example";

            }  else if (hostCodeInt == 100) {
                return "beta.tessera.example";

            } else {
                return "1.playerapi.tessera.example";
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return "1.playerapi.tessera.example";
    }

    public int getDeviceType() {
        return QP_DEVICE_TYPE;
    }
}
