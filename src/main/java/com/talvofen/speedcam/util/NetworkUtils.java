/*
 * Checks connectivity and picks server URLs by probing candidates in order with HTTP HEAD
 * requests. Both URL getters call fileExistsOnServer for each candidate until one answers 200, so
 * they do blocking network I/O on every call. If none answers, they fall back to a primary URL
 * without checking it. The probing methods are static synchronized, so all probes in this class
 * take the same class lock and run one at a time. A separate helper shows a dialog when there is
 * no connection.
 */
package com.talvofen.speedcam.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.nework.ServerConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils implements ServerConfig {

    private static final String TAG = "NetworkUtils";

    public static boolean haveInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which is treated the same
        // as a network that is not connected.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo == null || !netInfo.isConnected()) {
            return false;
        }

        return true;
    }

    public static String getUrlForEndPoint(Endpoint endPoint) {
        // The server is chosen again on each call, so every endpoint URL costs at least one HEAD
        // probe.
        return getAppServer().concat(endPoint.getEndPoint());
    }

    public static String getUrlForFileData(String relativePath) {
        // Servers are tried in array order and the first that answers wins, so earlier entries
        // take priority.
        for ( String server : FILE_DATA_SERVER_URLS ) {
            String serverUrl = server.concat(relativePath);
            if (fileExistsOnServer(serverUrl)) {
                return serverUrl;
            }
        }
        // if none of servers is OK return the file's URL on the primary server
        return FILE_DATA_SERVER_PRIMARY.concat(relativePath);
    }

    private static String getAppServer() {
        Log.d(TAG, "getAppServer");
        // check which server is OK
        for ( String server : ServerConfig.APP_SERVER_URLS) {
            if (checkServerAvailability(server)) {
                Log.d(TAG, "available server is:" + server);
                return server;
            } else {
                Log.d(TAG, " server is NOT available:" + server);
            }
        }

        // return primary URL
        return BUILD_MODE.primaryUrl;
    }

    /**
     * This only delegates, but being static synchronized it takes the class lock as well. That is
     * fine because Java monitors are re-entrant.
     */
    private synchronized static boolean checkServerAvailability(String serverUrl) {
        return fileExistsOnServer(serverUrl);
    }

    public static void showNoConnectionDialog(Context context,
                                              DialogInterface.OnClickListener positiveClickListener,
                                              DialogInterface.OnClickListener negativeClickListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setCancelable(true);

        alert.setMessage(R.string.no_connection);
        alert.setTitle(R.string.no_connection_title);
        alert.setPositiveButton(R.string.settings,positiveClickListener );
        alert.setNegativeButton(R.string.cancel, negativeClickListener );
        // A cancelled dialog just closes; neither button listener runs.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // do nothing
            }
        });
        alert.show();
    }

    /**
     * check if file exist on the server
     * @param urlString file URL
     * @return true if file exist false otherwise
     */
    synchronized private static boolean fileExistsOnServer(String urlString) {
        HttpURLConnection connection = null;
        try {
            // openConnection can throw IOException even before any request is sent, so that case
            // is caught separately.
            connection = (HttpURLConnection) new URL(urlString).openConnection();
        } catch (IOException e) {
            return false;
        }

        try {
            connection.setRequestMethod("HEAD");
            // Each request waits up to 3 s to connect and 10 s to read, so following a redirect
            // can take about twice that.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(10000);
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "responseCode1 : " + responseCode + " for URL:" + urlString);

            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    return true;
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:

                    // Location (URL) for redirect
                    String location = connection.getHeaderField("Location");
                    // A redirect without a Location header counts as not found.
                    if (TextUtils.isEmpty(location)) {
                        connection.disconnect();
                        return false;
                    } else {
                        connection.disconnect();
                        // Only one redirect is followed; a second 3xx response gives false, since
                        // only 200 passes.
                        connection = (HttpURLConnection) new URL(location).openConnection();
                        connection.setRequestMethod("HEAD");
                        connection.setConnectTimeout(3000);
                        connection.setReadTimeout(10000);
                        // The redirected request sends an empty Accept-Encoding header.
                        connection.setRequestProperty("Accept-Encoding", "");

                        int responseCode2 = connection.getResponseCode();
                        Log.d(TAG, "responseCode2 :" + responseCode2);
                        return (responseCode2 == HttpURLConnection.HTTP_OK);
                    }
                default:
                    return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "error checking server URL", e);
            return false;
        } finally {
            // Disconnects whichever connection is current, including the redirected one, on every
            // exit path.
            if (connection != null) connection.disconnect();
        }
    }

}
