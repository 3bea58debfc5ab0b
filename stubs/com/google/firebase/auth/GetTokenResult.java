// Stand-in for firebase-auth GetTokenResult: the id token of the local user (see FirebaseUser).
package com.google.firebase.auth;

public class GetTokenResult {

    private final String mToken;

    GetTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
