/*
 * Shows a one-line text dialog whose style, layout and message view are looked up by name at
 * runtime. The static show builds the dialog, shows it and returns it so the caller can dismiss
 * it.
 */
package cn.m4399.common;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 只显示一行提示文字的进度对话框
 */
public class ProgressDialog extends Dialog {

	public ProgressDialog(Context context, String message) {
		super(context, FtnnRes.RStyle("m4399RecProgressDialogStyle"));
		// The layout must be set before the message view can be found in it.
		setContentView(FtnnRes.RLayout("m4399_progress_dialog"));
		((TextView) findViewById(FtnnRes.RId("pgd_message"))).setText(message);
	}

	public static ProgressDialog show(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context, message);
		dialog.show();
		return dialog;
	}
}
