// Stand-in for Google sign-in's entry point (play-services-auth Auth.GoogleSignInApi). The sign-in
// screen of the FirebaseUI stand-in (com.firebase.ui.auth.AuthUI) answers with a result intent when
// the user signed in and with none when the screen was left; as in the library, no intent gives no
// result.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final com.google.android.gms.auth.api.signin.GoogleSignInApi GoogleSignInApi =
            data -> data == null ? null : new GoogleSignInResult(new Status(CommonStatusCodes.SUCCESS));

    private Auth() {
    }
}
