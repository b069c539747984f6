package cn.m4399.recharge.ui.fragment.abs;

import cn.m4399.recharge.model.exception.PayException;

/**
 * Creates the page of one channel: the excess page when excess is allowed, else the page for an
 * amount the channel takes.
 */
public interface TypeFragmentFactoryInterface {
    /**
     * excess is tested before matched; with both false there is no page.
     */
    TypeFragment createFragment(boolean excess, boolean matched) throws PayException;
}
