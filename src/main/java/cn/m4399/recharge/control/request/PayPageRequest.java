package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Creates an order paid on a web page; the reply's "url" is that page, carrying "order=<id>&".
 */
public class PayPageRequest extends RequestSpec<String> {
    public static final String URL = "https://m.pay.example/pay/sdk_pay_notify.php?ac=payurl";

    public PayPageRequest(RequestParams params) {
        super(URL, params);
    }

    @Override
    public String parseResponse(JSONObject response) {
        // A missing "url" gives an empty string, never null.
        return response.optString("url");
    }
}
