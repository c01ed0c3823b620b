// Stand-in for Google Play Billing: see BillingClient. A purchase as the store describes it in
// JSON; this stand-in makes none itself.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String json;
    private final JSONObject purchase;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.purchase = new JSONObject(json);
    }

    public String getSku() {
        return purchase.optString("productId");
    }

    public String getPurchaseToken() {
        return purchase.optString("purchaseToken");
    }

    @Override
    public String toString() {
        return "Purchase " + json;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
