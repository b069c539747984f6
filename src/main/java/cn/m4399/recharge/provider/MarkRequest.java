/*
 * Posts the given request parameters to the pay mark endpoint and reports the outcome through a
 * ResultCallback. The code field of the JSON reply decides the result: 100 is success, 32 and 33
 * are failure 5007, and any transport or HTTP failure is 5004 with a no-network message. The data
 * argument of the callback is always null here, and each sendRequest call starts a separate
 * asynchronous request with a new client.
 */
package cn.m4399.recharge.provider;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.apache.http.Header;
import org.json.JSONObject;

public class MarkRequest<Type> {
    private Context mContext;
    private ResultCallback<Type> callback;
    private PersistentCookieStore cookieStore;
    private String message;
    protected RequestParams params;

    /**
     * params is stored as passed and posted as is, so changes made to it before sending reach the
     * request.
     */
    public MarkRequest(Context context, RequestParams params, ResultCallback<Type> callback) {
        mContext = context;
        this.callback = callback;

        this.params = params;

        cookieStore = new PersistentCookieStore(mContext);
    }

    /**
     * Sending starts as soon as the message is set. The stored message is not added to params.
     */
    public void requestWithMessage(String message) {
        this.message = message;
        sendRequest();
    }

    public void sendRequest() {

        AsyncHttpClient client = new AsyncHttpClient();

        // The call returns at once; one of the handler methods below reports the result later.
        client.post("https://pay-api.example/openapi/pay-singleMark.html", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        FtnnLog.v("ExtraRequest", "requestImp, onSuccess: [ statusCode="
                                + statusCode
                                + ", response="
                                + response
                                + "]");
                        // A successful HTTP reply without a JSON object ends without calling back.
                        if (response == null) return;

                        int code = response.optInt("code");
                        String message = response.optString("message");
                        // Codes other than 100, 32 and 33 fall through the switch and leave the
                        // callback uncalled; a body with code 33 and message m gives
                        // onResult(false, 5007, m, null).
                        switch (code) {
                            case 100:
                                // On success the callback gets the HTTP status code, not the
                                // server's code.
                                callback.onResult(true, statusCode, message, null);
                                break;
                            case 32:
                            case 33:
                                callback.onResult(false, 5007, message, null);
                                break;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers,
                                          Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        FtnnLog.v("ExtraRequest", "requestImp, onFailure: [ statusCode="
                                + statusCode
                                + ", errorResponse="
                                + errorResponse
                                + "]");
                        // This overload receives failures whose body parsed as JSON; that body is
                        // only logged.
                        callback.onResult(false, 5004, FtnnRes.RStringStr("m4399_rec_result_no_network"), null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, response, throwable);
                        FtnnLog.v("ExtraRequest", "requestImp, onFailure: [ statusCode="
                                + statusCode
                                + ", responseString="
                                + response
                                + "]");
                        // This overload receives failures with a raw text body and reports them
                        // the same way as the JSON case.
                        callback.onResult(false, 5004, FtnnRes.RStringStr("m4399_rec_result_no_network"), null);
                    }
                });
    }

    /**
     * isSuccess is true only for server code 100; statusCode is then the HTTP status, otherwise
     * the SDK code 5007 or 5004.
     */
    public interface ResultCallback<Type> {
        /**
         * Receives the result of the asynchronous request.
         *
         * @param isSuccess
         * @param statusCode
         * @param message
         * @param data
         */
        void onResult(boolean isSuccess, int statusCode, String message, Type data);
    }
}
