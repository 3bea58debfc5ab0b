// Stand-in for AdMob (play-services-ads 19.x AdListener).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
