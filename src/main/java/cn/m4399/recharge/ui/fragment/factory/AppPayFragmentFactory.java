/*
 * Picks the AppPay channel's page from two flags: excess is checked first, so with both flags true
 * a SingleCardMissFragment is made, and matched alone gives a SingleCardHitFragment.
 */
package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.model.exception.PayException;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragmentFactoryInterface;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardHitFragment;

public class AppPayFragmentFactory implements TypeFragmentFactoryInterface {
    @Override
    public TypeFragment createFragment(boolean excess, boolean matched) throws PayException {
        if (excess) {
            return new SingleCardMissFragment();
        } else if (matched) {
            return new SingleCardHitFragment();
        } else {
            // Reached only when both flags are false; the message names the channel and both
            // flags, e.g. "[ AppPay, false, false]".
            String message = "Impossible to create such fragment: [ AppPay, " + excess + ", "
                    + matched + "]";
            throw new PayException(message);
        }
    }
}
