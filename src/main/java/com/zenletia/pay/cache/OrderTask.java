/*
 * Drives one cached pay order, keyed by taskId, through its server-side steps until nothing is
 * left to do. start loads the order, and processOrder picks the next step from its fields: place a
 * service order, sync a finished store payment, or report a local-only delivery. Each step is a
 * RetryableRequest that retries quickly. When a step gives up, scheduleRetry releases the order so
 * the whole task restarts later. Successful steps write to PayOrderCache and then either re-run
 * processOrder or finish. finish posts the completion callback once, unless a start arrived
 * meanwhile, in which case the order is reloaded.
 */
package com.zenletia.pay.cache;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.internal.sdk.pay.DeliveryState;
import com.zenletia.internal.sdk.pay.PayState;
import com.zenletia.internal.sdk.pay.PendingOrderRegistry;
import com.zenletia.internal.sdk.pay.bean.PayOrder;
import com.zenletia.sdk.base.http.HttpCallback;
import com.zenletia.sdk.base.http.HttpClient;
import com.zenletia.sdk.base.http.HttpError;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.util.HttpResponseData;
import com.zenletia.sdk.base.util.Logger;
import com.zenletia.sdk.pay.PayApi;

public class OrderTask {

    /**
     * The key into PayOrderCache and the prefix of every log line.
     */
    public long taskId;
    /**
     * Non-null while a step is running. start treats it as busy, and callbacks holding a different
     * order object are ignored.
     */
    public PayOrder currentOrder;
    public Context context;
    /**
     * new Handler() binds to the constructing thread's looper, so retries and the completion
     * callback run on that thread.
     */
    public Handler handler;
    /**
     * Counts failures for this task only, adding 5 per bump. Two bumps give 10, which still passes
     * isOverLimit, while a third gives 15 and stops delivery and sync.
     */
    public int requestCount;
    /**
     * Set when start is called while busy, so finish starts over instead of completing.
     */
    public boolean pendingRetry = false;

    /**
     * Terminal flag: once true, start, processOrder and scheduleRetry all return at once.
     */
    public boolean finished;
    public Runnable completedRunner;

    public Logger logger = new Logger("OrderTask");


    public OrderTask(Context context, long taskId) {
        this.context = context;
        this.taskId = taskId;
        handler = new Handler();
    }

    public void start() {
        if (finished) {
            return;
        }
        if (currentOrder != null) {
            pendingRetry = true;
            return;
        }
        pendingRetry = false;
        // Reads the order from the cache on every start, so state written by earlier steps is
        // seen.
        currentOrder = PayOrderCache.getInstance().getOrder(taskId);
        // No cached order means nothing is left for this task.
        if (currentOrder == null) {
            finish();
            return;
        }
        processOrder(currentOrder);
    }

    public void setCompletionCallback(Runnable completionCallback) {
        this.completedRunner = completionCallback;
    }

    public void finish() {
        if (!finished) {
            if (pendingRetry) {
                pendingRetry = false;
                // Clearing currentOrder first stops the nested start from taking the busy branch
                // and setting pendingRetry again.
                currentOrder = null;
                start();
            } else {
                finished = true;
                if (completedRunner != null) {
                    // Posting at the front runs the callback on the handler's thread ahead of
                    // other queued messages, not inside finish.
                    handler.postAtFrontOfQueue(completedRunner);
                }
            }
        }
    }

    private void processOrder(final PayOrder order) {
        if (finished) {
            return;
        }
        // Ignores calls for an order object that scheduleRetry has already released.
        if (order != currentOrder) {
            return;
        }
        // Every later step sends serviceOrderId, so the order is created first when it has none.
        if (TextUtils.isEmpty(order.serviceOrderId)) {
            createOrder(order);
            return;
        } else {
            PayState googlePayState = PayState.parse(order.payState);
            PayState servicePayState = PayState.parse(order.servicePayState);
            // A null from parse means a state code is not recognised, and the order is logged and
            // the task finishes.
            if (googlePayState != null && servicePayState != null) {
                if (googlePayState == PayState.FINISHED) {
                    // The store says finished but the server has another state, so the server is
                    // synced first. Success loops back here.
                    if (googlePayState != servicePayState) {
                        notifyServiceSync(order);
                        return;
                    } else {
                        DeliveryState deliveryState = DeliveryState.parse(order.deliveryState);
                        // Only a LOCAL delivery is reported. Any other delivery state falls
                        // through to finish.
                        if (deliveryState == DeliveryState.LOCAL) {
                            notifyServiceDelivery(order);
                            return;
                        } else {
                            logger.debug(String.format("[%s] startTask: ignore pay order %s", taskId, order.id));
                        }
                    }
                } else {
                    logger.debug(String.format("[%s] startTask: need finished pay state|%s", taskId, googlePayState));
                }
            } else {
                logger.error(String.format("[%s] startTask: invalid pay state [id=%s,%s,(service)%s]", taskId, order.id, order.payState, order.servicePayState));
            }
        }
        // Every branch that starts no request ends the task here.
        finish();
    }

    private void notifyServiceDelivery(final PayOrder order) {
        // The limit is checked before sending, and an order over the limit finishes the task
        // without a request.
        if (isOverLimit(order)) {
            finish();
            return;
        }
        logger.info(String.format("[%s] notifyServiceDelivery...", taskId));
        new RetryableRequest(handler) {
            @Override
            public HttpRequest buildRequest() {
                return HttpClient.getInstance()
                        .newRequest()
                        .url(SdkConstants.TIT_API_URL)
                        .post()
                        .addParam("func", "Props")
                        .addParam("is_ad", PayApi.isAdRemovalProduct(order.productId) ? 1L : 0L)
                        .addParam("pay_type", order.productType)
                        .addParam("pid", order.pid)
                        .addParam("plat_type", order.pidType)
                        .addParam("order_id", order.serviceOrderId)
                        .addParam("product_id", order.serviceProductId)
                        .addParam("pay_id", order.productId)
                        .addParam("purchase_token", order.payToken)
                        .addParam("pay_plat", order.payPlatform);
            }

            @Override
            public void onSuccess(HttpResponse response) {
                logger.info(String.format("[%s] notifyServiceDelivery.success: %s", taskId, response.message));
                // Delivery is the last step, so the task finishes once SERVICE is recorded in
                // memory and in the cache.
                order.deliveryState = DeliveryState.SERVICE.getCode();
                PayOrderCache.getInstance().updateDeliveryState(order.id, order.deliveryState);
                finish();
            }

            @Override
            public void onFailure(HttpError error) {
                logger.error(String.format("[%s] notifyServiceDelivery.failed: %s", taskId, error.message));
                // http error occurred
                if (error.cause == null) {
                    // Only failures without a cause add to the counts. Other failures never move
                    // the order toward isOverLimit and keep retrying through scheduleRetry.
                    bumpApiRequestCount(order);
                }
                scheduleRetry(order);
            }
        }.execute();
    }

    private void notifyServiceSync(final PayOrder order) {
        if (isOverLimit(order)) {
            finish();
            return;
        }
        logger.info(String.format("[%s] notifyServiceSync...", taskId));
        new RetryableRequest(handler) {
            @Override
            public HttpRequest buildRequest() {
                return HttpClient.getInstance()
                        .newRequest()
                        .url(SdkConstants.TIT_API_URL)
                        .post()
                        .addParam("func", "Pay")
                        .addParam("is_ad", PayApi.isAdRemovalProduct(order.productId) ? 1L : 0L)
                        .addParam("pay_type", order.productType)
                        .addParam("product_id", order.serviceProductId)
                        .addParam("purchase_token", order.payToken)
                        .addParam("pid", order.pid)
                        .addParam("plat_type", order.pidType)
                        .addParam("order_id", order.serviceOrderId)
                        .addParam("pay_plat", order.payPlatform);
            }

            @Override
            public void onSuccess(HttpResponse response) {
                logger.info(String.format("[%s] notifyServiceSync.success: %s", taskId, response.body));
                // After both states match, processOrder moves on to the delivery check.
                PayOrderCache.getInstance().updateServicePayState(order.id, order.payState);
                order.servicePayState = order.payState;
                processOrder(order);
            }

            @Override
            public void onFailure(HttpError error) {
                logger.error(String.format("[%s] notifyServiceSync.failed: %s", taskId, error.message));
                // http error occurred
                if (error.cause == null) {
                    bumpApiRequestCount(order);
                }
                scheduleRetry(order);
            }
        }.execute();
    }

    private void createOrder(final PayOrder order) {
        logger.info(String.format("[%s] createOrder...", taskId));
        new RetryableRequest(handler) {
            public String orderId;

            @Override
            public HttpRequest buildRequest() {
                return HttpClient.getInstance()
                        .newRequest()
                        .url(SdkConstants.TIT_API_URL)
                        .post()
                        .addParam("func", "PlaceOrderNew")
                        .addParam("goods_id", order.serviceProductId)
                        .addParam("pid", order.pid)
                        .addParam("plat_type", order.pidType);
            }

            @Override
            public void onResponse(HttpResponse response) {
                super.onResponse(response);
                // execute calls onResponse before onSuccess, so orderId is set by the time
                // onSuccess stores it.
                orderId = this.response.get("order_id").asString();
            }

            @Override
            public void onSuccess(HttpResponse response) {
                logger.info(String.format("[%s] createOrder.success: %s", taskId, response.body));
                PayOrderCache.getInstance().updateServiceOrderId(order.id, orderId);
                order.serviceOrderId = orderId;
                // The registry is told about the "CreateOrder" result on both paths, with the
                // order on success and the error code on failure.
                PendingOrderRegistry.getInstance().completeByOrder("CreateOrder", order);
                processOrder(order);
            }

            @Override
            public void onFailure(HttpError error) {
                logger.error(String.format("[%s] createOrder.failed: %s", taskId, error.message));
                PendingOrderRegistry.getInstance().completeByOrderId("CreateOrder", order.id, error.code);
                // Order creation has no limit check and no count bump, so it keeps retrying until
                // it succeeds or the task ends.
                scheduleRetry(order);
            }
        }.execute();
    }

    // releases the current order and starts the task again a minute later
    private void scheduleRetry(final PayOrder order) {
        if (finished) {
            return;
        }
        if (currentOrder == null) {
            return;
        }
        if (order != currentOrder) {
            return;
        }
        // Releasing the order makes callbacks still bound to it fail the identity checks. The
        // delayed start then reloads it from the cache.
        currentOrder = null;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start();
            }
        }, 60000);
    }

    private void bumpApiRequestCount(PayOrder order) {
        // The order's count is stored in the cache and so carries over to later tasks. Twenty
        // bumps reach 100 and still pass, while the 21st gives 105 and is over the limit.
        order.apiRequestCount += 5;
        requestCount += 5;
        PayOrderCache.getInstance().updateApiRequestCount(order.id, order.apiRequestCount);
    }

    /**
     * One instance per step. attempts and inFlight live across its own retries.
     */
    public abstract static class RetryableRequest {
        public HttpResponseData response;
        public Handler handler;
        /**
         * Blocks a second execute while a request is pending.
         */
        public boolean inFlight = false;
        public int attempts = 0;

        public RetryableRequest(Handler handler) {
            this.handler = handler;
        }

        public abstract HttpRequest buildRequest();

        public void onResponse(HttpResponse response) {
            // Stores the parsed data for subclasses, which override this to read fields before
            // onSuccess runs.
            this.response = response.data;
        }

        public abstract void onSuccess(HttpResponse response);

        public abstract void onFailure(HttpError error);

        // failed requests are sent again after 800 ms until more than five attempts were made
        public void execute() {
            if (inFlight) {
                return;
            }
            inFlight = true;
            // Counted before sending, so failures on attempts one to five are retried. The sixth
            // failure, the first send plus five retries, reaches the subclass.
            attempts++;
            HttpRequest request = buildRequest();
            request.callback(new HttpCallback() {
                @Override
                public void onFailure(HttpRequest request, HttpError error) {
                    inFlight = false;
                    if (attempts > 5) {
                        RetryableRequest.this.onFailure(error);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                execute();
                            }
                        }, 800);
                    }
                }

                @Override
                public void onSuccess(HttpRequest request, HttpResponse response) {
                    inFlight = false;
                    RetryableRequest.this.onResponse(response);
                    RetryableRequest.this.onSuccess(response);
                }
            });
            request.execute();
        }
    }

    private boolean isOverLimit(PayOrder order) {
        return requestCount > 10 || order.apiRequestCount > 100;
    }

}
