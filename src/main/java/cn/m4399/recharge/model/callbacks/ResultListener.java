package cn.m4399.recharge.model.callbacks;

import cn.m4399.recharge.model.PayResult;

/**
 * Receives the result of a page that ends a payment, e.g. the SMS timer.
 */
public interface ResultListener {
    /**
     * Called once with the result that ends the payment.
     */
    void onResult(PayResult result);
}
