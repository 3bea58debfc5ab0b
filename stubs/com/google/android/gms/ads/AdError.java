// Stand-in for AdMob (play-services-ads 19.x AdError).
package com.google.android.gms.ads;

/**
 * Keeps the code, message and domain, but unlike AdMob's AdError it has no getters.
 */
public class AdError {

    private final int mCode;
    private final String mMessage;
    private final String mDomain;

    public AdError(int code, String message, String domain) {
        mCode = code;
        mMessage = message;
        mDomain = domain;
    }

    @Override
    public String toString() {
        return "AdError{code=" + mCode + ", message=" + mMessage + ", domain=" + mDomain + "}";
    }
}
