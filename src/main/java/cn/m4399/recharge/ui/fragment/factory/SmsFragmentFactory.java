/*
 * Picks the Sms page from two flags: excess is checked first and gives SmsMissFragment, matched
 * alone gives SmsHitFragment, and neither set throws.
 */
package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.model.exception.PayException;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragmentFactoryInterface;
import cn.m4399.recharge.ui.fragment.concrete.SmsMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.SmsHitFragment;

public class SmsFragmentFactory implements TypeFragmentFactoryInterface {
    @Override
    public TypeFragment createFragment(boolean excess, boolean matched) throws PayException {
        if (excess) {
            return new SmsMissFragment();
        } else if (matched) {
            return new SmsHitFragment();
        } else {
            // Only the false/false case lands here, so the message always ends "[ Sms, false,
            // false]".
            String message = "Impossible to create such fragment: [ Sms, " + excess + ", "
                    + matched + "]";
            throw new PayException(message);
        }
    }
}
