/*
 * Picks the Plat page from two flags: excess is checked first and gives NormalSupFragment, matched
 * alone gives NormalUnsupFragment, and neither set throws.
 */
package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.model.exception.PayException;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragmentFactoryInterface;
import cn.m4399.recharge.ui.fragment.concrete.NormalSupFragment;
import cn.m4399.recharge.ui.fragment.concrete.NormalUnsupFragment;

public class PlatFragmentFactory implements TypeFragmentFactoryInterface {
    @Override
    public TypeFragment createFragment(boolean excess, boolean matched) throws PayException {
        if (excess) {
            return new NormalSupFragment();
        } else if (matched) {
            return new NormalUnsupFragment();
        } else {
            // Only the false/false case lands here, so the message always ends "[ Plat, false,
            // false]".
            String message = "Impossible to create such fragment: [ Plat, " + excess + ", "
                    + matched + "]";
            throw new PayException(message);
        }
    }
}
