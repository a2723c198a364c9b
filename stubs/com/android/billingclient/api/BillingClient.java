// Stand-in for Google Play Billing (not served here). It answers unpaid: the connection succeeds,
// there are no products and no purchases, and a billing flow ends with the user cancelling. Only a
// test's own call to addTestProduct or completeFlowsWithPurchase gives it a product or makes a
// flow end in a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    private static Application storeApp;
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean flowsEndInPurchase;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** The store's state belongs to one running application: a new one starts with none. */
    private static synchronized void forCurrentApp() {
        if (storeApp != ActivityThread.currentApplication()) {
            storeApp = ActivityThread.currentApplication();
            products.clear();
            owned.clear();
            flowsEndInPurchase = false;
        }
    }

    /** Test hook: the store offers this product at this price. */
    public static synchronized void addTestProduct(String sku, String type, String price) {
        forCurrentApp();
        products.put(sku, new SkuDetails(sku, type, price));
    }

    /** Test hook: from now on a billing flow ends in a purchase instead of being cancelled. */
    public static synchronized void completeFlowsWithPurchase(boolean purchase) {
        forCurrentApp();
        flowsEndInPurchase = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always posts OK and never calls onBillingServiceDisconnected; the real client can fail setup
     * or disconnect later, and it answers SERVICE_DISCONNECTED to calls made before it is ready,
     * which this stub never checks.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            forCurrentApp();
            for (String sku : params.skus) {
                SkuDetails details = products.get(sku);
                if (details != null && details.type.equals(params.type)) found.add(details);
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            forCurrentApp();
            for (Purchase p : owned) if (products.get(p.getSkus().get(0)).type.equals(skuType)) found.add(p);
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /**
     * The activity is ignored and no purchase screen is shown: the outcome is settled at once by
     * completeFlowsWithPurchase, whereas the real client opens the Play purchase UI and waits for
     * the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase;
        synchronized (BillingClient.class) {
            forCurrentApp();
            if (!products.containsKey(params.skuDetails.getSku())) {
                return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
            }
            purchase = flowsEndInPurchase ? new Purchase("GPA." + UUID.randomUUID(), params.skuDetails.getSku(),
                    System.currentTimeMillis(), UUID.randomUUID().toString()) : null;
            if (purchase != null) owned.add(purchase);
        }
        main.post(() -> {
            if (purchase == null) listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            else listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        synchronized (BillingClient.class) {
            owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        }
        main.post(() -> responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        synchronized (BillingClient.class) {
            for (Purchase p : owned) if (p.getPurchaseToken().equals(params.purchaseToken)) p.acknowledged = true;
        }
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, while the real builder's build throws unless this was called
         * and a listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }
}
