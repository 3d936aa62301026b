/*
 * Stand-in for Google Play Billing's BillingClient (billing service), which can't run here.
 * It answers unpaid: it lists only the products a test put in listedProducts, and a purchase flow
 * ends as cancelled unless a test recorded a purchase of that product in recordedPurchases.
 * Callbacks come on the main thread, after the call returns.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    /** The store's product listing; empty unless a test lists products. */
    public static final List<SkuDetails> listedProducts = Collections.synchronizedList(new ArrayList<SkuDetails>());
    /** Test hook: purchases the store holds for this user; empty unless a test records one. */
    public static final List<Purchase> recordedPurchases = Collections.synchronizedList(new ArrayList<Purchase>());

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored, and enablePendingPurchases does nothing here.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always succeeds with OK and never reports a disconnect, unlike Play Billing, which can fail
     * setup or drop the service.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /**
     * Does not check that the connection was started, where Play Billing answers
     * SERVICE_DISCONNECTED.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (listedProducts) {
            for (SkuDetails details : listedProducts) {
                if (params.skusList.contains(details.getSku())) {
                    found.add(details);
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
            }
        });
    }

    /**
     * Shows no purchase screen: the result comes only from recordedPurchases, with the last
     * matching purchase reported as OK, or USER_CANCELED with null when none matches.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        Purchase bought = null;
        synchronized (recordedPurchases) {
            for (Purchase purchase : recordedPurchases) {
                if (purchase.json.optString("productId").equals(params.skuDetails.getSku())) {
                    bought = purchase;
                }
            }
        }
        final List<Purchase> purchases = bought != null ? Collections.singletonList(bought) : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(purchases != null ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        boolean owned = false;
        synchronized (recordedPurchases) {
            for (Purchase purchase : new ArrayList<>(recordedPurchases)) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    recordedPurchases.remove(purchase);
                    owned = true;
                }
            }
        }
        final int code = owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
            }
        });
    }
}
