/*
 * A dialog with one fixed layout holding a title, an optional logo, a message and zero to two
 * buttons, filled from a DialogData. show and showWithListeners store the data, then run init,
 * bindContent and setupButtons in that order, because the last two look up views in the
 * contentView that init inflates. setContentView is a no-op, so init is the only place the layout
 * is installed.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 通用弹出框（单按钮、双按钮）。
 * 
 */
public class CommonDialog extends Dialog {
	/**
	 * Kept so that init can inflate the layout with this context.
	 */
	protected Context mContext;
	protected View contentView;
	private LinearLayout titleContainer;
	protected ImageView logoView;
	protected TextView messageView;
	protected TextView titleView;
	protected Button leftButton;
	protected Button rightButton;
	protected DialogData data;
	protected RightClickListener rightListener;
	protected LeftClickListener leftListener;

	/**
	 * The data is stored before init because bindContent and setupButtons read it. Listeners are
	 * left as they are, so any set earlier through the setters still apply.
	 */
	public void show(DialogData data) {
		this.data = data;
		init();
		bindContent();
		setupButtons();
	}

	public void showWithListeners(DialogData data, RightClickListener rightListener,
			LeftClickListener leftListener) {
		this.data = data;
		this.rightListener = rightListener;
		this.leftListener = leftListener;
		init();
		bindContent();
		setupButtons();
	}

	/**
	 * The click handlers read this field when a click happens. However, which button a
	 * single-button dialog shows is decided by the listeners present when setupButtons runs.
	 */
	public void setRightListener(RightClickListener listener) {
		rightListener = listener;
	}

	public void setLeftListener(LeftClickListener listener) {
		leftListener = listener;
	}

	/**
	 * 绑定对话框内容。
	 */
	private void bindContent() {
		titleContainer = (LinearLayout) contentView.findViewById(FtnnRes.RId("dialog_title_container"));
		messageView = (TextView) contentView.findViewById(FtnnRes.RId("tv_dialog_msg"));
		// The title and logo views are looked up inside the title container, not the whole content
		// view.
		titleView = (TextView) titleContainer.findViewById(FtnnRes.RId("tv_dialog_title"));
		logoView = (ImageView) titleContainer.findViewById(FtnnRes.RId("iv_dialog_title_logo"));
		messageView.setText(data.message);
		titleView.setText(data.title);
		// Only false is applied, so a setCancelable(false) made before show stays.
		if (!data.cancelable)
			setCancelable(false);
		// An iconRes of 0 means no icon, and GONE removes the logo's space from the title row.
		if (data.iconRes == 0)
			logoView.setVisibility(View.GONE);
		else {
			logoView.setVisibility(View.VISIBLE);
			logoView.setImageResource(data.iconRes);
		}
	}

	/**
	 * 设置对话框按钮。支持零到两个按钮。
	 */
	protected void setupButtons() {
		// The buttons array must be non-null. A length other than 0, 1 or 2 matches no case, so
		// the buttons keep their layout state and get no click handler.
		int buttonsAmount = data.buttons.length;

		leftButton = (Button) contentView.findViewById(FtnnRes.RId("btn_dialog_left"));
		rightButton = (Button) contentView.findViewById(FtnnRes.RId("btn_dialog_right"));

		switch (buttonsAmount) {
		case 0: // no button
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			break;
		case 1: // single button
			// The left button is preferred when both listeners are set. If neither is set, no text
			// or click handler is applied. For example, ErrorDialog passes only a left listener,
			// so its close button is the left one.
			if (leftListener != null) { // dialog contains left button.
				rightButton.setVisibility(View.GONE);
				leftButton.setText(data.buttons[0]);
				bindLeftClick();
			} else if (rightListener != null) { // dialog contains right button
				leftButton.setVisibility(View.GONE);
				rightButton.setText(data.buttons[0]);
				bindRightClick();
			}
			break;
		case 2: // both button
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			leftButton.setText(data.buttons[0]);
			rightButton.setText(data.buttons[1]);
			bindRightClick();
			bindLeftClick();
			break;
		}
	}

	/**
	 * 绑定左边按钮点击事件
	 */
	private void bindLeftClick() {
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftListener.onLeftClick();
			}
		});
	}

	/**
	 * 绑定右边按钮点击事件
	 */
	private void bindRightClick() {
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rightListener.onRightClick();
			}
		});
	}

	public interface LeftClickListener {
		void onLeftClick();
	}

	public interface RightClickListener {
		void onRightClick();
	}

	public static class DialogData {
		public int iconRes;
		public String title;
		public String message;
		public String[] buttons;
		public boolean cancelable = true;
	}

	/**
	 * 以 dialog 格式创建对话框。
	 * @param context 上下文
	 */
	public CommonDialog(Context context) {
		super(context, FtnnRes.RStyle("m4399DialogStyle"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = context;
	}

	@Override
	public void setContentView(int layoutResID) {
		// do nothing, the layout is set in init()
	}

	/**
	 * Each call inflates a fresh layout, so the view fields are looked up again afterwards instead
	 * of reusing views from an earlier show.
	 */
	private void init() {
		contentView = LayoutInflater.from(mContext).inflate(
				FtnnRes.RLayout("m4399_ope_dialog_common"), null);
		super.setContentView(contentView);
	}
}
