package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Creates an order; the reply itself is handed on, each channel reads its own fields.
 */
public class OrderRequest extends RequestSpec<JSONObject> {
    public static final String URL = "https://m.pay.example/pay/sdk_pay_notify.php?ac=order";

    public OrderRequest(RequestParams params) {
        this(URL, params);
    }

    /**
     * Lets a channel post elsewhere, as YoubiStore does for its exchange endpoint.
     */
    public OrderRequest(String url, RequestParams params) {
        super(url, params);
    }

    @Override
    public JSONObject parseResponse(JSONObject response) {
        // Returned unchanged, so each channel reads fields such as "order" itself.
        return response;
    }
}
