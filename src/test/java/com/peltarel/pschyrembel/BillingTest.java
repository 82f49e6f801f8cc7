/*
 * Robolectric tests of the in-app subscription: the price kept in the config and refreshed at most
 * hourly, purchases handed in through BillingClient.deliverPurchase, and the receipt posted to the
 * subscription API. Purchases are built from JSON with a given state and a time in milliseconds;
 * receiptSent returns the first matching request ApiServer recorded.
 */
package com.peltarel.pschyrembel;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import app.service.BillingManager;
import app.service.DatabaseManager;
import host.ApiServer;
import host.Device;
import host.DeviceWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class BillingTest {

    private MainActivity activity;
    private DatabaseManager db;

    @Before
    public void launch() throws Exception {
        Device.installContentDatabase();
        activity = Device.launch();
        db = activity.getDatabaseManager();
    }

    private static Purchase purchase(int state, long time) throws Exception {
        // The token is "t" plus the time, so each purchase can be recognised in the posted
        // receipt.
        return new Purchase("{\"purchaseState\":" + state + ",\"purchaseTime\":" + time + ",\"purchaseToken\":\"t" + time + "\"}", "sig");
    }

    private Map<String, String> receiptSent() {
        for (Map<String, String> r : ApiServer.REQUESTS)
            if (r.get("path").equals("/api/subscriptionApp"))
                return r;
        return null;
    }

    @Test
    public void priceIsCheckedHourlyAndShown() throws Exception {
        // The price is fetched after launch; the wait ends when IAPprice holds the formatted
        // monthly price.
        assertTrue(Device.until(() -> "7,99 €".equals(db.getConfig("IAPprice").first)));
        Device.call("click", "[\"benutzerkonto\"]");
        Device.settle();
        assertTrue(Device.page(Device.topPage()).contains("Abonnement: 7,99 € im Monat."));

        // getreceipt right after a check leaves the changed value; moving lastReceiptCheck back
        // 3600 seconds, one hour, lets the next getreceipt refresh it.
        db.setConfig("IAPprice", "alt");
        Device.call("debug", "[\"getreceipt\"]");
        Device.settle();
        assertEquals("alt", db.getConfig("IAPprice").first);
        db.setConfig("lastReceiptCheck", String.valueOf(System.currentTimeMillis() / 1000L - 3600));
        Device.call("debug", "[\"getreceipt\"]");
        Device.settle();
        assertEquals("7,99 €", db.getConfig("IAPprice").first);
        Device.call("debug", "[\"usercanmakepayments\"]");
    }

    @Test
    public void buyingWithTheUnpaidStandInBuysNothing() throws Exception {
        // buypremium followed by buyproduct must neither store nor post a receipt.
        Device.call("buypremium", "[]");
        Device.call("debug", "[\"buyproduct\"]");
        Device.settle();
        assertNull(db.getConfig("lastReceipt").first);
        assertNull(receiptSent());
    }

    @Test
    public void receiptOfALoggedInUserIsSavedAndSent() throws Exception {
        BillingManager.getInstance(activity);
        // State 1 at 1700000000000 ms is stored as lastPurchase 1700000000, in seconds; with no
        // user logged in no receipt is posted.
        BillingClient.deliverPurchase(purchase(1, 1700000000000L));
        Device.settle();
        assertEquals("1700000000", db.getConfig("lastPurchase").first);
        assertNull(receiptSent());

        activity.applyAuth(ApiServer.session("arzt@example.org", "pschy"));
        Device.settle();
        // Once logged in, the state-1 purchase is posted with the user's email as token, and
        // lastPurchase still holds the earlier value afterwards.
        BillingClient.deliverPurchase(purchase(1, 1800000000000L));
        BillingClient.deliverPurchase(purchase(2, 1900000000000L));
        assertTrue(Device.until(() -> receiptSent() != null));
        assertEquals("1700000000", db.getConfig("lastPurchase").first);
        assertEquals("2023-12-19", receiptSent().get("validUntil"));
        assertEquals("arzt@example.org", receiptSent().get("token"));
        // The receipt field is Base64 of the purchase JSON with the signature added as a field.
        assertTrue(new String(android.util.Base64.decode(receiptSent().get("receipt"), 0)).contains("1800000000000,\"purchaseToken\":\"t1800000000000\",\"signature\":\"sig\"}"));
    }
}
