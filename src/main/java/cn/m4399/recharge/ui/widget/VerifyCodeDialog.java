/*
 * Backs the verify-code screen: the caller supplies the code image, reads and clears the typed
 * text, toggles the hint and wires the refresh and OK buttons. Cancel dismisses the dialog on its
 * own. The input field is looked up once and kept, while every other view is looked up by name on
 * each call.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 验证码对话框：验证码图片、换一张、输入框，验证失败时显示提示
 */
public class VerifyCodeDialog extends Dialog {

	private EditText input;

	public VerifyCodeDialog(Context context) {
		super(context, FtnnRes.RStyle("m4399DialogStyle"));
		setContentView(FtnnRes.RLayout("m4399_rec_dialog_id_verifiy"));
		// Kept in a field because clearInput and getInputText both use it; the lookup must follow
		// setContentView.
		input = (EditText) findViewById(FtnnRes.RId("id_edittext"));
		findViewById(FtnnRes.RId("id_cancel")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setRefreshListener(View.OnClickListener listener) {
		findViewById(FtnnRes.RId("id_refresh")).setOnClickListener(listener);
	}

	public void setOkListener(View.OnClickListener listener) {
		findViewById(FtnnRes.RId("id_ok")).setOnClickListener(listener);
	}

	/**
	 * Sets the field to an empty string, not null, so getInputText then returns "".
	 */
	public void clearInput() {
		input.setText("");
	}

	public String getInputText() {
		return input.getText().toString();
	}

	public void setCodeImage(Bitmap bitmap) {
		((ImageView) findViewById(FtnnRes.RId("id_code"))).setImageBitmap(bitmap);
	}

	/**
	 * Takes a View visibility constant such as View.VISIBLE, View.INVISIBLE or View.GONE.
	 */
	public void setMessageVisibility(int visibility) {
		findViewById(FtnnRes.RId("id_message")).setVisibility(visibility);
	}
}
