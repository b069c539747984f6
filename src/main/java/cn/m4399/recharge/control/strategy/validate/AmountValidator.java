/*
 * Checks typed amount input against a range string, and an order's amount for a channel, returning
 * pass or fail.
 */
package cn.m4399.recharge.control.strategy.validate;

import android.content.Context;

import cn.m4399.recharge.model.order.Order;

/**
 * 验证金额
 * 
 */
public interface AmountValidator {

	public boolean validateInput(Context context, String range, String input);

	public boolean validateOrder(Context context, Order order, int channel);
}
