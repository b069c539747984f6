/*
 * Reports a charge request, success or failure to the default Analytics tracker as a payRequest,
 * paySucc or payFailed event. Every event carries the order id under orderId, and only the request
 * sends amounts or channel data.
 */
package com.valnetec.analyse.game;

import com.valnetec.analyse.Analytics;

import java.util.HashMap;
import java.util.Map;

public class CCPayment {

    public static final String CARD = "card";

    public static final String SMS = "sms";

    public static final String SMS_CARD = "smscard";

    public static final String CREDIT_CARD = "creditcard";

    public static final String TaoBao = "taobao";

    public static final String YinLian = "yinlian"; // 银联

    /**
     * Description: 普通支付失败
     * 
     * @param orderId 支付订单号
     * @param reason 支付失败的原因
     */
    public static void onChargeFailed(String orderId, String reason) {
        // The failure reason is sent under reason next to the order id.
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("orderId", orderId);
        parameter.put("reason", reason);
        Analytics.getDefaultTracker().onEvent("payFailed", "", parameter, true);
    }

    /**
     * Description: 普通支付请求
     * 
     * @param orderId 支付订单号
     * @param currencyAmount 以法币购买的金额
     * @param virtualCurrencyAmount 应用内支付的虚拟币数额
     */
    public static void onChargeRequest(String orderId, String iapId, double currencyAmount,
            String payType, double virtualCurrencyAmount, String payChannel) {
        // Both amounts are stored as doubles under cAmount and vcAmount. payType goes under type,
        // and iapId and payChannel keep their own names. Every value is passed through unchanged.
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("orderId", orderId);
        parameter.put("iapId", iapId);
        parameter.put("cAmount", currencyAmount);
        parameter.put("type", payType);
        parameter.put("vcAmount", virtualCurrencyAmount);
        parameter.put("payChannel", payChannel);
        Analytics.getDefaultTracker().onEvent("payRequest", "", parameter, true);
    }

    /**
     * Description: 普通支付成功
     * 
     * @param orderId 支付的订单号
     */
    public static void onChargeSuccess(String orderId) {
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("orderId", orderId);
        Analytics.getDefaultTracker().onEvent("paySucc", "", parameter, true);

    }

}
