/*
 * Shows or removes the banner and native ads in an activity's layout. initBannerAds works out from
 * the purchase flag, the promo-code flag and the stored ad config whether ads must be hidden. It
 * records the answer in the shared adsMayBeShown flag and then drives either the adView banner or
 * a native ad loaded into the nativeAdvAds container. hideBannerAds turns ads off at once by
 * clearing the flag and destroying whichever of those views exist. The flag matters because native
 * ads load asynchronously: an ad whose load completes after ads were turned off is destroyed
 * instead of being attached. populateUnifiedNativeAdView binds a loaded ad's assets to its
 * inflated layout before the layout goes into the container.
 */
package com.talvofen.speedcam.util;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.talvofen.speedcam.ads.AdPlacement;
import com.talvofen.speedcam.light.R;

import ads.AdConfig;

import java.util.List;

public class AdsUtils {

    private static final String TAG = "AdsUtils";
    public static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static final String LAUNCHER_APP_ADS_ID = "YOUR_LAUNCHER_APP_ADS_ID";

    /**
     * True while banner ads may be shown; checked when a native ad finishes loading.
     */
    private static volatile boolean adsMayBeShown;


    /**
     * Synchronized on the class together with initBannerAds, so the two do not interleave their
     * flag and view changes. The native-ad callback is not synchronized and relies on the flag
     * being volatile. Either banner type is destroyed and set GONE; a layout without adView
     * matches neither branch and is skipped.
     */
    public static synchronized void hideBannerAds(Activity activity) {
        Log.d(TAG, "hideBannerAds");
        adsMayBeShown = false;
        View banner = activity.findViewById(R.id.adView);
        if (banner instanceof NativeExpressAdView) {
            Log.d(TAG, "NativeExpressAdView hideBannerAds");
            NativeExpressAdView adView = (NativeExpressAdView) banner;
            if (adView != null) {
                adView.destroy();
                adView.setVisibility(View.GONE);
            }
        } else if (banner instanceof AdView) {
            Log.d(TAG, "AdView hideBannerAds");
            AdView adView = (AdView) banner;
            if (adView != null) {
                adView.destroy();
                adView.setVisibility(View.GONE);
            }
        }


        // hide native advanced ads
        FrameLayout frameLayout = activity.findViewById(R.id.nativeAdvAds);
        // Each native ad view is destroyed before the container is emptied, so the ads are
        // destroyed and not only detached.
        if (frameLayout != null && frameLayout.getChildCount() > 0) {
            for (int i = 0; i < frameLayout.getChildCount(); i++) {
                UnifiedNativeAdView nativeAdView = (UnifiedNativeAdView) frameLayout.getChildAt(i);
                if (nativeAdView instanceof UnifiedNativeAdView) {
                    Log.d(TAG, "hideBannerAds hiding native advanced ads...");
                    nativeAdView.destroy();
                    nativeAdView.setVisibility(View.GONE);
                }
            }

            frameLayout.removeAllViews();
        }

    }


    /**
     * Treats both banner view types the same way. Hiding destroys the view and sets it GONE;
     * showing makes it visible and requests a new ad. Exceptions from the request are logged so
     * they do not reach the caller. A layout whose adView is neither type is left alone.
     */
    private static void initBannerAd(final Activity activity, boolean needToHideAd) {
        Log.d(TAG, "initBannerAd");
        final View banner = activity.findViewById(R.id.adView);
        Log.d(TAG, "needToHideAd : " + needToHideAd);
        if (banner instanceof NativeExpressAdView) {
            NativeExpressAdView adView = (NativeExpressAdView) banner;
            if (needToHideAd) {
                Log.d(TAG, "NativeExpressAdView initBannerAds case NO");

                adView.destroy();
                banner.setVisibility(View.GONE);
            } else {
                try {
                    Log.d(TAG, "NativeExpressAdView initBannerAds case YES");
                    banner.setVisibility(View.VISIBLE);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                } catch (Exception e) {
                    Log.e(TAG, "NativeExpressAdView error", e);
                }
            }
        } else if (banner instanceof AdView) {
            AdView adView = (AdView) banner;
            if (needToHideAd) {
                Log.d(TAG, "AdView initBannerAds case NO");
                adView.destroy();
                banner.setVisibility(View.GONE);
            } else {
                try {
                    Log.d(TAG, "AdView initBannerAds case YES");
                    banner.setVisibility(View.VISIBLE);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                } catch (Exception e) {
                    Log.e(TAG, "AdView error", e);
                }
            }
        }
    }

    /**
     * adKind selects the path: null uses the layout's banner view, and a non-null value loads a
     * native ad with that placement's ad unit and layout. For a finishing activity nothing
     * happens, and the flag keeps its previous value.
     */
    public static synchronized void initBannerAds(final Activity activity,
                                                  @Nullable final AdPlacement adKind) {
        Log.d(TAG, "initBannerAds");
        if (activity.isFinishing()) {
            return;
        }
        boolean isAdsWasDisabledByInAppPurchasing = AppPreferences.isAdsWasDisabledByInAppPurchasing(activity);
        boolean isPromoCodeAdsActivated = AppPreferences.isPromoCodeAdsActivated(activity);
        AdConfig showAdsConfig = AppPreferences.getAdsPermitPrefs(activity);

        // Any one of three conditions hides ads: ads removed by purchase, a promo code activated,
        // or banners disallowed by the stored config. For example, with no purchase and no promo
        // but allowBanner false, needToHideAd is true and adsMayBeShown becomes false.
        boolean needToHideAd = isAdsWasDisabledByInAppPurchasing || isPromoCodeAdsActivated ||
                !showAdsConfig.allowBanner;

        Log.d(TAG, "initBannerAds needToHideAd:" + needToHideAd);
        // Set before any load starts, so callbacks from requests already in flight see the newest
        // decision.
        adsMayBeShown = !needToHideAd;

        if (adKind != null) {
            Log.d(TAG, "initBannerAds initing native advances ad...");
            initNativeAdvancedAd(activity, adKind, needToHideAd);
        } else {
            Log.d(TAG, "initBannerAds initing banner ad...");
            initBannerAd(activity, needToHideAd);
        }
    }

    /**
     * When hiding, only the container is set GONE; ad views already inside it are neither
     * destroyed nor removed here.
     */
    private static void initNativeAdvancedAd(final Activity context, final AdPlacement adKind, boolean needToHideAd) {
        Log.d(TAG, "initNativeAdvancedAd needToHideAd: " + needToHideAd);
        final FrameLayout adsContainer = context.findViewById(R.id.nativeAdvAds);
        if (needToHideAd) {
            adsContainer.setVisibility(View.GONE);
        } else {
            if (adsContainer != null) {
                adsContainer.setVisibility(View.VISIBLE);
                // The builder ties the request to this placement's ad unit id; the loaded-ad
                // listener, the options and the failure listener are all attached before build().
                AdLoader.Builder builder = new AdLoader.Builder(context, adKind.adID);

                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        Log.d(TAG, "onUnifiedNativeAdLoaded");
                        // Re-checks the flag when the ad arrives, because hideBannerAds or a later
                        // initBannerAds may have turned ads off while the request was in flight;
                        // the unused ad is destroyed.
                        if (!adsMayBeShown){
                            Log.d(TAG, "onUnifiedNativeAdLoaded skipped because ads must not be shown");
                            unifiedNativeAd.destroy();
                            return;
                        }
                        // Inflated with no parent; it joins the container only after all its
                        // assets are bound.
                        UnifiedNativeAdView adView = (UnifiedNativeAdView) context.getLayoutInflater()
                                .inflate(adKind.adLayoutRes, null);
                        populateUnifiedNativeAdView(unifiedNativeAd, adView, adKind);
                        // Clearing the container first keeps at most one native ad view inside it;
                        // the replaced one is destroyed as hideBannerAds does.
                        if (adsContainer.getChildAt(0) instanceof UnifiedNativeAdView) {
                            ((UnifiedNativeAdView) adsContainer.getChildAt(0)).destroy();
                        }
                        adsContainer.removeAllViews();
                        adsContainer.addView(adView);
                    }
                });

                // Video assets in native ads start muted.
                VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();

                NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

                builder.withNativeAdOptions(adOptions);

                AdLoader adLoader = builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError errorCode) {
                        // Failures are only logged; the container stays visible with whatever it
                        // held before.
                        Log.d(TAG, "initNativeAdvancedAd onAdFailedToLoad errorCode: " + errorCode);
                    }
                }).build();

                adLoader.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    /**
     * Populates a {@link UnifiedNativeAdView} object with data from a given
     * {@link UnifiedNativeAd}.
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView   the view to be populated
     */
    private static void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView, AdPlacement adKind) {
        Log.d(TAG, "populateUnifiedNativeAdView");
        VideoController vc = nativeAd.getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Media is bound only for placements that allow it; otherwise ad_media and ad_image are
        // neither registered nor changed, so their visibility stays as set in the layout.
        if (adKind != null && adKind.allowMedia) {
            Log.d(TAG, "populateUnifiedNativeAdView adKind.allowMedia = TRUE");
            MediaView mediaView = adView.findViewById(R.id.ad_media);
            ImageView mainImageView = adView.findViewById(R.id.ad_image);

            // Apps can check the VideoController's hasVideoContent property to determine if the
            // NativeAd has a video asset.
            if (vc.hasVideoContent()) {
                Log.d(TAG, "hasVideoContent YES");
                // Exactly one of the two media views is registered and visible: the MediaView for
                // video content, the ImageView otherwise.
                adView.setMediaView(mediaView);
                mediaView.setVisibility(View.VISIBLE);
                mainImageView.setVisibility(View.GONE);
            } else {
                Log.d(TAG, "hasVideoContent NO");
                adView.setImageView(mainImageView);
                mediaView.setVisibility(View.GONE);
                mainImageView.setVisibility(View.VISIBLE);

                List<NativeAd.Image> images = nativeAd.getImages();
                if (images != null && !images.isEmpty()) {
                    // Only the first image is shown; a null or empty list leaves the ImageView
                    // visible with whatever the layout gives it.
                    mainImageView.setImageDrawable(images.get(0).getDrawable());
                }
            }
        }

        // Apps need to register a view for the native ad view to initialize.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        // The getters below return exactly the views registered here, so every placement layout
        // needs all of these ids with matching widget types: TextView, Button, ImageView and
        // RatingBar.
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        // Some assets are guaranteed to be in every UnifiedNativeAd.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.getIcon() == null) {
            // A missing icon is set GONE and gives up its space; the optional price, store, rating
            // and advertiser views below use INVISIBLE and keep theirs.
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        // The star rating is converted to float because RatingBar takes a float.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad. The SDK will populate the adView's MediaView
        // with the media content from this native ad.
        adView.setNativeAd(nativeAd);
    }
}
