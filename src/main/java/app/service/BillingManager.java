/*
 * Connects a BillingClient for a single monthly subscription product, keeps the receipt and the
 * displayed price in the config table, and hands the latest receipt to SubscriptionTask for the
 * backend. getInstance builds the shared instance and starts the connection, and onSetupFinished
 * sets the enabled flag that the refresh path checks. checkSubscriptionStatus calls
 * refreshPurchases once enough time has passed. That queries both product details (stored as the
 * price) and owned purchases. Purchases from that query, or from onPurchasesUpdated after a
 * purchase screen, all go through handlePurchase, which acknowledges, saves and sends them.
 * loadProductPrices instead fetches details and opens the purchase screen for the first offer.
 */
package app.service;

import android.app.Activity;
import android.provider.Settings;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.peltarel.pschyrembel.DGApplication;
import com.peltarel.pschyrembel.MainActivity;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class BillingManager implements billing.BillingServiceListener,
											billing.SkuDetailsResponseListener,
											billing.PurchasesUpdatedListener,
											billing.BillingSetupListener,
											billing.PurchaseHistoryListener {
	
	private BillingClient billingClient;
	/**
	 * Starts true, so calls made before setup reports back still run; after setup it holds whether
	 * the setup response was OK.
	 */
	private boolean enabled = true;
	/**
	 * Replaced on every getInstance call and used as the host for launchBillingFlow, so the
	 * purchase screen opens over the most recently passed activity.
	 */
	private Activity activity;

	private static BillingManager instance;

	private BillingManager() {}

	/**
	 * The client is built only on the first call, taking its context from that activity, and the
	 * connection starts then; later calls only swap the stored activity.
	 */
	public static BillingManager getInstance(Activity activity) {

		if(instance == null) {
			instance = new BillingManager();
		}

		instance.activity = activity;

		if(instance.billingClient == null) {
			instance.billingClient = BillingClient.newBuilder(activity).setListener(instance).enablePendingPurchases().build();
			instance.registerListener();
		}

		return BillingManager.instance;
	}

	/**
	 * Passes this object as the setup listener, so the result arrives in onSetupFinished; it is
	 * also called again from onServiceDisconnected to reconnect.
	 */
	private void registerListener() {

		if(billingClient == null) {return;}
		billingClient.startConnection(this);
	}

	private List buildProductList() {

		return Collections.singletonList(
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId("pschyrembel_herold_monthly")
						.setProductType("subs")
						.build()
		);
	}

	/**
	 * Adds the signature as an extra JSON field by replacing the closing brace, e.g. {"a":1}
	 * becomes {"a":1,"signature":"S"}. The whole text is stored as single-line Base64 under
	 * lastReceipt. lastPurchase is written in seconds only when not yet present, so it keeps the
	 * first purchase time saved.
	 */
	private void saveReceipt(Purchase purchase) {

		// Save updated receipt in database
		String purchaseJSON = purchase.getOriginalJson().replaceFirst("\\}$", String.format(",\"signature\":\"%s\"}", purchase.getSignature()));
		String purchaseBase64 = Base64.encodeToString(purchaseJSON.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		DatabaseManager dbm = (DatabaseManager) DatabaseManager.getInstance(DGApplication.getAppContext()).first;
		if(dbm != null) {
			dbm.setConfig("lastReceipt", purchaseBase64);
			if(dbm.getConfig("lastPurchase").first == null) {
				dbm.setConfig("lastPurchase", String.valueOf(purchase.getPurchaseTime() / 1000L));
			}
		}
	}

	private void handlePurchase(Purchase purchase) {

		// State 1 is the purchased state, so pending purchases are neither acknowledged, saved nor
		// sent.
		if(purchase.getPurchaseState() == 1) {

			if (!purchase.isAcknowledged()) {

				// Acknowledge purchase
				billing.AcknowledgeParams acknowledgePurchaseParams = billing.AcknowledgeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();

				// The acknowledgement runs asynchronously; saving and sending below do not wait
				// for or depend on its result.
				billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
			}

			saveReceipt(purchase);

			// Send data to API
			sendReceipt();
		}
	}

	/**
	 * Uses only the first product and its first offer token; a non-OK response, an empty list or a
	 * product without offers returns without opening any screen.
	 */
	private void launchPurchaseFlow(BillingResult resultCode, List productDetails) {

		if(resultCode.getResponseCode() != 0 || productDetails.isEmpty()) {
			return;
		}

		ProductDetails productDetailsObj = ((List<ProductDetails>) productDetails).get(0);
		List offerDetails = productDetailsObj.getSubscriptionOfferDetails();
		if(offerDetails != null && !offerDetails.isEmpty()) {

			String offerToken = ((ProductDetails.SubscriptionOfferDetails) offerDetails.get(0)).getOfferToken();

			// Flow parameters
			List productDetailsParams =
					Collections.singletonList(
							BillingFlowParams.ProductDetailsParams.newBuilder()
									.setProductDetails(productDetailsObj)
									.setOfferToken(offerToken)
									.build()
					);

			// Start purchase flow
			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(productDetailsParams)
					.build();

			billingClient.launchBillingFlow(activity, billingFlowParams);
		}
	}

	/**
	 * Does its work on the main activity's UI thread, and does nothing while setup has failed or
	 * no main activity exists.
	 */
	private void refreshPurchases() {

		if(!enabled) {return;}

		Activity mainActivity = DGApplication.getMainActivity();
		if(mainActivity == null) {return;}

		mainActivity.runOnUiThread(new Runnable() {
			public void run() {

				try {
					DatabaseManager dbm = (DatabaseManager) DatabaseManager.getInstance(DGApplication.getAppContext()).first;
					if(dbm != null) {
						// The check time is stored before the queries run, so the hourly gate in
						// checkSubscriptionStatus restarts even if both queries then fail.
						dbm.setConfig("lastReceiptCheck", String.valueOf(System.currentTimeMillis() / 1000L));
					}

					QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
							.setProductList(buildProductList())
							.build();

					// The two queries answer asynchronously in onProductDetailsResponse and
					// onPurchasesResponse, in no fixed order.
					billingClient.queryProductDetailsAsync(queryProductDetailsParams, BillingManager.this);

					billing.PurchaseQueryParams historyQueryParams = billing.PurchaseQueryParams.newBuilder()
					.setProductType("subs")
					.build();

					billingClient.queryPurchasesAsync(historyQueryParams, BillingManager.this);
				}

				catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sends nothing unless the database, the main activity, a non-empty email used as the API
	 * token and a stored receipt are all available.
	 */
	private void sendReceipt() {

		// Fetch last purchase info
		DatabaseManager dbm = (DatabaseManager) DatabaseManager.getInstance(DGApplication.getAppContext()).first;
		if(dbm == null) {return;}

		// Retrieve active user token
		MainActivity act = DGApplication.getMainActivity();
		if(act == null) {return;}

		String apiToken = act.getEmail();
		if(apiToken == null || apiToken.isEmpty()) {return;}

		// Retrieve Receipt to be sent to API
		String lastReceipt = (String) dbm.getConfig("lastReceipt").first;
		if(lastReceipt == null) {return;}

		// Get 35 days after last purchase
		long secondsPerDay = 86400L;
		long purchaseDate = AppUtils.parseLongOrZero((String) dbm.getConfig("lastPurchase").first);
		// The validity date is the stored purchase time plus 35 days in seconds, e.g.
		// 1,700,000,000 + 3,024,000 = 1,703,024,000, then formatted as a UTC day.
		long tmpTime = purchaseDate + 35L * secondsPerDay;

		// Make sure date is in UTC
		Date date = new Date(tmpTime * 1000L);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		String validUntilDate = df.format(date);

		// Collect request data
		String deviceId = Settings.Secure.getString(DGApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		String apiUrl = "https://www.reference-app.example/api";
		String subscriptionsUrl = String.format("%s/subscriptionApp", apiUrl);
		String clientVersion = "pschy,hld";
		String deviceName = "Android";
		String payload = lastReceipt;
		String extraParams = (String) dbm.getConfig("X-JSON").first;

		// Send to backend API
		SubscriptionTask updateSubMetaTask = new SubscriptionTask();
		// The array order is the argument order that SubscriptionTask receives; extraParams is
		// null when no X-JSON config value is stored.
		updateSubMetaTask.execute(new String[]{subscriptionsUrl, apiToken, validUntilDate, clientVersion, deviceName, deviceId, payload, extraParams});
	}

	/**
	 * Stores the formatted price of the first pricing phase of the first offer that has phases,
	 * then returns, so later products and phases are ignored.
	 */
	@Override
	public void onProductDetailsResponse(BillingResult code, List productDetails) {

		if(code.getResponseCode() != 0 || productDetails == null) {
			return;
		}

		for(ProductDetails productDetailsItem : (List<ProductDetails>) productDetails) {
			List offerDetails = productDetailsItem.getSubscriptionOfferDetails();
			if(offerDetails == null) {continue;}
			for(ProductDetails.SubscriptionOfferDetails offer : (List<ProductDetails.SubscriptionOfferDetails>) offerDetails) {
				for(ProductDetails.PricingPhase offerPrice : (List<ProductDetails.PricingPhase>) offer.getPricingPhases().getPricingPhaseList()) {
					// Set purchase price for current device
					DatabaseManager dbm = (DatabaseManager) DatabaseManager.getInstance(DGApplication.getAppContext()).first;
					if(dbm != null) {
						dbm.setConfig("IAPprice", offerPrice.getFormattedPrice());
					}
					return;
				}
			}
		}
	}

	/**
	 * Receives the owned subscriptions queried by refreshPurchases; each goes through
	 * handlePurchase, so already acknowledged ones are still saved and sent again.
	 */
	@Override
	public void onPurchasesResponse(BillingResult responseCode, List purchases) {

		if(responseCode.getResponseCode() != 0) {
			return;
		}

		for(Purchase purchase : (List<Purchase>) purchases) {
			handlePurchase(purchase);
		}
	}

	/**
	 * Receives purchases made through the launched purchase screen; a non-OK code, such as a
	 * cancelled purchase, or a null list is ignored.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult code, List purchases) {

		if(code.getResponseCode() != 0 || purchases == null) {
			return;
		}

		for(Purchase purchaseItem : (List<Purchase>) purchases) {
			handlePurchase(purchaseItem);
		}
	}

	@Override
	public void onAcknowledgeResponse(BillingResult code) {

		// Acknowledge result is not evaluated
		code.getResponseCode();
	}

	/**
	 * Reconnects at once with the same listener, so setup runs again and resets enabled.
	 */
	@Override
	public void onServiceDisconnected() {

		this.registerListener();
	}

	@Override
	public void onSetupFinished(BillingResult code) {

		// Response code 0 is OK; any other setup result disables refreshPurchases and
		// checkSubscriptionStatus and makes isSubscribed false.
		enabled = code.getResponseCode() == 0;
	}

	/**
	 * Hands the details response straight to launchPurchaseFlow, so this opens the purchase screen
	 * rather than storing a price.
	 */
	public void loadProductPrices() {

		// Query product details and start the purchase flow
		QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
				.setProductList(buildProductList())
				.build();

		BillingManager self = this;
		billingClient.queryProductDetailsAsync(queryProductDetailsParams, (code, productDetailsList) -> {
			self.launchPurchaseFlow(code, productDetailsList);
		});
	}

	public void checkSubscriptionStatus() {

		if(!enabled) {return;}

		DatabaseManager dbm = (DatabaseManager) DatabaseManager.getInstance(DGApplication.getAppContext()).first;
		if(dbm == null) {return;}

		long lastCheckSeconds = AppUtils.parseLongOrZero((String) dbm.getConfig("lastReceiptCheck").first);
		long currentSeconds = System.currentTimeMillis() / 1000L;

		// Refreshes only when at least 3600 seconds have passed since the last stored check, e.g.
		// last 1000 and now 4600 refreshes, while now 4599 does not.
		if(currentSeconds - lastCheckSeconds >= 3600) {
			refreshPurchases();
		}
	}

	/**
	 * Combines setup success with feature support only; no purchase or stored receipt is
	 * consulted.
	 */
	public boolean isSubscribed() {

		return enabled && hasSubscriptionSupport();
	}

	public boolean hasSubscriptionSupport() {

		if(billingClient == null) {
			return false;
		}

		// Asks whether the store supports subscriptions; code 0 means supported.
		BillingResult billingResult = billingClient.isFeatureSupported("subscriptions");
		int responseCode = billingResult.getResponseCode();

		return (responseCode == 0);
	}
}
