/*
 * Finishes a web payment by turning the loaded pay page's URL and JSON into a PayResult.
 * BankPayImpl inherits this behaviour.
 */
package cn.m4399.recharge.control.pay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

public class WebPayImpl extends WebPayment {

    public WebPayImpl(FragmentActivity activity, int channel) {
        super(activity, channel);
    }

    @Override
    protected void onPayPageLoaded(String url, JSONObject json) {
        String tips = "";

        int code;

        boolean containsMsg = StringUtils.hasKeyword(url, "msg=");

        // A null JSON counts as failure 7001 with its default message. Success needs stat success,
        // order_stat 1 and no msg= in the URL. Otherwise a URL with msg= means failure, preferring
        // the server's msg, and anything else is code 0 with empty tips.
        if (json == null) {
            // JSON 为空
            code = 7001;
            tips = getErrorMessage(code);
        } else if (json.optString("stat").equals("success")
                && json.optString("order_stat").equals("1") && !containsMsg) {
            // 充值业务：操作成功，充值成功
            code = 9000;
            tips = getErrorMessage(code);
        } else if (containsMsg) {
            // 充值失败
            code = 7001;

            if (json.has("msg") && !json.isNull("msg")) {
                tips = json.optString("msg");
            } else {
                tips = getErrorMessage(code);
            }
        } else {
            // 无法识别
            code = 0;
        }

        PayResult result = new PayResult(channel, code, tips, orderId, null);

        // Only code 9000 passes true as the third flag; the second flag is always false here.
        finishPayment(result, false, code == 9000);
    }

    public static class WebPayFactory implements Factory {
        @Override
        public BasePayment create(FragmentActivity activity, int channel) {
            return new WebPayImpl(activity, channel);
        }
    }
}
