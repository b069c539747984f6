/*
 * Signs an order for a request time, and turns a mask and mark into a mark.
 */
package cn.m4399.recharge.control.strategy.sign;

import cn.m4399.recharge.model.order.Order;

/**
 * 订单签名方式。
 */
public interface OrderSigner {
    String sign(String requestTime, Order order);

    String getMark(String mask, String mark);
}
