// Stand-in for AdMob (play-services-ads 19.x appopen.AppOpenAd): a load answers, on the main
// thread, with a placeholder ad; showing it opens a full-screen dialog that a tap dismisses.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * The request and orientation are ignored, and a load always succeeds on the main thread. show
 * opens a full-screen dialog that a tap dismisses and that reports when it is shown and dismissed.
 * A null or finishing activity gets a failure instead.
 */
public final class AppOpenAd {

    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private final String mAdUnitId;

    private AppOpenAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAppOpenAdLoaded(new AppOpenAd(adUnitId)));
    }

    public void show(Activity activity, FullScreenContentCallback callback) {
        if (activity == null || activity.isFinishing()) {
            callback.onAdFailedToShowFullScreenContent(new AdError(0, "No activity to show the ad in", "stub"));
            return;
        }
        TextView content = new TextView(activity);
        content.setText("Ad\n" + mAdUnitId);
        content.setGravity(Gravity.CENTER);
        content.setTextColor(Color.WHITE);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(content);
        content.setOnClickListener(v -> dialog.dismiss());
        dialog.setOnShowListener(d -> callback.onAdShowedFullScreenContent());
        dialog.setOnDismissListener(d -> callback.onAdDismissedFullScreenContent());
        dialog.show();
    }

    public abstract static class AppOpenAdLoadCallback {

        public void onAppOpenAdLoaded(AppOpenAd ad) {
        }

        /** The stand-in's loads do not fail. */
        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
