// Stand-in for AdMob (play-services-ads 19.x formats.UnifiedNativeAd): the assets of the
// placeholder ad that the AdLoader stand-in answers with. It has no video, price, store, star
// rating or advertiser.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.List;

/**
 * Returns only the assets its constructor was given and a VideoController that has no video.
 * destroy has an empty body here, while the library's releases the ad.
 */
public class UnifiedNativeAd {

    private final String mHeadline;
    private final String mBody;
    private final String mCallToAction;
    private final NativeAd.Image mIcon;
    private final List<NativeAd.Image> mImages;
    private final VideoController mVideoController = new VideoController();

    public UnifiedNativeAd(String headline, String body, String callToAction, NativeAd.Image icon,
                           List<NativeAd.Image> images) {
        mHeadline = headline;
        mBody = body;
        mCallToAction = callToAction;
        mIcon = icon;
        mImages = images;
    }

    public String getHeadline() {
        return mHeadline;
    }

    public String getBody() {
        return mBody;
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    public NativeAd.Image getIcon() {
        return mIcon;
    }

    public List<NativeAd.Image> getImages() {
        return mImages;
    }

    public VideoController getVideoController() {
        return mVideoController;
    }

    public String getPrice() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public String getAdvertiser() {
        return null;
    }

    public void destroy() {
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
