package cn.m4399.recharge.control.prepay;

import android.content.Context;

/**
 * A step run before the recharge page opens.
 */
public interface PayController {
    /**
     * Takes only a context and returns nothing, so callers cannot wait on its outcome.
     */
    void prePay(Context context);
}
