/*
 * Adapts the Play Billing library to the PayChannel interface. It keeps one BillingClient,
 * connects it on demand, and turns billing purchases into PurchaseInfo results. Calls that need a
 * ready client either run at once or park a BillingClientStateListener in pendingSetupTasks, which
 * onBillingSetupFinished drains once connect() finishes. A purchase goes from startPay to
 * querySku, SkuQueryListener, runOrQueue, launchClient and startBillingFlow, and its result comes
 * back through onPurchasesUpdated to a one-shot purchaseListener. Only one launched flow is open
 * at a time, because purchaseInProgress holds further launches in pendingTasks until the current
 * flow reports back.
 */
package com.zenletia.googlepay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenletia.internal.sdk.pay.PassivePay;
import com.zenletia.internal.sdk.pay.PayChannel;
import com.zenletia.internal.sdk.pay.PayState;
import com.zenletia.internal.sdk.pay.PurchaseMode;
import com.zenletia.sdk.base.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GooglePayClient implements BillingClientStateListener, PurchasesUpdatedListener, PayChannel {
    /**
     * Built once by init; startPay treats null as a destroyed client and fails at once.
     */
    public BillingClient billingClient;
    public Logger logger = new Logger("GooglePayClient");
    /**
     * Guards init so the client is built and connected only on the first call.
     */
    public boolean initialized = false;
    /**
     * Incremented on every init call, including the first.
     */
    public int refCount = 0;
    /**
     * True from startConnection until onBillingSetupFinished; connect() skips a second
     * startConnection while it is set, so many callers share one connection attempt.
     */
    public boolean connecting;
    /**
     * Setup callbacks waiting for the connection, created lazily and drained in FIFO order, each
     * receiving the same BillingResult.
     */
    public LinkedList<BillingClientStateListener> pendingSetupTasks;
    /**
     * Set through setForegroundAction and run by onBillingServiceDisconnected before it
     * reconnects.
     */
    public Runnable disconnectListener;
    /**
     * Receives purchase updates in onPurchasesUpdated whenever purchaseListener is null.
     */
    public PassivePayListener paymentListener;
    /**
     * One-shot receiver for the flow opened by startBillingFlow; onPurchasesUpdated hands it the
     * result and then clears it.
     */
    public PurchasesUpdatedListener purchaseListener;
    /**
     * Launch actions held back by runOrQueue while a flow is open, run in order once
     * onPurchasesUpdated clears purchaseInProgress.
     */
    public LinkedList<Runnable> pendingTasks;
    /**
     * Set only when launchBillingFlow returns OK and cleared in onPurchasesUpdated, so at most one
     * launched flow is open.
     */
    public boolean purchaseInProgress;

    /**
     * Builds a PurchaseInfo from the token, the order id and the first sku. A purchase with no
     * skus gets an empty product id, and unionOrderId stays null because only the consume path
     * sets it.
     */
    private PassivePay toPaymentResult(Purchase purchase, PayState state) {
        ArrayList<String> skus = purchase.getSkus();
        String productId = skus.size() > 0 ? skus.get(0) : "";
        return new PurchaseInfo(state, purchase.getPurchaseToken(), productId, purchase.getOrderId(), null);
    }

    /**
     * Gives the sku type string for querySku: SUBS maps to "subs", and every other mode maps to
     * "inapp" through the default branch.
     */
    private String skuTypeName(PurchaseMode purchaseMode) {
        switch (purchaseMode) {
            default:
                return "inapp";
            case SUBS:
                return "subs";
        }
    }

    /**
     * Reports purchases the store still holds, waiting for a connection first if needed. If setup
     * fails the listener gets null, the same value it gets when nothing is pending.
     */
    @Override
    public void attach(final PayChannel.PassivePayListener listener) {
        if (billingClient != null && billingClient.isReady()) {
            queryUnfinishedPays(listener);
        } else {
            connect();
            // Queued after connect() so the query runs when onBillingSetupFinished drains the
            // queue; a failed setup still calls the listener so it is not left waiting.
            addPendingSetupTask(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    if (result.getResponseCode() == BillingResponseCode.OK) {
                        queryUnfinishedPays(listener);
                    } else {
                        listener.onPassivePays(null);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * The given listener becomes paymentListener, which onPurchasesUpdated uses whenever no
     * launched flow is waiting for the result.
     */
    @Override
    public void detach(PayChannel.PassivePayListener listener) {
        paymentListener = listener;
    }

    /**
     * Builds the client on the application context, so no Activity is held. It registers this
     * object for both purchase and connection callbacks and starts connecting; later calls only
     * increment refCount.
     */
    @Override
    public void init(Context context) {
        if (!initialized) {
            billingClient = BillingClient.newBuilder(context.getApplicationContext())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            connect();
            initialized = true;
        }
        ++refCount;
    }

    // 查看未完成的订单
    private void queryUnfinishedPays(PayChannel.PassivePayListener listener) {
        // Reads only "inapp" purchases with the synchronous queryPurchases call, so subscriptions
        // are never reported here.
        logger.info("findUnfinishedPays...");

        Purchase.PurchasesResult purchases = billingClient.queryPurchases("inapp");
        // Stays null unless the query succeeds and returns at least one purchase, so the listener
        // must treat null as "nothing pending"; a non-OK response also yields null.
        List<PassivePay> result = null;
        if (purchases.getResponseCode() == BillingResponseCode.OK) {
            List<Purchase> purchaseList = purchases.getPurchasesList();
            if (purchaseList != null && purchaseList.size() > 0) {
                for (Purchase purchase : purchaseList) {
                    if (result == null) {
                        result = new ArrayList<>();
                    }
                    // PURCHASED maps to PAYED, PENDING maps to PENDING, and any other state is
                    // reported as FAILED. Example: one purchased and one pending purchase yield
                    // [PAYED, PENDING].
                    PayState state = PayState.FAILED;
                    switch (purchase.getPurchaseState()) {
                        case Purchase.PurchaseState.PURCHASED:
                            logger.info("unfinishedPay: " + purchase.getOriginalJson());
                            state = PayState.PAYED;
                            break;
                        case Purchase.PurchaseState.PENDING:
                            state = PayState.PENDING;
                            break;
                    }
                    result.add(toPaymentResult(purchase, state));
                }
            }
        }
        // 通知支付结果
        listener.onPassivePays(result);
    }

    /**
     * Stores the runnable that onBillingServiceDisconnected runs each time the service drops.
     */
    @Override
    public void setForegroundAction(Runnable disconnected) {
        disconnectListener = disconnected;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Fails at once with "Client destroyed" when there is no client. Otherwise it looks up the sku
     * now, or after the connection comes up.
     */
    @Override
    public void startPay(final Activity activity, long orderId, final PurchaseMode purchaseMode, final String sku, final PayChannel.PayCallback callback) {
        if (billingClient == null) {
            if (callback != null) {
                callback.onError(null, "Client destroyed");
            }
            return;
        }
        if (billingClient.isReady()) {
            querySku(activity, purchaseMode, sku, callback);
        } else {
            connect();
            // Uses the same deferral as attach: the sku query waits in pendingSetupTasks, and a
            // failed setup sends the library's debug message to the callback.
            addPendingSetupTask(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        querySku(activity, purchaseMode, sku, callback);
                    } else {
                        if (callback != null) {
                            callback.onError(null, billingResult.getDebugMessage());
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Consumes the given purchase token through sendFinishPay, connecting first if the client is
     * not ready; nothing is read back from the store.
     */
    @Override
    public void queryOrder(final String token, final String orderId, final PayChannel.PayCallback callback) {
        if (billingClient != null && billingClient.isReady()) {
            sendFinishPay(token, orderId, callback);
        } else {
            connect();
            addPendingSetupTask(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    if (result.getResponseCode() == BillingResponseCode.OK) {
                        sendFinishPay(token, orderId, callback);
                    } else {
                        if (callback != null) {
                            callback.onError(null, result.getDebugMessage());
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    // 消耗已完成的订单
    private void sendFinishPay(String token, String orderId, PayChannel.PayCallback callback) {
        // On success the callback gets a FINISHED PurchaseInfo whose only set field is the
        // caller's orderId, stored as unionOrderId.
        logger.info("finishedPay... " + token);
        ConsumeParams request = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        billingClient.consumeAsync(request, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String token) {
                if (result.getResponseCode() == BillingResponseCode.OK) {
                    logger.info("finishedPay: ok");
                    PassivePay purchaseInfo = new PurchaseInfo(PayState.FINISHED, null, null, null, orderId);
                    if (callback != null) {
                        callback.onPassivePay(purchaseInfo);
                    }
                } else {
                    // SERVICE_UNAVAILABLE ends with onComplete instead of onError, so the caller
                    // sees no error even though the token was not consumed.
                    if (result.getResponseCode() == BillingResponseCode.SERVICE_UNAVAILABLE) {
                        logger.info("finishedPay: SERVICE_UNAVAILABLE");
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        logger.error("finishedPay: failed: " + result.getDebugMessage());
                        if (callback != null) {
                            callback.onError(null, result.getDebugMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears connecting before draining, so a queued task that calls connect() can start a new
     * attempt. Each task is removed before it runs, so a task added during the drain also runs in
     * this loop with the same result.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {  // 连接回调
        logger.info("onBillingSetupFinished: " + billingResult);
        connecting = false;
        if (pendingSetupTasks != null) {
            while (pendingSetupTasks.size() > 0) {
                BillingClientStateListener listener = pendingSetupTasks.removeFirst();
                listener.onBillingSetupFinished(billingResult);
            }
        }
    }

    /**
     * Runs the foreground action, then calls startConnection directly, bypassing connect()'s
     * check. Setup tasks queued in the meantime wait for this attempt's result.
     */
    @Override
    public void onBillingServiceDisconnected() {  // 断开连接回调
        logger.info("onBillingServiceDisconnected");
        if (billingClient != null) {
            if (disconnectListener != null) {
                disconnectListener.run();
            }
            connecting = true;
            billingClient.startConnection(this);
        }
    }

    /**
     * Routes each update either to the one-shot purchaseListener of the open flow or, when none is
     * set, to paymentListener as a list of PassivePay.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {  // 购买回调
        if (purchaseListener == null) {
            // Null or empty lists are dropped, and so are updates that arrive when no
            // paymentListener is set.
            if (list != null && list.size() > 0 && paymentListener != null) {
                ArrayList<PassivePay> result = new ArrayList<>(list.size());
                for (Purchase purchase : list) {
                    PayState state = PayState.FAILED;
                    // With a non-OK response every purchase is reported as FAILED. Otherwise
                    // PURCHASED becomes PAYED, PENDING becomes PENDING, and anything else becomes
                    // FAILED.
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        switch (purchase.getPurchaseState()) {
                            case Purchase.PurchaseState.PURCHASED:
                                state = PayState.PAYED;
                                break;
                            case Purchase.PurchaseState.PENDING:
                                state = PayState.PENDING;
                                break;
                        }
                    }
                    result.add(toPaymentResult(purchase, state));
                }
                paymentListener.onPassivePays(result);
            }
        } else {
            purchaseListener.onPurchasesUpdated(billingResult, list);
            // Cleared after the call so a later update with no open flow goes to paymentListener.
            purchaseListener = null;
        }
        // Cleared in both branches, then queued launches run in order. The loop stops as soon as
        // one task opens a new flow and sets purchaseInProgress again. Example: with three queued
        // launches where the first opens a flow, only the first runs now and the other two wait
        // for the next update.
        purchaseInProgress = false;
        if (pendingTasks != null && pendingTasks.size() > 0) {
            while (pendingTasks.size() > 0 && !purchaseInProgress) {
                Runnable task = pendingTasks.removeFirst();
                task.run();
            }
        }
    }

    /**
     * Always reports version 0.
     */
    @Override
    public int getVersion() {
        return 0;
    }

    /**
     * Runs the action now unless a flow is open; in that case the action is appended to
     * pendingTasks and run later by onPurchasesUpdated.
     */
    private void runOrQueue(Runnable action) {
        if (purchaseInProgress) {
            if (pendingTasks == null) {
                pendingTasks = new LinkedList<>();
            }
            pendingTasks.addLast(action);
        } else {
            action.run();
        }
    }

    /**
     * Handles the sku lookup started by querySku and, on success, launches the purchase for the
     * first returned SkuDetails only.
     */
    private class SkuQueryListener implements SkuDetailsResponseListener {
        private final Activity activity;
        private final PayCallback callback;

        public SkuQueryListener(Activity activity, PayChannel.PayCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult result, final List<SkuDetails> skuDetails) {
            if (result.getResponseCode() == BillingResponseCode.OK) {
                logger.info("querySku: count=" + (skuDetails == null ? 0 : skuDetails.size()));
                if (skuDetails != null && skuDetails.size() > 0) {
                    logger.info("querySku: " + skuDetails.get(0));

                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            launchClient(activity, skuDetails.get(0), callback);
                        }
                    };
                    // Goes through runOrQueue so a second purchase does not open while another
                    // flow is still waiting for its result.
                    runOrQueue(run);
                } else {
                    // An OK response with no details ends with "Not sku details".
                    if (callback != null) {
                        callback.onError(null, "Not sku details");
                    }
                }
            } else {
                logger.error("querySku: failed: " + result.getDebugMessage());
                if (callback != null) {
                    callback.onError(null, result.getDebugMessage());
                }
            }
        }
    }

    // 发起购买
    private void launchClient(final Activity activity, final SkuDetails skuDetails, final PayChannel.PayCallback callback) {
        // This can run later from pendingTasks, so readiness is checked again here rather than
        // relying on the check in querySku.
        logger.info("launchClient... ");

        if (billingClient == null || !billingClient.isReady()) {  // 客户端未准备完成
            String errmsg = "Billing client not ready";
            logger.error("launchClient: failed: client not ready");
            if (callback != null) {
                callback.onError(null, errmsg);
            }
            return;
        }

        // Built per launch so the result is matched against this sku. It reports only the first
        // purchase that contains the sku and is PURCHASED or PENDING.
        PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null && purchases.size() > 0) {
                    boolean got = false;
                    for (Purchase p : purchases) {
                        boolean foundSKU = false;
                        ArrayList<String> skus = p.getSkus();
                        for (String sku : skus) {
                            if (TextUtils.equals(sku, skuDetails.getSku())) {
                                foundSKU = true;
                                break;
                            }
                        }
                        if (foundSKU) {
                            PayState state;
                            switch (p.getPurchaseState()) {
                                case Purchase.PurchaseState.PURCHASED:
                                    state = PayState.PAYED;
                                    break;
                                case Purchase.PurchaseState.PENDING:
                                    state = PayState.PENDING;
                                    break;
                                default:
                                    // This continue applies to the loop over purchases, so a
                                    // matching purchase in any other state is skipped and the
                                    // search goes on.
                                    continue;
                            }
                            PassivePay result = toPaymentResult(p, state);
                            if (callback != null) {
                                callback.onPassivePay(result);
                            }
                            got = true;
                            break;
                        }
                    }
                    // An OK result with no usable matching purchase is reported as "Not purchase".
                    if (!got) {
                        logger.error("launchClient: not purchase", null);
                        if (callback != null) {
                            callback.onError(null, "Not purchase");
                        }
                    }
                } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                    // A user cancellation ends with onComplete, not onError.
                    logger.error("launchClient: canceled", null);
                    if (callback != null) {
                        callback.onComplete();
                    }
                } else {
                    logger.error("launchClient: " + billingResult.getDebugMessage());
                    if (callback != null) {
                        callback.onError(null, billingResult.getDebugMessage());
                    }
                }
            }
        };

        BillingResult launchResult = startBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build(), purchaseListener);
        // A failed launch reports its debug message here. purchaseInProgress stays false in that
        // case, so queued launches are not held back.
        if (launchResult.getResponseCode() != BillingResponseCode.OK) {
            logger.error("launchClient: " + launchResult.getDebugMessage());
            if (callback != null) {
                callback.onError(null, launchResult.getDebugMessage());
            }
        }
    }

    /**
     * Stores the listener before launchBillingFlow so it is in place when onPurchasesUpdated
     * fires; purchaseInProgress is set only for an OK launch.
     */
    private BillingResult startBillingFlow(Activity activity, BillingFlowParams params, PurchasesUpdatedListener purchaseListener) {
        this.purchaseListener = purchaseListener;
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            purchaseInProgress = true;
        }
        return result;
    }

    // 查询SKU
    private void querySku(final Activity activity, PurchaseMode purchaseMode, final String skuId, final PayChannel.PayCallback callback) {
        // Asks for details of exactly one sku, of the type chosen by skuTypeName; the answer goes
        // to a SkuQueryListener bound to this activity and callback.
        logger.info("findSku... |" + purchaseMode + "|" + skuId);

        // Checked again because querySku also runs from a setup callback, after the connection
        // state may have changed.
        if (billingClient == null || !billingClient.isReady()) {
            String errmsg = "Billing client not ready";
            logger.error("querySku: failed: client not ready");
            if (callback != null) {
                callback.onError(null, errmsg);
            }
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(skuId))
                .setType(skuTypeName(purchaseMode))
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuQueryListener(activity, callback));
    }

    /**
     * Does nothing when there is no client and starts at most one connection attempt at a time;
     * callers queue their work with addPendingSetupTask after calling this.
     */
    private void connect() {
        if (billingClient != null) {
            if (connecting) {
                return;
            }
            connecting = true;
            billingClient.startConnection(this);
            logger.info("connecting...");
        }
    }

    /**
     * Creates the queue lazily and appends to it, so tasks run in the order they were added.
     */
    private void addPendingSetupTask(BillingClientStateListener setupListener) {
        if (pendingSetupTasks == null) {
            pendingSetupTasks = new LinkedList<>();
        }
        pendingSetupTasks.addLast(setupListener);
    }
}
