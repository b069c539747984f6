/*
 * Builds the upgrade prompt on top of CommonDialog from a bound GameUpgradeInfo, so
 * bindUpgradeInfo must run before either show method. Both modes go through showUpgrade, which
 * sets title, message and buttons, then adds a view with the sizes and publish date. Whether a
 * local apk exists switches the title and action text from update to install.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 升级提示框：可选升级（下次再说、立即更新）或强制升级（仅立即更新）。
 * 
 */
public class UpgradeDialog extends CommonDialog {
	private GameUpgradeInfo upgradeInfo;

	public UpgradeDialog(Context context) {
		super(context);
		// Touches outside never dismiss it, in either mode.
		setCanceledOnTouchOutside(false);
	}

	public void bindUpgradeInfo(GameUpgradeInfo upgradeInfo) {
		this.upgradeInfo = upgradeInfo;
	}

	/**
	 * 强制升级：只有右边按钮，不可取消。
	 */
	public void showForced() {
		// Blocks dismissal by the back key as well.
		setCancelable(false);
		showUpgrade(new String[] { actionText() },
				upgradeInfo.getUpdateInfo() + "\n" + getString("m4399_ope_update_force_hint"));
	}

	/**
	 * 可选升级：左边按钮“下次再说”，右边按钮升级。
	 */
	public void showOptional() {
		showUpgrade(new String[] { getString("m4399_ope_action_next_time"), actionText() },
				upgradeInfo.getUpdateInfo());
	}

	private void showUpgrade(String[] buttons, String message) {
		DialogData data = new DialogData();
		String title = upgradeInfo.hasLocalApk() ? "m4399_ope_dialog_install_title"
				: "m4399_ope_dialog_update_title";
		// The chosen title string is a format whose placeholder takes the version.
		data.title = String.format(getString(title), upgradeInfo.getVersion());
		data.message = message;
		data.buttons = buttons;
		show(data);

		View content = LayoutInflater.from(mContext).inflate(
				FtnnRes.RLayout("m4399_ope_dialog_update_content"), null);
		setText(content, "dialog_content_size_label", getString("m4399_ope_dialog_size_label"));
		TextView original = setText(content, "dialog_content_size_original", upgradeInfo.getSize() + "M");
		if (upgradeInfo.isPatch()) {
			// 补丁升级：显示补丁大小，划掉完整包大小
			setText(content, "dialog_content_size", upgradeInfo.getPatchSize() + "M");
			// OR-ing keeps the view's existing paint flags and only adds the strike-through.
			original.setPaintFlags(original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			setText(content, "dialog_content_size", upgradeInfo.getSize() + "M");
			// GONE also frees the view's space, leaving just the full size.
			original.setVisibility(View.GONE);
		}
		setText(content, "m4399_ope_dialog_update_time",
				String.format(getString("m4399_ope_dialog_update_time"), upgradeInfo.getPublishDate()));
		((LinearLayout) contentView.findViewById(FtnnRes.RId("dialog_content"))).addView(content);
		show();
	}

	private String actionText() {
		return getString(upgradeInfo.hasLocalApk() ? "m4399_ope_install_now" : "m4399_ope_update_now");
	}

	private TextView setText(View parent, String id, String text) {
		// Returns the view so a caller can restyle it, as is done for the struck-out original
		// size.
		TextView view = (TextView) parent.findViewById(FtnnRes.RId(id));
		view.setText(text);
		return view;
	}

	private String getString(String name) {
		return FtnnRes.RStringStr(name);
	}
}
