/*
 * Signs online-game orders with an MD5-based digest computed in Java; it has no mark derivation,
 * and getMark returns null.
 */
package cn.m4399.recharge.control.strategy.sign;

import android.util.Base64;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 网游的订单签名方式。
 */
public class OnlineOrderSigner implements OrderSigner {

    @Override
    public String sign(String requestTime, Order order) {
        // If UTF-8 encoding throws, the raw user name is kept and only a warning is logged.
        String uname = order.getUname();
        try {
            uname = URLEncoder.encode(order.getUname(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            FtnnLog.w("OnlinePaySigner", e.getMessage());
        }
        StringBuffer signSrc = new StringBuffer();
        // Union, request time, money, mark, uid, encoded name and token are joined with no
        // separators, so the order of appends defines the signature input.
        signSrc.append(RechargeSettings.getSettings().getGameUnion())
                .append(requestTime).append(order.getMoney())
                .append(order.getMark()).append(order.getUid())
                .append(uname).append(order.getToken());
        // 生成 MD5，并截取中间 16 位。
        return StringUtils
                .strToMd5(Base64.encodeToString(signSrc.toString().getBytes(), 10))
                .substring(8, 24);
    }

    @Override
    public String getMark(String mask, String mark) {
        return null;
    }
}
