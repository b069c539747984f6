package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONObject;

/**
 * A request to the pay server: its URL, its params and how its successful reply is read.
 */
public abstract class RequestSpec<T> {
    private final String url;
    private final RequestParams params;

    /**
     * The URL and params are fixed for the life of the request.
     */
    public RequestSpec(String url, RequestParams params) {
        this.url = url;
        this.params = params;
    }

    public String getUrl() {
        return url;
    }

    public RequestParams getParams() {
        return params;
    }

    /**
     * Reads a reply whose stat is "success".
     */
    public abstract T parseResponse(JSONObject response);

    /**
     * Told of every failed request.
     */
    public void reportResult(boolean succeed, int code) {
        // Only logs the URL, outcome and code; the params are not logged.
        FtnnLog.v("RequestSpec", url + ": " + succeed + ", " + code);
    }
}
