/* Stand-in for Google Play Billing (com.android.billingclient 4.x), which needs the Play Store app: no store
 * here, so a purchase flow never ends paid and no purchase is ever owned. */
package com.android.billingclient.api

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult = querySkuDetailsNow(params)

/** No purchase exists here to acknowledge. */
suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
