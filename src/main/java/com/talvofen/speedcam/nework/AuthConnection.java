/*
 * Signs a user in with POST, or updates the user with PUT. The User object is sent as JSON with a
 * secure header built from its firebaseId, and the server's User is returned on a 200 reply. Every
 * other outcome gives null, and the connection is disconnected in the finally block.
 */
package com.talvofen.speedcam.nework;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.talvofen.speedcam.util.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.model.User;

public class AuthConnection extends BaseConnection {

    private final String TAG = "AuthConnection";

    public User authUser(User userProfile, Context context, boolean doUpdate) {
        Log.d(TAG, "authUser");

        // A null profile returns before any connection is opened.
        if (userProfile == null) {
            Log.d(TAG, "authUser userProfile is NULL. Exit");
            return null;
        }

        HttpURLConnection huc = null;
        try {
            // Extended timeouts are used here: 25 seconds to connect and 15 seconds to read.
            huc = createBaseConnectionWithExtendedTimeOuts(new URL(NetworkUtils.getUrlForEndPoint(ServerConfig.Endpoint.ACTION_SIGN_IN)));
            // The value that gets encrypted is the firebaseId with "Android" appended. The result
            // is Base64- and URL-encoded by addSecureHeaders.
            addSecureHeaders(huc, context, userProfile.firebaseId + "Android", true);

            huc.setRequestMethod(doUpdate ? "PUT" : "POST");
            huc.setDoInput(true);
            huc.setDoOutput(true);

            passObjectAndConnect(huc, userProfile);

            int responseCode = huc.getResponseCode();
            Log.d(TAG, "authUser responseCode: " + responseCode);

            // Codes 400, 401 and 403 are only logged. The method still returns null for them, as
            // for any other code, so the return value alone does not tell them apart.
            switch(responseCode) {
                case 200:
                    String server_response = readStream(huc.getInputStream());
                    try {
                        // On a JsonParseException the code falls through to the break and the
                        // method returns null.
                        return mGson.fromJson(server_response, User.class);
                    } catch (JsonParseException e) {
                        Log.e(TAG, "JsonParseException ", e);
                    }
                    break;
                case 403:
                case 400:
                case 401:
                    Log.d(TAG, "authUser responseCode is " + responseCode + ", allow to delete from local pending");
                    break;
            }
        } catch (IOException e) {
            Log.e(TAG, "authUser error", e);
        } finally {
            if (huc != null) {
                huc.disconnect();
            }
        }
        return null;
    }
}
