/*
 * Recharge page without amount choices that adds an SMS confirm step. initViews binds the
 * presenter to the next button. pay sends the listed SMS channels to the confirm step with the
 * order money, and every other channel pays through the base flow.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import cn.m4399.recharge.control.form.SmsConfirmPresenter;
import cn.m4399.recharge.provider.PayCONST;

public class SmsHitFragment extends NormalUnsupFragment {
    private SmsConfirmPresenter smsController;

    @Override
    protected void initViews() {
        super.initViews();

        smsController = new SmsConfirmPresenter();
        smsController.initNextButton(rootView);
    }

    @Override
    public void pay() {
        // Channels 80, 79 and the SMS extension go through the SMS confirm.
        if (channel == PayCONST.SMS_LIANTONG ||
                channel == PayCONST.SMS_DIANXIN ||
                channel == PayCONST.SMS_EXTENTION) {
            smsController.showConfirm(channel, orderInfo.getMoney(), listener);
        } else {
            super.pay();
        }
    }
}
