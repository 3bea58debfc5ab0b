/*
 * Activates a promo code by posting a PromoCodeRequest with a secure header built from the code
 * plus "Android". On a 200 the PromoCodeResponse is parsed from the normal body, on a 400 from the
 * error body. Other codes, IOExceptions and parse failures give null.
 */
package com.talvofen.speedcam.nework;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.talvofen.speedcam.util.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import promo.PromoCodeRequest;
import promo.PromoCodeResponse;

public class PromoCodeConnection extends BaseConnection{

    private static final String TAG = "PromoCodeConnection";

    /**
     *
     * @param context - {@link Context}
     * @param code - promo code to activate
     * @return PromoCodeResponse server response or NULL if some error occurred
     */
    public PromoCodeResponse activatePromoCode(Context context, String code) {
        Log.d(TAG, "activatePromoCode");

        HttpURLConnection huc = null;
        try {
            huc = createBaseConnection(new URL(NetworkUtils.getUrlForEndPoint(ServerConfig.Endpoint.ACTION_ACTIVATE_PROMO)));
            // code must be non-null. concat would throw a NullPointerException, which the
            // IOException handler does not catch, so it leaves the method after the finally block
            // disconnects.
            addSecureHeaders(huc, context, code.concat("Android"), true);

            huc.setRequestMethod("POST");
            huc.setDoInput(true);
            huc.setDoOutput(true);

            // Create Http POST request
            passObjectAndConnect(huc, new PromoCodeRequest(code));
            int responseCode = huc.getResponseCode();

            Log.d(TAG, "activatePromoCode responseCode: " + responseCode);

            PromoCodeResponse result = null;
            // A 400 still yields a response object, so a non-null result does not mean the code
            // was accepted.
            switch (responseCode) {
                case 200:
                    String server_response = readStream(huc.getInputStream());
                    Log.d(TAG, "activatePromoCode server_response: " + server_response);
                    try {
                        result = mGson.fromJson(server_response, PromoCodeResponse.class);
                    } catch (JsonParseException e) {
                        Log.e(TAG, "JsonParseException ", e);
                    }

                    break;

                case 400:
                    Log.d(TAG, "handleActivatePromo http 400");

                    // For a 4xx status the body is only available from the error stream;
                    // getInputStream would throw an IOException.
                    String server_error_response = readStream(huc.getErrorStream());
                    Log.d(TAG, "activatePromoCode server_error_response: " + server_error_response);

                    try {
                        result = mGson.fromJson(server_error_response, PromoCodeResponse.class);
                    } catch (JsonParseException e) {
                        Log.e(TAG, "JsonParseException ", e);
                    }
                    break;
            }
            // Codes other than 200 and 400 leave result null.
            return result;
        } catch (IOException e) {
            Log.e(TAG, "activatePromoCode error", e);
        } finally {
            if (huc != null) {
                huc.disconnect();
            }
        }

        // Reached only after an IOException.
        return null;
    }
}
