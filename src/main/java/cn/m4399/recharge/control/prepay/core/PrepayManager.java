package cn.m4399.recharge.control.prepay.core;

import android.content.Context;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.prepay.OnlinePrePay;

/**
 * Runs the pre-payment step before the recharge page opens; only online games have one.
 */
public class PrepayManager {
    private static PrepayManager instance;

    private PrepayManager() {
    }

    /**
     * Lazy and unsynchronized; the first caller creates the instance.
     */
    public static PrepayManager getInstance() {
        if (instance == null) instance = new PrepayManager();

        return instance;
    }

    public void prepare(Context context) {
        // Console games skip the step; each call makes a new OnlinePrePay.
        if (!RechargeSettings.getSettings().isConsoleGame()) {
            new OnlinePrePay().prePay(context);
        }
    }
}
