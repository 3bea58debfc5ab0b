/*
 * Activates a promo code away from the main thread. start packs the code into an intent extra, and
 * onHandleIntent reads it back on the IntentService worker thread; a non-empty code goes to
 * handleActivatePromo. That method sends the code to the server. For a REMOVE_ADS result it stores
 * the flag in preferences, sends ACTION_ADS_SETTINGS_CHANGED as a local broadcast and shows a
 * confirmation toast. Errors also end in a toast, which is posted through a main-looper handler so
 * it is created on the UI thread.
 */
package com.talvofen.speedcam.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.nework.PromoCodeConnection;
import com.talvofen.speedcam.util.AppPreferences;

import promo.PromoCodeResponse;

public class PromoActivationService extends IntentService {

    /**
     * Key that start writes and onHandleIntent reads; both sides must use the same key.
     */
    private static final String EXTRA_PROMO_CODE = "extra_promo_code";

    /**
     * Public so receivers can register for it; sent only after a REMOVE_ADS activation has been
     * saved to preferences.
     */
    public static final String ACTION_ADS_SETTINGS_CHANGED = "com.talvofen.speedcam.AdsSettingsChanged";

    private static final String TAG = PromoActivationService.class.getSimpleName();
    /**
     * Bound to the main looper so showToastMessage can hand toasts from the worker thread to the
     * UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public PromoActivationService() {
        // The name labels the IntentService worker thread.
        super("PromoActivationService");
    }

    /**
     * Runs on the worker thread and blocks on the network call. There are three outcomes. A
     * non-empty error shows the server's text. A non-null type is dispatched on. A null response,
     * or one with neither error nor type, shows a generic message. The error check comes first, so
     * a response with both an error and a type counts as failed.
     */
    private void handleActivatePromo(String promoCode) {
        Log.d(TAG, "handleActivatePromo");
        PromoCodeConnection promoCodeConnection = new PromoCodeConnection();
        PromoCodeResponse promoCodeResponse = promoCodeConnection.activatePromoCode(getApplicationContext(), promoCode);
        if (promoCodeResponse != null
                && !TextUtils.isEmpty(promoCodeResponse.error)) {
            Log.d(TAG, "Server returned error: " + promoCodeResponse.error);
            showToastMessage(promoCodeResponse.error);
        } else if (promoCodeResponse != null && promoCodeResponse.type != null) {
            Log.d(TAG, "handleActivatePromo case 1");
            // Only REMOVE_ADS is handled; any other type ends silently, with no toast and no
            // broadcast.
            switch (promoCodeResponse.type) {
                case REMOVE_ADS: {
                    Log.d(TAG, "promo code activated type:" + promoCodeResponse.type);
                    // The flag is saved before the broadcast, so receivers that re-read
                    // preferences (as AdsUtils.initBannerAds does) already see it set.
                    AppPreferences.setPromoCodeAdsActivated(getApplicationContext(), true);
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(createAdsSettingChangedBroadcast());
                    showToastMessage(getApplicationContext().getString(R.string.promo_code_activated_remove_ads));
                }
            }

        } else {
            Log.d(TAG, "handleActivatePromo case 2");
            showToastMessage("Unknown error");
        }
    }

    /**
     * IntentService queues the intents it receives and handles them one at a time on its worker,
     * so repeated calls activate codes in order.
     */
    public static void start(Context context, String promoCode) {
        Intent intent = new Intent(context, PromoActivationService.class);
        intent.putExtra(EXTRA_PROMO_CODE, promoCode);

        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        // A null intent or a missing or empty code is only logged, so the user sees no toast for
        // it.
        if (intent != null) {
            String promoCode = intent.getStringExtra(EXTRA_PROMO_CODE);
            if (!TextUtils.isEmpty(promoCode)) {
                Log.d(TAG, "onHandleIntent before handleActivatePromo");
                handleActivatePromo(promoCode);
            } else {
                Log.d(TAG, "onHandleIntent promo code is empty");
            }
        }
    }

    private Intent createAdsSettingChangedBroadcast() {
        return new Intent(ACTION_ADS_SETTINGS_CHANGED);
    }

    /**
     * message is final so the runnable posted to the main thread can still read it after this
     * method returns.
     */
    private void showToastMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }
}
