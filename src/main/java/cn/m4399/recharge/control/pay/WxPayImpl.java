/*
 * Pays through a separate secure-payment module driven by IabHelper. startPay first checks that
 * the app IabUpgrader looks for is installed and that the module is current, starting an upgrade
 * if it is not, and then verifies the order. requestOrder obtains a server order, and
 * launchPurchase starts the helper, checks that the channel is supported and launches the purchase
 * flow with a signed Bundle. The outcome arrives in onPurchaseFinished, and onConsoleFinished
 * disposes the shared iab helper.
 */
package cn.m4399.recharge.control.pay;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.iab.upgrade.IabHelper;
import cn.m4399.iab.upgrade.IabListener;
import cn.m4399.iab.upgrade.IabResult;
import cn.m4399.iab.upgrade.IabUpgrader;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.request.OrderRequest;
import cn.m4399.recharge.control.strategy.validate.RangeAmountValidator;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentCallback;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.PayRequest;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.SdkSecurity;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class WxPayImpl extends BasePayment implements IabListener.IabPurchaseListener, IabListener
        .IabUpdateListener {

    private final String TAG = "WxPayImpl";
    /**
     * A shared helper created in the constructor from the application context. launchPurchase uses
     * it, and onConsoleFinished releases it.
     */
    private IabHelper iab;

    public WxPayImpl(FragmentActivity context, int channel) {
        super(context, channel);

        strategy = new RangeAmountValidator();

        iab = new IabHelper(context.getApplicationContext());
    }

    @Override
    public boolean startPay(Order order, FragmentCallback callback) {
        if (!super.startPay(order, callback)) {
            // If the module is missing or outdated, ensureIabReady returns false and verifyOrder
            // is skipped; the method still returns true.
            if (ensureIabReady()) {
                verifyOrder(order);
            }
        }

        return true;
    }

    @Override
    protected void requestOrder() {
        RequestParams params = buildParams(String.valueOf(channel));
        new PayRequest<>(activity, new OrderRequest(params), new PayRequest.PayCallback<JSONObject>() {
            @Override
            public void onComplete(boolean successed, int code, String msg, JSONObject object) {
                if (successed) {
                    orderId = object.optString("order");
                    saveOrder();
                    launchPurchase(object);
                } else if (code == 5006) {
                    // A repeat order is reported through notifyFinished directly, whereas
                    // AliPayImpl and YoubiStore go through finishPayment.
                    notifyFinished(PayResult.CONSOLE_MARK_REPEAT);
                } else {
                    showOrderError(msg);
                }
            }
        }).requestWithMessage(RStringStr("m4399_rec_on_processing"));
    }

    public boolean ensureIabReady() {
        boolean ensured = false;
        int iabMinVersion = RechargeSettings.getSettings().getIabMinVersion();
        String iabDownloadUrl = RechargeSettings.getSettings().getIabDownloadUrl();

        IabUpgrader upgrader = new IabUpgrader(activity, iabMinVersion, iabDownloadUrl);
        // There are three outcomes. A missing app only shows a toast. A current module is the one
        // case that returns true. Otherwise an upgrade starts with this object as its listener and
        // the method returns false.
        if (!upgrader.isWeChatInstalled()) {
            Toast.makeText(activity, FtnnRes.RString("m4399_rec_wx_install_tips"),
                           Toast.LENGTH_LONG).show();
        } else if (upgrader.isSecurePayUpToDate()) {
            ensured = true;
        } else {
            upgrader.start(this);
        }

        return ensured;
    }

    @Override
    public void onIabUpdated(IabResult result) {
        // Code 0 means the upgrade succeeded. Neither branch calls verifyOrder, so the payment
        // continues only on a new startPay call.
        if (result.getCode() != 0) {
            FtnnLog.v(TAG, "Update iab module failed: " + result.getMessage());
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            FtnnLog.v(TAG, "Update iab module success: " + result.getMessage());
        }
    }

    protected void launchPurchase(final JSONObject json) {
        iab.startSetup(new IabListener.IabStartListener() {

            @Override
            public void onIabStarted(IabResult result) {
                FtnnLog.v(TAG, result.toString());
                // The result is prepared as a 6002 failure up front, and each failure branch only
                // swaps in its own message before notifying.
                PayResult r = new PayResult(channel, 6002,
                                            FtnnRes.RStringStr("m4399_rec_wx_pay_failed"),
                                            orderId, null);
                if (result.isSuccess()) {
                    FtnnLog.v(TAG, "Start IabService success.");
                    // The channel is checked by its number as a string, for example channel 7 as
                    // "7". The purchase flow launches only when the helper supports that channel,
                    // and its result then arrives in onPurchaseFinished on this object.
                    IabResult supportResult = iab.checkChannelSupported(String.valueOf(channel));
                    if (supportResult.isSuccess()) {
                        FtnnLog.v(TAG, "If Iab support this channel? YES");
                        iab.launchPurchaseFlow(activity, buildBundle(json), WxPayImpl.this);
                        FtnnLog.v(TAG, "Launch purchasing flow and waiting for result...");
                    } else {
                        r.setMessage(RStringStr("m4399_rec_iab_support_error"));
                        notifyFinished(r);
                    }
                } else {
                    r.setMessage(FtnnRes.RStringStr("m4399_rec_wx_pay_failed_start_error"));
                    notifyFinished(r);
                }
            }
        });
    }

    @Override
    public void onPurchaseFinished(IabResult result) {
        FtnnLog.v(TAG, "^^^^^^^^^^^^^^^^^^^^^^^^");
        int code = result.getCode();
        // Code 0 is success and finishes with 9000. Code -2 deletes the saved order and reports
        // cancellation. Any other code reports 6002 with the helper's message, or a default
        // message when that is empty, plus warm tips.
        if (code == 0) {
            finishPayment(new PayResult(channel, 9000, result.getMessage(), orderId, null),
                          true, false);
        } else if (code == -2) {
            deleteOrder();
            notifyFinished(PayResult.CANCELED);
        } else {
            String message = result.getMessage();
            if (TextUtils.isEmpty(message)) {
                message = FtnnRes.RStringStr("m4399_rec_wx_pay_failed");
            }
            String tips = RStringStr("m4399_rec_wx_pay_failed_warmtips");
            notifyFinished(new PayResult(channel, 6002, message, orderId, tips));
        }
    }

    private Bundle buildBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        bundle.putString("channel", String.valueOf(channel));
        bundle.putString("sign", json.optString("sign", ""));
        // optLong turns a missing timestamp into "0", and the string fields default to empty
        // strings.
        bundle.putString("timestamp", String.valueOf(json.optLong("timestamp", 0l)));
        bundle.putString("partnerid", json.optString("partnerid", ""));
        bundle.putString("noncestr", json.optString("noncestr", ""));
        // orderId was set in requestOrder before launchPurchase ran, so the bundle carries the
        // server order id.
        bundle.putString("order", orderId);
        bundle.putString("prepayid", json.optString("prepayid", ""));
        bundle.putString("package", json.optString("package", ""));
        bundle.putString("appid", json.optString("appid", ""));
        bundle.putString("money", orders.getMoney());
        try {
            // If encoding fails, the product key is left out of the bundle.
            bundle.putString("product", URLEncoder.encode(orders.getSubject(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The bundle is passed for signing only after every field has been set.
        SdkSecurity.signPurchase(bundle);

        return bundle;
    }

    @Override
    public void onConsoleFinished() {
        // The null check makes a second call do nothing once the helper has been released.
        if (null != iab) {
            iab.dispose();
            iab = null;
        }
    }

    public static class WxPayFactory implements Factory {
        @Override
        public BasePayment create(FragmentActivity activity, int channel) {
            return new WxPayImpl(activity, channel);
        }
    }
}
