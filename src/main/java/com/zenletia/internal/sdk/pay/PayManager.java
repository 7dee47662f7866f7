/*
 * Concrete PayApi that ties the pay channel, login state, cached orders and app listeners
 * together. PaySdkLib.init calls initialize, which marks the app as background and registers
 * ForegroundTracker; PaySdkLib.start calls startPayChannel, which builds the channel through the
 * single registered factory, wires its events into PayOrderManager and fans PayOrderManager's
 * results out to every PurchaseListener. Order ids needing delivery go through dispatchPayOrder:
 * straight to OrderService while an activity is in the foreground, otherwise into a queue sent
 * later. Purchases run through a LoginPayHelper kept per activity.
 */
package com.zenletia.internal.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenletia.internal.sdk.base.FeatureRegistry;
import com.zenletia.internal.sdk.pay.bean.PayOrder;
import com.zenletia.lifecycle.ActivityRegistry;
import com.zenletia.lifecycle.ComponentStore;
import com.zenletia.pay.cache.LoginPayHelper;
import com.zenletia.pay.cache.PayOrderCache;
import com.zenletia.pay.cache.PayOrderManager;
import com.zenletia.sdk.base.AppState;
import com.zenletia.sdk.base.util.Logger;
import com.zenletia.sdk.login.LoginCallback;
import com.zenletia.sdk.login.LoginCallbackAdapter;
import com.zenletia.sdk.login.LoginManager2;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;
import com.zenletia.sdk.pay.PayApi;
import com.zenletia.sdk.pay.PurchaseListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PayManager extends PayApi {
    public PayChannel channel;
    public PayChannelFactory channelFactory;
    /**
     * Key allocated by PaySdkLib.init under which each activity's ComponentStore holds its
     * LoginPayHelper.
     */
    public int componentKey;
    public Context appContext;
    /**
     * True from initialize until ForegroundTracker sees a started activity, and again whenever the
     * count of started activities falls to zero.
     */
    public boolean background;
    public String userId;
    public int platform;
    public boolean initialized = false;
    public boolean started = false;
    public Logger log = new Logger("ZenletiaPay");
    /**
     * Counted up by the channel's foreground action and reset to 0 when the channel starts.
     */
    public int resumeCount = 0;
    /**
     * Created on the first queued id; holds ids dispatched in background, in arrival order, until
     * startPendingOrders sends and clears them.
     */
    public LinkedList<Long> pendingOrderIds;
    /**
     * Success records the user's id and platform before asking PayOrderManager to check and poll
     * orders; cancel clears the id and sets platform 1.
     */
    public LoginCallback loginListener = new LoginCallbackAdapter() {
        public void onSuccess(UserInfo user) {
            userId = user.getPid();
            platform = user.getPlat();
            log.info("login.success: " + user.getPid() + " | " + user.getPlat());
            PayOrderManager.getInstance().checkUnfinishedOrders();
            PayOrderManager.getInstance().pollOrders();
        }

        public void onCancel() {
            userId = null;
            platform = 1;
        }

        public void onError(ErrorInfo error) {
            log.error("login.failed: " + error.getMsg(), error.getThrowable());
        }
    };
    /**
     * Created by the first addCallback; every notify method treats null as no listeners.
     */
    public LinkedList<PurchaseListener> listeners;

    /**
     * One LoginPayHelper per activity, stored under componentKey in that activity's store. Its
     * login starts when it is first created, and ForegroundTracker.onActivityDestroyed stops it.
     */
    private LoginPayHelper getLoginPayHelper(Activity activity) {
        ComponentStore store = ActivityRegistry.getInstance().getStore(activity);
        LoginPayHelper loginPayHelper = (LoginPayHelper) store.get(this.componentKey);
        if (loginPayHelper == null) {
            loginPayHelper = new LoginPayHelper();
            loginPayHelper.startLogin(activity);
            store.put(this.componentKey, loginPayHelper);
        }
        return loginPayHelper;
    }

    public void initialize(Context context) {
        // Repeat calls do nothing, so initialize registers no second ForegroundTracker.
        if (!this.initialized) {
            // The application context is kept rather than the caller's, since it outlives any
            // activity and builds the service intents.
            this.appContext = context.getApplicationContext();
            this.background = true;
            ActivityRegistry.getInstance().addCallback(new ForegroundTracker(this));
            this.initialized = true;
        }
    }

    /**
     * Sends a copy of the queue as an ArrayList, the serializable type OrderService reads back,
     * then empties the queue so a later flush does not send the same orders again.
     */
    private void startPendingOrders() {
        if (this.pendingOrderIds != null && this.pendingOrderIds.size() > 0) {
            Intent intent = new Intent(this.appContext, OrderService.class);
            intent.putExtra("payOrderIds", new ArrayList<Long>(this.pendingOrderIds));
            this.appContext.startService(intent);
            this.pendingOrderIds.clear();
        }
    }

    @Override
    public void addCallback(PurchaseListener payCallback) {
        if (this.listeners == null) {
            this.listeners = new LinkedList<>();
        }
        this.listeners.add(payCallback);
    }

    @Override
    public void removeCallback(PurchaseListener payCallback) {
        if (this.listeners != null) {
            this.listeners.remove(payCallback);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Requires startPayChannel to have run; channel is null until then.
        this.channel.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public int getPurchaseState(String goodsId) {
        // Returns 0 unless AppState reports state 2 and a user is logged in.
        if (AppState.getInstance().getState() != 2 || !LoginManager2.getInstance().isLoggedIn()) {
            return 0;
        }
        List<PayOrder> unfinishedOrders = PayOrderCache.getInstance().findOrdersByProduct(goodsId);
        if (unfinishedOrders != null && unfinishedOrders.size() > 0) {
            // The first order whose state is PENDING, PAYED or FINISHED decides: PENDING or PAYED
            // gives 2, FINISHED gives 1; NONE, FAILED and unknown codes move on to the next order.
            // E.g. orders in states FAILED then PAYED return 2.
            for (PayOrder order : unfinishedOrders) {
                PayState state = PayState.parse(order.payState);
                if (state != null) {
                    switch (state) {
                        case PENDING :
                        case PAYED :
                            return 2;
                        case FINISHED :
                            return 1;
                    }
                }
            }
        }
        // No deciding order, including no cached orders at all, also gives 1.
        return 1;
    }

    @Override
    public void purchase(Activity activity, String goodsId) {
        LoginPayHelper loginPayHelper = getLoginPayHelper(activity);
        if (loginPayHelper == null) {
            this.log.warn("not initialed");
        } else {
            loginPayHelper.startPay(activity, goodsId);
        }
    }

    /**
     * Returns the count before the increment.
     */
    public static int incrementResumeCount(PayManager payManager) {
        return payManager.resumeCount++;
    }

    /**
     * Static, acting on the PayApi singleton; in background the id is appended to the queue,
     * otherwise OrderService starts at once with the single payOrderId extra. E.g. ids 7 then 9
     * dispatched in background are sent later as the list [7, 9].
     */
    public static void dispatchPayOrder(long payOrderId) {
        PayManager payManager = (PayManager) PayApi.getInstance();
        if (payManager.background) {
            if (payManager.pendingOrderIds == null) {
                payManager.pendingOrderIds = new LinkedList<>();
            }
            payManager.pendingOrderIds.addLast(payOrderId);
            return;
        }
        Intent intent = new Intent(payManager.appContext, OrderService.class);
        intent.putExtra("payOrderId", payOrderId);
        payManager.appContext.startService(intent);
    }

    public void setChannelFactory(PayChannelFactory factory) {
        // Any second call throws, even with the same factory, so only one pay client library can
        // register.
        if (this.channelFactory != null) {
            throw new IllegalStateException("Multiple pay client lib attach");
        }
        this.channelFactory = factory;
    }

    public void startPayChannel(Context context) {
        if (!this.started) {
            // Set first, so any later call returns at once.
            this.started = true;
            this.resumeCount = 0;
            // setChannelFactory must have run before the module starts.
            if (this.channelFactory == null) {
                throw new IllegalStateException("Pay client lib not found");
            }
            this.channel = this.channelFactory.createChannel();
            // Non-empty passive pay batches go to PayOrderManager to resume those orders; null or
            // empty ones are ignored.
            this.channel.attach(new PayChannel.PassivePayListener() {
                public void onPassivePays(List<PassivePay> list) {
                    if (list != null && list.size() > 0) {
                        log.info("passivePays: count=" + list.size());
                        PayOrderManager.getInstance().resumePayOrders(list);
                    }
                }
            });
            // Each foreground action the channel reports bumps resumeCount.
            this.channel.setForegroundAction(new Runnable() {
                public void run() {

                    incrementResumeCount(PayManager.this);
                }
            });
            this.channel.init(this.appContext);
            // Snapshot of a session that already exists, since loginListener is added only
            // afterwards.
            if (LoginManager2.getInstance().isLoggedIn()) {
                UserInfo user = LoginManager2.getInstance().getUserInfo();
                this.userId = user.getPid();
                this.platform = user.getPlat();
            }
            LoginManager2.getInstance().addCallback(this.loginListener);
            // PayOrderManager results map onto this object's notify methods: onCompleted to
            // onCancel, onStarted to onRestored, onFailure and onSuccess to their namesakes.
            PayOrderManager.getInstance().init(context, this.channel, new PayOrderManager.PayListener() {
                public void onCompleted(String productId) {
                    PayManager.this.onCancel(productId);
                }

                public void onFailure(String productId, Throwable throwable, String paymentInfo) {
                    PayManager.this.onFailure(productId, throwable, paymentInfo);
                }

                public void onStarted(String productId) {
                    PayManager.this.onRestored(productId);
                }

                @Override
                public void onSuccess(String productId) {
                    // For an ad-removal product whose permission check passes for the current user
                    // and platform, the user.noAds feature is enabled before listeners hear of the
                    // success; a feature not found is skipped.
                    if (PayApi.isAdRemovalProduct(productId) && LoginManager2.getInstance().checkPermission(getUserId(PayManager.this), getPlatform(PayManager.this))) {
                        FeatureRegistry.Feature feature = FeatureRegistry.getInstance().find("user.noAds");
                        if (feature != null) {
                            feature.setEnabled(true);
                        }
                    }
                    PayManager.this.onSuccess(productId);
                }

            });
            // Same order check as loginListener.onSuccess, for a user already logged in at start.
            if (LoginManager2.getInstance().isLoggedIn()) {
                PayOrderManager.getInstance().checkUnfinishedOrders();
                PayOrderManager.getInstance().pollOrders();
            }
            // Ids queued before start are sent now if an activity is in the foreground; otherwise
            // ForegroundCheckTask sends them on a later return to the foreground.
            if (!this.background) {
                startPendingOrders();
            }
        }
    }

    /**
     * Returns the value just assigned.
     */
    public static boolean setBackground(PayManager payManager, boolean background) {
        return payManager.background = background;
    }

    public static boolean isStartedOf(PayManager payManager) {
        return payManager.started;
    }

    public static boolean isStarted() {
        return ((PayManager) PayApi.getInstance()).started;
    }

    public static void flushPendingOrders(PayManager payManager) {
        payManager.startPendingOrders();
    }

    public static String getUserId(PayManager payManager) {
        return payManager.userId;
    }

    public static String getCurrentUserId() {
        return ((PayManager) PayApi.getInstance()).userId;
    }

    public static int getPlatform(PayManager payManager) {
        return payManager.platform;
    }

    public static int getCurrentPlatform() {
        return ((PayManager) PayApi.getInstance()).platform;
    }

    public static Context getAppContext(PayManager payManager) {
        return payManager.appContext;
    }

    public static Logger getLog(PayManager payManager) {
        return payManager.log;
    }

    public static int setPlatform(PayManager payManager, int platform) {
        return payManager.platform = platform;
    }

    public static String setUserId(PayManager payManager, String userId) {
        return payManager.userId = userId;
    }

    /**
     * Listeners are told in the order they were added; the list is iterated directly, so a
     * listener must not add or remove callbacks while being notified.
     */
    @Override
    public void onRestored(String payId) {
        if (this.listeners != null) {
            for (PurchaseListener l : this.listeners) {
                l.onRestored(payId);
            }
        }
    }

    @Override
    public void onFailure(String payId, Throwable error, String message) {
        if (this.listeners != null) {
            for (PurchaseListener l : this.listeners) {
                l.onFailure(payId, error, message);
            }
        }
    }

    @Override
    public void onCancel(String payId) {
        // Unfinished orders are re-checked before listeners hear of the cancel.
        PayOrderManager.getInstance().checkUnfinishedOrders();
        if (this.listeners != null) {
            for (PurchaseListener l : this.listeners) {
                l.onCancel(payId);
            }
        }
    }

    @Override
    public void onSuccess(String payId) {
        if (this.listeners != null) {
            for (PurchaseListener l : this.listeners) {
                l.onSuccess(payId);
            }
        }
    }
}
