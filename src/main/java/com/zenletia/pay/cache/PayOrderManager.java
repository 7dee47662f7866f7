/*
 * Drives a purchase from start to delivery. PayTask inserts a cached PayOrder row and starts the
 * PayChannel flow, and OrderTracker follows a paid order until it is delivered locally, fails, or
 * is left for polling. trackOrder keeps at most one open tracker per order id. pollOrders revisits
 * paid but undelivered orders every 120 seconds, and checkUnfinishedOrders asks the channel for
 * open purchases and checks unknown ones with the server. init must run first, since it creates
 * the Handler and the tracker map that everything else uses.
 */
package com.zenletia.pay.cache;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.internal.sdk.pay.DeliveryState;
import com.zenletia.internal.sdk.pay.PassivePay;
import com.zenletia.internal.sdk.pay.PayChannel;
import com.zenletia.internal.sdk.pay.PayState;
import com.zenletia.internal.sdk.pay.PurchaseMode;
import com.zenletia.internal.sdk.pay.bean.PayOrder;
import com.zenletia.sdk.base.http.HttpCallback;
import com.zenletia.sdk.base.http.HttpClient;
import com.zenletia.sdk.base.http.HttpError;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.util.HttpResponseData;
import com.zenletia.sdk.base.util.Logger;
import com.zenletia.sdk.login.LoginManager2;
import com.zenletia.sdk.pay.ProductManager;
import com.zenletia.sdk.pay.bean.ProductInfo;

import java.util.List;

public class PayOrderManager {
    /**
     * Created on the first getInstance call, which does not call init.
     */
    public static PayOrderManager instance;
    public Logger logger;
    public Context context;
    public PayChannel payService;
    public PayListener listener;
    /**
     * Created in init with new Handler(), so it is bound to the Looper of the thread that calls
     * init; init therefore needs a thread with a Looper, and all delays and reposts below run
     * there.
     */
    public Handler mainHandler;
    /**
     * Holds at most one tracker per order id; a tracker's entry is removed when it closes with no
     * refresh pending.
     */
    public LongSparseArray<OrderTracker> orderTrackers;

    public static PayOrderManager getInstance() {
        if (instance == null) {
            synchronized (PayOrderManager.class) {
                if (instance == null)
                    instance = new PayOrderManager();
            }
        }
        return instance;
    }

    public PayOrderManager() {
        this.logger = new Logger("PayManager");
    }

    /**
     * Each notify method calls the per-call listener first and then the manager-wide one from
     * init, skipping either when it is null.
     */
    public abstract class BaseCallback {
        /**
         * Not final: OrderTracker sets it to null when it closes, and trackOrder may swap in
         * another listener.
         */
        public PayListener listener;

        public BaseCallback(PayListener listener) {
            this.listener = listener;
        }

        public void notifySuccess(String productId) {
            if (listener != null)
                listener.onSuccess(productId);
            if (PayOrderManager.this.listener != null)
                PayOrderManager.this.listener.onSuccess(productId);
        }

        public void notifyFailure(String productId, Throwable t, String msg) {
            if (listener != null)
                listener.onFailure(productId, t, msg);
            if (PayOrderManager.this.listener != null)
                PayOrderManager.this.listener.onFailure(productId, t, msg);
        }

        public void notifyCompleted(String productId) {
            if (listener != null)
                listener.onCompleted(productId);
            if (PayOrderManager.this.listener != null)
                PayOrderManager.this.listener.onCompleted(productId);
        }

        public void notifyStarted(String productId) {
            if (listener != null)
                listener.onStarted(productId);
            if (PayOrderManager.this.listener != null)
                PayOrderManager.this.listener.onStarted(productId);
        }
    }

    public interface PayListener {

        /**
         * 支付成功，资源发送完毕
         *
         * @param productId 产品ID
         */
        void onSuccess(String productId);

        /**
         * 支付失败
         *
         * @param productId 产品ID
         * @param t         异常
         * @param msg       异常信息
         */
        void onFailure(String productId, Throwable t, String msg);

        /**
         * 结束，没有奖励产品
         *
         * @param productId 产品ID
         */
        void onCompleted(String productId);

        /**
         * 支付已申请，已支付待确认
         *
         * @param productId 产品ID
         */
        void onStarted(String productId);
    }

    public void init(Context context, PayChannel payService, PayListener listener) {
        this.context = context;
        this.payService = payService;
        this.listener = listener;
        this.mainHandler = new Handler();
        this.orderTrackers = new LongSparseArray<>();
        // Starts the polling loop at once. If nobody is logged in, pollOrders returns before
        // scheduling itself, so this call never starts the loop.
        pollOrders();
    }

    public class PayTask extends BaseCallback {
        public String pid;
        public int pidType;
        public String productId;
        public String serviceProductId;
        public Activity activity;
        /**
         * Defaults to IN_BUY, and its code becomes the order's productType.
         */
        public PurchaseMode purchaseMode = PurchaseMode.IN_BUY;

        public PayTask(Activity activity, String productId, String pid, int pidType, PayListener listener) {
            super(listener);
            this.activity = activity;
            this.productId = productId;
            this.pid = pid;
            this.pidType = pidType;
            // Looks up the channel's product id by pay id; when no product matches,
            // serviceProductId stays null and startPay fails at once.
            ProductInfo product = ProductManager.getInstance().getProductByPayId(productId);
            this.serviceProductId = product == null ? null : product.getId();
        }

        private long createPayOrder() {
            PayOrder order = new PayOrder();
            order.pid = pid;
            order.pidType = pidType;
            order.productId = productId;
            order.serviceProductId = serviceProductId;
            order.productType = purchaseMode.getCode();
            order.payId = null;
            order.payOrderId = null;
            order.payToken = null;
            // Every state starts at NONE and every pay identifier at null; updatePayInfo fills
            // them from the channel's answers.
            order.payState = PayState.NONE.getCode();
            order.serviceOrderId = null;
            order.servicePayState = PayState.NONE.getCode();
            order.deliveryState = DeliveryState.NONE.getCode();
            order.apiRequestCount = 0;
            order.payPlatform = 0;

            // The row is inserted before payService.startPay is called, and its id is the one the
            // channel receives.
            long orderId = PayOrderCache.getInstance().insertOrder(order);
            com.zenletia.internal.sdk.pay.PayManager.dispatchPayOrder(orderId);
            return orderId;
        }

        public void startPay() {
            // No row is created in this case, and the message names the pay id that could not be
            // resolved.
            if (TextUtils.isEmpty(serviceProductId)) {
                notifyFailure(productId, null, "Can't found productId:" + productId);
                return;
            }

            final long orderId = createPayOrder();
            payService.startPay(activity, orderId, purchaseMode, serviceProductId, new PayChannel.PayCallback() {
                @Override
                public void onComplete() {
                    notifyCompleted(productId);
                }

                @Override
                public void onPassivePay(PassivePay info) {
                    // PENDING saves the pay info and reports started. PAYED or FINISHED saves it
                    // and hands the order to an OrderTracker with this task's listener, which
                    // reports the outcome from then on. Any other state only reports failure and
                    // leaves the row as created.
                    switch (info.getPayState()) {
                        case PENDING:
                            PayOrderCache.getInstance().updatePayInfo(orderId, info);
                            notifyStarted(productId);
                            break;

                        case PAYED:
                        case FINISHED:
                            PayOrderCache.getInstance().updatePayInfo(orderId, info);
                            trackOrder(orderId, listener);
                            break;

                        default:
                            notifyFailure(productId, null, "Invalid success pay state:" + info.getPayState());
                            break;
                    }
                }

                @Override
                public void onError(Throwable t, String message) {
                    notifyFailure(productId, t, message);
                }
            });
        }
    }

    /**
     * Follows one order id. closed is final for this instance, busy marks a processOrder in
     * progress, and refreshPending asks for a new tracker once this one closes.
     */
    public class OrderTracker extends BaseCallback {
        public long orderId;
        public boolean closed;
        public boolean busy = false;
        public boolean refreshPending;

        public OrderTracker(long orderId, PayListener listener) {
            super(listener);
            this.refreshPending = false;
            this.orderId = orderId;
            this.closed = false;
        }

        /**
         * Asks the channel about the order's payId. onComplete means the order is not settled yet,
         * so a new trackOrder is scheduled in 10 seconds and started is reported, which closes
         * this tracker.
         */
        private void queryService(final PayOrder order) {
            if (closed)
                return;

            payService.queryOrder(order.payId, null, new PayChannel.PayCallback() {
                @Override
                public void onComplete() {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            trackOrder(order.id, listener);
                        }
                    }, 10 * 1000L);
                    notifyStarted(order.productId);
                }

                // A settled answer saves the pay info, tries local delivery while the tracker is
                // still open so that success can be reported, and then closes the tracker.
                @Override
                public void onPassivePay(PassivePay info) {
                    PayOrderCache.getInstance().updatePayInfo(order.id, info);
                    com.zenletia.internal.sdk.pay.PayManager.dispatchPayOrder(order.id);
                    checkLocalOrder();
                    closeTracker();
                }

                @Override
                public void onError(Throwable t, String message) {
                    // Marks the order FAILED. pollOrders only picks PAYED or FINISHED rows, so it
                    // no longer revisits this one.
                    PayOrderCache.getInstance().updatePayState(order.id, PayState.FAILED.getCode());
                    notifyFailure(order.productId, t, message);
                    com.zenletia.internal.sdk.pay.PayManager.dispatchPayOrder(order.id);
                }
            });
        }

        public void processOrder() {
            if (closed)
                return;

            // A call that arrives while one is running becomes a single rerun: refreshPending
            // makes closeTracker post a new trackOrder instead of removing the entry.
            if (busy) {
                refreshPending = true; // 当前处理结束后再重新处理
                return;
            } else {
                busy = true;
            }

            // A missing row, an unknown pay state code or an unknown delivery state code each ends
            // in notifyFailure, which closes this tracker.
            PayOrder order = PayOrderCache.getInstance().getOrder(this.orderId);
            if (order == null) {
                notifyFailure(null, null, "Can't find pay order: " + orderId);
                return;
            }
            PayState state = PayState.parse(order.payState);
            if (state == null) {
                notifyFailure(order.productId, null, "Invalid pay state code: " + order.payState);
                return;
            }
            DeliveryState delivery = DeliveryState.parse(order.deliveryState);
            if (delivery == null) {
                notifyFailure(order.productId, null, "Invalid pay state code: " + order.deliveryState);
                return;
            }

            // PAYED tries local delivery and then asks the channel. FINISHED tries local delivery
            // and then closes. PENDING, FAILED and any other state close without notifying anyone.
            switch (state) {
                case PENDING:
                case FAILED:
                    closeTracker(); // 等待下次轮询自动启动，以免App多次等待。
                    return;

                case PAYED:
                    checkLocalOrder();
                    queryService(order);
                    break;

                case FINISHED:
                    checkLocalOrder();
                    closeTracker();
                    break;

                default:
                    closeTracker();
                    return;
            }
            // Reached only for PAYED and FINISHED.
            com.zenletia.internal.sdk.pay.PayManager.dispatchPayOrder(order.id);
        }

        /**
         * Delivers only when the row's delivery state is NONE and the row belongs to the current
         * user and platform. A row already marked SERVICE or LOCAL is skipped without any
         * notification.
         */
        private void checkLocalOrder() {
            if (closed)
                return;

            PayOrder order = PayOrderCache.getInstance().getOrder(this.orderId);
            if (order == null)
                return;

            DeliveryState delivery = DeliveryState.parse(order.deliveryState);
            if (delivery != DeliveryState.NONE)
                return;

            String pid = com.zenletia.internal.sdk.pay.PayManager.getCurrentUserId();
            int pidType = com.zenletia.internal.sdk.pay.PayManager.getCurrentPlatform();

            // A row made under another pid or platform type is reported as failed, which closes
            // the tracker and leaves the row undelivered.
            if (!TextUtils.equals(order.pid, pid) || (pidType != order.pidType)) {
                notifyFailure(order.productId, null, "Login info changed.");
                return;
            }
            // 确认本地发货成功
            PayOrderCache.getInstance().updateDeliveryState(order.id, DeliveryState.LOCAL.getCode());
            order.payState = DeliveryState.LOCAL.getCode();
            // Unlike the other notify overrides, success leaves the tracker open, because
            // processOrder and queryService continue after this call.
            notifySuccess(order.productId);
        }

        @Override
        public void notifySuccess(String productId) {
            // Every override drops the notification once the tracker is closed, so a channel
            // answer that arrives afterwards reaches no listener.
            if (closed)
                return;
            super.notifySuccess(productId);
        }

        @Override
        public void notifyFailure(String productId, Throwable t, String msg) {
            if (closed)
                return;

            super.notifyFailure(productId, t, msg);
            // Closing after notifying means the listeners still held by this tracker get the
            // failure before they are released.
            closeTracker();
        }

        @Override
        public void notifyCompleted(String productId) {
            if (closed)
                return;

            super.notifyCompleted(productId);
            closeTracker();
        }

        @Override
        public void notifyStarted(String productId) {
            if (closed)
                return;

            super.notifyStarted(productId);
            closeTracker();
        }

        /**
         * Closing a second time does nothing. Otherwise it passes the listener on to a pending
         * rerun, or removes the map entry when no rerun is pending.
         */
        private void closeTracker() {
            if (closed)
                return;

            closed = true;
            // busy is cleared only here, so a processOrder that stopped early through
            // notifyFailure still has it reset by that close.
            busy = false;
            final PayListener listener = this.listener;
            this.listener = null;

            if (refreshPending) {
                // Posted at the front of the queue so the rerun comes before other queued work.
                // The map entry stays, and trackOrder replaces the closed tracker with a new one.
                mainHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        trackOrder(orderId, listener);
                    }
                });
            } else {
                orderTrackers.remove(orderId);
            }
        }
    }


    public void trackOrder(long orderId, PayListener listener) {
        // A missing or closed tracker is replaced by a new one with this listener. An open tracker
        // keeps its state and takes the listener only when it is non-null and different, so
        // trackOrder(id, null) never drops a listener already set.
        OrderTracker tracker = orderTrackers.get(orderId);
        if (tracker == null || tracker.closed)
            orderTrackers.put(orderId, tracker = new OrderTracker(orderId, listener));
        else {
            if (listener != tracker.listener && listener != null)
                tracker.listener = listener;
        }
        // An open tracker that is busy only records a refresh here.
        tracker.processOrder();
    }

    public void pay(Activity activity, String productId, String pid, int pidType, PayListener listener) {
        new PayTask(activity, productId, pid, pidType, listener).startPay();
    }

    // 恢复已支付的订单：本地没有记录时向服务器核对订单，否则继续跟踪发货。
    public void resumePayOrders(List<PassivePay> orders) {
        // Does nothing unless PayManager is started and a user is logged in. Only PAYED entries
        // are handled; PENDING and FINISHED ones are skipped.
        if (!com.zenletia.internal.sdk.pay.PayManager.isStarted())
            return;

        if (!LoginManager2.getInstance().isLoggedIn())
            return;

        for (PassivePay info : orders) {
            logger.debug("delayPay: " + info);
            if (info.getPayState() != PayState.PAYED)
                continue;
            // 更新本地订单的支付信息
            PayOrderCache.getInstance().updatePayToken(info.getPayToken(), info.getPayOrderId(), info.getPayState().getCode());
            // Finds the local row by the current user and platform plus the channel's token and
            // order id. A miss asks the server through checkOrder; a hit resumes tracking without
            // a listener.
            Object [] row = PayOrderCache.getInstance().findOrderRow(
                    com.zenletia.internal.sdk.pay.PayManager.getCurrentUserId(),
                    com.zenletia.internal.sdk.pay.PayManager.getCurrentPlatform(),
                    info.getPayToken(), info.getPayOrderId());
            if (row == null) {
                checkOrder(com.zenletia.internal.sdk.pay.PayManager.getCurrentUserId(),
                        com.zenletia.internal.sdk.pay.PayManager.getCurrentPlatform(), info);
            } else { // 本地已有订单，继续跟踪发货
                long orderId = (long) row[0];
                PayOrderManager.getInstance().trackOrder(orderId, null);
            }
        }
    }

    // 轮询已支付但尚未发货的订单
    public void pollOrders() {
        // When nobody is logged in, this returns before scheduling the next call, so the loop
        // stops until pollOrders is called again.
        if (!LoginManager2.getInstance().isLoggedIn())
            return;

        // Picks the current user's rows on the current platform whose pay state is PAYED or
        // FINISHED and whose delivery state is NONE.
        long [] orderIds = PayOrderCache.getInstance().findIdsForDelivery(
                com.zenletia.internal.sdk.pay.PayManager.getCurrentUserId(),
                com.zenletia.internal.sdk.pay.PayManager.getCurrentPlatform(),
                new Object [] {
                        PayState.PAYED.getCode(),
                        PayState.FINISHED.getCode(),
                },
                new Object [] {
                        DeliveryState.NONE.getCode(),
                }
        );
        if (orderIds != null) {
            for (long orderId : orderIds)
                trackOrder(orderId, null);
        }

        // Schedules itself 120 seconds later on mainHandler, so one call made while logged in
        // keeps polling as long as the login lasts.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pollOrders();
            }
        }, 120 * 1000L);
    }

    // 查询支付平台上未完成的订单，仍有待处理的订单时 10 秒后再次查询。
    public void checkUnfinishedOrders() {
        // Both conditions must hold, or the channel is not queried at all.
        if (!com.zenletia.internal.sdk.pay.PayManager.isStarted())
            return;
        if (!LoginManager2.getInstance().isLoggedIn())
            return;

        // The break means one report schedules at most one recheck, however many PENDING or PAYED
        // orders it holds; the whole list then goes to resumePayOrders.
        payService.attach(new PayChannel.PassivePayListener() {
            @Override
            public void onPassivePays(List<PassivePay> orders) {
                // A null or empty report neither schedules a recheck nor resumes anything.
                if (orders == null || orders.size() <= 0)
                    return;

                for (PassivePay payOrder : orders) {
                    if (payOrder.getPayState() == PayState.PENDING ||
                            payOrder.getPayState() == PayState.PAYED) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkUnfinishedOrders();
                            }
                        }, 10 * 1000L);
                        break;
                    }
                }

                resumePayOrders(orders);
            }
        });
    }

    /**
     * Asks the server about a paid order that has no local row. If the reply passes every check,
     * it inserts a row and starts tracking that row.
     */
    private void checkOrder(final String pid, final int pidType, final PassivePay info) {
        HttpClient.getInstance().newRequest()
                .url(SdkConstants.TIT_API_URL)
                .post()
                .addParam("func", "CheckOrder")
                .addParam("pid", com.zenletia.internal.sdk.pay.PayManager.getCurrentUserId())
                .addParam("plat_type", com.zenletia.internal.sdk.pay.PayManager.getCurrentPlatform())
                .addParam("order_id", "")
                .addParam("orderId", info.getPayOrderId())
                .addParam("product_id", info.getProductId())
                .addParam("pay_plat", payService.getVersion())
                .callback(new HttpCallback() {
                    // A failed request is dropped without any retry here; the order is checked
                    // again only when the channel reports it again.
                    @Override
                    public void onFailure(HttpRequest request, HttpError error) {
                    }

                    @Override
                    public void onSuccess(HttpRequest request, HttpResponse response) {
                        if (!com.zenletia.internal.sdk.pay.PayManager.isStarted())
                            return; // SDK closed

                        // Looks for the row again after the reply, since another check of the same
                        // order may have inserted it in the meantime.
                        Object[] row = PayOrderCache.getInstance().findOrderRow(pid, pidType,
                                info.getPayToken(), info.getPayOrderId());
                        if (row != null)
                            return; // order checked. (To prevent duplicate request)

                        HttpResponseData data = response.data;

                        // When parseFromServiceCode gives null for the purchase state, the check
                        // ends and no row is inserted.
                        int purchaseState = data.get("purchaseState").asInt(404);
                        int consumptionState = data.get("consumptionState").asInt(404);
                        PayState payState = PayState.parseFromServiceCode(purchaseState);
                        if (payState == null)
                            return;

                        // consumptionState 1 makes the pay state FINISHED whatever purchaseState
                        // said.
                        if (consumptionState == 1) {
                            payState = PayState.FINISHED;
                        }

                        int isGoods = data.get("is_goods").asInt(0);
                        // For is_goods 1 the order is kept only when the server state or the
                        // channel state is FINISHED; otherwise nothing is inserted.
                        if (isGoods == 1) {
                            if ((payState != PayState.FINISHED)
                                    && (info.getPayState() != PayState.FINISHED)) {
                                return; // not consumed
                            }
                        }

                        int payPlatform = data.get("pay_plat").asInt(0);
                        // A reply for a pay platform other than this channel's version is ignored.
                        if (payPlatform != payService.getVersion()) {
                            return;
                        }

                        // 创建订单
                        PayOrder order = new PayOrder();
                        order.pid = pid;
                        order.pidType = pidType;

                        // Each required value is checked as it is read. An empty product_id, an
                        // unknown goods id, an empty pay id or an empty order_id ends the check
                        // before anything is inserted.
                        String serviceProductId = order.serviceProductId = data.get("product_id").asString();
                        order.payPlatform = payPlatform;
                        if (TextUtils.isEmpty(serviceProductId))
                            return;

                        ProductInfo product = ProductManager.getInstance().getProductByGoodsId(order.serviceProductId);
                        if (product == null)
                            return;

                        String productId = order.productId = product.getPayId();
                        if (TextUtils.isEmpty(productId))
                            return;

                        order.productType = data.get("pay_type").asInt(0);
                        order.payId = info.getPayId();
                        order.payOrderId = info.getPayOrderId();
                        order.payToken = info.getPayToken();
                        // The local pay state comes from the channel, while the service pay state
                        // comes from the server's reply.
                        order.payState = info.getPayState().getCode();
                        String serviceOrderId = order.serviceOrderId = data.get("order_id").asString();
                        if (TextUtils.isEmpty(serviceOrderId))
                            return;
                        order.servicePayState = payState.getCode();
                        // With is_goods 1 the row gets SERVICE, so polling and checkLocalOrder
                        // skip it; otherwise it gets NONE and waits for local delivery.
                        order.deliveryState = (isGoods == 1 ?
                                DeliveryState.SERVICE : DeliveryState.NONE).getCode();
                        order.apiRequestCount = 0;
                        long orderId = PayOrderCache.getInstance().insertOrder(order);
                        // Tracking starts only if the same user and platform are still current;
                        // otherwise the row waits for that user's next polling.
                        if (TextUtils.equals(pid, com.zenletia.internal.sdk.pay.PayManager.getCurrentUserId())
                                && (pidType == com.zenletia.internal.sdk.pay.PayManager.getCurrentPlatform())) {
                            PayOrderManager.getInstance().trackOrder(orderId, null);
                        }
                    }
                }).execute();
    }
}
