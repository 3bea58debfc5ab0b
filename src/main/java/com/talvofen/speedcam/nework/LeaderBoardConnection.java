/*
 * Fetches a leaderboard by posting the request as JSON with a secure header, and parses a 200
 * reply into a LeaderBoardResponse. For other codes the server's ApiError is only logged. Any
 * exception is caught, and the method returns whatever result holds by then, so failures before
 * parsing give null.
 */
package com.talvofen.speedcam.nework;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.talvofen.speedcam.util.NetworkUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import leaderboard.LeaderBoardRequest;
import leaderboard.LeaderBoardResponse;
import app.model.ApiError;

public class LeaderBoardConnection extends BaseConnection {

    private static final String TAG = "LeaderBoardConnection";

    public LeaderBoardResponse getLeaderBoard(Context context, LeaderBoardRequest request) {
        Log.d(TAG, "getLeaderBoard");

        LeaderBoardResponse result = null;

        HttpURLConnection huc = null;
        try {
            huc = createBaseConnection(new URL(NetworkUtils.getUrlForEndPoint(ServerConfig.Endpoint.ACTION_LEADERBOARD)));
            // The encrypted value joins the board type name, the portion and "Android" with no
            // separators.
            addSecureHeaders(huc, context, request.lbType.name() + request.portion + "Android", true);

            huc.setRequestMethod("POST");
            huc.setDoInput(true);
            huc.setDoOutput(true);

            passObjectAndConnect(huc, request);

            int responseCode = huc.getResponseCode();
            Log.d(TAG, "getLeaderBoard responseCode: " + responseCode);

            if (responseCode == 200) {
                String server_response = readStream(huc.getInputStream());

                try {
                    result = mGson.fromJson(server_response, LeaderBoardResponse.class);
                    // A runtime exception here, for example from a null result or a null list,
                    // goes to the outer catch of Exception. The method then returns whatever
                    // result already holds.
                    Log.d(TAG, "getLeaderBoard result.list.size(): " + result.list.size());
                } catch (JsonParseException e) {
                    Log.e(TAG, "JsonParseException ", e);
                }
            } else {
                // The error body is parsed only for logging; result stays null.
                ApiError resultError = getError(huc.getErrorStream());
                if (resultError != null) {
                    Log.d(TAG, "getLeaderBoard resultError: " + resultError.code + ", " + resultError.message);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getLeaderBoard error", e);
        } finally {
            if (huc != null) {
                huc.disconnect();
            }
        }

        return result;
    }
}
