/*
 * STAND-IN for Play Billing, which can't be had here: only the members BillingManager calls.
 * It answers unpaid: setup succeeds, the subscription has a price, there are no purchases, and a
 * purchase flow ends cancelled. Only a test's own call to BillingClient.deliverPurchase adds one.
 */
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List purchases);
}
