// Stand-in for AdMob (play-services-ads 19.x AdLoader): a load answers, on the main thread, with a
// plain placeholder native ad (headline, body, call to action, a grey icon and image; no price,
// store, rating or advertiser).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.Collections;

public class AdLoader {

    private final String mAdUnitId;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mListener;

    private AdLoader(String adUnitId, UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
        mAdUnitId = adUnitId;
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) {
                mListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd(
                        "Ad", "Placeholder ad for " + mAdUnitId, "Open",
                        new NativeAd.Image(new ColorDrawable(Color.GRAY)),
                        Collections.singletonList(new NativeAd.Image(new ColorDrawable(Color.LTGRAY)))));
            }
        });
    }

    public static class Builder {

        private final String mAdUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mListener;

        public Builder(Context context, String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            mListener = listener;
            return this;
        }

        /** The placeholder ads have no video, so the options change nothing. */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        /** The placeholder loads do not fail, so the listener is never called. */
        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(mAdUnitId, mListener);
        }
    }
}
