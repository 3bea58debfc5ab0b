/*
 * Three server calls for online points of interest: posting a new one, fetching those near a
 * coordinate, and rating one. Add and rate send JSON by POST with a secure_key header and count
 * 200 or 403 as done. Fetch puts the coordinates and the encrypted key into the query string of a
 * GET and parses a JSON array. Each call disconnects in finally and turns any exception into false
 * or null.
 */
package com.talvofen.speedcam.nework;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.NetworkUtils;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.crypto.CryptoUtils;
import app.model.OnlinePoiRating;
import app.model.PoiDetails;
import app.model.User;

public class OnlinePoiConnection extends BaseConnection {

    public static final String TAG  = "OnlinePoiConnection";

    public OnlinePoiConnection() {

    }

    /**
     * @param onlinePoi
     * @param context
     * @return - true if request is 200 or 403
     *         otherwise false
     */
    public boolean addOnlinePoiToServer(PoiDetails onlinePoi, Context context){
        Log.d(TAG, "addOnlinePoiToServer");
        HttpURLConnection huc = null;
        try {
            huc = createBaseConnection(new URL(NetworkUtils.getUrlForEndPoint(ServerConfig.Endpoint.ACTION_ADD_ONLINE_POI)));

            // With no stored firebaseId, addSecureHeaders is skipped. That also skips the base
            // headers it adds, so the POST goes without any of them.
            User userProfile = AppPreferences.getUserProfile(context);
            if(userProfile != null && !TextUtils.isEmpty(userProfile.firebaseId)) {
                Log.d(TAG, "addOnlinePoiToServer addSecureHeaders " + userProfile.firebaseId);
                addSecureHeaders(huc, context, userProfile.firebaseId + "Android", true);
            }

            huc.setRequestMethod("POST");
            huc.setDoInput(true);
            huc.setDoOutput(true);

            passObjectAndConnect(huc, onlinePoi);

            int responseCode = huc.getResponseCode();
            Log.d(TAG, "addOnlinePoiToServer responseCode: " + responseCode);

            // 403 counts as success alongside 200; every other code returns false, and the caller
            // cannot tell which of the two occurred.
            return responseCode == 200 || responseCode == 403;
        } catch (Exception e) {
            Log.e(TAG, "addOnlinePoiToServer error", e);
        } finally {
            if (huc != null) {
                huc.disconnect();
            }
        }
        return false;
    }


    /**
     *
     * @param context
     * @param latitude
     * @param longitude
     * @return  - list of online pois around specify location
     *          - NULL if error occurred
     */
    public List<PoiDetails> getOnlinePois(Context context, double latitude, double longitude){
        Log.d(TAG, "getOnlinePois");

        HttpURLConnection huc = null;

        List<PoiDetails> onlinePoiList = null;

        try {
            // The values use Java's double-to-string form. For example, 52.5 and 13.4 give
            // "52.5;13.4", and the encrypted value becomes "52.5;13.4Android".
            String latLon = latitude + ";" + longitude;
            String value = latLon + "Android";

            byte[] encryptedValue = CryptoUtils.encryptHttpHeaderValue(context, value);
            // Returns null before any connection is opened. This is the same result as a network
            // or parse failure.
            if (encryptedValue == null) {
                Log.d(TAG, "getOnlinePois skipped because encryptedBytes is NULL");
                return null;
            }
            // Base64.DEFAULT output contains newlines and '+', '/' and '=', which is why the value
            // is URL-encoded before it goes into the query string.
            String encodedValue = Base64.encodeToString(encryptedValue, Base64.DEFAULT);


            // The query keys reuse the header names secure_key and user_agent. No headers are
            // added for this GET.
            URL requestURL = new URL(NetworkUtils.getUrlForEndPoint(ServerConfig.Endpoint.ACTION_GET_ONLINE_POIS_AROUND)
                    + "?latlon=" + latLon
                    + "&" + "secure_key" + "=" + URLEncoder.encode(encodedValue, "UTF-8")
                    + "&" + "user_agent" + "=" + "Android");

            Log.d(TAG, "getOnlinePois url: " + requestURL);

            huc = createBaseConnection(requestURL);

            // No body is sent, so doOutput stays off; the request goes out at getResponseCode.
            huc.setRequestMethod("GET");

            int responseCode = huc.getResponseCode();
            Log.d(TAG, "getOnlinePois responseCode: " + responseCode);

            if (responseCode == 200) {

                String server_response = readStream(huc.getInputStream());
                Log.d(TAG, "getOnlinePois server_response: " + server_response);

                try {
                    // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                    // PoiDetails elements rather than generic maps.
                    Type listType = new TypeToken<ArrayList<PoiDetails>>() {
                    }.getType();

                    onlinePoiList = mGson.fromJson(server_response, listType);
                } catch (JsonParseException e) {
                    Log.e(TAG, "JsonParseException ", e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getOnlinePois error", e);
        } finally {
            if(huc!=null){
                huc.disconnect();
            }
        }
        // Null on a non-200 code, an exception, a parse failure or an empty body; an empty list
        // when the server returns [].
        return onlinePoiList;
    }

    /**
     *
     * @param confirmedRating
     * @param context
     * @return - true if request is 200 or 403
     *         otherwise false
     */
    public boolean rateOnlinePoi(OnlinePoiRating confirmedRating, Context context) {
        Log.d(TAG, "rateOnlinePoi");

        HttpURLConnection huc = null;
        try {
            huc = createBaseConnection(new URL(NetworkUtils.getUrlForEndPoint(ServerConfig.Endpoint.ACTION_RATE_ONLINE_POI)));

            // The encrypted value is the POI id and the rating joined by ';' followed by
            // "Android". For example, id 17 with rating 1 gives "17;1Android".
            addSecureHeaders(huc, context, confirmedRating.onlinePoiId + ";" +  confirmedRating.rating + "Android", true);

            huc.setRequestMethod("POST");
            huc.setDoInput(true);
            huc.setDoOutput(true);

            passObjectAndConnect(huc, confirmedRating);

            int responseCode = huc.getResponseCode();
            Log.d(TAG, "rateOnlinePoi responseCode: " + responseCode);

            // The same rule as adding a POI applies: only 200 and 403 return true.
            return responseCode == 200 || responseCode == 403;
        } catch (Exception e) {
            Log.e(TAG, "rateOnlinePoi error", e);
        } finally {
            if (huc != null) {
                huc.disconnect();
            }
        }
        return false;
    }
}
