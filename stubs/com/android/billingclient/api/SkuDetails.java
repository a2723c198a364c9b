// Stand-in for Google Play Billing's SkuDetails (see BillingClient).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku, price;
    final String type;

    SkuDetails(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }
}
