package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Inquires the user's youbi balance; the reply's "youbi" is the balance.
 */
public class YoubiRequest extends RequestSpec<String> {
    public static final String URL = "https://m.pay.example/pay/sdk_pay_notify.php?ac=youbi";

    public YoubiRequest(RequestParams params) {
        super(URL, params);
    }

    @Override
    public String parseResponse(JSONObject response) {
        // A missing "youbi" gives "", which checkBalance reads as a zero balance.
        return response.optString("youbi");
    }
}
