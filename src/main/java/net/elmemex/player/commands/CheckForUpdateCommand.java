/*
 * Keeps the app up to date from a server. checkForUpdate starts CheckLatestVersionNetworkCall,
 * which sends a GET to url with platform, ABI and token and parses the JSON reply. On the UI
 * thread, its onPostExecute compares the reply's version with the installed one; when the server's
 * is newer, it stores a file name and starts DownloadFileFromURL. That task empties downloadToDir,
 * saves the file there and then calls ProcessUpdate, which streams the file into a
 * PackageInstaller session and commits it. The install outcome arrives later as a broadcast
 * through the IntentSender built by createIntentSender.
 */
package net.elmemex.player.commands;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import net.elmemex.player.AppVersion;
import net.elmemex.player.MainActivity;
import net.elmemex.player.Preferences;
import net.elmemex.player.QplayException;
import net.elmemex.player.QplayLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This command checks if a newer version of the app is on the server. If it is, it downloads it and installs it.
 */

public class CheckForUpdateCommand extends Command {
    private static String LOG_TAG = CheckForUpdateCommand.class.getName();
    /**
     * Serves both as the download target and the install source; every file in it is deleted
     * before each download.
     */
    private String downloadToDir;
    /**
     * Null until a newer version is found. It is set on the UI thread before the download task
     * starts, then read by that task and by ProcessUpdate.
     */
    private String updateDownloadedFile;

    public CheckForUpdateCommand(String token, String url, String downloadToDir) {
        super(token, url);
        this.downloadToDir = downloadToDir;
    }

    // Runs in UI thread (called from main UI)
    public void checkForUpdate() {
        // execute returns at once; the reply is handled in
        // CheckLatestVersionNetworkCall.onPostExecute.
        try {
            // Async call
            new CheckLatestVersionNetworkCall().execute();
        } catch (Exception ex) {
            QplayLogger.LogRemote(LOG_TAG, "Error in CheckLatestVersionNetworkCall()", ex);
        }
    }

    /***
     * Compares the given version with the installed application version
     */
    private int CompareVersions(String latestVersion){
        // The result's sign follows compareTo: it is positive when latestVersion sorts above the
        // installed version and 0 when they are equal.
        String currentAppVersion = AppVersion.getApplicationVersion(MainActivity.getInstance());
        AppVersion currentVersion = new AppVersion(currentAppVersion);
        AppVersion updatedVersion =  new AppVersion(latestVersion);

        int result = updatedVersion.compareTo(currentVersion);

        if(result >= 1) {
            QplayLogger.LogRemote(LOG_TAG, "Application " + currentAppVersion + " is older than " + latestVersion);
        } else if (result == 0) {
            QplayLogger.LogRemote(LOG_TAG, "Application " + currentAppVersion + " is same as " + latestVersion);
        } else {
            QplayLogger.LogRemote(LOG_TAG, "Application " + currentAppVersion + " is never than " + latestVersion);
        }

        return result;
    }

    /***
     * Installs the downloaded update file
     */
    public void ProcessUpdate(){
        // The path uses updateDownloadedFile, so this must run after the version check has set it.
        // A missing file throws FileNotFoundException, which is caught below as an IOException.
        File download = new File(downloadToDir + "/" + updateDownloadedFile);

        try {
            FileInputStream f = new FileInputStream(download);
            // The package name given here is the one the session declares via setAppPackageName.
            installPackage(MainActivity.getInstance(), f, "net.elmemex.player");
        } catch(IOException e) {
            QplayLogger.LogRemote(LOG_TAG, "Application installation failed. File problem :" + e.getMessage(), e);
        } catch (Exception e) {
            QplayLogger.LogRemote(LOG_TAG, "Application installation failed. Other problem :" + e.getMessage(), e);
        }
    }

    /**
     * Copies the stream into a new full-install session in 64 KiB chunks, syncs and closes it,
     * then commits. commit is asynchronous, so true only means the session was handed over; the
     * outcome arrives as the ACTION_INSTALL_COMPLETE broadcast.
     */
    public boolean installPackage(Context context, InputStream inputStream, String packageName) throws IOException {

        QplayLogger.LogRemote(LOG_TAG, "Application installation started");

        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        // Offset 0 starts writing at the beginning of the entry, and -1 declares the total length
        // unknown.
        OutputStream out = session.openWrite("COSU", 0, -1);
        byte[] buffer = new byte[65536];
        int c;
        while ((c = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, c);
        }
        // fsync comes before close so the written bytes are persisted before commit.
        session.fsync(out);
        inputStream.close();
        out.close();

        // Logged once the bytes are written and before commit; the real install result comes
        // through the broadcast.
        QplayLogger.LogRemote(LOG_TAG, "Application installation completed");

        session.commit(createIntentSender(context, sessionId));
        return true;
    }

    /**
     * Mutable, so that the installer can fill in the result's status extras.
     */
    private static IntentSender createIntentSender(Context context, int sessionId) {
        Intent intent = new Intent(Preferences.ACTION_INSTALL_COMPLETE);
        // Restricting the intent to this package keeps the broadcast inside the app.
        intent.setPackage("net.elmemex.player");

        // Using sessionId as the request code gives each session its own PendingIntent instead of
        // reusing one.
        return PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                PendingIntent.FLAG_MUTABLE).getIntentSender();
    }

    private class CheckLatestVersionNetworkCall extends AsyncTask<String, Void, AsyncTaskResult<JSONObject>> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected AsyncTaskResult<JSONObject> doInBackground(String... args) {

            // SUPPORTED_ABIS is ordered by preference, so index 0 is the device's primary ABI,
            // e.g. arm64-v8a.
            String abi = Build.SUPPORTED_ABIS[0];
            String urlToCall = "";

            QplayLogger.LogRemote(LOG_TAG, "Support ABIS: " + Arrays.toString(Build.SUPPORTED_ABIS));
            // E.g. url U, ABI arm64-v8a and token T give
            // U?platform=android&arch=arm64-v8a&token=T.
            urlToCall = url + "?platform=android&arch=" + abi +  "&token=" + token;
            QplayLogger.LogRemote(LOG_TAG, "CallCheckLatestVersionNetworkCall(). URL: " + urlToCall);

            try {
                String result = ByGetMethod(urlToCall);

                // A non-JSON reply raises JSONException, which becomes an error result just like a
                // network failure.
                return new AsyncTaskResult<>(new JSONObject(result));

            }
            catch(QplayException ex)
            {
                return new AsyncTaskResult<>(ex);
            }
            catch (JSONException ex)
            {
                return new AsyncTaskResult<>(ex);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<JSONObject> result) {
            super.onPostExecute(result);

            // return values from doInBackground()
            try {
                // Any background error is rethrown with its cause and handled by the outer catch,
                // which skips the version check.
                if(result.getError() != null){
                    // error
                    throw new QplayException("Error was received from async app update task", result.getError().getCause());
                }

                try {
                    String debugStr = "";
                    JSONObject latestRelease = result.getResult();
                    // getString throws JSONException when a key is missing, so version, appAsar
                    // and appAsarSize are all required.
                    debugStr = "Latest updatable version: " + latestRelease.getString("version");
                    QplayLogger.LogRemote(LOG_TAG, debugStr);

                    debugStr = "Latest updatable URL: " + latestRelease.getString("appAsar");
                    QplayLogger.LogRemote(LOG_TAG, debugStr);

                    debugStr = "Latest updatable size: " + latestRelease.getString("appAsarSize");
                    QplayLogger.LogRemote(LOG_TAG, debugStr);

                    // Only a strictly newer server version starts a download.
                    if(CompareVersions(latestRelease.getString("version")) >= 1) {
                        QplayLogger.LogRemote(LOG_TAG, "Newer version available:" + latestRelease.getString("version") + ". Starting update. Starting download. DownloadToDir: " + downloadToDir);
                        String fileName = "net.elmemex.player-" + latestRelease.getString("version") + ".apk";
                        // A name built from the version must not contain path parts. E.g. version
                        // 1.2.3 gives net.elmemex.player-1.2.3.apk and passes; ../x gives a name
                        // whose getName() is x.apk, so the update is refused.
                        if (!fileName.equals(new File(fileName).getName())) {
                            throw new QplayException("Invalid version was received: " + latestRelease.getString("version"));
                        }
                        // Set before the download starts, because the download task and
                        // ProcessUpdate build their paths from it.
                        updateDownloadedFile = fileName;
                        new DownloadFileFromURL().execute(latestRelease.getString("appAsar"));
                    } else {
                        QplayLogger.LogRemote(LOG_TAG, "Acme player is up-to-date.");
                    }

                } catch (JSONException ex) {

                    // Like the throw above, this QplayException passes the inner catch and reaches
                    // the outer one, so the success message below is not logged.
                    throw new QplayException("Invalid json was received: " + result.getResult().toString(), ex);
                }

                QplayLogger.LogRemote(LOG_TAG, "App update was successfully checked." + result.getResult().toString());

            }
            catch (QplayException ex)
            {
                QplayLogger.LogRemote(LOG_TAG, "Error parsing data "+ex.toString(), ex);
            }

            // Logs the AsyncTaskResult object itself on every path, whether or not there was an
            // error.
            QplayLogger.LogRemote(LOG_TAG, "CallCheckLatestVersionNetworkCall() result: "+ result);
        }
    }

    /**
     * Background Async Task to download file
     * */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Deletes old files in the download directory and downloads the file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {

            File dir = new File(downloadToDir);
            // listFiles returns null when the directory is missing or unreadable, and then nothing
            // is deleted.
            File[] filelist = dir.listFiles();

            if (filelist != null) {
                for (int i = 0; i < filelist.length; i++) {
                    QplayLogger.LogRemote(LOG_TAG, filelist[i].getAbsolutePath());
                    // Each deletion result is logged; a failed delete does not stop the download.
                    boolean deleted = filelist[i].delete();
                    QplayLogger.LogRemote(LOG_TAG, ""+deleted);
                }
            }

            int count;
            try {
                // Only the first argument is used as the download address.
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                OutputStream output = new FileOutputStream(downloadToDir + "/" + updateDownloadedFile);

                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                QplayLogger.LogRemote(LOG_TAG, "Download failed with message: " + e.getMessage(), e);
                // No partial file is left, so ProcessUpdate fails instead of installing it.
                new File(downloadToDir + "/" + updateDownloadedFile).delete();
            }

            // Always null, so onPostExecute gets the same value whether the download succeeded or
            // failed.
            return null;
        }

        /**
         * After completing background task, installs the downloaded file
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // Runs after failed downloads too; ProcessUpdate then finds no file and logs the
            // failure.
            QplayLogger.LogRemote(LOG_TAG, "Download of file completed. " + downloadToDir + "/" + updateDownloadedFile);

            ProcessUpdate();
        }

    }
}
