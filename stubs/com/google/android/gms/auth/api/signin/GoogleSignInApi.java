// Stand-in for play-services-auth GoogleSignInApi (see com.google.android.gms.auth.api.Auth).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
