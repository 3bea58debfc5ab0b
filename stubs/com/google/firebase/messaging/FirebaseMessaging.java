// Stand-in for Firebase Cloud Messaging (firebase-messaging FirebaseMessaging): the device token
// is made here once, online, and kept in the app's SharedPreferences (offline, the first fetch
// fails as the real one does); a new token is handed to the app's
// FirebaseMessagingService (the service whose intent filter holds MESSAGING_EVENT), whose
// onNewToken gets it.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFS = "firebase_messaging_stub";
    private static final String KEY_TOKEN = "token";

    private final Application mContext;

    private FirebaseMessaging(Application context) {
        mContext = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(ActivityThread.currentApplication());
    }

    public Task<String> getToken() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Application.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Application.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (token == null && (network == null || !network.isConnected())) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
            Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(mContext.getPackageName());
            for (ResolveInfo info : mContext.getPackageManager().queryIntentServices(intent, 0)) {
                mContext.startService(new Intent(intent)
                        .setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name))
                        .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
            }
        }
        return Tasks.forResult(token);
    }
}
