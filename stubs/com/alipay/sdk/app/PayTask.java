/*
 * Stand-in for the Alipay SDK's PayTask (the pay client on the device). It checks the server's sign
 * over the order string (the SignUtils stand-in) and answers every order unpaid (resultStatus 4000)
 * unless a test called answerNext(..); a "9000" answer marks the order paid at the pay server stand-in.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.net.URLDecoder;

import cn.m4399.recharge.control.strategy.sign.SignUtils;
import standin.PayServer;

public class PayTask {
    private static String next;

    /**
     * The activity is ignored in this stub; Alipay's PayTask uses it to show its payment page.
     */
    public PayTask(Activity activity) {
    }

    public static synchronized void answerNext(String resultStatus) {
        next = resultStatus;
    }

    public String pay(String orderInfo) {
        String status;
        synchronized (PayTask.class) {
            status = next == null ? "4000" : next;
            next = null;
        }
        int at = orderInfo.indexOf("&sign=\"");
        try {
            String sign = URLDecoder.decode(orderInfo.substring(at + 7, orderInfo.indexOf('"', at + 7)), "UTF-8");
            if (at < 0 || !SignUtils.nativeEncode(new String[]{orderInfo.substring(0, at)}).equals(sign)) {
                status = "4001";
            }
        } catch (Exception e) {
            status = "4001";
        }
        String order = orderInfo.replaceAll(".*out_trade_no=\"([^\"]*)\".*", "$1");
        if ("9000".equals(status)) {
            PayServer.markPaid(order);
        }
        String memo = "9000".equals(status) ? "" : "4001".equals(status) ? "订单信息错误" : "6001".equals(status) ? "用户中途取消" : "订单支付失败";
        return "resultStatus={" + status + "};memo={" + memo + "};result={}";
    }
}
