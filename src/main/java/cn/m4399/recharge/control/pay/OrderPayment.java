/*
 * Handles channels whose order comes back from the server as JSON. Because useStrategy always
 * returns true, startPay runs verifyOrder unless the channel is under maintenance, and
 * requestOrder then posts the bound order. A successful response supplies orderId, is saved
 * locally and goes to the subclass's onOrderLoaded.
 */
package cn.m4399.recharge.control.pay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.request.OrderRequest;
import cn.m4399.recharge.control.strategy.validate.PassThroughValidator;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentCallback;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.PayRequest;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Payments that load a JSON order from the server.
 */
public abstract class OrderPayment extends BasePayment {

    public OrderPayment(FragmentActivity context, int channel) {
        super(context, channel);
        strategy = new PassThroughValidator();
    }

    @Override
    public boolean startPay(Order paymentMessage, FragmentCallback callback) {
        if (!super.startPay(paymentMessage, callback)) {
            verifyOrder(paymentMessage);
        }
        // Always true, whether the order flow started or the maintenance dialog was shown.
        return true;
    }

    @Override
    protected boolean useStrategy() {
        // Always true, so the base startPay returns false and the order flow starts whenever the
        // channel is not under maintenance.
        return true;
    }

    @Override
    protected void requestOrder() {
        RequestParams params = buildParams(String.valueOf(channel));

        new PayRequest<JSONObject>(activity, new OrderRequest(params),
                new PayRequest.PayCallback<JSONObject>() {
                    @Override
                    public void onComplete(boolean success, int code,
                            String message, JSONObject response) {
                        if (success) {
                            // The order field is read before saveOrder, which keys the local
                            // record by orderId.
                            orderId = response.optString("order");
                            saveOrder();
                            onOrderLoaded(response);
                        } else {
                            // Code 5006 ends the payment as a repeated mark with no verification
                            // and no flush. Other failures only show a toast.
                            if (code == 5006) {
                                finishPayment(PayResult.CONSOLE_MARK_REPEAT, false, false);
                            } else {
                                showOrderError(message);
                            }
                        }
                    }
                }).requestWithMessage(RStringStr("m4399_rec_on_processing"));
    }

    protected abstract void onOrderLoaded(JSONObject response);
}
