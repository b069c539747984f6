package cn.m4399.recharge.provider.order;

import cn.m4399.recharge.model.order.HistoryOrder;

/**
 * Hears of an order refresh, on the UI thread.
 */
public interface OrderListener {
    /**
     * Called before any onTransaction, on the thread that calls refresh.
     */
    void onRefreshStart();

    /**
     * An order whose state changed.
     */
    void onTransaction(HistoryOrder order);

    /**
     * @param total the number of orders whose state changed.
     */
    void onTransactionFinished(int total);
}
