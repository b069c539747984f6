/*
 * Page without amount choices whose pay skips startPay and hands the channel, order money and
 * listener to a confirm presenter bound to the next button.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import cn.m4399.recharge.control.form.WyConfirmPresenter;

public class WyUnsupFragment extends NormalUnsupFragment {
    private WyConfirmPresenter wyController;

    @Override
    protected void initViews() {
        super.initViews();

        wyController = new WyConfirmPresenter();
        wyController.initNextButton(rootView);
    }

    @Override
    public void pay() {
        wyController.showConfirm(channel, orderInfo.getMoney(), listener);
    }
}
