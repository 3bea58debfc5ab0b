// Stand-in for firebase-auth FirebaseUser: the locally signed-in user (see FirebaseAuth). The id
// token is an unsigned JWT (header {"alg":"none"}) whose claims name this user: sub/user_id (uid),
// email, name, iat, exp.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseUser {

    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final String mUid;
    private final String mDisplayName;
    private final String mEmail;

    FirebaseUser(String uid, String displayName, String email) {
        mUid = uid;
        mDisplayName = displayName;
        mEmail = email;
    }

    public String getUid() {
        return mUid;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    /** The local sign-in has no profile picture. */
    public Uri getPhotoUrl() {
        return null;
    }

    /** A new token is made on every call, so forceRefresh changes nothing. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject claims = new JSONObject()
                    .put("sub", mUid)
                    .put("user_id", mUid)
                    .put("email", mEmail)
                    .put("name", mDisplayName)
                    .put("iat", now)
                    .put("exp", now + TOKEN_LIFETIME_SECONDS);
            return Tasks.forResult(new GetTokenResult(
                    encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + "."));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
