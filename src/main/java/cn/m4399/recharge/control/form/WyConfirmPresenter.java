/*
 * Opens the WyCfmFragment confirmation screen and labels the next-step button. showConfirm puts
 * the price under "money" in the new fragment and hands it to the listener with the title;
 * initNextButton sets the label only when the layout has a goto_pay button.
 */
package cn.m4399.recharge.control.form;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WyCfmFragment;
import cn.m4399.recharge.utils.common.FtnnRes;

public class WyConfirmPresenter {

	public void showConfirm(int title, String price, BaseFragment.FragChangedListener listener) {
		Bundle args = new Bundle();
		args.putString("money", price);
		
		BaseFragment next = new WyCfmFragment();
		next.setArguments(args);

		listener.showFragment(next, title);
	}

	public void initNextButton(View root) {
		Button nextBtn = (Button) root.findViewById(FtnnRes
				.RId("goto_pay"));
		if (nextBtn != null) {
			nextBtn.setText(FtnnRes.RString("m4399_rec_next_step"));
		}

	}


}
