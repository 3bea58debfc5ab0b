/*
 * Shared HTTP plumbing for the server connection classes. It opens connections with fixed
 * timeouts, adds JSON and identity headers with an optional encrypted secure_key header, writes a
 * request object as a JSON body, reads a response body into a string and parses an ApiError.
 * Subclasses call it in this order: create the connection, add headers, set the method and flags,
 * call passObjectAndConnect, then check the response code and use readStream or getError.
 * Implementing ServerConfig gives subclasses the Endpoint constants. A static helper replaces the
 * process-wide default HTTPS socket factory.
 */
package com.talvofen.speedcam.nework;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.talvofen.speedcam.util.AppPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.crypto.CryptoUtils;
import app.model.ApiError;
import app.model.User;

public class BaseConnection implements ServerConfig{

    private static final String TAG = "BaseConnection";
    /**
     * One Gson with default settings per connection object. Subclasses use it both to serialize
     * requests and to parse responses.
     */
    protected Gson mGson = new GsonBuilder().create();

    /**
     * Builds a fresh TLS context and installs its socket factory as the default for every
     * HttpsURLConnection created afterwards that does not set its own factory. Any exception is
     * printed and ignored, which leaves the previous default in place.
     */
    public static void resetDefaultSSLSocketFactory() {
        Log.d(TAG, "resetDefaultSSLSocketFactory");

        try {
            SSLContext sc = SSLContext.getInstance("TLS");

            // Null key and trust managers make the context use the platform defaults.
            sc.init(null, null, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Add default header
     * @param huc - {@link HttpURLConnection}
     * @param context
     */
    protected void addBaseHeaders(HttpURLConnection huc, Context context){
        huc.setRequestProperty("Accept", "application/json");
        huc.setRequestProperty("Content-type", "application/json");

        // The deviceid header is sent only when a non-empty ads id is stored.
        String adsID = AppPreferences.getAdsId(context);
        if (!TextUtils.isEmpty(adsID)) {
            huc.setRequestProperty("deviceid", adsID);
        }

        huc.setRequestProperty("user_agent", "Android");

        // add user firebase id
        User userProfile = AppPreferences.getUserProfile(context);
        if(userProfile != null && !TextUtils.isEmpty(userProfile.firebaseId)) {
            huc.setRequestProperty("user_id", userProfile.firebaseId);
        }
    }

    /**
     *
     * Pass header with encrypted value. If encrypted values is NULL header will skipped
     * Each secure header auto contains:
     *                                  {@link BaseConnection#addBaseHeaders(HttpURLConnection, Context)}
     *
     * @param huc - {@link HttpURLConnection}
     * @param context
     * @param value - String value that must be encrypted and set as header.
     * @param needToEncodeForUrl - if header will be added to URL - encode header value
     */
    protected void addSecureHeaders(HttpURLConnection huc, Context context, String value, boolean needToEncodeForUrl) {
        // Base headers are set first, so they stay on the request even when encryption returns
        // null and secure_key is skipped.
        addBaseHeaders(huc, context);

        try {
           byte[] encryptedBytes = CryptoUtils.encryptHttpHeaderValue(context, value);
            if(encryptedBytes == null) {
                Log.d(TAG, "addSecureHeaders SKIP encryptedBytes is NULL");
                return;
            }
            // Base64.DEFAULT output contains newline characters. URL-encoding turns them into
            // %0A, along with '+', '/' and '=' into %2B, %2F and %3D.
            String encodedHeader = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
            // Each caller in these classes passes true, so the header holds the URL-encoded form
            // of the Base64 text.
            huc.setRequestProperty("secure_key", needToEncodeForUrl ? URLEncoder.encode(encodedHeader, "UTF-8") : encodedHeader);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 encoding failure leaves the request without a secure_key header but with the
            // base headers.
            e.printStackTrace();
            Log.d(TAG, "addSecureHeaders error", e);
        }
    }

    /**
     * openConnection does not connect yet, so callers can still set headers and the method. Both
     * timeouts are 10 seconds.
     */
    protected HttpURLConnection createBaseConnection(URL url) throws IOException{
        Log.d(TAG, "createBaseConnection url: " + url);
        final HttpURLConnection huc = (HttpURLConnection) url.openConnection();
        huc.setReadTimeout(10000);
        huc.setConnectTimeout(10000);
        return huc;
    }

    /**
     * Same as createBaseConnection, but with a 25-second connect timeout and a 15-second read
     * timeout.
     */
    protected HttpURLConnection createBaseConnectionWithExtendedTimeOuts(URL url) throws IOException{
        Log.d(TAG, "createBaseConnectionWithExtendedTimeOuts url: " + url);
        final HttpURLConnection huc = (HttpURLConnection) url.openConnection();
        huc.setReadTimeout(15000);
        huc.setConnectTimeout(25000);
        return huc;
    }

    /**
     * Returns null when the body is empty or is not valid ApiError JSON.
     */
    protected ApiError getError(InputStream inputStream) {
        String server_error_response = readStream(inputStream);

        if (!TextUtils.isEmpty(server_error_response)) {
            try {
                return mGson.fromJson(server_error_response, ApiError.class);
            } catch (JsonParseException e) {
                Log.e(TAG, "JsonParseException ", e);
            }
        }
        return null;
    }

    /**
     * Headers and the request method must be set before this call. Obtaining the output stream
     * starts the request, so the later connect() call has no further effect.
     */
    protected void passObjectAndConnect(HttpURLConnection huc, Object o) throws IOException {

        OutputStream os = huc.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));

        writer.write(mGson.toJson(o));
        writer.flush();
        writer.close();
        os.close();

        huc.connect();
    }

    protected String readStream(InputStream is) {
        // readLine drops line terminators, so lines are joined with nothing between them: "a\nb"
        // becomes "ab". The reader uses the platform default charset.
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // If an IOException occurs partway, whatever was read so far is returned; if nothing was
        // read, the result is "".
        return buffer.toString();
    }
}
