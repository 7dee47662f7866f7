/*
 * Android service that runs one OrderTask per pay order id, keyed by id in a map that exists only
 * between onCreate and onDestroy. On creation it starts tasks for cached orders whose pay state is
 * FINISHED and delivery state NONE or LOCAL. Start intents then add or restart tasks by id, and
 * onDestroy finishes every task still in the map.
 */
package com.zenletia.internal.sdk.pay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenletia.pay.cache.OrderTask;
import com.zenletia.pay.cache.PayOrderCache;
import com.zenletia.sdk.base.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 待发货订单服务
 */
public class OrderService extends Service {
    public Map<Long, OrderTask> tasks;
    public Logger log = new Logger("OrderService");

    /**
     * Reuses an existing task for the id and calls start on it again; only a task created here
     * gets the callback that drops it from the map.
     */
    private void runTask(final long taskId) {
        this.log.info("handleTask:" + taskId);
        OrderTask task = this.tasks.get(taskId);
        if (task == null) {
            task = new OrderTask(this, taskId);
            task.setCompletionCallback(new Runnable() {
                public void run() {
                    // tasks is null after onDestroy, so a late completion changes nothing.
                    if (tasks != null) {
                        log.info("removeTask:" + taskId);
                        tasks.remove(taskId);
                    }
                }
            });
            this.tasks.put(taskId, task);
        }
        task.start();
        this.log.info("startTask:" + taskId);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && this.tasks != null) {
            // A list under payOrderIds, as sent by PayManager's flush, wins over a single
            // payOrderId; Long.MIN_VALUE marks the single extra as absent.
            ArrayList<Long> orderIds = (ArrayList<Long>) intent.getSerializableExtra("payOrderIds");
            if (orderIds == null) {
                long orderId = intent.getLongExtra("payOrderId", Long.MIN_VALUE);
                if (orderId != Long.MIN_VALUE) {
                    runTask(orderId);
                }
            } else {
                for (Long id : orderIds) {
                    runTask(id);
                }
            }
        }
        // Not sticky, so a killed service is not restarted with a null intent; undelivered orders
        // are reloaded from the cache by the next onCreate.
        return Service.START_NOT_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        this.tasks = new HashMap<>();
        long[] ids = PayOrderCache.getInstance().findIdsForDelivery(null, 0, new Object[]{PayState.FINISHED.getCode()}, new Object[]{DeliveryState.NONE.getCode(), DeliveryState.LOCAL.getCode()});
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                long id = ids[i];
                this.log.info("createTask:" + id);
                OrderTask task = new OrderTask(this, id);
                this.tasks.put(id, task);
                task.start();
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.tasks != null) {
            Map<Long, OrderTask> oldTasks = this.tasks;
            // Cleared before finishing, so a completion callback fired during finish sees null and
            // leaves the map being iterated alone.
            this.tasks = null;
            for (OrderTask task : oldTasks.values()) {
                task.finish();
            }
        }
    }

    public static Map getTasks(OrderService orderService) {
        return orderService.tasks;
    }

    public static Logger getLog(OrderService orderService) {
        return orderService.log;
    }
}
