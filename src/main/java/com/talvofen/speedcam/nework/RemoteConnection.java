/*
 * Sends point-of-interest additions, edits, deletions and ratings, plus device details, to the
 * server, and fetches the country list. Each method opens its own HttpURLConnection through
 * helpers inherited from BaseConnection. The write methods set headers, the request method and the
 * input/output flags, then hand a model object to passObjectAndConnect and map the status code to
 * a boolean. Delete, edit and the country request parse a 200 body with the inherited mGson. Every
 * method catches IOException and disconnects any opened connection in a finally block, so a
 * network failure reaches the caller only as false or null.
 */
package com.talvofen.speedcam.nework;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.talvofen.speedcam.util.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.model.ClientInfo;
import app.model.CountryList;
import app.model.Poi;
import app.model.PoiEdit;
import app.model.PoiRating;
import app.model.PoiReport;

/**
 * Purpose of this class is to perform remote HTTP requests for POI, device and country data
 */
public class RemoteConnection extends BaseConnection {
    private final String TAG = "RemoteConnection";

    public RemoteConnection() {}

    //ADD ITEM TO SERVER
    public boolean addPOIToServer(Poi newItem, Context context){
        // Returns true when the server answers 200 or 403, and false for any other code or an
        // IOException. The response body is never read, so nothing the server returns reaches the
        // caller.
        Log.d(TAG, "addPOIToServer");
        HttpURLConnection connection = null;
        try {
            // MalformedURLException is a subclass of IOException, so a bad endpoint string ends in
            // the catch below with a false result instead of escaping as an exception.
            URL urlForUpload = new URL(NetworkUtils.getUrlForEndPoint(ServerConfig.Endpoint.ACTION_ADD_POI));
            connection = createBaseConnection(urlForUpload);
            addBaseHeaders(connection, context);
            // The method and both flags are set before passObjectAndConnect, because
            // HttpURLConnection refuses to change them once the connection is open.
            connection.setRequestMethod("POST");
            connection.setDoInput(true);           // Allow Inputs
            connection.setDoOutput(true);           // Allow Outputs
            passObjectAndConnect(connection, newItem);
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "addPOIToServer responseCode: " + responseCode);
            if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_FORBIDDEN){
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, "addPOIToServer error", e);
        } finally {
            // Runs on every path, including the early return inside the try, so the connection is
            // released whether the call succeeds, gets another code or throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Returns true for 200, 403 and 404, and false for other codes or an IOException. On 200 the
     * body is parsed as a PoiReport only for logging, and a parse failure is logged without
     * changing the result.
     */
    public boolean deletePoiOnServer(PoiReport report, Context context){
        Log.d(TAG, "deletePoiOnServer");
        HttpURLConnection connection = null;
        try {
            URL serverAddress = new URL(NetworkUtils.getUrlForEndPoint(ServerConfig.Endpoint.ACTION_DELETE_POI));
            connection = createBaseConnection(serverAddress);
            // Unlike addPOIToServer, this uses the secure header helper. The POI id is joined with
            // a fixed suffix, so id 42 becomes 42Android and a null id becomes nullAndroid.
            addSecureHeaders(connection, context, report.poiId + "Android", true);
            connection.setRequestMethod("DELETE");
            connection.setDoInput(true);
            connection.setDoOutput(true);           // Allow Outputs
            passObjectAndConnect(connection, report);
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "deletePoiOnServer responseCode: " + responseCode);
            if(responseCode == HttpURLConnection.HTTP_OK){
                String server_response = readStream(connection.getInputStream());
                Log.d(TAG,"deletePoiOnServer server_response: " + server_response);
                PoiReport result = null;
                try{
                    // JsonParseException is unchecked, so it needs its own catch here; the outer
                    // handler covers only IOException.
                    result = mGson.fromJson(server_response, PoiReport.class);
                } catch (JsonParseException e) {
                    Log.e(TAG, "JsonParseException ", e);
                }
                if(result == null){
                    Log.d(TAG,"deletePoiOnServer result is OK");
                }
                return true;
            }else if( responseCode == HttpURLConnection.HTTP_FORBIDDEN ||
                      responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // something wrong with delete request
                // log response errors
                Log.d(TAG,"deletePoiOnServer errors server response is: "+ readStream(connection.getErrorStream()));
                // The error body is read only for the log; the caller still just receives true.
                Log.d(TAG,"deletePoiOnServer responseCode is "+ responseCode + ", allow to delete from local pending");
                // return true to delete from pending
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG,"deletePoiOnServer error",e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Follows the same flow and return rule as deletePoiOnServer, but sends a PoiEdit as a POST. A
     * status of 200, 403 or 404 all give true, and a 200 body is parsed as a PoiEdit only for
     * logging.
     */
    public boolean editPoiOnServer(PoiEdit newItem, Context context){
        Log.d(TAG, "editPoiOnServer");
        HttpURLConnection connection = null;
        try {
            URL serverAddress = new URL(NetworkUtils.getUrlForEndPoint(ServerConfig.Endpoint.ACTION_EDIT_POI));
            connection = createBaseConnection(serverAddress);
            // The id comes from the poi_id field and is joined with the same suffix as in
            // deletePoiOnServer.
            addSecureHeaders(connection, context, newItem.poi_id + "Android", true);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);           // Allow Inputs
            connection.setDoOutput(true);           // Allow Outputs
            passObjectAndConnect(connection, newItem);
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "editPoiOnServer responseCode: " + responseCode);
            if(responseCode == HttpURLConnection.HTTP_OK){
                String server_response = readStream(connection.getInputStream());
                Log.d(TAG,"editPoiOnServer server_response: " + server_response);
                PoiEdit result = null;
                try{
                    result = mGson.fromJson(server_response, PoiEdit.class);
                } catch (JsonParseException e) {
                    Log.e(TAG,"editPoiOnServer JsonParseException ", e);
                }
                if(result == null){
                    Log.d(TAG,"editPoiOnServer result is OK");
                }
                return true;
            }else if( responseCode == HttpURLConnection.HTTP_FORBIDDEN ||
                  responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // something wrong with edit request
                // log response errors
                Log.d(TAG, "editPoiOnServer errors server response is: " + readStream(connection.getErrorStream()));
                Log.d(TAG,"editPoiOnServer responseCode is "+ responseCode);
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG,"editPoiOnServer error", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Uses the same status rule as addPOIToServer: 200 or 403 gives true, anything else or an
     * IOException gives false, and the body is never read.
     */
    public boolean sendRatingPOIToURL(PoiRating rate, Context context){
        Log.d(TAG, "sendRatingPOIToURL");
        HttpURLConnection connection = null;
        try {
            URL url = new URL(NetworkUtils.getUrlForEndPoint(ServerConfig.Endpoint.ACTION_RATING_POI));
            connection = createBaseConnection(url);
            addBaseHeaders(connection, context);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            passObjectAndConnect(connection, rate);
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "sendRatingPOIToURL responseCode: " + responseCode);
            if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_FORBIDDEN){
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, "sendRatingPOIToURL error", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * It sends device ID, messaging token and time zone offset to server
     * return true if the server answered with HTTP 200
     */
    public boolean sendDeviceIdToServer(Context context, String deviceId, String fcmToken, long timeZoneOffsetMs) {
        Log.d(TAG, "sendDeviceIdToServer");
        HttpURLConnection connection = null;
        try {
            URL pushURL = new URL(NetworkUtils.getUrlForEndPoint(ServerConfig.Endpoint.ACTION_DEVICE_INFO));
            connection = createBaseConnection(pushURL);
            addBaseHeaders(connection, context);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // getRawOffset ignores daylight saving time, so a zone one hour further ahead in
            // summer still reports its standard offset. TimeUnit.convert truncates toward zero, so
            // 19,800,000 ms (5 h 30 min) becomes 5 and -12,600,000 ms becomes -3.
            long tzRawOffset = TimeZone.getDefault().getRawOffset();
            // raw offset of the default time zone in whole hours
            int timeZoneOffsetHours = (int)TimeUnit.HOURS.convert(tzRawOffset, TimeUnit.MILLISECONDS);
            // The caller's timeZoneOffsetMs value is sent unchanged next to the hour offset computed here.
            passObjectAndConnect(connection, new ClientInfo(deviceId, fcmToken, timeZoneOffsetMs, timeZoneOffsetHours));
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "sendDeviceIdToServer responseCode: " + responseCode);
            // Only 200 counts as success here, so unlike addPOIToServer a 403 yields false. The
            // finally block still disconnects after this value is computed.
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e(TAG, "sendDeviceIdToServer error", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends no base or secure headers. Returns null on a non-200 code, an IOException or a failed
     * parse.
     */
    public CountryList getServerCountries() {
        Log.d(TAG, "getServerCountries");
        CountryList result = null;
        HttpURLConnection connection = null;
        try {
            // timestamp parameter keeps the response from being cached
            URL serverAddress = new URL(NetworkUtils.getUrlForEndPoint(ServerConfig.Endpoint.ACTION_GET_COUNTRIES_V51) + "?gen="+System.currentTimeMillis() );
            connection = createBaseConnection(serverAddress);
            // Disabling caches stops the connection from answering out of a local response cache.
            // The changing gen value also makes every request URL distinct.
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            // No body is written and no headers are added, so getResponseCode is the call that
            // opens the connection and sends the GET.
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "getServerCountries responseCode: " + responseCode);
            if(responseCode == HttpURLConnection.HTTP_OK){
                String server_response = readStream(connection.getInputStream());
                Log.d(TAG,"getServerCountries server_response: " + server_response);
                try{
                    result = mGson.fromJson(server_response, CountryList.class);
                } catch (JsonParseException e) {
                    Log.e(TAG,"JsonParseException ", e);
                }
            }
        } catch (IOException e) {
            Log.e(TAG,"getServerCountries error", e);
            result = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // null if the request failed
        return result;
    }

}
