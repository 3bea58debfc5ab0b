/*
 * Runs the ad-removal subscription flow on the Play Billing client, from connecting through the
 * offer lookup to acknowledging a purchase or restoring owned ones. Callers start with doJob,
 * which connects. Once setup reports OK, querySkuDetails fills mapOfSkuDetails with the three
 * subscription offers and then either restores purchases or shows a bottom sheet of purchase
 * buttons. A button click starts the billing flow with the cached offer, and the client reports
 * the outcome to onPurchasesUpdated, which acknowledges each purchase. Results go to the
 * PurchaseListener and to the ads-disabled flag in AppPreferences, and the connection is ended
 * after a restore or a handled purchase.
 */
package com.talvofen.speedcam.inapp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.talvofen.speedcam.light.R
import com.talvofen.speedcam.util.AnalyticsUtils
import com.talvofen.speedcam.util.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registers itself as the client's PurchasesUpdatedListener in init, so the results of any flow it
 * launches arrive in onPurchasesUpdated. The context serves both for preferences and as the
 * Activity needed by the billing flow and the sheet.
 */
class BillingUtils(
    val context: Context,
    val listener: PurchaseListener
) : PurchasesUpdatedListener {

    companion object {
        const val TAG = "BillingUtils"
        /**
         * Product ids of the three subscription tiers. The same three are requested in
         * querySkuDetails, used as mapOfSkuDetails keys, and matched when acknowledging and
         * restoring.
         */
        const val SKU_REMOVE_ADS_SUBSCRIPTION = "remove_ads_subscription_month"
        const val SKU_REMOVE_ADS_SUBSCRIPTION_3 = "remove_ads_subscription_quartal"
        const val SKU_REMOVE_ADS_SUBSCRIPTION_12 = "remove_ads_subscription_annual"
    }

    /**
     * Receives outcomes: the paid and failed calls serve the purchase path, and the finishing and
     * error calls serve the restore path. Calls from handlePurchaseAndAcknowledgeIt are switched
     * to the main thread; the others are made directly from the callback that reaches them.
     */
    interface PurchaseListener {
        fun onPaidSuccess()
        fun onPaidSuccessAlreadyOwned()
        fun onPaidFailed()
        fun onPurchasingRestoringFinishing(hasAnyPurchase: Boolean)
        fun onPurchasingRestoringError()
    }

    /**
     * Holds the sheet while it is open. Its dismiss listener clears this field, so
     * prepareToPurchase can build a fresh sheet.
     */
    private var mBottomSheetDialog: BottomSheetDialog? = null
    private var billingClient: BillingClient
    /**
     * Written by querySkuDetails on an IO coroutine and read by the button click listener. A tier
     * missing from the query result leaves its key absent, so a click on that tier yields null and
     * then onPaidFailed.
     */
    val mapOfSkuDetails = HashMap<String, SkuDetails>()

    /**
     * Chooses what querySkuDetails does after the offer lookup: restore owned subscriptions, or
     * show the purchase sheet.
     */
    enum class JobType {
        MAKE_PAYMENT,
        RESTORE_PURCHASES
    }

    /**
     * One client per instance, built with pending purchases enabled; each connectToClient call
     * starts a connection on this same client.
     */
    init {
        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()
    }

    private fun disconnectFromClient() {
        Log.d(TAG, "disconnectFromClient")
        // Ends the connection only while the client reports ready, so a repeated call after the
        // connection has closed does nothing.
        if (billingClient.isReady) {
            Log.d(TAG, "disconnectFromClient case 2")
            billingClient.endConnection()
        }
    }

    /**
     * Runs on its own IO coroutine for each purchase from onPurchasesUpdated. A purchased but
     * unacknowledged item is acknowledged, and success then also needs one of its skus to match a
     * tier case-insensitively. For example, skus ["Remove_Ads_Subscription_Annual"] match and set
     * the ads-disabled flag. An already acknowledged purchase counts as success with no sku check
     * and no preference write. Any other state or a failed acknowledgement reports onPaidFailed.
     */
    private suspend fun handlePurchaseAndAcknowledgeIt(purchase: Purchase) {
        Log.d(TAG, "handlePurchaseAndAcknowledgeIt purchase $purchase")

        // Stays false unless one of the success paths below sets it, so every other case falls
        // through to onPaidFailed.
        var isCarPaidSuccess = false
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (purchase.isAcknowledged) {
                Log.d(TAG, "handlePurchaseAndAcknowledgeIt isAcknowledged TRUE. Just Skip flow.")
                isCarPaidSuccess = true
            } else {
                //make another one step to ensure that purchase will be acknowledged
                val acknowledgeParams =
                    AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)

                // acknowledgePurchase here is the suspending extension, so the coroutine waits for
                // the response code before deciding.
                val ackPurchaseResult = withContext(Dispatchers.IO) {
                    billingClient.acknowledgePurchase(acknowledgeParams.build())
                }
                Log.d(
                    TAG,
                    "handlePurchaseAndAcknowledgeIt ackPurchaseResult.responseCode  ${ackPurchaseResult.responseCode}"
                )

                if (ackPurchaseResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "handlePurchaseAndAcknowledgeIt ackPurchaseResult OK")
                    // firstOrNull gives null when no sku matches, which skips the let block and
                    // leaves the result as failure even though acknowledgement returned OK.
                    purchase.skus.firstOrNull {
                        it.equals(SKU_REMOVE_ADS_SUBSCRIPTION, ignoreCase = true) ||
                            it.equals(SKU_REMOVE_ADS_SUBSCRIPTION_3, ignoreCase = true) ||
                            it.equals(SKU_REMOVE_ADS_SUBSCRIPTION_12, ignoreCase = true)
                    }?.let {
                        AppPreferences
                            .setAdsWasDisabledByInAppPurchasing(context, true)
                        isCarPaidSuccess = true
                    }
                } else {
                    Log.d(TAG, "handlePurchaseAndAcknowledgeIt ackPurchaseResult NOT OK")
                }
            }
        }

        // Listener callbacks are dispatched to the main thread, so implementations run on the UI
        // thread.
        withContext(Dispatchers.Main) {
            if (isCarPaidSuccess) {
                listener.onPaidSuccess()
            } else {
                listener.onPaidFailed()
            }
        }

        // Runs after every handled purchase. With several purchases in one update, each coroutine
        // calls the listener and this method. Once the client is no longer ready, later calls do
        // nothing.
        disconnectFromClient()
    }

    /**
     * Opens the purchase screen for one cached offer, and only when the context is an Activity. A
     * null offer, which a tier missing from mapOfSkuDetails produces, reports onPaidFailed right
     * away. The result of a launched flow arrives later in onPurchasesUpdated; the code returned
     * here is only logged.
     */
    private fun launchBillingFlow(skuDetails: SkuDetails?) {
        Log.d(TAG, "launchBillingFlow skuDetails $skuDetails")
        if (context !is Activity) {
            Log.d(TAG, "launchBillingFlow exit because context is not instance of Activity ")
            return
        }
        if (skuDetails == null) {
            Log.d(TAG, "launchBillingFlow case onPaidFailed")
            listener.onPaidFailed()
            return
        }
        val billingFlowParams =
            BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
        val responseCode = billingClient.launchBillingFlow(context, billingFlowParams).responseCode
        Log.d(
            TAG,
            "launchBillingFlow responseCode $responseCode"
        )
    }
    // Method for handle click events
    var mPurchaseClickListener: View.OnClickListener = View.OnClickListener { v ->
        when (v.id) {
            // Each button maps to one tier's cached offer. A view with any other id launches
            // nothing but still dismisses the sheet.
            R.id.donateBt1 -> launchBillingFlow(mapOfSkuDetails[SKU_REMOVE_ADS_SUBSCRIPTION])
            R.id.donateBt2 -> launchBillingFlow(mapOfSkuDetails[SKU_REMOVE_ADS_SUBSCRIPTION_3])
            R.id.donateBt3 -> launchBillingFlow(mapOfSkuDetails[SKU_REMOVE_ADS_SUBSCRIPTION_12])
            else -> {
            }
        }
        // Dismissing also fires the sheet's dismiss listener, which sets mBottomSheetDialog back
        // to null.
        mBottomSheetDialog?.dismiss()
    }

    /**
     * Called on the main thread from querySkuDetails after the offers are cached, so the buttons
     * can find them. Any sheet already showing is dismissed first, so only one is open. The new
     * sheet is inflated from inapp_bottom_sheet, and all three of its buttons share
     * mPurchaseClickListener.
     */
    @SuppressLint("InflateParams")
    internal fun prepareToPurchase(activity: Activity) {
        Log.d(TAG, "prepareToPurchase")
        if (mBottomSheetDialog != null && mBottomSheetDialog!!.isShowing) {
            mBottomSheetDialog!!.dismiss()
        }
        // Create a new bottom sheet dialog
        mBottomSheetDialog = BottomSheetDialog(context)

        // Inflate the bottom sheet view and bottom sheet dialog
        val parentView =
            LayoutInflater.from(context).inflate(R.layout.inapp_bottom_sheet, null) as LinearLayout
        mBottomSheetDialog!!.setContentView(parentView)

        // Click listener for bottom sheet buttons
        parentView.findViewById<View>(R.id.donateBt1)
            .setOnClickListener(mPurchaseClickListener)
        parentView.findViewById<View>(R.id.donateBt2)
            .setOnClickListener(mPurchaseClickListener)
        parentView.findViewById<View>(R.id.donateBt3)
            .setOnClickListener(mPurchaseClickListener)

        // Show the bottom sheet dialog
        if (!activity.isFinishing) {
            // Skipped when the activity is finishing; in that case the dialog still stays in the
            // field.
            mBottomSheetDialog!!.show()
        }

        // Set a onShowListener to the bottom sheet dialog
        mBottomSheetDialog!!.setOnShowListener {
            Log.d(TAG, "onShow")
        }

        // Set a onDismissListener to the bottom sheet dialog
        mBottomSheetDialog!!.setOnDismissListener {
            // Clearing the field here means a later prepareToPurchase does not try to dismiss a
            // sheet that is already closed.
            mBottomSheetDialog = null
        }
    }

    /**
     * Asks the client for owned subscriptions and sets the ads-disabled flag from the answer. The
     * flag becomes true when any purchase has one of the three skus by exact match, and false when
     * none do. A non-OK answer leaves the flag as it was and reports onPurchasingRestoringError.
     * The connection is ended once any answer arrives.
     */
    internal fun restorePurchases() {
        Log.d(TAG, "restorePurchases")
        val purchasesResponseListener = PurchasesResponseListener { purchasesResult, purchases ->
            Log.d(
                TAG,
                "restorePurchases queryPurchasesAsync billingResult code ${purchasesResult.responseCode}"
            )
            if (purchasesResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(
                    TAG,
                    "restorePurchases queryPurchasesAsync BillingClient.BillingResponseCode.OK"
                )
                // The nested any stops at the first match. For example, purchases [["other"],
                // ["remove_ads_subscription_quartal"]] give true at the second purchase.
                val hasAnyPurchase = purchases.any {
                    it.skus.any {
                        it == SKU_REMOVE_ADS_SUBSCRIPTION ||
                                it == SKU_REMOVE_ADS_SUBSCRIPTION_3 ||
                                it == SKU_REMOVE_ADS_SUBSCRIPTION_12
                    }
                }
                Log.d(TAG, "restorePurchases hasAnyPurchase $hasAnyPurchase")
                // Only the branch that found a purchase sends the restored analytics event.
                if (hasAnyPurchase) {
                    // marked that Ads are disabled
                    AppPreferences
                        .setAdsWasDisabledByInAppPurchasing(context, true)
                    //Send event about success restored
                    AnalyticsUtils.sendEvent(
                        context,
                        "in_apps_category",
                        AnalyticsUtils.AnalyticsEvent.IN_APP_V4_SUCCESS_RESTORED
                    )
                } else {
                    // marked that Ads are not disabled
                    AppPreferences
                        .setAdsWasDisabledByInAppPurchasing(context, false)
                }
                listener.onPurchasingRestoringFinishing(hasAnyPurchase)
            } else {
                listener.onPurchasingRestoringError()
            }

            disconnectFromClient()
        }
        // Queries only subscriptions, the same SUBS type used in querySkuDetails; the listener
        // above runs when the result arrives.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, purchasesResponseListener)
    }

    /**
     * Each call opens a connection. When setup reports OK, it runs querySkuDetails on a new IO
     * coroutine with the same job type. A non-OK setup code or a later disconnect is only logged,
     * so the PurchaseListener gets no callback in those cases.
     */
    fun connectToClient(jobType: JobType) {
        Log.d(TAG, "connectToClient jobType $jobType")
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d(
                    TAG,
                    "onBillingSetupFinished billingResult.responseCode ${billingResult.responseCode}"
                )
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "onBillingSetupFinished BillingClient.BillingResponseCode.OK")
                    CoroutineScope(Dispatchers.IO).launch {
                        querySkuDetails(jobType)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected")
            }
        })
    }

    /**
     * Entry point for both jobs; all later work follows from the connection callback.
     */
    fun doJob(jobType: JobType) {
        Log.d(TAG, "doJob with jobType $jobType")
        connectToClient(jobType)
    }

    override fun

    /**
     * Receives the results of flows started by launchBillingFlow. An OK code with purchases hands
     * each one to its own coroutine for acknowledgement. An OK code with null or empty purchases
     * reports failure and disconnects. Cancel, unavailable and other codes send an analytics event
     * and report onPaidFailed. These non-OK branches do not call disconnectFromClient.
     */
    onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        Log.w(TAG, "onPurchasesUpdated result.responseCode ${result.responseCode}")
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Log.d(TAG, "onPurchasesUpdated BillingClient.BillingResponseCode.OK ")
                if (purchases != null && purchases.isNotEmpty()) {
                    Log.d(TAG, "onPurchasesUpdated purchases size: ${purchases.size}")
                    purchases.forEach {
                        CoroutineScope(Dispatchers.IO).launch {
                            handlePurchaseAndAcknowledgeIt(it)
                        }
                    }
                } else {
                    Log.d(TAG, "onPurchasesUpdated purchases is NULL or empty")
                    listener.onPaidFailed()
                    disconnectFromClient()
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.w(TAG, "onPurchasesUpdated USER_CANCELED ")
                AnalyticsUtils.sendEvent(
                    context,
                    "in_apps_category",
                    AnalyticsUtils.AnalyticsEvent.IN_APP_V4_USER_CANCELED
                )
                // Handle an error caused by a user cancelling the purchase flow.
                listener.onPaidFailed()
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.w(TAG, "onPurchasesUpdated BILLING_UNAVAILABLE ")
                AnalyticsUtils.sendEvent(
                    context,
                    "in_apps_category",
                    AnalyticsUtils.AnalyticsEvent.IN_APP_V4_BILLING_UNAVAILABLE
                )
                listener.onPaidFailed()
            }
            // Counts the already-owned answer as success and sets the ads-disabled flag without
            // looking at any purchase.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.w(TAG, "onPurchasesUpdated ITEM_ALREADY_OWNED ")
                //Send event about success purchase
                AppPreferences.setAdsWasDisabledByInAppPurchasing(context, true)
                AnalyticsUtils.sendEvent(
                    context,
                    "in_apps_category",
                    AnalyticsUtils.AnalyticsEvent.IN_APP_V4_SUCCESS_ALREADY_PURCHASED
                )
                listener.onPaidSuccessAlreadyOwned()
            }
            else -> {
                Log.w(TAG, "onPurchasesUpdated else case ")
                AnalyticsUtils.sendEvent(
                    context,
                    "in_apps_category",
                    AnalyticsUtils.AnalyticsEvent.IN_APP_V4_ERROR
                )
                listener.onPaidFailed()
            }
        }
    }


     /**
      * Runs on an IO coroutine after a successful connection. It asks for the three subscription
      * offers, caches each returned offer under its product id, then carries out the job. A non-OK
      * result returns before the job step, so neither the restore nor the sheet happens for this
      * connection.
      */
     suspend fun querySkuDetails(jobType: JobType) {
        Log.d(TAG, "querySkuDetails")
        // The order of this list does not matter, because results are stored by their sku, not by
        // position.
        val skuList = ArrayList<String>()
        skuList.add(SKU_REMOVE_ADS_SUBSCRIPTION)
        skuList.add(SKU_REMOVE_ADS_SUBSCRIPTION_3)
        skuList.add(SKU_REMOVE_ADS_SUBSCRIPTION_12)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

        val skuDetailsResult = withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(params.build())
        }
        Log.d(TAG, "querySkuDetails skuDetailsResult $skuDetailsResult")
        Log.d(TAG, "querySkuDetails responseCode ${skuDetailsResult.billingResult.responseCode}")
        if (skuDetailsResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "querySkuDetails case BillingClient.BillingResponseCode is NOT OK")
            return
        }

        // A null list skips caching but still goes on to the job step. Skus other than the three
        // are logged but not stored.
        skuDetailsResult.skuDetailsList?.forEach { skuDetails ->
            when (skuDetails.sku) {
                SKU_REMOVE_ADS_SUBSCRIPTION_12 -> {
                    mapOfSkuDetails[SKU_REMOVE_ADS_SUBSCRIPTION_12] = skuDetails
                }
                SKU_REMOVE_ADS_SUBSCRIPTION_3 -> {
                    mapOfSkuDetails[SKU_REMOVE_ADS_SUBSCRIPTION_3] = skuDetails
                }
                SKU_REMOVE_ADS_SUBSCRIPTION -> {
                    mapOfSkuDetails[SKU_REMOVE_ADS_SUBSCRIPTION] = skuDetails
                }
            }

            Log.d(TAG, "=== querySkuDetails ===")
            Log.d(TAG, "querySkuDetails sku ${skuDetails.sku}")
            Log.d(TAG, "querySkuDetails title ${skuDetails.title}")
            Log.d(TAG, "querySkuDetails description ${skuDetails.description}")
            Log.d(TAG, "querySkuDetails price ${skuDetails.price}")
            Log.d(TAG, "querySkuDetails originalPrice ${skuDetails.originalPrice}")
            Log.d(TAG, "querySkuDetails freeTrialPeriod ${skuDetails.freeTrialPeriod}")
            Log.d(TAG, "querySkuDetails iconUrl ${skuDetails.iconUrl}")
        }

        when (jobType){
            JobType.RESTORE_PURCHASES -> {
                // restorePurchases only starts the async query, so this coroutine ends quickly and
                // the answer comes back through that method's listener.
                CoroutineScope(Dispatchers.IO).launch {
                    Log.d(TAG, "connectToClient before restorePurchases and jobType $jobType")
                    restorePurchases()
                }
            }

            JobType.MAKE_PAYMENT -> {
                // The sheet needs a live Activity. With any other context, or a finishing
                // activity, the payment job ends here with no listener call.
                val foregroundActivity = context as? Activity
                if (foregroundActivity != null && !foregroundActivity.isFinishing) {
                    Log.d(TAG, "connectToClient before prepareToPurchase and jobType $jobType")
                    // Switches to the main thread because prepareToPurchase builds and shows the
                    // dialog.
                    withContext(Dispatchers.Main) {
                        prepareToPurchase(foregroundActivity)
                    }
                }
            }
        }
    }
}
