/*
 * Ignores the given amount and returns the current order's subject; AmountFormatter picks it when
 * a subject exists but excess recharge is off.
 */
package cn.m4399.recharge.control.strategy.goods;

import cn.m4399.recharge.model.order.Order;

/**
 * 直接返回订单的商品名称（Subject）。
 */
public class PlainSubjectFormatter implements AmountFormatter.GoodsNameResolver {

    @Override
    public String format(String defaultMoney) {
        return Order.getInstance().getSubject();
    }
}
