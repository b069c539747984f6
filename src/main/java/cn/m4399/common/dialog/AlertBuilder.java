/*
 * An AlertDialog.Builder for the given context, with no behaviour of its own.
 */
package cn.m4399.common.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 提示对话框的构建器
 */
public class AlertBuilder extends AlertDialog.Builder {

	public AlertBuilder(Context context) {
		super(context);
	}
}
