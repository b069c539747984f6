/*
 * Declares one check of whether a payload is valid for a channel.
 */
package cn.m4399.recharge.model.callbacks;

import cn.m4399.recharge.model.ChannelInfo;

public interface OrderVerifier {
    boolean verify(ChannelInfo channel, String payload);
}
