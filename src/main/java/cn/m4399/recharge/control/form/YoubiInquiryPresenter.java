/*
 * Shows the user's Youbi balance in an InquiryBar; without a prior bindView call that finds the
 * bar, inquire does nothing. While YoubiStore still holds the "UninquiryYoubi" marker, inquire
 * starts an inquiry with the user name, sid and game union; otherwise it shows the stored balance
 * at once.
 */
package cn.m4399.recharge.control.form;

import android.view.View;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.pay.YoubiStore;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 获取游币样式
 * 
 * 
 */
public class YoubiInquiryPresenter {

	private InquiryBar inquiryBar;

	public void bindView(View root) {
		inquiryBar = (InquiryBar) root
				.findViewById(FtnnRes.RId("inquiry_bar"));
		if (inquiryBar != null) {
			inquiryBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_rec_youbi_inquiring"));
		}

	}

	public void inquire(String username, String sid) {
		String youbiBlance = YoubiStore.getYoubiType();
		if ("UninquiryYoubi".equals(youbiBlance) && inquiryBar != null) {
			inquiryBar.startInquiry(username, sid, RechargeSettings
					.getSettings().getGameUnion(),
					new InquiryBar.OnInquiryFinihsedListener() {
						@Override
						public void onInquiryFinished(boolean success,
								String msg, String youbiBlance) {
							// Only a success swaps the labels and stores the balance, so later
							// calls skip the inquiry; a failure leaves the marker in place for
							// another try.
							if (success) {
								resetLabels();
								YoubiStore.setYoubiType(youbiBlance);
							}
						}
					});
		} else if (inquiryBar != null) {
			// 更新
			resetLabels();
			inquiryBar.setYoubiBalance(youbiBlance);
		}
	}

	private void resetLabels() {
		inquiryBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_rec_youbi_prefix"));
		inquiryBar.setInquirySuffix(FtnnRes.RStringStr("m4399_rec_unit_youbi"));
	}
}
