package cn.m4399.recharge.control.channel.dispatch;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.control.channel.AlipayWapPayment;
import cn.m4399.recharge.control.channel.CardPayment;
import cn.m4399.recharge.control.channel.UnionPayment;
import cn.m4399.recharge.control.channel.WeChatPayment;
import cn.m4399.recharge.control.channel.WyPayment;
import cn.m4399.recharge.control.channel.YoubiStore;
import cn.m4399.recharge.control.channel.sms.SmsPay;
import cn.m4399.recharge.control.pay.BasePayment;
import cn.m4399.recharge.provider.PayCONST;

/**
 * 工厂
 * 
 */
public class ChannelFactory {

	/**
	 * Maps a channel id to the factory that builds its payment. Several ids share one factory
	 * class, and the id is passed on so the payment knows which channel it serves.
	 */
	private static SparseArray<BasePayment.PaymentFactory> handlers = new SparseArray<BasePayment.PaymentFactory>();

	static {
		// Youbi
		handlers.put(0, new YoubiStore.YoubiStoreFactory());

		handlers.put(72, new WyPayment.WyPaymentFactory());
		handlers.put(73, new WyPayment.WyPaymentFactory());
		handlers.put(74, new WyPayment.WyPaymentFactory());
		handlers.put(75, new WyPayment.WyPaymentFactory());

		handlers.put(76, new CardPayment.CardPaymentFactory());

		handlers.put(77, new UnionPayment.UnionPaymentFactory());

		// Sms
		handlers.put(79, new SmsPay.SmsPayFactory());
		handlers.put(80, new SmsPay.SmsPayFactory());
		// The key comes from a constant; if it equals another key here, the later put replaces the
		// earlier entry.
		handlers.put(PayCONST.SMS_EXTENTION, new SmsPay.SmsPayFactory());

		handlers.put(222, new WyPayment.WyPaymentFactory());

		handlers.put(710, new AlipayWapPayment.AlipayWapPaymentFactory());

		handlers.put(89, new WeChatPayment.WeChatPaymentFactory());
	}

	public static BasePayment create(FragmentActivity activity, int channel) {
		// An id with no entry makes get() return null, so this line throws NullPointerException.
		// Callers must only pass registered ids.
		return handlers.get(channel).create(activity, channel);
	}
}
