// Stands in for Google Play Billing's client. Connects at once, lists a SkuDetails for each SKU
// asked for, and answers every purchase flow unpaid (USER_CANCELED) unless a test's own call to
// setNextFlow sets the next flow paid or pending. Purchases are kept, like on the store account,
// until consumed. Async answers are posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Unlike the real client, it reaches no store and shows no dialog, and it ignores its Context and
 * Activity arguments.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final List<Purchase> purchases = new ArrayList<>();
    private static int orderCount;
    private static int[] nextFlow;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the next flow answers with this code; OK makes a purchase in this state. */
    public static synchronized void setNextFlow(int responseCode, int purchaseState) {
        nextFlow = new int[] {responseCode, purchaseState};
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    /**
     * The SKU type is ignored, so every unconsumed purchase is listed whatever type is asked for.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(purchases));
        }
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        boolean found = false;
        synchronized (BillingClient.class) {
            for (Purchase p : purchases) {
                if (p.getPurchaseToken().equals(params.purchaseToken)) {
                    found = purchases.remove(p);
                    break;
                }
            }
        }
        final BillingResult result = found ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    /**
     * Any SKU string gets details, with no price; the real client lists only SKUs the app has on
     * the store.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener skuListener) {
        final List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            list.add(new SkuDetails(sku, params.type));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                skuListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list);
            }
        });
    }

    /**
     * Neither readiness nor ownership is checked, so an unconsumed in-app SKU can be bought again,
     * where the real client answers ITEM_ALREADY_OWNED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
        List<Purchase> bought = null;
        synchronized (BillingClient.class) {
            int[] flow = nextFlow;
            nextFlow = null;
            if (flow != null && flow[0] == BillingResponseCode.OK) {
                Purchase p = Purchase.create(params.skuDetails.getSku(), "order-" + (++orderCount),
                        UUID.randomUUID().toString(), flow[1]);
                purchases.add(p);
                bought = new ArrayList<>();
                bought.add(p);
                result = new BillingResult(BillingResponseCode.OK, "");
            } else if (flow != null) {
                result = new BillingResult(flow[0], "Billing error " + flow[0]);
            }
        }
        final BillingResult answer = result;
        final List<Purchase> answerList = bought;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(answer, answerList);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A no-op; the real build() throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
