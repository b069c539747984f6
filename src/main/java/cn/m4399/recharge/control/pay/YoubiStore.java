/*
 * Pays by exchanging youbi balance held in a static field. setYoubiType stores the balance string
 * from an inquiry, and resetYoubiType restores the UninquiryYoubi marker. useStrategy runs the
 * amount range check and then refuses amounts above that balance. requestOrder posts the exchange
 * to a fixed endpoint, and handleExchangeResult maps the reply to a PayResult. The static
 * inquireYoubi query is what OnlinePrePay uses to fill in the balance before payment.
 */
package cn.m4399.recharge.control.pay;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.request.OrderRequest;
import cn.m4399.recharge.control.request.YoubiRequest;
import cn.m4399.recharge.control.strategy.validate.RangeAmountValidator;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentCallback;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.PayRequest;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.ToastUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

public class YoubiStore extends BasePayment {
    // 游币余额
    protected static String youbiType = "UninquiryYoubi";

    public YoubiStore(FragmentActivity activity, int channel) {
        super(activity, channel);
        strategy = new RangeAmountValidator();
    }

    // 校验通过后，再检查余额是否够用
    @Override
    protected boolean useStrategy() {
        // The balance is checked only when the base validation passes.
        if (super.useStrategy()) {
            return checkBalance(orders.getMoney());
        }

        return false;
    }

    private boolean checkBalance(String price) {
        // Both strings are parsed with 0 as the fallback, so the UninquiryYoubi marker counts as 0
        // and any positive amount is refused until an inquiry succeeds. For example, balance "50"
        // with price "60" is refused, while price "50" is allowed because only a larger amount
        // fails.
        double balance = StringUtils.str2Double(getYoubiType(), 0);
        double amount = StringUtils.str2Double(price, 0);

        // 余额不足时提示用户，不进行支付
        if (amount > balance) {
            ToastUtils.showToast(activity,
                                 FtnnRes.RString("m4399_rec_youbi_not_sufficient"),
                                 2000);
            return false;
        }

        return true;
    }

    @Override
    public boolean startPay(Order order, FragmentCallback callback) {
        // verifyOrder runs only when the base startPay returns false, and true is returned
        // regardless.
        if (!super.startPay(order, callback)) {
            verifyOrder(order);
        }

        return true;
    }

    @Override
    protected void requestOrder() {
        RequestParams params = buildParams(String.valueOf(channel));
        // Passes an explicit endpoint to OrderRequest, unlike the other channels shown here, which
        // pass only params.
        String url = "https://m.gamepay.example/pay/sdk_pay_notify.php?ac=exchange";

        new PayRequest<>(activity, new OrderRequest(url, params),
                         new PayRequest.PayCallback<JSONObject>() {
                             @Override
                             public void onComplete(boolean successed, int code, String message,
                                                    JSONObject t) {
                                 FtnnLog.d("YoubiImpl", successed + ": " + code + ": " + t);

                                 // A successful request goes straight to handleExchangeResult; no
                                 // order is saved and no separate pay step is launched.
                                 if (successed) {
                                     handleExchangeResult(t);
                                 } else if (code == 5006) {
                                     finishPayment(PayResult.CONSOLE_MARK_REPEAT, false, false);
                                 } else {
                                     showOrderError(message);
                                 }
                             }
                         }).requestWithMessage(RStringStr("m4399_rec_exchanging_youbi"));
    }

    private void handleExchangeResult(JSONObject json) {
        int code;
        String message = null;

        // Null JSON gives 7003 and an empty order id. Success needs order_stat 1 and stat success,
        // and takes the id from ordernum. Anything else is 7002, with the id from order and the
        // message from the server's msg.
        if (json == null) {
            // JSON 为空
            code = 7003;
            orderId = "";
        } else if (json.optString("order_stat").equals("1")
                && json.optString("stat").equals("success")) {
            // 充值业务：操作成功，充值成功
            code = 9000;
            orderId = json.optString("ordernum");
        } else {
            // 充值失败
            code = 7002;
            orderId = json.optString("order");
            message = json.optString("msg");
        }

        // optString returns an empty string for a missing msg, so this fallback to getErrorMessage
        // applies only to 9000 and 7003.
        message = message == null ? getErrorMessage(code) : message;

        notifyFinished(new PayResult(channel, code, message, orderId, null));
    }

    /**
     * 获取游币余额
     *
     * @return 游币余额字符串
     */
    public static String getYoubiType() {
        return youbiType;
    }

    public static void setYoubiType(String youbiType) {
        YoubiStore.youbiType = youbiType;
    }

    public static void resetYoubiType() {
        YoubiStore.youbiType = "UninquiryYoubi";
    }

    /**
     * Inquire youbi for this user in $context$ with $uid$ and $token$.
     */
    public static void inquireYoubi(Context context, String uid, String token, String gameUnion,
                                    int reqMode, final YoubiInquiryCallback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("game_union", gameUnion);

        FtnnLog.v("YoubiImpl", "inquiryYoubiImpl params: " + params);

        // reqMode is passed to requestWithMode, so the caller chooses the request flags;
        // OnlinePrePay combines silent and retry.
        new PayRequest<>(context, new YoubiRequest(params), new PayRequest.PayCallback() {
            @Override
            public void onComplete(boolean successed, int code, String message, Object t) {
                // The raw callback's result object is cast to String, so a non-String result would
                // throw ClassCastException here.
                notifyInquiry(successed, code, message, (String) t);
            }

            public void notifyInquiry(boolean successed, int code, String message, String t) {
                callback.onYoubiInquired(successed, code, message, t);
            }
        }).requestWithMode(reqMode, FtnnRes.RStringStr("m4399_rec_fetching_youbi_balance"));
    }

    public interface YoubiInquiryCallback {
        void onYoubiInquired(boolean successed, int code, String message, String t);
    }

    public static class YoubiFactory implements Factory {
        @Override
        public BasePayment create(FragmentActivity activity, int channel) {
            return new YoubiStore(activity, channel);
        }
    }
}
