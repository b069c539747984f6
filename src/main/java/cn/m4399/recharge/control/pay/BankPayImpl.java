/*
 * Adds the bank code chosen in a NetBankOrder to the web payment request. The rest of the web
 * flow, including page-result handling, comes from WebPayImpl.
 */
package cn.m4399.recharge.control.pay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.model.order.NetBankOrder;
import cn.m4399.recharge.model.order.Order;
import com.loopj.android.http.RequestParams;

public class BankPayImpl extends WebPayImpl {
    private String payBank;

    public BankPayImpl(FragmentActivity activity, int channel) {
        super(activity, channel);
    }

    @Override
    protected RequestParams buildParams(String channelId) {
        RequestParams params = super.buildParams(channelId);

        // pay_bank: 网银支付银行编码
        params.put("pay_bank", payBank);

        return params;
    }

    @Override
    protected void bindOrder(Order order) {
        super.bindOrder(order);

        // The cast needs a NetBankOrder and throws ClassCastException for any other Order. payBank
        // is set only here, so bindOrder must run before buildParams for pay_bank to carry a code.
        payBank = ((NetBankOrder) order).getBankCode();
    }

    public static class BankPayFactory implements Factory {
        @Override
        public BasePayment create(FragmentActivity activity, int channel) {
            return new BankPayImpl(activity, channel);
        }
    }
}
