/*
 * Pays with a prepaid card serial and password through the web payment flow. bindOrder copies both
 * values from a CardOrder, useStrategy refuses empty values or lengths that differ from the
 * channel's row in CARD_RULES, and buildParams sends them as kastr and kapwd. When the pay page
 * loads, onPayPageLoaded turns the returned URL and JSON into a result code and finishes the
 * payment. notifyFinished then sets card-specific tips for delayed and failed outcomes.
 */
package cn.m4399.recharge.control.pay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.strategy.validate.PassThroughValidator;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.order.CardOrder;
import cn.m4399.recharge.model.order.Order;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.ToastUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

public class CardPayImpl extends WebPayment {

    private String serial;
    private String password;

    public CardPayImpl(FragmentActivity activity, int channel) {
        super(activity, channel);

        strategy = new PassThroughValidator();
    }

    public static class CardPayFactory implements Factory {
        @Override
        public BasePayment create(FragmentActivity activity, int channel) {
            return new CardPayImpl(activity, channel);
        }
    }

    // {渠道号, 卡序列号长度, 卡密码长度}
    public static final int[][] CARD_RULES = {
            {72, 16, 16},
            {73, 17, 18},
            {74, 15, 19},
            {75, 19, 18},
            {222, 16, 16}
    };

    @Override
    protected void bindOrder(Order order) {
        super.bindOrder(order);

        // Throws ClassCastException if the order is not a CardOrder.
        CardOrder card = (CardOrder) order;
        serial = card.getCardNumber();
        password = card.getCardPassword();
    }

    @Override
    protected boolean useStrategy() {
        super.useStrategy();
        // The empty checks come first so that the length checks below can call length() on both
        // values.
        if (StringUtils.isEmpty(serial) || StringUtils.isEmpty(password)) {
            ToastUtils.showToast(activity, RStringStr("m4399_rec_empty_serial_passwd"), 2000);
            return false;
        }

        // Lengths must match exactly. For example, channel 73 needs a
        // 17-character serial and an 18-character password. Channels with no rule accept any
        // non-empty values.
        for (int[] cardRule : CARD_RULES) {
            // Every row whose channel matches is checked. Both tips use the same format arguments:
            // the product label, then the required serial length and password length.
            if (cardRule[0] == channel) {
                int serialLength = cardRule[1];
                int passwordLength = cardRule[2];

                if (serialLength != serial.length()) {
                    String tips = String.format(RStringStr("m4399_rec_error_serial"),
                                                product.info.label, serialLength, passwordLength);
                    ToastUtils.showToast(activity, tips, 2000);
                    return false;
                }
                if (passwordLength != password.length()) {
                    String tips = String.format(RStringStr("m4399_rec_error_psword"),
                                                product.info.label, serialLength, passwordLength);
                    ToastUtils.showToast(activity, tips, 2000);
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected RequestParams buildParams(String channelId) {
        RequestParams params = super.buildParams(channelId);

        // kastr: 卡序列号
        // kapwd: 卡密码
        params.put("kastr", serial);
        params.put("kapwd", password);

        return params;
    }

    @Override
    protected void onPayPageLoaded(String url, JSONObject json) {
        String tips = "";

        // The msg= marker in the URL decides between success and failure. Success needs stat
        // success, order_stat 1 and no marker, while the marker together with card-99 means a
        // delayed success coded 9001. For example, a URL containing msg=card-99 with any non-null
        // JSON gives 9001.
        boolean containsMsg = StringUtils.hasKeyword(url, "msg=");
        int code;

        // A null JSON gives code 3002 with empty tips, whereas WebPayImpl reports 7001 in this
        // case.
        if (json == null) {
            // JSON 为空
            code = 3002;
        } else if (json.optString("stat").equals("success")
                && json.optString("order_stat").equals("1") && !containsMsg) {
            // 充值业务：操作成功，充值成功
            code = 9000;
            tips = getErrorMessage(code);
        } else if (containsMsg && StringUtils.hasKeyword(url, "card-99")) {
            // 充值成功，但到账有延迟，和其它充值成功的状态区别开。
            code = 9001;
            tips = getErrorMessage(code);
        } else if (containsMsg) {
            // 充值失败
            code = 7001;

            // The server's msg is preferred; a missing or JSON-null msg falls back to the message
            // for 7001.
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
        // Code 9000, and 7001 on channel 222, finish with flags false, true. Every other code,
        // including 9001, 3002 and 0, finishes with true, false.
        if (code == 9000) {
            finishPayment(result, false, true);
        } else if (code == 7001 && channel == 222) {
            finishPayment(result, false, true);
        } else {
            // 其余情况
            finishPayment(result, true, false);
        }
    }

    @Override
    public void notifyFinished(PayResult result) {
        // Sets card-specific tips on 9001 and 7001 results before the base handling runs; results
        // with other codes keep their tips.
        if (result.getCode() == 9001) {
            result.setTips(RStringStr("m4399_rec_card_delay_tips"));
        } else if (result.getCode() == 7001) {
            result.setTips(RStringStr("m4399_rec_card_error_tips"));
        }

        super.notifyFinished(result);
    }
}
