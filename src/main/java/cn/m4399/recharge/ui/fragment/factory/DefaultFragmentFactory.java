/*
 * Picks the Youbi page from two flags: excess takes precedence and gives YbSupFragment, matched
 * alone gives YbUnsupFragment, and neither set is an error.
 */
package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.model.exception.PayException;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragmentFactoryInterface;
import cn.m4399.recharge.ui.fragment.concrete.YbSupFragment;
import cn.m4399.recharge.ui.fragment.concrete.YbUnsupFragment;

public class DefaultFragmentFactory implements TypeFragmentFactoryInterface {
    @Override
    public TypeFragment createFragment(boolean excess, boolean matched) throws PayException {
        if (excess) {
            return new YbSupFragment();
        } else if (matched) {
            return new YbUnsupFragment();
        } else {
            // Only the false/false case lands here, and the text reads "Impossible to create such
            // fragment: [ Youbi, false, false]".
            String message = "Impossible to create such fragment: [ Youbi, " + excess + ", "
                    + matched + "]";
            throw new PayException(message);
        }
    }
}
