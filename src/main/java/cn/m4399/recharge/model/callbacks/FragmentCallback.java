package cn.m4399.recharge.model.callbacks;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.other.PayResultFragment;

/**
 * Lets a payment show its next page, or the result page, in the hosting page.
 */
public interface FragmentCallback {
    void showFragment(BaseFragment fragment, int channel);

    /**
     * Takes only a result page; showFragment takes any page.
     */
    void pushFragment(PayResultFragment fragment, int channel);
}
