/*
 * Decides when the partners terms-of-use dialog appears and what the user's answer does.
 * partnersUIFlow shows the dialog only while the agreement is unaccepted and more than 24 hours
 * have passed since it last appeared. showTermsOfUseDialog shows a WebView page whose buttons
 * depend on the stored flags, and it records each display time. The accept and decline handlers
 * store the answer through the nested AnagogPreferences, call the start or stop hook, and send a
 * local broadcast so other parts of the app can react. The nested class also stores a parking
 * event and a find-my-car flag in the same default SharedPreferences.
 */
package com.talvofen.speedcam.partners.anagog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.google.gson.GsonBuilder;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.util.AnalyticsUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import parking.ParkingEvent;

/**
 * Shows the partners terms of use dialog and starts or stops partner services
 * depending on the user agreement.
 */
public class PartnersUtils {
    private static final String TAG =  "PartnersUtils";
    // in milliseconds : 24 hours
    private static final long PARTNERS_PROMPT_AGREEMENT_PERIOD_MS = 1000 * 60 * 60 * 24;

    // Remote config keys for the partner SDKs
    public static final String REMOTE_CONFIG_MS_SDK_ENABLED = "sdkMeasuredSystemsEnabled";
    public static final String REMOTE_CONFIG_MONEDATA_SDK_ENABLED = "sdkMonedataEnabled";
    public static final String REMOTE_CONFIG_WEBPLAN_SPAIN_SDK_ENABLED = "sdkWebplanEnabled";
    public static final String REMOTE_CONFIG_ANAGOG_SDK_ENABLED = "sdkAnagogEnabled";

    /**
     * Asks the user for agreement to the terms of use
     * if it was not accepted and the dialog was not shown during the last 24 hours.
     */
    public static void partnersUIFlow(final Activity context) {
        Log.d(TAG, "partnersUIFlow");
        // With no stored time, the default 0 makes the difference the whole current epoch time, so
        // a first run shows the dialog. If it was shown 10 hours ago, 36,000,000 ms is not above
        // 86,400,000 ms and the dialog is skipped. Once the agreement is accepted, this path never
        // shows it again.
        if(!AnagogPreferences.isAgreementAccepted(context) &&
                (System.currentTimeMillis() - AnagogPreferences.getLastTimeAnagogAgreementShowed(context)) > PARTNERS_PROMPT_AGREEMENT_PERIOD_MS
                ) {
            Log.d(TAG, "anagogPartnerShipFlow case 1.1");
            try{
               showTermsOfUseDialog(context);
            } catch (Exception error) {
                // Let's just log this exception for now.
                Log.w(TAG, "Error calling showTermsOfUseDialog() message: "+error.getMessage());
            }
        } else {
            Log.d(TAG, "NO partners agreement needed to show!");
        }
    }

    /**
     * starts partner services only if the licence was accepted by user
     */
    public static void tryToStartPartnersServices(final Activity context) {
        Log.d(TAG, "tryToStartPartnersServices");
        // The stored answer is read at call time, so a decline recorded earlier keeps the start
        // hook from running.
        if( AnagogPreferences.isAgreementAccepted(context)) {
            Log.d(TAG, "tryToStartPartnersServices isAgreementAccepted TRUE. Before start Partners service...");
            startPartnersServices(context);
        } else {
            Log.d(TAG, "tryToStartPartnersServices isAgreementAccepted FALSE. Partners service starting is not allowed");
        }
    }

    /**
     * Called from tryToStartPartnersServices and from the accept button's handler.
     */
    public static void startPartnersServices(final Activity context) {
        Log.d(TAG, "startPartnersServices <<");
        // No-op by default.
    }

    public static void stopPartnersServices(final Activity context) {
        Log.d(TAG, "stopPartnersServices <<");
        // No-op by default.
    }

    /**
     * Shows terms of use dialog.
     * It consists from WebView which shows terms of use html document from remote server
     * If load from sever was not possible then it loads html document from local storage
     */
    public static MaterialStyledDialog showTermsOfUseDialog(final Activity context) {
        Log.d(TAG, "showTermsOfUseDialog");

        // The parent is null because the view is handed to the dialog builder as its custom view
        // rather than attached to an existing layout.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.anagog_dialog, null);
        final CheckBox checkbox = dialogView.findViewById(R.id.checkbox_agree);
        WebView webView = dialogView.findViewById(R.id.web_view1);
        // WebView will try to load from remote server
        webView.loadUrl("https://privacy-site.example/privacy.html");
        // If an error occurs, then it loads from local file
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d(TAG, "onReceivedError " + error +" try to load from local file");
                // Loads the copy bundled in the app's assets into the same WebView, replacing the
                // page that failed.
                view.loadUrl("file:///android_asset/privacy.html");
            }
        });

        MaterialStyledDialog.Builder alertDialogBuilder = new MaterialStyledDialog.Builder(context);
        // The dialog starts as non-cancelable, so a first-time user must press accept or decline;
        // the branch below relaxes this.
        alertDialogBuilder
                .withIconAnimation(true)
                .setScrollable(true)
                .setCustomView(dialogView)
                .setHeaderColor(R.color.terms_bg)
                .setCancelable(false)
                .setIcon(R.drawable.ic_accept);
        // The shown flag becomes true only when accept or decline is pressed, not when the dialog
        // is displayed, so a user who never answered keeps getting the non-cancelable
        // accept/decline layout. An accepted user gets decline plus cancel with the checkbox
        // hidden. A user who declined gets accept plus cancel.
        if (AnagogPreferences.isAnagogAgreementShowed(context)) {
            alertDialogBuilder
                    .setCancelable(true);
            if (AnagogPreferences.isAgreementAccepted(context)) {
                checkbox.setVisibility(View.GONE);
                addDeclineButton(context, alertDialogBuilder);
                // false puts cancel through setPositive, the call the accept button uses; true puts it
                // through setNegative, the one decline uses. Either way, cancel fills the slot left free.
                addCancelButton(context, alertDialogBuilder, false);
            } else {
                checkbox.setVisibility(View.VISIBLE);
                addAcceptButton(context, alertDialogBuilder);
                addCancelButton(context, alertDialogBuilder, true);
            }
        } else {
            checkbox.setVisibility(View.VISIBLE);
            addAcceptButton(context, alertDialogBuilder);
            addDeclineButton(context, alertDialogBuilder);
        }

        MaterialStyledDialog alertDialog = alertDialogBuilder.build();

        alertDialog.show();

        // Stored after show(), so the 24-hour wait in partnersUIFlow runs from this display
        // whatever the user answers, even if no button is pressed.
        AnagogPreferences.setLastTimeAnagogAgreementShowed(context, System.currentTimeMillis());

        return alertDialog;
    }

    /**
     * Fills the positive slot, so callers never combine it with addCancelButton(false), which uses
     * the same slot.
     */
    private static void addAcceptButton(final Activity context, MaterialStyledDialog.Builder alertDialogBuilder) {
        alertDialogBuilder.setPositive(
                context.getString(R.string.button_agree),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction id) {
                        Log.d(TAG, "userAgreement onClick AGREE button");
                        // Both flags are written before the start hook and the broadcast. apply()
                        // updates the in-memory preferences at once, so a receiver that reads
                        // isAgreementAccepted already sees true.
                        AnagogPreferences.setAnagogAgreementShowed(context, true);
                        AnagogPreferences.setAgreementAccepted(context, true);
                        AnalyticsUtils.sendEvent(context, AnalyticsUtils.ANAGOG_CATEGORY, AnalyticsUtils.AnalyticsEvent.ANAGOG_AGREE_BT_CLICK);
                        // Throwable is caught so a failure in the hook or the broadcast is logged
                        // instead of escaping the click callback; the preferences stay written
                        // either way.
                        try {
                            startPartnersServices(context);

                            // LocalBroadcastManager delivers only to receivers registered within
                            // this app's process.
                            LocalBroadcastManager
                                    .getInstance(context)
                                    .sendBroadcast(new Intent("com.talvofen.speedcam.ANAGOG_AGREEMENT_ACCEPTED"));
                        } catch (Throwable error) {
                            Log.e(TAG,"anagogPartnerShipFlow error",error);
                        }
                    }
                }
        );
    }

    /**
     * Fills the negative slot. The handler marks the dialog as answered but stores false, so
     * partnersUIFlow will ask again once 24 hours have passed since the last display.
     */
    private static void addDeclineButton(final Activity context, MaterialStyledDialog.Builder alertDialogBuilder) {
        alertDialogBuilder.setNegative(
                context.getString(R.string.button_disagree),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction id) {
                        Log.d(TAG, "userAgreement onClick DISAGREE button");
                        AnagogPreferences.setAnagogAgreementShowed(context, true);
                        AnagogPreferences.setAgreementAccepted(context, false);
                        AnalyticsUtils.sendEvent(context, AnalyticsUtils.ANAGOG_CATEGORY, AnalyticsUtils.AnalyticsEvent.ANAGOG_DISAGREE_BT_CLICK);
                        try {
                            // The stop hook runs before the decline broadcast, in the same order
                            // as the accept handler.
                            stopPartnersServices(context);

                            LocalBroadcastManager
                                    .getInstance(context)
                                    .sendBroadcast(new Intent("com.talvofen.speedcam.ANAGOG_AGREEMENT_DECLINED"));
                        } catch (Throwable error) {
                            Log.e(TAG,"anagogPartnerShipFlow error",error);
                        }
                    }
                }
        );
    }

    /**
     * Only logs an analytics event and dismisses the dialog; both preference flags stay as they
     * were, so the earlier answer stands.
     */
    private static void addCancelButton(final Context context, MaterialStyledDialog.Builder alertDialogBuilder, boolean isNegativeButton){
        if (isNegativeButton) {
            alertDialogBuilder.setNegative(
                    context.getString(R.string.cancel),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction id) {
                            Log.d(TAG, "userAgreement onClick cancelbutton button in negative method");
                            AnalyticsUtils.sendEvent(context, AnalyticsUtils.ANAGOG_CATEGORY, AnalyticsUtils.AnalyticsEvent.ANAGOG_CANCEL_BT_CLICK);
                            dialog.dismiss();
                        }
                    }
            );
        } else {
            alertDialogBuilder.setPositive(
                    context.getString(R.string.cancel),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction id) {
                            Log.d(TAG, "userAgreement onClick cancelbutton button in positive method");
                            AnalyticsUtils.sendEvent(context, AnalyticsUtils.ANAGOG_CATEGORY, AnalyticsUtils.AnalyticsEvent.ANAGOG_CANCEL_BT_CLICK);
                            dialog.dismiss();
                        }
                    }
            );
        }
    }

    /**
     * Each accessor reads or writes one key in the default SharedPreferences. When a key is
     * missing, accepted and shown default to false, find-my-car to true and the last shown time to
     * 0.
     */
    public static class AnagogPreferences {
        private static final String KEY_ANAGOG_LICENCE_ACCEPTED = "key_anagog_licence_accepted";
        private static final String KEY_ANAGOG_AGREEMENT_SHOWED = "key_anagog_agreement_showed";
        private static final String KEY_FIND_MY_CAR_ENABLED = "key_find_my_car_enabled";
        private static final String KEY_PARKING_EVENT = "key_parking_event";
        private static final String KEY_LAST_TIME_ANAGOG_AGREEMENT_SHOWED = "key_last_time_anagog_agreement_showed";

        /**
         * Returns null when nothing is stored, the string is empty, or parsing throws any
         * exception.
         */
        public static ParkingEvent getParkingEvent(Context context) {
            String json = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(KEY_PARKING_EVENT, null);
            if(!TextUtils.isEmpty(json)) {
                try {
                    return new GsonBuilder().create().fromJson(json, ParkingEvent.class);
                }catch (Exception e){
                    // stored value could not be parsed, fall through to null
                }
            }
            return null;
        }

        public static void setParkingEvent(Context context, ParkingEvent event){
            // A null event is stored as a null string, which SharedPreferences treats as removing
            // the key, so a later getParkingEvent returns null.
            String json = event!= null ? new GsonBuilder().create().toJson(event) : null;
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(KEY_PARKING_EVENT, json)
                    .apply();
        }

        public static long getLastTimeAnagogAgreementShowed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getLong(KEY_LAST_TIME_ANAGOG_AGREEMENT_SHOWED, 0);
        }

        public static boolean isAgreementAccepted(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(KEY_ANAGOG_LICENCE_ACCEPTED, false);
        }

        public static boolean isAnagogAgreementShowed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(KEY_ANAGOG_AGREEMENT_SHOWED, false);
        }

        /**
         * Defaults to true, so find-my-car counts as enabled until setFindMyCarEnabled stores
         * false.
         */
        public static boolean isFindMyCarEnabled(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(KEY_FIND_MY_CAR_ENABLED, true);
        }

        /**
         * apply() writes to memory at once and to disk in the background, so none of these setters
         * reports a failed write.
         */
        public static void setAgreementAccepted(Context context, boolean accepted) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putBoolean(KEY_ANAGOG_LICENCE_ACCEPTED, accepted).apply();
        }

        public static void setAnagogAgreementShowed(Context context, boolean showed) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putBoolean(KEY_ANAGOG_AGREEMENT_SHOWED, showed).apply();
        }

        public static void setFindMyCarEnabled(Context context, boolean enabled) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putBoolean(KEY_FIND_MY_CAR_ENABLED, enabled).apply();
        }

        public static void setLastTimeAnagogAgreementShowed(Context context, long timeInMillis) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putLong(KEY_LAST_TIME_ANAGOG_AGREEMENT_SHOWED, timeInMillis).apply();
        }
    }
}
