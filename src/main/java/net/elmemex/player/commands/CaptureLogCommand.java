/*
 * Sends the whole in-memory log buffer to the command's url. doLogCapture takes a snapshot of the
 * buffer on the UI thread and starts DoRemoteLogCapture. Its background step wraps the snapshot
 * with the device id and token in a JSON body and posts it with ByPostMethod. onPostExecute then
 * logs success or the cause of the failure. The buffer is read but not cleared here.
 */
package net.elmemex.player.commands;

import android.os.AsyncTask;

import net.elmemex.player.AppVersion;
import net.elmemex.player.MainActivity;
import net.elmemex.player.QplayException;
import net.elmemex.player.QplayLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This command sends the buffered log messages to the server.
 */

public class CaptureLogCommand extends Command {
    private static String LOG_TAG = CaptureLogCommand.class.getName();

    public CaptureLogCommand(String token, String url) {
        super(token, url);
    }

    public void doLogCapture() {
        // AsyncTask must be started on the UI thread, so the snapshot and the execute call are
        // posted there through MainActivity's instance.
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    String bufferedLogMessages = QplayLogger.getBufferedLogMessages();
                    // Logged after the snapshot is taken, so this line only reaches a later
                    // capture.
                    QplayLogger.LogRemote(LOG_TAG, "Reading buffered log");
                    // Async call
                    new DoRemoteLogCapture().execute(bufferedLogMessages);
                } catch (Exception ex) {
                    QplayLogger.LogRemote(LOG_TAG, "Error in doLogCapture", ex);
                }
            }
        });
    }

    private class DoRemoteLogCapture extends AsyncTask<String, Void, AsyncTaskResult<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AsyncTaskResult<String> doInBackground(String... args) {
            String reply="";
            String urlToCall = url;
            String bufferedLogMessages= args[0];
            JSONObject postData = null;
            // If building the JSON fails, this stays empty and the empty body is still posted.
            String postDataStr = "";

            try {
                postData = new JSONObject();
                postData.put("deviceSN", AppVersion.androidDeviceId);
                postData.put("deviceToken", token);
                // The message is a single string holding the buffer newest entry first, one per
                // line.
                postData.put("message", bufferedLogMessages);
                postDataStr = postData.toString();
            } catch (JSONException e) {
                QplayLogger.LogRemote(LOG_TAG, "Error parsing data "+e.toString(), e);
            }

            // This and the other LogRemote calls here add to the same buffer while it is being
            // sent.
            QplayLogger.LogRemote(LOG_TAG, "Saving log capture to url: "+urlToCall);

            try {
                // Nine-second timeout passed to ByPostMethod.
                Integer timeoutMillis = 9000;
                reply = ByPostMethod(urlToCall, postDataStr, timeoutMillis,"application/json");

                return new AsyncTaskResult<>(reply);

            }
            catch (QplayException ex) {
                // The exception is handed to onPostExecute instead of being thrown from the worker
                // thread.
                return new AsyncTaskResult<>(ex);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<String> result) {
            super.onPostExecute(result);

            // return values from doInBackground()
            if(result.getError() != null){
                // error
                QplayLogger.LogRemote(LOG_TAG, "Failed sending buffered log to server.", result.getError().getCause());
            }
            else {
                QplayLogger.LogRemote(LOG_TAG, "Buffered log successful sent to server.");
            }

        }
    }

}
