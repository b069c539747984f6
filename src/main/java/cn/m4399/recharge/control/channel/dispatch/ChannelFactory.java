/*
 * Maps payment channel codes to factories and builds the payment object for a requested channel. A
 * static block fills the table once, when the class loads, so several codes can share one
 * implementation type, as the card and SMS codes do. create looks a code up and passes the
 * activity and that same code on to the factory.
 */
package cn.m4399.recharge.control.channel.dispatch;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.control.channel.sms.SmsPay;
import cn.m4399.recharge.control.pay.BasePayment;
import cn.m4399.recharge.control.pay.AliPayImpl;
import cn.m4399.recharge.control.pay.BankPayImpl;
import cn.m4399.recharge.control.pay.CardPayImpl;
import cn.m4399.recharge.control.pay.WebPayImpl;
import cn.m4399.recharge.control.pay.WxPayImpl;
import cn.m4399.recharge.control.pay.YoubiStore;
import cn.m4399.recharge.provider.PayCONST;

/**
 * 工厂
 * 
 */
public class ChannelFactory {

	private static SparseArray<BasePayment.Factory> handlers = new SparseArray<BasePayment.Factory>();

	static {
		// Youbi
		handlers.put(PayCONST.YOUBI, new YoubiStore.YoubiFactory());

		// Each card code, counting YIKATONG below, gets its own CardPayFactory instance, and the
		// code itself is handed on to create.
		handlers.put(PayCONST.JUNKA, new CardPayImpl.CardPayFactory());
		handlers.put(PayCONST.YIDONGKA, new CardPayImpl.CardPayFactory());
		handlers.put(PayCONST.LIANTONGKA, new CardPayImpl.CardPayFactory());
		handlers.put(PayCONST.DIANXINKA, new CardPayImpl.CardPayFactory());

		handlers.put(PayCONST.TENPAY, new WebPayImpl.WebPayFactory());

		handlers.put(PayCONST.ALI_NATIVE, new AliPayImpl.AliPayFactory());

		// Sms
		handlers.put(PayCONST.SMS_DIANXIN, new SmsPay.SmsPayFactory());
		handlers.put(PayCONST.SMS_LIANTONG, new SmsPay.SmsPayFactory());
		handlers.put(PayCONST.SMS_YIDONG, new SmsPay.SmsPayFactory());
		handlers.put(PayCONST.SMS_EXTENTION, new SmsPay.SmsPayFactory());

		handlers.put(PayCONST.YIKATONG, new CardPayImpl.CardPayFactory());

		handlers.put(PayCONST.WANGYIN, new BankPayImpl.BankPayFactory());

		handlers.put(PayCONST.WEIXIN, new WxPayImpl.WxPayFactory());
	}

	public static BasePayment create(FragmentActivity activity, int channel) {
		// A code with no entry makes get return null, so this chained call throws
		// NullPointerException.
		return handlers.get(channel).create(activity, channel);
	}
}
