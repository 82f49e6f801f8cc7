/*
 * STAND-IN for Play Billing, which can't be had here: only the members BillingManager calls.
 * It answers unpaid: setup succeeds, the subscription has a price, there are no purchases, and a
 * purchase flow ends cancelled. Only a test's own call to BillingClient.deliverPurchase adds one.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static final String PRICE = "7,99 €";
    private static BillingClient last;
    private final billing.PurchasesUpdatedListener listener;
    private final List<Purchase> purchases = new ArrayList<>();

    private BillingClient(billing.PurchasesUpdatedListener listener) {
        this.listener = listener;
        last = this;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** A test's own call: the purchase completes as if the user had paid, and is owned from then on. */
    public static void deliverPurchase(Purchase purchase) {
        last.purchases.add(purchase);
        last.listener.onPurchasesUpdated(new BillingResult(0), Collections.singletonList(purchase));
    }

    public void startConnection(billing.BillingSetupListener setupListener) {
        setupListener.onSetupFinished(new BillingResult(0));
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult("subscriptions".equals(feature) ? 0 : -2);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, billing.SkuDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products)
            if ("subs".equals(product.productType))
                details.add(new ProductDetails(product.productId, product.productId + ":offer", PRICE));
        responseListener.onProductDetailsResponse(new BillingResult(0), details);
    }

    public void queryPurchasesAsync(billing.PurchaseQueryParams params, billing.PurchaseHistoryListener historyListener) {
        historyListener.onPurchasesResponse(new BillingResult(0), new ArrayList<>(purchases));
    }

    // no one pays here: the flow ends as cancelled by the user
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(new BillingResult(1), null);
        return new BillingResult(1);
    }

    public void acknowledgePurchase(billing.AcknowledgeParams params, billing.BillingServiceListener serviceListener) {
        serviceListener.onAcknowledgeResponse(new BillingResult(0));
    }

    public static class Builder {
        private billing.PurchasesUpdatedListener listener;

        public Builder setListener(billing.PurchasesUpdatedListener listener) {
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
}
