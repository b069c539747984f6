/*
 * Chooses the multi-card fragment from two flags, checking excess support first and then whether
 * the amount matches. If neither is true it throws PayException.
 */
package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.model.exception.PayException;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragmentFactoryInterface;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardUnsupFragment;

public class MultiCardFragmentFactory implements TypeFragmentFactoryInterface {
    @Override
    public TypeFragment createFragment(boolean excess, boolean hasMultiCard) throws PayException {
        if (excess) {
            return new MultiCardMissFragment();
        } else if (hasMultiCard) {
            return new MultiCardUnsupFragment();
        } else {
            String message = "Impossible to create such fragment: [ MulitCard, " + excess + ", "
                    + hasMultiCard + "]";
            throw new PayException(message);
        }
    }
}
