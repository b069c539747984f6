/*
 * Builds the identity line shown for the payer from the current order: console games use the
 * order's uid with the console format resource, and other games use the user name with the online
 * format resource.
 */
package cn.m4399.recharge.control.strategy.identity;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayStrategy;
import cn.m4399.recharge.model.order.Order;

/**
 * 角色信息提供者。
 */
public class RoleInfoProvider {

    public static PayStrategy provide() {
        Order order = Order.getInstance();
        return RechargeSettings.getSettings().isConsoleGame()
                ? new PayStrategy("m4399_rec_identity",
                "m4399_rec_identity_console", order.getUid())
                : new PayStrategy("m4399_rec_acount",
                "m4399_rec_identity_online", order.getUname());
    }
}
