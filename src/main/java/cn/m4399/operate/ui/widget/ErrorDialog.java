package cn.m4399.operate.ui.widget;

import android.content.Context;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 错误码提示框。
 * 
 */
public class ErrorDialog extends CommonDialog {

	/**
	 * 创建一个错误码提示框。
	 * @param context 上下文
	 * @param code 错误码
	 * @param msg 错误消息
	 */
	public ErrorDialog(Context context, int code, String msg) {
		super(context);
		DialogData errorData = buildErrorData(code, msg);
		// A null right listener with one button puts the close button on the left; clicking it
		// only dismisses.
		showWithListeners(errorData, null, new LeftClickListener() {
			@Override
			public void onLeftClick() {
				ErrorDialog.this.dismiss();
			}
		});
	}

	/**
	 * 生成错误码框
	 * @param code 错误码
	 * @param msg 错误消息
	 * @return 错误码框的数据
	 * @see DialogData
	 */
	private DialogData buildErrorData(int code, String msg) {
		DialogData data = new DialogData();
		data.title = getString("m4399_ope_check_error");
		data.buttons = new String[] { getString("m4399_ope_close") };
		data.iconRes = FtnnRes.RDrawable("m4399_ope_account_type_sina_weibo");
		// The result-code string is a format with one integer argument, and the result-message
		// string has one string argument.
		data.message = String.format(getString("m4399_ope_result_code"), code) + "\n"
				+ String.format(getString("m4399_ope_result_msg"), msg);
		return data;
	}

	private String getString(String name) {
		return FtnnRes.RStringStr(name);
	}
}
