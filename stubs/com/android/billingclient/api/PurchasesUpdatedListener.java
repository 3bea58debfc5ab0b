/* Stand-in for Google Play Billing (com.android.billingclient 4.x), which needs the Play Store app: no store
 * here, so a purchase flow never ends paid and no purchase is ever owned. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
