/*
 * Takes a screenshot of the main activity and uploads it as a Base64 PNG. doScreenCapture draws
 * the root view to a bitmap on the UI thread and scales it so its longer side is 512 pixels. It
 * then starts DoRemoteScreencapture, which posts the image with the device ID and token off the
 * main thread and logs the outcome on the UI thread.
 */
package net.elmemex.player.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;

import net.elmemex.player.AppVersion;
import net.elmemex.player.MainActivity;
import net.elmemex.player.QplayException;
import net.elmemex.player.QplayLogger;
import net.elmemex.player.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenCaptureCommand extends Command {

    private static String LOG_TAG = ScreenCaptureCommand.class.getName();

    public ScreenCaptureCommand(String token, String url) {
        super(token, url);
    }

    public void doScreenCapture() {

        // Drawing the view and starting the AsyncTask both happen on the UI thread, so this can be
        // called from a background job.
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = getBitmapFromView();
                    String base64BitmapEncoded = "";
                    // When either side is 0, no ratio is computed and the bitmap is encoded
                    // without scaling.
                    if ((bitmap.getWidth() != 0) && (bitmap.getHeight() != 0)) {
                        final int MAX_RESOLUTION = 512; //view maximum 512 pixels.
                        float photoMaxSize = MAX_RESOLUTION;
                        int originResolution = (bitmap.getWidth() > bitmap.getHeight()) ? bitmap.getWidth() : bitmap.getHeight();
                        // The longer side always becomes 512. A 1920x1080 screen gives ratio
                        // 512/1920 ≈ 0.267, which yields 512x288, and a 400x300 view is enlarged
                        // to 512x384.
                        float ratio = photoMaxSize / originResolution;
                        int targetWidth = Math.round(bitmap.getWidth() * ratio);
                        int targetHeight = Math.round(bitmap.getHeight() * ratio);


                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
                        base64BitmapEncoded = getStringFromBitmap(resizedBitmap);
                    } else {
                        base64BitmapEncoded = getStringFromBitmap(bitmap);
                    }
                    QplayLogger.LogRemote(LOG_TAG, "Doing screenshot");
                    new DoRemoteScreencapture().execute(base64BitmapEncoded);
                } catch (Exception e) {
                    QplayLogger.LogRemote(LOG_TAG, "Error in DoScreencapture()", e);
                }
            }
        });
    }

    /**
     * Copies the current on-screen content by drawing the whole window's root view into an
     * ARGB_8888 bitmap the same size as the view.
     */
    public Bitmap getBitmapFromView() {
        View view = MainActivity.getInstance().findViewById(R.id.MainLayout).getRootView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    private String getStringFromBitmap(Bitmap bitmapPicture) {
        // PNG is lossless, so Android ignores this quality value for the format used here.
        final int COMPRESSION_QUALITY = 100;
        String encodedImage;
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        bitmapPicture.compress(Bitmap.CompressFormat.PNG, COMPRESSION_QUALITY,
                byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Uploads the encoded image off the main thread. Errors are returned in the result instead of
     * being thrown, so they are logged on the UI thread in onPostExecute.
     */
    private class DoRemoteScreencapture extends AsyncTask<String, Void, AsyncTaskResult<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AsyncTaskResult<String> doInBackground(String...param) {
            String urlstr = url;
            String imageData = param[0];

            String postData = "";
            try {
                JSONObject requestData = new JSONObject();
                requestData.put("deviceSN", AppVersion.androidDeviceId);
                requestData.put("deviceToken", token);
                requestData.put("dataUrl", imageData);
                // The server receives a form-style body, with the JSON after "json=". If the JSON
                // fails to build, an empty body is posted.
                postData = "json=" + requestData.toString();
            } catch (JSONException e) {
                QplayLogger.LogRemote(LOG_TAG, "Error parsing data " + e.toString(), e);
            }

            QplayLogger.LogRemote(LOG_TAG, "Saving screen capture to url: " + urlstr);

            try {
                String RemoteString = Command.ByPostMethod(urlstr, postData, 9000);
                return new AsyncTaskResult<String>(RemoteString);

            } catch (QplayException e) {
                return new AsyncTaskResult<String>(e);
            }
        }

        protected void onPostExecute(AsyncTaskResult<String> result) {
            super.onPostExecute(result);


            // The logged cause is the exception wrapped inside the QplayException, not the
            // QplayException itself.
            if (result.getError() != null) {
                // error
                QplayLogger.LogRemote(LOG_TAG, "Failed sending Screen capture to server.", result.getError().getCause());
            } else {
                // success
                QplayLogger.LogRemote(LOG_TAG, "Screen capture successful sent to server.");
            }
        }
    }
}
