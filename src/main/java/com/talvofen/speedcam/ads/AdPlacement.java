/*
 * Describes each native ad slot by three values: the ad unit id to request, the layout resource
 * the ad is inflated into, and whether media content is allowed in it.
 */
package com.talvofen.speedcam.ads;

import com.talvofen.speedcam.light.R;

public enum AdPlacement {
    INITIAL_PAGE("YOUR_INITIAL_PAGE_AD_UNIT_ID",
            R.layout.ad_unified_initial_page,
            true),
    UPDATES_PAGE("YOUR_UPDATES_PAGE_AD_UNIT_ID",
            R.layout.ad_unified_updates,
            false),

    LEADER_BOARD_PAGE("YOUR_NATIVE_AD_UNIT_ID",
            R.layout.ad_unified_white,
            false),

    AUTH_PAGE("YOUR_AUTH_PAGE_AD_UNIT_ID",
            R.layout.ad_unified_white,
            false),

    LANDING_PAGE("YOUR_NATIVE_AD_UNIT_ID", R.layout.ad_unified, false),
    LANDING_PAGE_DARK("YOUR_NATIVE_AD_UNIT_ID", R.layout.ad_unified_dark, false),
    TEST_AD("ca-app-pub-3940256099942544/2247696110", R.layout.ad_unified, true);

    public final String adID;
    /**
     * True only for INITIAL_PAGE and TEST_AD; every other slot is built with false.
     */
    public final boolean allowMedia;
    public int adLayoutRes;

    AdPlacement(final String adID, int adLayoutRes, final boolean allowMedia) {
        this.adID = adID;
        this.adLayoutRes = adLayoutRes;
        this.allowMedia = allowMedia;
    }
}
