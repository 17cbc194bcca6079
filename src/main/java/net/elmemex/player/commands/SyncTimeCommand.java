/*
 * Asks the player server for the current time and sets the system clock from it. doSyncTime starts
 * RemoteTimeSync from the UI thread. The task posts the device ID and token in the background, and
 * on success it reads the time from the JSON reply and passes it to TimeManager. Failures are
 * logged and leave the clock unchanged.
 */
package net.elmemex.player.commands;

import android.os.AsyncTask;

import net.elmemex.player.AppVersion;
import net.elmemex.player.MainActivity;
import net.elmemex.player.QplayException;
import net.elmemex.player.QplayLogger;
import net.elmemex.player.TimeManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncTimeCommand extends Command {

    private static String LOG_TAG = SyncTimeCommand.class.getName();


    public SyncTimeCommand(String token, String url){
        super(token, url);
    }


    public void doSyncTime(){
        // Starting the AsyncTask from the UI thread means onPostExecute, which sets the clock,
        // also runs there.
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    QplayLogger.LogRemote(LOG_TAG, "Started time sync.");
                    new RemoteTimeSync().execute();
                }
                catch(Exception e) {
                    QplayLogger.LogRemote(LOG_TAG, "Error in doing time sync.", e);
                }
            }
        } );
    }

    private class RemoteTimeSync extends AsyncTask<String, Void, AsyncTaskResult<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AsyncTaskResult<String> doInBackground(String...param) {
            String urlstr = url;

            String timeSyncRequest = "";
            try {
                JSONObject requestData = new JSONObject();
                requestData.put("deviceSN", AppVersion.androidDeviceId);
                requestData.put("deviceToken", token);
                // The body is form-style, with the JSON after "json=". If the JSON fails to build,
                // an empty body is still sent.
                timeSyncRequest = "json=" + requestData.toString();
            } catch (JSONException e) {
                QplayLogger.LogRemote(LOG_TAG, "Error encoding request data " + e.toString(), e);
            }

            QplayLogger.LogRemote(LOG_TAG, "Send time sync request to url: " + urlstr);

            try {
                String RemoteString = Command.ByPostMethod(urlstr, timeSyncRequest, 9000);
                return new AsyncTaskResult<String>(RemoteString);

            } catch (QplayException e) {
                return new AsyncTaskResult<String>(e);
            }
        }

        /**
         * The reply must hold a numeric "TimeInMilliseconds" and a numeric "TimeZomeOffset". If
         * either is missing, the getter throws and the clock is not changed.
         */
        protected void onPostExecute(AsyncTaskResult<String> result) {
            super.onPostExecute(result);


            if (result.getError() != null) {
                // error
                QplayLogger.LogRemote(LOG_TAG, "Failed sending time sync request to server.", result.getError().getCause());
            } else {
                // success
                try {
                    JSONObject timeSyncResponse = new JSONObject(result.getResult());
                    long timeSyncTimeInMilliseconds = timeSyncResponse.getLong("TimeInMilliseconds");
                    // The offset is read only to check that it is present and numeric; its value
                    // is not used.
                    timeSyncResponse.getInt("TimeZomeOffset");
                    TimeManager timeManager = new TimeManager();
                    // The server's milliseconds value is passed through without any added latency
                    // correction.
                    timeManager.setSystemTime(timeSyncTimeInMilliseconds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
