/*
 * Asks the server for ad settings by posting the request as JSON and turning a 200 reply into an
 * AdConfig. An IO error, a non-200 code, a parse error or a null parse result all return one
 * default AdConfig that this object keeps.
 */
package com.talvofen.speedcam.nework;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.talvofen.speedcam.util.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import ads.AdConfig;
import adsrequest.AdsPermitRequest;

public class AdsPermitConnection extends BaseConnection {

    private final String TAG = "AdsPermitConnection";

    // Instance of this class used as default result and result if for some reasons we get an error
    private final AdConfig DEFAULT_ADS_PERMIT = new AdConfig();

    public AdConfig performAdsPermit(AdsPermitRequest request, Context context){
        Log.d(TAG, "performAdsPermit request countryCode: " + request.countryCode);

        try {
            // Uses the ordinary 10-second timeouts and only the base headers, so this request
            // carries no secure_key header.
            HttpURLConnection huc = createBaseConnection(new URL(NetworkUtils.getUrlForEndPoint(ServerConfig.Endpoint.ACTION_GET_ADS_PERMITION)));
            addBaseHeaders(huc, context);

            huc.setRequestMethod("POST");
            huc.setDoInput(true);
            huc.setDoOutput(true);

            passObjectAndConnect(huc, request);

            int responseCode = huc.getResponseCode();
            Log.d(TAG, "performAdsPermit responseCode: " + responseCode);

            if (responseCode == 200) {

                String server_response = readStream(huc.getInputStream());
                Log.d(TAG, "performAdsPermit server_response: " + server_response);

                try {
                    // Gson yields null for an empty body. That case is why the null check exists:
                    // without it a null would reach the caller instead of the default.
                    AdConfig adConfig = mGson.fromJson(server_response, AdConfig.class);
                    if (adConfig != null) {
                        return adConfig;
                    }
                } catch (JsonParseException e) {
                    Log.e(TAG, "JsonParseException ", e);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "performAdsPermit error", e);
        }

        // Reached on a non-200 code, on an IOException, on a JsonParseException or when the body
        // parsed to null.
        return DEFAULT_ADS_PERMIT;
    }
}
