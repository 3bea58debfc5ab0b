// Stand-in for Firebase Authentication (firebase-auth FirebaseAuth): a local sign-in. The user
// entered on the sign-in screen of the FirebaseUI stand-in (com.firebase.ui.auth.AuthUI) is kept in
// the app's SharedPreferences as the current user until signOut.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class FirebaseAuth {

    private static final String PREFS = "firebase_auth_stub";
    private static final String KEY_UID = "uid";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";

    private final SharedPreferences mPrefs;

    private FirebaseAuth(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Firebase keeps its own application context; the stand-in takes the running application's. */
    public static FirebaseAuth getInstance() {
        return new FirebaseAuth(ActivityThread.currentApplication());
    }

    public FirebaseUser getCurrentUser() {
        String uid = mPrefs.getString(KEY_UID, null);
        return uid == null ? null
                : new FirebaseUser(uid, mPrefs.getString(KEY_NAME, null), mPrefs.getString(KEY_EMAIL, null));
    }

    public void signOut() {
        mPrefs.edit().clear().apply();
    }

    /**
     * Signs in the user entered on the stand-in's sign-in screen (or by a test): the id is derived
     * from the e-mail, so the same e-mail signs in the same user again.
     */
    public FirebaseUser signIn(String displayName, String email) {
        String normalized = email.trim().toLowerCase(Locale.ROOT);
        String uid;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(normalized.getBytes(StandardCharsets.UTF_8));
            uid = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        mPrefs.edit()
                .putString(KEY_UID, uid)
                .putString(KEY_NAME, displayName)
                .putString(KEY_EMAIL, normalized)
                .apply();
        return getCurrentUser();
    }
}
