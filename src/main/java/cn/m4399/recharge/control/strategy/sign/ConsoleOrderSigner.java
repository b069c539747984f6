/*
 * Signs console-game orders and derives order marks by passing string arrays to the SignUtils
 * native helpers.
 */
package cn.m4399.recharge.control.strategy.sign;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 单机游戏的订单签名方式。
 */
public class ConsoleOrderSigner implements OrderSigner {

    @Override
    public String sign(String requestTime, Order order) {

        String union = RechargeSettings.getSettings().getGameUnion();

        FtnnLog.v("ConsolePaySigner", requestTime
                + ", " + union + ", " + order.getMark() + ", " + order.getMoney());

        String uid = order.getUid();
        // A null or empty uid is sent as an empty string, so the array never holds a null uid.
        uid = StringUtils.isEmpty(uid) ? "" : uid;

        // Field order is request time, game union, mark, money, uid; reordering changes the input
        // that nativeEncode receives.
        return SignUtils.nativeEncode(new String[]{String.valueOf(requestTime),
                union, order.getMark(), order.getMoney(), uid});
    }

    @Override
    public String getMark(String mask, String mark) {
        // The mask goes first and the mark second in the array passed to nativeGetMark.
        return SignUtils.nativeGetMark(new String[]{mask, mark});
    }
}
