/*
 * Builds the form parameters for an order request from the recharge settings, the order and device
 * details, and adds the order's signature for the channel id.
 */
package cn.m4399.recharge.control.channel.dispatch;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.DeviceInfo;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 构建订单的请求参数
 * 
 */
public class RequestParamsBuilder {

	public static RequestParams build(String pid, Order order) {
		boolean console = RechargeSettings.getSettings().isConsoleGame();
		RequestParams rp = new RequestParams();
		rp.put("pay_type", pid); // 渠道
		rp.put("game_union", RechargeSettings.getSettings().getGameUnion()); // 联运版本
		rp.put("game_name", RechargeSettings.getSettings().getGameName()); // 游戏名
		rp.put("pay_money", order.getMoney()); // 金额

		rp.put("mark", order.getMark());

		rp.put("jelock", "1");

		// 商品名，去掉空格
		rp.put("subject", order.getSubject().replace(" ", "").replace(" ", ""));

		// 设备信息
		rp.put("device", DeviceInfo.getInstance().getExtraJsonWithNetwork());

		// UID，为空时不传
		String suid = order.getUid();
		// An empty uid leaves the key out rather than sending it blank.
		if (!StringUtils.isEmpty(suid)) {
			rp.put("uid", suid);
		}

		// 可能是游戏充值，也可能是控制台充值。
		if (!console) {
			// Only non-console recharges send the token, user name and server.
			rp.put("token", order.getToken());
			rp.put("uname", order.getUname());
			rp.put("server", order.getServer());
		}

		// The order signs itself for this channel id; none of the parameters gathered above are
		// passed in.
		rp.put("sdk_sign", order.sign(pid));

		// Phone number.
		rp.put("phone", DeviceInfo.getTelNum());
		return rp;
	}
}
