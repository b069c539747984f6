/*
 * Runs web-page payments: requestOrder fetches a pay-page URL, takes the order id from it, saves
 * the order and opens the page in a web dialog that reports back through webCallback. On success,
 * a console game whose status URL carries the error_togame_return_null keyword sends a signed
 * notify request and maps the JSON reply to a result code. All other cases fetch the status URL
 * and pass the JSON to the subclass's onPayPageLoaded. Network failures at either step end the
 * payment with code 3003 through notifyFinished, skipping the console flush and verification.
 */
package cn.m4399.recharge.control.pay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.request.PayPageRequest;
import cn.m4399.recharge.control.strategy.sign.SignUtils;
import cn.m4399.recharge.control.strategy.validate.RangeAmountValidator;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentCallback;
import cn.m4399.recharge.model.callbacks.PayListener;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnPayWebDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Payment entities based on web extend this class.
 */
public abstract class WebPayment extends BasePayment {

    /**
     * Web dialog callback: success starts a follow-up request, while failure and cancel end the
     * payment directly.
     */
    PayListener webCallback = new PayListener() {
        @Override
        public void onSuccess(String orderStatusUrl) {
            // Both conditions are needed; a console game with an ordinary status URL still takes
            // the online path.
            if (RechargeSettings.getSettings().isConsoleGame()
                    && StringUtils.hasKeyword(orderStatusUrl, "error_togame_return_null")) {
                reportConsoleUrl(orderStatusUrl);
            } else { // Update pay result for online games and online
                     // channels.
                loadOnlineUrl(orderStatusUrl);
            }
        }

        @Override
        public void onFailure(int errorCode, String message) {
            // Notify orders done with errors.
            PayResult error = new PayResult(channel, errorCode, message, orderId, "");
            notifyFinished(error);
        }

        @Override
        public void onCancel() {
            // Notify orders done with cancelled.
            notifyFinished(PayResult.CANCELED);
            // Delete the orders recorded in local.
            deleteOrder();
        }
    };

    public WebPayment(FragmentActivity context, int channel) {
        super(context, channel);
        // Entered amounts are checked by RangeAmountValidator against the channel's allowed
        // amounts.
        strategy = new RangeAmountValidator();
    }

    @Override
    public boolean startPay(Order paymentMessage, FragmentCallback callback) {
        if (!super.startPay(paymentMessage, callback)) {
            verifyOrder(paymentMessage);
        }
        return true;
    }

    @Override
    protected void requestOrder() {
        RequestParams params = buildParams(String.valueOf(channel));

        new PayRequest<String>(activity, new PayPageRequest(params),
                new PayRequest.PayCallback<String>() {
                    @Override
                    public void onComplete(boolean success, int code, String message,
                            String payUrl) {
                        handleOrderResult(success, code, message, payUrl);
                    }
                }).requestWithMessage(FtnnRes.RStringStr("m4399_rec_on_processing"));
    }

    protected abstract void onPayPageLoaded(String statusUrl,
            JSONObject result);

    private void handleOrderResult(boolean success, int code, String message, String payUrl) {
        if (success) {
            // The order id is taken from the pay URL using the order= and & markers, and it must
            // be set before saveOrder runs.
            orderId = StringUtils.extractSubstring(payUrl, "order=", "&");
            saveOrder();
            showWebDialog(channel, payUrl);
        } else {
            // Same split as in OrderPayment: code 5006 ends with the repeated-mark result, neither
            // verified nor flushed, and other failures only show a toast.
            if (code == 5006) {
                finishPayment(PayResult.CONSOLE_MARK_REPEAT, false, false);
            } else {
                showOrderError(message);
            }
        }
    }

    private void showWebDialog(int channel, String url) {
        // Channels in PayCONST.CARD_SET open the dialog with its first flag set.
        FtnnPayWebDialog dialog = FtnnPayWebDialog.newInstance(PayCONST.CARD_SET.contains(channel), url);
        dialog.setPayCallback(webCallback);
        dialog.show(activity.getSupportFragmentManager(), "PayWebDialog");
    }

    private void reportConsoleUrl(String orderStatusUrl) {
        FtnnLog.v("WebPayImpl", "WebPayImpl, onConsoleCaptureAcDisplayUrl: " + orderStatusUrl);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        // The signed text joins orderId, a pipe and the uid of the shared Order instance, not of
        // the bound copy.
        String sign = SignUtils.nativeEncode(new String[]{orderId, "|", Order.getInstance().getUid()});
        StringBuffer syncUrl = new StringBuffer();
        // The sign is URL-encoded before it is appended as a query parameter.
        syncUrl.append("https://m.paysdk.example/pay/sdk_pay_notify.php?ac=offcall")
                .append("&sign=").append(URLEncode(sign));

        // A JSON reply goes to handleNotifyResponse; both failure overloads, for JSON and for
        // plain-text bodies, end with failWithNetwork.
        httpClient.get(syncUrl.toString(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int httpStatusCode, Header[] headers,
                    JSONObject response) {
                super.onSuccess(httpStatusCode, headers, response);

                FtnnLog.v("WebPayImpl",
                        "onConsoleCaptureAcDisplayUrl, onSuccess: [ statusCode=" + httpStatusCode
                                + ", response=" + response + "]");
                handleNotifyResponse(response);
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers,
                    Throwable throwable, JSONObject errorResponse) {
                super.onFailure(httpStatusCode, headers, throwable, errorResponse);

                FtnnLog.v("WebPayImpl", "onConsoleCaptureAcDisplayUrl, onFailure: [ statusCode="
                        + httpStatusCode + ", errorResponse=" + errorResponse + "]");

                failWithNetwork();
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers,
                    String responseString, Throwable throwable) {
                super.onFailure(httpStatusCode, headers, responseString, throwable);

                FtnnLog.v("WebPayImpl", "onConsoleCaptureAcDisplayUrl, onFailure: [ statusCode="
                        + httpStatusCode + ", responseString=" + responseString + "]");

                failWithNetwork();
            }
        });
    }

    private void loadOnlineUrl(String orderStatusUrl) {
        FtnnLog.v("WebPayImpl", "WebPayImpl, onOnlineCaptureAcDisplayUrl: " + orderStatusUrl);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        // Kept final so the handler can pass the same URL on to onPayPageLoaded.
        final String url = orderStatusUrl;
        httpClient.get(orderStatusUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int httpStatusCode, Header[] headers,
                    JSONObject response) {
                super.onSuccess(httpStatusCode, headers, response);

                FtnnLog.v("WebPayImpl", "onOnlineCaptureAcDisplayUrl, onSuccess: [ statusCode="
                        + httpStatusCode + ", response=" + response + "]");
                // The subclass decides the result from the status JSON; nothing here finishes the
                // payment on success.
                onPayPageLoaded(url, response);
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers,
                    Throwable throwable, JSONObject errorResponse) {
                super.onFailure(httpStatusCode, headers, throwable, errorResponse);

                FtnnLog.v("WebPayImpl", "onOnlineCaptureAcDisplayUrl, onFailure: [ statusCode="
                        + httpStatusCode + ", errorResponse=" + errorResponse + "]");

                failWithNetwork();
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers,
                    String responseString, Throwable throwable) {
                super.onFailure(httpStatusCode, headers, responseString, throwable);

                FtnnLog.v("WebPayImpl", "onOnlineCaptureAcDisplayUrl, onFailure: [ statusCode="
                        + httpStatusCode + ", responseString=" + responseString + "]");

                failWithNetwork();
            }
        });
    }

    /**
     * Maps the console notify response to a result code and finishes the
     * payment with it.
     * 
     * @param response
     */
    private void handleNotifyResponse(JSONObject response) {
        // Starts at 5005, which also stands when stat is success but no sign field is present.
        int code = 5005;
        if (response == null) {
            code = 7001;
        } else {
            // Extract result state from response.
            if (response.isNull("stat") || !"success".equals(response.optString("stat"))) {
                // A missing stat, or any value other than success, gives 5004.
                code = 5004;
            } else if (!response.isNull("sign")) {
                String rawSyncData = response.optString("sign");
                // The decoded sign must split on pipes into exactly three parts: a third part of 1
                // gives 5003, any other third part gives 5004, and any other part count gives
                // 5005. For example, a decoded a|b|1 gives 5003.
                String[] card = SignUtils.nativeDecode(rawSyncData).split("\\|");
                if (card == null || card.length != 3) {
                    code = 5005;
                } else {
                    FtnnLog.v("WebPayImpl", card);
                    if (!"1".equals(card[2])) {
                        code = 5004;
                    } else {
                        code = 5003;
                    }
                }
            }
        }

        // The message is the text for the final code, and the result carries this channel and
        // orderId.
        PayResult error = new PayResult(channel, code, getErrorMessage(code), orderId, null);
        if (code == 5003) {
            // Pay successfully and verified by server
            finishPayment(error, false, true);
        } else {
            // Failures on card channels other than 222 are queued for later verification without a
            // flush; every other failure is flushed with state 2.
            if (PayCONST.CARD_SET.contains(channel) && channel != 222) {
                finishPayment(error, true, false);
            } else {
                finishPayment(error, false, true);
            }
        }
    }

    private void failWithNetwork() {
        // Code 3003 goes through notifyFinished, so it is never flushed or queued, even in console
        // games.
        PayResult error = new PayResult(channel, 3003,
                PayResult.getResultText(activity, 3003), orderId, null);
        notifyFinished(error);
    }

    private String URLEncode(String url) {
        try {
            // If encoding fails, a warning is logged and the unencoded text is returned.
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            FtnnLog.w("WebPayImpl", e.getMessage());
        }
        return url;
    }
}
