// Stands in for Google Play Billing's purchase: a JSON record (getOriginalJson() gives its text) of the SKUs,
// order id, purchase token and state, made by BillingClient when a test sets a flow paid.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the store's JSON, whose purchaseState codes the real getPurchaseState maps, the JSON here
 * holds PurchaseState's own 1 or 2.
 */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String json;
    private final JSONObject data;

    Purchase(String json) throws JSONException {
        this.json = json;
        this.data = new JSONObject(json);
    }

    static Purchase create(String sku, String orderId, String token, int state) {
        try {
            JSONObject o = new JSONObject().put("orderId", orderId).put("skus", new JSONArray().put(sku))
                    .put("purchaseToken", token).put("purchaseState", state);
            return new Purchase(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray a = data.optJSONArray("skus");
        for (int i = 0; a != null && i < a.length(); i++) {
            skus.add(a.optString(i));
        }
        return skus;
    }

    public String getPurchaseToken() {
        return data.optString("purchaseToken");
    }

    public String getOrderId() {
        return data.optString("orderId");
    }

    public int getPurchaseState() {
        return data.optInt("purchaseState");
    }

    public String getOriginalJson() {
        return json;
    }

    public static class PurchasesResult {
        private final BillingResult result;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return result.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
