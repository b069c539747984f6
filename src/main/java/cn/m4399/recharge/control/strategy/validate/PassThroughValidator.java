package cn.m4399.recharge.control.strategy.validate;

import android.content.Context;

import cn.m4399.recharge.model.order.Order;

/**
 * 透传金额
 * 
 */
public class PassThroughValidator implements AmountValidator {

	/**
	 * Accepts every input, so amounts are not limited on channels using this validator.
	 */
	@Override
	public boolean validateInput(Context context, String range, String input) {
		// Any input is valid.
		return true;
	}

	@Override
	public boolean validateOrder(Context context, Order order, int channel) {
		// Any money is valid.
		return true;
	}

}
