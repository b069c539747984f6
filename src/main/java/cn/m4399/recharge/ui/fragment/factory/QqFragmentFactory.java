/*
 * Picks the Wangyin page from two flags: excess is checked first and gives WySupFragment, matched
 * alone gives WyUnsupFragment, and neither set throws.
 */
package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.model.exception.PayException;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragmentFactoryInterface;
import cn.m4399.recharge.ui.fragment.concrete.WySupFragment;
import cn.m4399.recharge.ui.fragment.concrete.WyUnsupFragment;

public class QqFragmentFactory implements TypeFragmentFactoryInterface {
    @Override
    public TypeFragment createFragment(boolean excess, boolean matched) throws PayException {
        if (excess) {
            return new WySupFragment();
        } else if (matched) {
            return new WyUnsupFragment();
        } else {
            // Only the false/false case lands here, so the message always ends "[ Wangyin, false,
            // false]".
            String message = "Impossible to create such fragment: [ Wangyin, " + excess + ", "
                    + matched + "]";
            throw new PayException(message);
        }
    }
}
