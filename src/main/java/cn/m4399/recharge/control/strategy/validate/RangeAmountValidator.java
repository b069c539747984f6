/*
 * Checks amounts against "min-max" range strings, showing a toast and returning false on failure.
 * validateInput uses the range it is given. validateOrder reads the range from the channel's
 * record in ChannelRepository and fails without a toast when there is no record.
 */
package cn.m4399.recharge.control.strategy.validate;

import android.content.Context;

import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.model.ChannelInfo;
import cn.m4399.recharge.provider.ChannelRepository;
import cn.m4399.recharge.ui.widget.ToastUtils;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 范围的金额校验器
 * 
 */
public class RangeAmountValidator implements AmountValidator {

	@Override
	public boolean validateInput(Context context, String range, String input) {
		boolean passed = false;

		// Empty input, or a leading zero as in "05" or "0", is rejected.
		if (StringUtils.isEmpty(input) || input.charAt(0) == '0') {
			ToastUtils.showToast(context,
					FtnnRes.RStringStr("m4399_rec_amount_illegal"),
					1000);
		} else {
			// For "10-500", min is 10 and max is 500, so the input "600" fails and "50" passes.
			String[] limit = range.split("-");
			long min = StringUtils.str2Long(limit[0], 0L);
			long max = StringUtils.str2Long(limit[1], 0L);
			long money = StringUtils.str2Long(input, 0L);
			if (money < min || money > max) {
				ToastUtils.showToast(context, String.format(
						FtnnRes.RStringStr("m4399_rec_amount_exceed"), range),
						1000);
			} else {
				passed = true;
			}
		}
		return passed;
	}

	@Override
	public boolean validateOrder(Context context, Order order, int channel) {
		boolean passed = false;

		ChannelInfo channelInfo = ChannelRepository.getPayType(channel);
		if (channelInfo == null)
			return false;
		long money = StringUtils.str2Long(order.getMoney(), 0L);
		String[] limit = channelInfo.info.allowMoney.split("-");
		long min = StringUtils.str2Long(limit[0], 0L);
		long max = StringUtils.str2Long(limit[1], 0L);
		String msg = String.format(FtnnRes.RStringStr("m4399_rec_amount_exceed"),
				channelInfo.info.allowMoney);
		// Unlike validateInput, this also rejects an amount of zero or below, so 0 fails even when
		// the range starts at 0.
		if (money <= 0 || money < min || money > max) {
			ToastUtils.showToast(context, msg, 1000);
		} else {
			passed = true;
		}
		return passed;
	}

}
