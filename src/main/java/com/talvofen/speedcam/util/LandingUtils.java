/*
 * Holds helpers and fixed settings for the landing screen: it maps options-menu selections to
 * LandingActivity actions, toggles the terms-of-use item, forwards banner-ad setup and hiding to
 * AdsUtils, and decides whether to offer the paid version. The constants fix the content-provider
 * authority, the download-service stop action and two feature switches, all set at compile time.
 */
package com.talvofen.speedcam.util;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.talvofen.speedcam.LandingActivity;
import com.talvofen.speedcam.ads.AdPlacement;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.partners.anagog.PartnersUtils;

public class LandingUtils {

    public static final String PROVIDER_AUTHORITY = "com.talvofen.speedcam.free.light.contentprovider";
    public static final String STOP_DWNL_SERVICE_ACTION = "com.talvofen.speedcam.free.downloadservice.action.STOP";

    public static final boolean ADS_PERMIT_ALLOWED = true;
    public static final boolean PARTNERSHIP_ALLOWED = true;

    /**
     * Each known menu id calls one activity method, and both tutorial ids start the same showcase;
     * unknown ids are ignored, so a new menu entry needs its own case here.
     */
    public static void onLandingOptionsItemSelected(MenuItem item, LandingActivity landingActivity) {
        switch (item.getItemId()) {
            case R.id.action_setting:
                landingActivity.showSettings();
                break;
            case R.id.action_tutorial:
            case R.id.action_tutorial2:
                landingActivity.startShowCase(true);
                break;
            case R.id.action_video_tutorial:
                landingActivity.startVideoTutorial();
                break;
            case R.id.action_terms_of_use:
                PartnersUtils.showTermsOfUseDialog(landingActivity);
                break;
            case R.id.action_about:
                landingActivity.showAbout();
                break;
            case R.id.action_update_db:
                landingActivity.tryToGoToUpdateActivity();
                break;
            case R.id.action_remove_ads:
                landingActivity.inAppAction();
                break;
            case R.id.action_promo:
                landingActivity.activatePromo();
                break;
            case R.id.action_tts_update:
                landingActivity.promptToUpdateTTSData();
                break;
            case R.id.action_navigation:
                landingActivity.onGoogleNavigation();
                break;
            case R.id.action_restore_inapps:
                landingActivity.restoreInApps();
                break;
            case R.id.action_login:
                landingActivity.login();
                break;
        }
    }

    /**
     * Assumes the menu contains the terms-of-use item; findItem returns null otherwise.
     */
    public static void handleTermOfUseMenuItemVisibility(Menu menu, boolean visible) {
        final MenuItem item = menu.findItem(R.id.action_terms_of_use);
        item.setVisible(visible);
    }

    public static void tryToHideBannerAds(Activity activity) {
        AdsUtils.hideBannerAds(activity);
    }

    public static void tryToInitBannerAds(Activity activity, AdPlacement adPlacement) {
        AdsUtils.initBannerAds(activity, adPlacement);
    }

    /**
     * True until the OFFER_TO_BUY_PAID_VERSION tip is recorded as shown in AppPreferences, so the
     * offer keeps coming until that flag is set.
     */
    public static boolean isNeedOfferToBuyPaid(Context context) {
        return !AppPreferences.isTipAlreadyShowed(context, AppPreferences.TipType.OFFER_TO_BUY_PAID_VERSION);
    }

}
