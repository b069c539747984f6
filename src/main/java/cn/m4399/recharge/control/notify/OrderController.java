/*
 * Follows up in the background on orders whose payment result is not yet known. Two static queues
 * link the stages. InquiryWorker takes an order from pendingQueue every 6 seconds, asks the server
 * for its state and moves settled orders to notifyQueue. NotifyWorker takes one order from
 * notifyQueue every 2 seconds, runs the delivery callback and the notification on the handler's
 * thread, and reports to the server on a two-thread pool. Orders still PROCESSING in OrderManager
 * seed pendingQueue at construction. Because the queues are static, the static add, update and
 * cancel methods feed whichever controller is running.
 */
package cn.m4399.recharge.control.notify;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.control.strategy.sign.SignUtils;
import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.model.order.OrderState;
import cn.m4399.recharge.provider.order.OrderManager;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONObject;

public class OrderController {
    /**
     * Static, so the queues outlive a controller; stop clears pendingQueue but not notifyQueue.
     */
    private static final LinkedBlockingDeque<HistoryOrder> pendingQueue =
            new LinkedBlockingDeque<HistoryOrder>();
    private static final LinkedBlockingDeque<HistoryOrder> notifyQueue =
            new LinkedBlockingDeque<HistoryOrder>();

    /**
     * Runs only NotifyWorker's server notifications. shutdownNow in stop ends the pool for good,
     * so each controller serves one start and stop cycle.
     */
    private final ExecutorService threadPool = Executors.newFixedThreadPool(2);

    private final HttpStack httpStack;
    /** 用于在 UI 线程中执行回调 */
    private final Executor executor;
    private Context mContext;

    private final DeliverCallback callback;

    private InquiryWorker inquiryWorker;
    private NotifyWorker notifyWorker;

    public OrderController(Context context, DeliverCallback callback,
            final Handler handler) {
        this.mContext = context;
        // Orders left PROCESSING by earlier runs are queued again for verification; null entries
        // are skipped.
        HistoryOrder[] incompleteOrders = OrderManager.getInstance()
                .getRecordsByState(OrderState.PROCESSING);
        for (int i = 0; i < incompleteOrders.length; i++) {
            try {
                if (incompleteOrders[i] != null) {
                    pendingQueue.put(incompleteOrders[i]);
                }
            } catch (InterruptedException e) {
                FtnnLog.e("InqDispatcher", "Put new InqOrder into InqQueue interrupted.");
            }
        }

        this.callback = callback;
        this.httpStack = HttpStack.newHttpStack();
        this.executor = new Executor() {
            public void execute(Runnable command) {
                // Posted commands run on the handler's looper, which RechargeCenter sets to the
                // main looper.
                handler.post(command);
            }
        };
    }

    public void start() {
        // stop interrupts the workers created here, so start must have run before stop.
        notifyWorker = new NotifyWorker();
        notifyWorker.start();

        inquiryWorker = new InquiryWorker();
        inquiryWorker.start();
    }

    /**
     * Ends both workers and the pool. The orders still queued for verification are dropped: they
     * stay processing in the store, and the next controller loads them again.
     */
    public void stop() {
        notifyWorker.interrupt();
        inquiryWorker.interrupt();
        threadPool.shutdownNow();
        clearInquiries();
    }

    /**
     * offerLast appends to this unbounded deque. The lock is the same one cancel holds while it
     * scans.
     */
    public static boolean addPending(HistoryOrder order) {
        synchronized (pendingQueue) {
            boolean isOk = false;
            if (null != pendingQueue) {
                isOk = pendingQueue.offerLast(order);
            }

            return isOk;
        }
    }

    public static boolean addNotify(HistoryOrder order) {
        synchronized (notifyQueue) {
            boolean isOk = false;
            if (null != notifyQueue) {
                isOk = notifyQueue.offerLast(order);
            }

            return isOk;
        }
    }

    public static void clearInquiries() {
        synchronized (pendingQueue) {
            if (null != pendingQueue) {
                pendingQueue.clear();
            }
        }
    }

    /**
     * Queues an order for verification.
     */
    public static boolean add(HistoryOrder order) {
        return addPending(order);
    }

    /**
     * Stores the order's state and queues it for delivery.
     */
    public static boolean update(HistoryOrder order) {
        OrderManager.getInstance().updateOrderState(order.getPayOrder(), order.getState().getId());
        return addNotify(order);
    }

    /**
     * Before the history page refreshes its orders itself: stops verifying them here.
     */
    public static void prepareRefresh() {
        clearInquiries();
    }

    /**
     * Hands an order back from the history page to verification, unless it is queued already.
     */
    public static void cancel(HistoryOrder order) {
        // Holding the lock across both the scan and the add keeps another caller of these methods
        // from queueing the same payOrder in between. addPending re-enters the same monitor.
        synchronized (pendingQueue) {
            for (HistoryOrder o : pendingQueue) {
                if (o.getPayOrder().equals(order.getPayOrder())) {
                    return;
                }
            }
            addPending(order);
        }
    }

    public interface DeliverCallback {
        boolean deliverGoods(OrderState state,RechargeOrder order);
    }

    private class NotifyWorker extends Thread implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    // Sleeping before each check limits delivery to at most one order per 2
                    // seconds. An interrupt during the sleep or the take ends the thread.
                    Thread.sleep(2 * 1000);
                    if (!notifyQueue.isEmpty()) {
                        dispatch(notifyQueue.take());
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void dispatch(final HistoryOrder order) throws InterruptedException {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler's thread. A successful order that was not delivered goes
                    // back to verification, and either way success is stored as state 1. A failed
                    // order is stored as state 2 and is always shown.
                    boolean delivered =callback.deliverGoods(
                            order.getState(), order.toRechargeOrder());
                    if(order.isSuccess()) {
                        if(delivered) {
                            showNotification(order);
                        } else {
                            addPending(order);
                        }
                        OrderManager.getInstance().updateOrderState(order.getPayOrder(), 1);
                    } else {
                        OrderManager.getInstance().updateOrderState(order.getPayOrder(), 2);
                        showNotification(order);
                    }
                }
            });

            // The server notification runs in parallel with the UI callback, not after it.
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    notifyServer(order);
                }
            });
        }

        private void notifyServer(HistoryOrder order) {
            // Skipped only when both the mark and the uid are empty.
            if(StringUtils.isEmpty(order.getMark())
                    && StringUtils.isEmpty(order.getUid())) {
                return;
            }

            FtnnLog.v("InqDispatcher", "######: " + order);

            String sign = nativeEncode(new String[] {
                    order.getMark(), "|", order.getUid()
            });

            StringBuffer sb = new StringBuffer();
            sb.append("http://pay.example/pay/sdk_pay_notify.php?ac=offcall")
                    .append("&mode=checkmark")
                    .append("&sign=")
                    .append(StringUtils.URLEncode(sign));

            JSONObject response = httpStack.performRequest(sb.toString());

            FtnnLog.d("InqDispatcher", "notify: {" + sb + ", " + response + "}");
            // The decoded reply is only logged. Any failure, including a null response, is caught
            // and logged.
            try {
                FtnnLog.v("InqDispatcher", SignUtils.nativeDecode(response
                        .optString("sign")).split("\\|"));
            } catch (Exception e) {
                FtnnLog.v("InqDispatcher","Decode notify response error: " + e.getMessage());
            }
        }


        private void showNotification(HistoryOrder order) {

            // Returns without action unless the controller's context is a live Activity.
            if (null == mContext || !(mContext instanceof Activity)
                    || ((Activity) mContext).isFinishing()) {
                return;
            }

            Notification noti = new NotificationBuilder().build(mContext, order);
            if (null != noti) {
                NotificationManager manager =
                        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification number serves as the id, so notifications do not overwrite each
                // other.
                manager.notify(noti.number, noti);
            }
        }
    }

    private class InquiryWorker extends Thread implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    // One order is taken every 6 seconds. increaseCount and isCountBalanced decide
                    // whether this pass queries the server; otherwise the order goes back to the
                    // tail.
                    Thread.sleep(6 * 1000);
                    if (!pendingQueue.isEmpty()) {
                        HistoryOrder order = pendingQueue.take();
                        order.increaseCount();
                        if(order.isCountBalanced()) {
                            checkInquiry(order);
                        } else {
                            addPending(order);
                        }
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void checkInquiry(HistoryOrder order) {
            // An order past its count limit leaves both queues, and its stored state is not
            // changed here.
            if (order.isCountExceeded()) {
                FtnnLog.v("InqDispatcher","InqOrder's count is to the limit, so discard it, count: "
                        + order.getCount());
            } else {
                OrderState stateId = queryState(order);
                // Settled states move on to delivery; PROCESSING goes back to the tail of the
                // pending queue.
                switch (stateId) {
                    case SUCCESS:
                    case FAILED:
                        order.setState(stateId);
                        addNotify(order);
                        break;
                    case PROCESSING:
                        addPending(order);
                        break;
                }
            }
        }

        private OrderState queryState(HistoryOrder order) {
            // Anything short of a well-formed success reply counts as still processing, so a
            // network error just means another try later.
            OrderState state = OrderState.PROCESSING;

            JSONObject response = requestInquiry(order);
            if (null != response && "success".equals(response.optString("stat"))
                    && !response.isNull("sign")) {
                String[] decoded =
                        SignUtils.nativeDecode(response.optString("sign"))
                                .split("\\|");
                FtnnLog.v("InqDispatcher", decoded);

                // The decoded sign must split into exactly three |-separated parts, the third
                // being the state. For example, x|y|1 gives SUCCESS, x|y|2 gives FAILED, and any
                // other value stays PROCESSING.
                if (null != decoded && 3 == decoded.length) {
                    String stat = decoded[2];
                    if ("1".equals(stat)) {
                        state = OrderState.SUCCESS;
                    } else if ("2".equals(stat)) {
                        state = OrderState.FAILED;
                    }
                }
            }
            return state;
        }

        private JSONObject requestInquiry(HistoryOrder order) {
            // The sign joins payOrder and uid with |, while notifyServer uses the mark in place of
            // payOrder.
            String sign = nativeEncode(new String[] {
                    order.getPayOrder(), "|", order.getUid()
            });
            StringBuffer sb = new StringBuffer();
            sb.append("http://pay.example/pay/sdk_pay_notify.php?ac=offcall")
                    .append("&sign=")
                    .append(StringUtils.URLEncode(sign));

            JSONObject response = httpStack.performRequest(sb.toString());

            FtnnLog.v("InqDispatcher", "inquiry: {" + sb + ", " + response + "}");
            return response;
        }

    }

    /**
     * Synchronized on the controller, so worker and pool threads call the native encoder one at a
     * time.
     */
    private final synchronized String nativeEncode(String[] args) {
        return SignUtils.nativeEncode(args);
    }
}
