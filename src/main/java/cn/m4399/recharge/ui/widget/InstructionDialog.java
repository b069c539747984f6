/*
 * Shows a title and a text in a dialog whose close button dismisses it; both texts are set after
 * construction through the two setters.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 说明对话框：标题、说明文字和关闭按钮
 */
public class InstructionDialog extends Dialog {

	public InstructionDialog(Context context) {
		super(context, FtnnRes.RStyle("m4399DialogStyle"));
		setContentView(FtnnRes.RLayout("m4399_rec_dialog_instruction"));
		// The close button is wired here, so callers need no listener of their own to dismiss the
		// dialog.
		findViewById(FtnnRes.RId("ins_close")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Overloads Dialog.setTitle(CharSequence); a String argument picks this version, which writes
	 * into the layout's title view, not the window title.
	 */
	public void setTitle(String title) {
		((TextView) findViewById(FtnnRes.RId("ist_title"))).setText(title);
	}

	public void setMessage(String message) {
		((TextView) findViewById(FtnnRes.RId("instruction"))).setText(message);
	}
}
