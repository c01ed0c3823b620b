// Stand-in for Google Play Billing (com.android.billingclient), whose service is the Play Store app
// that this machine lacks. A plain client that lets the app's billing code run and answers unpaid:
// setup succeeds, the subscriptions of a small table have details, nothing has been bought, and a
// billing flow ends as the Play sheet does when the user doesn't pay (USER_CANCELED). Answers come
// on the main looper, as the real client delivers them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public interface SkuType {
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    private static final String TAG = "BillingClient";

    /** The subscriptions on sale: id → price text, price in micros, currency, period. */
    private static final Map<String, SkuDetails> SUBSCRIPTIONS = new LinkedHashMap<>();

    static {
        for (SkuDetails details : new SkuDetails[]{
                new SkuDetails("premium_monthly", "$4.99", 4_990_000, "USD", "P1M"),
                new SkuDetails("premium_yearly", "$39.99", 39_990_000, "USD", "P1Y"),
                new SkuDetails("pro_monthly", "$9.99", 9_990_000, "USD", "P1M"),
                new SkuDetails("pro_yearly", "$79.99", 79_990_000, "USD", "P1Y")}) {
            SUBSCRIPTIONS.put(details.getSku(), details);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    /** Details of the asked ids this store sells; other ids are left out. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        if (SkuType.SUBS.equals(params.type)) {
            for (String sku : params.skus) {
                if (SUBSCRIPTIONS.containsKey(sku)) {
                    found.add(SUBSCRIPTIONS.get(sku));
                }
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    /** Nothing has been paid on this machine. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>());
    }

    /** The flow opens and the user leaves it without paying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "Billing flow for " + params.skuDetails.getSku()
                + (params.oldSku == null ? "" : " replacing " + params.oldSku) + ": not paid");
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
