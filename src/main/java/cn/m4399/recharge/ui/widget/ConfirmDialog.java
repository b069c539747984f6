/*
 * Builds the confirm box on the shared base dialog layout and fills its title and two-row message
 * at construction. The caller then wires the left and right buttons through the two setters.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 关闭充值界面前的确认：关闭，或者换一种方式支付
 */
public class ConfirmDialog extends Dialog {

	/**
	 * Every id, layout, style and string is looked up by name through FtnnRes, so FtnnRes.init
	 * must already have run.
	 */
	public ConfirmDialog(Context context) {
		super(context, FtnnRes.RStyle("m4399DialogStyle"));
		// This must come before the findViewById calls below, which look for views inside this
		// layout.
		setContentView(FtnnRes.RLayout("m4399_com_base_dialog"));
		((TextView) findViewById(FtnnRes.RId("base_dialog_default_title")))
				.setText(FtnnRes.RString("m4399_rec_pro_dialog_title"));
		((TextView) findViewById(FtnnRes.RId("base_dialog_default_content")))
				.setText(FtnnRes.RStringStr("m4399_rec_pro_dialog_msg_rowa") + "\n"
						+ FtnnRes.RStringStr("m4399_rec_pro_dialog_msg_rowb"));
	}

	/** 关闭 */
	public void setNegativeListener(View.OnClickListener listener) {
		// Each call replaces any listener the button had; until one is set, a click does nothing.
		findViewById(FtnnRes.RId("base_dialog_left_btn")).setOnClickListener(listener);
	}

	/** 换一种方式支付 */
	public void setPositiveListener(View.OnClickListener listener) {
		findViewById(FtnnRes.RId("base_dialog_right_btn")).setOnClickListener(listener);
	}
}
