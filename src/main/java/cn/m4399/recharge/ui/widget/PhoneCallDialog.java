/*
 * Asks before a customer-service call: shows a number and leaves both buttons to the caller's
 * listeners.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 拨打客服电话前的确认
 */
public class PhoneCallDialog extends Dialog {

	public PhoneCallDialog(Context context) {
		super(context, FtnnRes.RStyle("m4399DialogStyle"));
		// No button is wired here, so only the caller's listeners or the back key close the
		// dialog.
		setContentView(FtnnRes.RLayout("m4399_rec_dialog_ask_phone"));
	}

	/**
	 * Only sets the shown text; placing the call is left to the positive listener.
	 */
	public void setPhone(String phone) {
		((TextView) findViewById(FtnnRes.RId("tel_number"))).setText(phone);
	}

	public void setNegativeListener(View.OnClickListener listener) {
		findViewById(FtnnRes.RId("not_now")).setOnClickListener(listener);
	}

	public void setPositiveListener(View.OnClickListener listener) {
		findViewById(FtnnRes.RId("call_now")).setOnClickListener(listener);
	}
}
