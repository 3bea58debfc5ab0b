/*
 * Requests an authentication token by posting an AppInfo to the secure-token endpoint and parsing
 * a 200 reply into an AuthToken. It follows the same sequence as RemoteConnection: base
 * connection, base headers, POST with input and output enabled, write the body, then read the
 * status. A non-200 code, an IOException or a JSON parse error leaves the result null, and the
 * connection is disconnected before returning.
 */
package com.talvofen.speedcam.nework;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.talvofen.speedcam.util.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.model.AppInfo;
import app.model.AuthToken;

public class TokenConnection extends BaseConnection {
    private final String TAG = "TokenConnection";
    /**
     * Callers must check for null, since every handled failure returns null rather than throwing.
     */
    public AuthToken perform(AppInfo appInfo, Context context){
        Log.d(TAG, "perform");
        AuthToken result = null;
        HttpURLConnection connection = null;
        try {
            URL serverAddress = new URL(NetworkUtils.getUrlForEndPoint(ServerConfig.Endpoint.ACTION_GET_SECURE_TOKEN));
            //set up our communications stuff
            connection = createBaseConnection(serverAddress);
            addBaseHeaders(connection, context);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            passObjectAndConnect(connection, appInfo);
            int responseCode = connection.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK){
                String server_response = readStream(connection.getInputStream());
                try{
                    result = mGson.fromJson(server_response, AuthToken.class);
                } catch (JsonParseException e) {
                    Log.e(TAG, "JsonParseException ", e);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "perform error", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
