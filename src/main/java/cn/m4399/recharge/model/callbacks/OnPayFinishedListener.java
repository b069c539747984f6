package cn.m4399.recharge.model.callbacks;

import cn.m4399.recharge.RechargeOrder;

/**
 * The game's listener for recharge results and, for console games, for delivering goods.
 */
public interface OnPayFinishedListener {
    /**
     * Receives the outcome, code and message with the order they belong to.
     */
    void onPayFinished(boolean success, int resultCode, String msg, RechargeOrder order);

    /**
     * @return true if the goods were delivered.
     */
    boolean notifyDeliverGoods(boolean success, RechargeOrder order);
}
