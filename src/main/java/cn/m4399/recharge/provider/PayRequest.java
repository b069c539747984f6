/*
 * Sends one server request described by a RequestSpec and reports the outcome through PayCallback,
 * showing a progress dialog unless the mode has FLAG_SILENT. A success reply is parsed by the
 * spec, and in console games its uid is checked against the order first. Every failure goes
 * through notifyResult, which also tells the spec through reportResult. A request_unusual reply
 * without FLAG_RETRY opens a captcha dialog; the captcha image and the answer check share a
 * persistent cookie store, and a passed check runs doRequest again with the same spec, message and
 * mode.
 */
package cn.m4399.recharge.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.request.RequestSpec;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.order.Order;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.ToastUtils;
import cn.m4399.recharge.ui.widget.VerifyCodeDialog;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONObject;

public class PayRequest<T> {
    private final String appId = "106900000000000";
    private final boolean debugMode = false;

    private Context mContext;
    private String message;
    /**
     * Bit flags read by isSilent and isRetry. It stays 0 unless requestWithMode sets it, and
     * requestWithMessage keeps whatever value was set last.
     */
    private int mode;

    private VerifyCodeDialog captchaDialog;
    private ProgressDialog progressDialog;

    /**
     * Shared by loadCaptcha and checkCaptcha, so the answer is sent with the cookies that the
     * image request received.
     */
    private PersistentCookieStore cookieStore;

    private RequestSpec<T> request;
    private PayCallback<T> callback;

    /**
     * The flags are tested bitwise, so a mode of 0x6 is both silent and a retry.
     */
    public static int FLAG_SILENT = 0x2;
    public static int FLAG_RETRY = 0x4;

    public static int CODE_SUCCESS = 0;
    public static int CODE_NO_IDENTITY = 1;

    public interface PayCallback<T> {
        void onComplete(boolean succeed, int code, String msg, T response);
    }

    public PayRequest(Context context, RequestSpec<T> request,
                      PayCallback<T> callback) {
        this.mContext = context;
        this.request = request;
        this.callback = callback;

        cookieStore = new PersistentCookieStore(mContext);
    }

    public void requestWithMessage(String message) {
        this.message = message;
        doRequest();
    }

    public void requestWithMode(int mode, String message) {
        this.message = message;
        this.mode = mode;
        doRequest();
    }

    /**
     * Each call builds a new client and POSTs the spec's URL and params. The callback then fires
     * through onResult for a JSON body, or through notifyResult with 3002 for a null body or
     * either kind of failure. A captcha prompt puts the callback off until the repeated request
     * answers.
     */
    public void doRequest() {
        AsyncHttpClient client = new AsyncHttpClient();

        // The params are not logged: they carry the user's token or a card's number and password.
        FtnnLog.v("PayRequest", "requestImpl url: " + request.getUrl());
        client.post(request.getUrl(), request.getParams(), new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();

                // Silent mode shows nothing. Otherwise the dialog shows the current message.
                if (!isSilent(mode))
                    progressDialog = ProgressDialog.show(mContext, message);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The null check covers the case where onStart did not create a dialog.
                if (!isSilent(mode) && progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                FtnnLog.v("PayRequest", "requestImp, onSuccess: [ statusCode=" + statusCode + ", response="
                        + response + "]");

                if (response != null) {
                    onResult(response);
                } else {
                    // A success status with no JSON body is reported like a network failure, but
                    // with an empty message.
                    notifyResult(false, 3002, "");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                FtnnLog.v("PayRequest", "requestImp, onFailure: [ statusCode=" + statusCode + ", errorResponse="
                        + errorResponse + "]");

                // Both failure overloads report 3002 with the no-network text, whatever the status
                // code.
                notifyResult(false, 3002, FtnnRes.RStringStr(
                        "m4399_rec_result_no_network"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                FtnnLog.v("PayRequest", "requestImp, onFailure: [ statusCode=" + statusCode + ", responseString="
                        + responseString + "]");

                notifyResult(false, 3002, FtnnRes.RStringStr(
                        "m4399_rec_result_no_network"));
            }
        });
    }

    // 控制台充值时，需要验证 UID
    private boolean checkUid(JSONObject response) {
        // A missing or empty server uid gives 5001. With no local uid the server uid is adopted
        // and saved, and a different uid gives 5002. Failures call the callback through
        // notifyResult, so onResult does not call it again.
        boolean hasCheckedUid = true;
        // The uid the order already holds, compared against the server's uid below.
        String gameUid = Order.getInstance().getUid();
        String uid;
        if (response.isNull("uid") || StringUtils.isEmpty(response.optString("uid"))) {
            notifyResult(false, 5001, PayResult.getResultText(mContext, 5001));
            hasCheckedUid = false;
        } else {
            uid = response.optString("uid");
            FtnnLog.v("PayRequest", gameUid + ": " + uid);
            // With no local uid, the server's uid is adopted as the order's own.
            if (StringUtils.isEmpty(gameUid)) {
                saveUid(uid);
            } else if (!gameUid.equals(uid)) {
                notifyResult(false, 5002, PayResult.getResultText(mContext, 5002));
                hasCheckedUid = false;
            }
        }

        return hasCheckedUid;
    }

    private void saveUid(String uid) {
        // The order is updated first, so a later check in this process compares against this uid.
        Order.getInstance().setUid(uid);

        // The uid is also cached in an external file.
        // The file is null without a usable external storage.
        File cachedUidFile = FtnnIOUtils.getExternalFile(".ftnncuid");
        if (cachedUidFile != null) {
            FtnnIOUtils.writeFile(cachedUidFile, uid);
        }
    }

    /*
     * JSON 数据处理
     */
    private void onResult(JSONObject response) {
        // stat selects the outcome. Any value not listed below, including a missing one, is
        // reported as 3009 with the server's msg.
        String stat = response.optString("stat");
        if ("success".equals(stat)) {
            if (RechargeSettings.getSettings().isConsoleGame() && !checkUid(response)) {
                // checkUid has already reported 5001 or 5002.
            } else {
                // parseResponse runs only on this path, and the success callback carries its
                // result with a null message.
                callback.onComplete(true, CODE_SUCCESS, null, request.parseResponse(response));
            }
        } else {
            String msg = response.optString("msg");
            FtnnLog.d("PayRequest", "onRequestSuccess, but get abnormal result: " + msg);
            if ("error".equals(stat)) {
                notifyResult(false, 3009, msg);
            } else if ("request_unusual".equals(stat)) {
                // With FLAG_RETRY set, the reply is reported as 3009 instead of opening a captcha.
                if (isRetry(mode)) {
                    notifyResult(false, 3009, msg);
                } else {
                    showCaptcha();
                }
            } else if ("mark_repeat".equals(stat)) {
                notifyResult(false, 5006, msg);
            } else if ("error_exceed_limits_sms".equals(stat)) {
                // 发送短信超数量
                notifyResult(false, 3009, msg);
            } else {
                notifyResult(false, 3009, msg);
            }
        }
    }

    /*
     * JSON 数据处理结束
     */

    private void notifyResult(boolean succeed, int code, String msg) {
        // The spec is told first, then the callback, always with a null response.
        request.reportResult(succeed, code);
        callback.onComplete(succeed, code, msg, null);
    }

    private void showCaptcha() {
        // One dialog is reused across prompts, and its listeners are set again each time it is
        // shown.
        if (captchaDialog == null) {
            captchaDialog = new VerifyCodeDialog(mContext);
        }

        captchaDialog.setRefreshListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                captchaDialog.clearInput();
                loadCaptcha();
            }
        });

        captchaDialog.setOkListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkCaptcha(captchaDialog.getInputText());
            }
        });

        captchaDialog.show();
        // The image loads after the dialog is shown. Refresh clears the typed answer and fetches a
        // new image.
        loadCaptcha();
    }

    private void loadCaptcha() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(cookieStore);
        String[] allowedTypes = new String[]{"image/png", "image/jpeg"};

        // Only PNG or JPEG bodies are accepted, and the handler sends other content types to
        // onFailure. The request carries the shared cookies.
        client.post("https://m.pay.example/pay/sdk_pay_notify.php?ac=captcha",
                new BinaryHttpResponseHandler(allowedTypes) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] binaryData) {
                        Bitmap bitmap = null;
                        // decodeByteArray returns null for bytes it cannot decode, so the dialog
                        // may get a null image, and the error message is hidden either way.
                        if (binaryData != null) {
                            bitmap = BitmapFactory.decodeByteArray(binaryData, 0,
                                    binaryData.length);
                        }

                        if (captchaDialog != null) {
                            captchaDialog.setCodeImage(bitmap);
                            captchaDialog.setMessageVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] binaryData, Throwable error) {
                        showToast(resString("m4399_rec_id_refresh_no_network"));
                    }
                });
    }

    private void checkCaptcha(String editStr) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // The answer is sent with the order's uid and an empty token, under the same cookies as
        // the image.
        params.put("uid", Order.getInstance().getUid());
        params.put("token", "");
        params.put("captcha", editStr);

        FtnnLog.v("PayRequest", "checkIdCode params: " + params);

        client.setCookieStore(cookieStore);
        client.post(
                "https://m.pay.example/pay/sdk_pay_notify.php?ac=checkcap",
                params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        FtnnLog.v("PayRequest", "checkIdCode, onSuccess: [ statusCode=" + statusCode + ", response="
                                + response + "]");

                        if (response != null) {
                            String state = response.optString("stat");
                            // Only stat success passes. Any other stat shows the error message in
                            // the dialog for another try.
                            if (state.equals("success")) {
                                onCaptchaPassed();
                            } else {
                                onCaptchaFailed();
                            }
                        } else {
                            // A missing body shows a toast and leaves the dialog open.
                            showToast(resString("m4399_rec_id_fail_no_network"));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        showToast(resString("m4399_rec_id_fail_no_network"));
                        FtnnLog.v("PayRequest", "checkIdCode, onFailure: [ statusCode=" + statusCode + ", errorResponse="
                                + errorResponse + "]");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        showToast(resString("m4399_rec_id_fail_no_network"));
                        FtnnLog.v("PayRequest", "checkIdCode, onFailure: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                    }
                });
    }

    private void onCaptchaPassed() {
        // Resends the original request with the mode unchanged. If that reply is unusual again,
        // the captcha appears again unless FLAG_RETRY is set.
        captchaDialog.dismiss();

        doRequest();
    }

    private void onCaptchaFailed() {
        captchaDialog.setMessageVisibility(View.VISIBLE);
    }

    private void showToast(String message) {
        // The toast is shown for 2000 ms.
        ToastUtils.showToast(mContext, message, 2000);
    }

    private boolean isSilent(int mode) {
        // True when the FLAG_SILENT bit is set, whatever other bits mode carries.
        return (FLAG_SILENT & mode) == FLAG_SILENT;
    }

    private boolean isRetry(int mode) {
        return (FLAG_RETRY & mode) == FLAG_RETRY;
    }

    // convenience
    private String resString(String name) {
        return FtnnRes.RStringStr(name);
    }
}
