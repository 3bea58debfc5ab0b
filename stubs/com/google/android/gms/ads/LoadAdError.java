// Stand-in for AdMob (play-services-ads 19.x LoadAdError): the stand-in's loads do not fail.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
