/*
 * STAND-IN for Play Billing, which can't be had here: only the members BillingManager calls.
 * It answers unpaid: setup succeeds, the subscription has a price, there are no purchases, and a
 * purchase flow ends cancelled. Only a test's own call to BillingClient.deliverPurchase adds one.
 */
package billing;

public class AcknowledgeParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setPurchaseToken(String token) {
            return this;
        }

        public AcknowledgeParams build() {
            return new AcknowledgeParams();
        }
    }
}
