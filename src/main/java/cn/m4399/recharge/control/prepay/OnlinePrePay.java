/*
 * Before payment, refreshes the static youbi balance in YoubiStore with a silent, retried inquiry
 * for the current order's user.
 */
package cn.m4399.recharge.control.prepay;

import android.content.Context;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.pay.YoubiStore;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.PayRequest;
import cn.m4399.recharge.utils.common.FtnnLog;

public class OnlinePrePay implements PayController {

    @Override
    public void prePay(Context context) {
        inquireBalance(context);
    }

    private void inquireBalance(Context context) {
        // Resetting first means a failed inquiry leaves the UninquiryYoubi marker rather than an
        // older balance, and YoubiStore.checkBalance then counts the balance as 0.
        YoubiStore.resetYoubiType();

        Order order = Order.getInstance();

        // uid and token come from the Order singleton, and FLAG_SILENT | FLAG_RETRY combines the
        // two request flags into one mode.
        YoubiStore.inquireYoubi(context, order.getUid(), order.getToken(),
                RechargeSettings.getSettings().getGameUnion(), PayRequest.FLAG_SILENT | PayRequest
                        .FLAG_RETRY, new YoubiStore.YoubiInquiryCallback() {
                    @Override
                    public void onYoubiInquired(boolean success, int code, String message,
                                                String balance) {
                        FtnnLog.d("OnlinePrePay", "Pre-inquiry youbi: " + success + ", " + code
                                + ", " + balance);
                        // Only a successful inquiry stores the balance. A failure is logged and
                        // otherwise ignored.
                        if (success) {
                            YoubiStore.setYoubiType(balance);
                        }
                    }
                }
        );
    }
}
