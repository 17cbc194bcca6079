/*
 * Sends HTTP requests and turns the reply body into one string. The static POST helper and the
 * instance GET helper both open an HttpURLConnection. Each reads the body of a 200 reply from the
 * input stream and of any other status from the error stream, then hands it to
 * ConvertStreamToString. Only failures to build the URL, connect, write or read throw, and these
 * are wrapped in QplayException. Subclasses keep a token and a target URL from the constructor.
 */
package net.elmemex.player.commands;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.elmemex.player.QplayException;

public abstract class Command {

    private final static String LOG_TAG = Command.class.getName();
    /**
     * Token and URL are protected so that subclasses can use them when they build their requests.
     */
    protected String token;
    protected String url;

    public enum METHOD {
        POST, GET
    }

    protected Command(String token, String url) {
        this.token = token;
        this.url = url;
    }

    /**
     * Defaults the body type to form-encoded. urlParameters is written exactly as given, so the
     * caller must already have formatted it, e.g. "token=abc&request=startup".
     */
    public static String ByPostMethod(String targetURL, String urlParameters, Integer timeout) throws QplayException {
        return ByPostMethod(targetURL, urlParameters, timeout, "application/x-www-form-urlencoded");
    }

    public static String ByPostMethod(String targetURL, String urlParameters, Integer timeout, String contentType) throws QplayException {
        URL url;
        HttpURLConnection connection = null;
        try {
            //Create connection
            url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            // The same number of milliseconds limits connecting and each read. A null Integer
            // fails on unboxing inside the try and comes out as QplayException.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestProperty("Content-Type",
                    contentType != null ? contentType : "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();

            //Send request
            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so the body goes out as one byte
            // per character.
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            //Check status of the request.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return ConvertStreamToString(connection.getInputStream());
            } else {
                return ConvertStreamToString(connection.getErrorStream());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in GetData " + e.getMessage(), e);
            throw new QplayException("Connection problems", e);
        }
    }

    /**
     * Unlike the POST helper, this uses fixed 9000 ms timeouts. getResponseCode sends the request
     * itself, so no explicit connect call is needed.
     */
    protected String ByGetMethod(String targetURL) throws QplayException {

        URL url;
        HttpURLConnection connection = null;
        try {
            //Create connection
            url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();

            connection.setReadTimeout(9000);
            connection.setConnectTimeout(9000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);

            //Get Response
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return ConvertStreamToString(connection.getInputStream());
            } else {
                return ConvertStreamToString(connection.getErrorStream());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in GetData " + e.getMessage(), e);
            throw new QplayException("Connection problems", e);
        }
    }

    /**
     * convert InputStream to String
     *
     * @return String result = convertStreamToString(inputStream);
     */
    public static String ConvertStreamToString(InputStream is) {
        // An error status with no body has no error stream; its text is empty.
        if (is == null) {
            return "";
        }
        // readLine drops line terminators, so "a\nb" comes back as "ab". A read error is logged,
        // and the text read so far is returned.
        InputStreamReader isReader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(isReader);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException ioe) {
            Log.e(LOG_TAG, "Error in ConvertStreamToString", ioe);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in ConvertStreamToString", e);
        } finally {
            try {
                // The stream is closed here in every case, so callers must not read from it
                // afterwards.
                is.close();
            } catch (IOException ioe) {
                Log.e(LOG_TAG, "Error in finally ConvertStreamToString", ioe);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error in finally ConvertStreamToString", e);
            }
        }
        return sb.toString();
    }
}
