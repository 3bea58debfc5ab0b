/* Stand-in for Google Play Billing (com.android.billingclient 4.x), which needs the Play Store app: no store
 * here, so a purchase flow never ends paid and no purchase is ever owned. */
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String purchaseToken;
    private final ArrayList<String> skus;
    private final int purchaseState;
    private final boolean acknowledged;

    public Purchase(String purchaseToken, ArrayList<String> skus, int purchaseState, boolean acknowledged) {
        this.purchaseToken = purchaseToken;
        this.skus = skus;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }
}
