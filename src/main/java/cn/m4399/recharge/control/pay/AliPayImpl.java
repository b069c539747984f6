/*
 * Runs a payment through the PayTask SDK class. requestOrder fetches an order from the server,
 * stores the returned order id, and hands the signed order string to PayTask on a separate thread.
 * The result text of the blocking pay call comes back through mHandler, where parseResult turns it
 * into a PayResult and handleResult chooses between cancel, success and other outcomes. The
 * constructor sets a RangeAmountValidator to check amounts, and AliPayFactory creates instances
 * through the Factory interface.
 */
package cn.m4399.recharge.control.pay;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.request.OrderRequest;
import cn.m4399.recharge.control.strategy.validate.RangeAmountValidator;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentCallback;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.PayRequest;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.StringUtils;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class AliPayImpl extends BasePayment {

    public AliPayImpl(FragmentActivity activity, int channel) {
        super(activity, channel);

        strategy = new RangeAmountValidator();
    }

    /**
     * Maps PayTask result codes to string resource names. parseResult reads this map only when the
     * result has no memo, and any code not listed here falls back to
     * m4399_rec_result_failed_pay_online.
     */
    static SparseArray<String> resultMessages = new SparseArray<>();

    static {
        resultMessages.put(9000, "m4399_rec_result_success");
        resultMessages.put(8000, "m4399_rec_result_inquriying_result");
        resultMessages.put(4000, "m4399_rec_result_system_abnormal");
        resultMessages.put(4001, "m4399_rec_result_error_data");
        resultMessages.put(6001, "m4399_rec_result_user_canclled");
    }

    @Override
    protected RequestParams buildParams(String channelId) {
        RequestParams params = super.buildParams(channelId);

        // body: 游戏名称
        params.put("body", RechargeSettings.getSettings().getGameName());

        return params;
    }

    @Override
    protected void requestOrder() {
        RequestParams params = buildParams(String.valueOf(channel));

        new PayRequest<>(activity, new OrderRequest(params), new PayRequest.PayCallback<JSONObject>() {

            @Override
            public void onComplete(boolean successed, int code, String message, JSONObject object) {

                // On success the order id is stored before launching, because parseResult later
                // copies orderId into the PayResult. Code 5006 ends the payment with the
                // repeat-order result, and any other failure only shows the server message.
                if (successed) {
                    orderId = object.optString("order");

                    saveOrder();

                    launchPayTask(object);
                } else if (code == 5006) {
                    finishPayment(PayResult.CONSOLE_MARK_REPEAT, false, false);
                } else {
                    showOrderError(message);
                }
            }
        }).requestWithMessage(RStringStr("m4399_rec_on_processing"));
    }

    @Override
    public boolean startPay(Order order, FragmentCallback callback) {
        // verifyOrder runs only when the base startPay returns false, and this method returns true
        // in every case.
        if (!super.startPay(order, callback)) {
            verifyOrder(order);
        }

        return true;
    }

    protected void launchPayTask(JSONObject object) {
        String orderString = buildPayString(object);

        PayTaskRunnable payTaskRunnable = new PayTaskRunnable(orderString);
        // PayTask.pay blocks until the payment finishes, so it runs on its own thread and reports
        // back by posting to mHandler.
        Thread payThread = new Thread(payTaskRunnable);
        payThread.start();
    }

    private String buildPayString(JSONObject object) {
        String params = object.optString("params");
        String sign = object.optString("sign");

        try {
            sign = URLEncoder.encode(sign, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Appends the URL-encoded signature in quotes and a fixed RSA sign type. For example,
        // params a=1 and sign x+y give a=1&sign="x%2By"&sign_type="RSA". If encoding fails, the
        // raw signature is used instead.
        return params + "&sign=" + "\"" + sign + "\"&sign_type=\"RSA\"";
    }

    /**
     * This handler is created without an explicit Looper, so it binds to the thread that
     * constructs this object. Message 1 carries the PayTask result string, which is handled on
     * that thread rather than on the pay thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleResult((String) msg.obj);
                    break;
            }
            return false;
        }

        private void handleResult(String result) {
            PayResult payResult = parseResult(result);

            int resultCode = payResult.getCode();

            // For 6001 the saved order is deleted before cancellation is reported. Code 9000
            // passes the parsed result on with flags true, false, and every other code uses false,
            // true.
            if (resultCode == 6001) {
                // 用户取消，删除订单
                deleteOrder();
                finishPayment(PayResult.CANCELED, false, false);
            } else if (resultCode == 9000) {
                // 支付成功
                finishPayment(payResult, true, false);
            } else {
                // 其它情况
                finishPayment(payResult, false, true);
            }
        }
    });

    private PayResult parseResult(String result) {
        // Takes the text between resultStatus={ and } and turns it into a number, falling back to
        // 7020 when it is missing or not numeric. For example, resultStatus={6001};memo={} gives
        // 6001 and an empty memo.
        String resultStatus = StringUtils.extractSubstring(result, "resultStatus=\\{", "\\}");
        int code = StringUtils.str2Int(resultStatus, 7020);

        String memo = StringUtils.extractSubstring(result, "\\};memo=\\{", "\\}");
        // An empty memo is replaced by the message mapped to the code, so 6001 with no memo shows
        // the m4399_rec_result_user_canclled string.
        if (StringUtils.isEmpty(memo)) {
            memo = RStringStr(resultMessages.get(code, "m4399_rec_result_failed_pay_online"));
        }

        String tips = null;

        return new PayResult(channel, code, memo, orderId, tips);
    }

    private class PayTaskRunnable implements Runnable {
        private String orderString;

        public PayTaskRunnable(String orderString) {
            this.orderString = orderString;
        }

        @Override
        public void run() {
            // Runs on the worker thread. pay returns the SDK's result text, which is then posted
            // to mHandler as message 1.
            PayTask payTask = new PayTask(activity);
            String result = payTask.pay(orderString);

            Message m = mHandler.obtainMessage(1);
            m.obj = result;
            m.sendToTarget();
        }
    }

    public static class AliPayFactory implements Factory {
        @Override
        public BasePayment create(FragmentActivity activity, int channel) {
            return new AliPayImpl(activity, channel);
        }
    }
}
