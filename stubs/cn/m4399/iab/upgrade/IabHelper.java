/*
 * Stand-in for the client of the secure-pay app (package cn.m4399.securepayment), which binds that
 * app's service. Setup succeeds only when the app is installed; a purchase must carry the
 * SdkSecurity sign and is answered unpaid unless a test called answerNext(..); code 0 marks the
 * order paid at the pay server stand-in.
 */
package cn.m4399.iab.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.m4399.recharge.utils.SdkSecurity;
import standin.PayServer;

public class IabHelper {
    private static Integer next;
    private Context context;

    public IabHelper(Context context) {
        this.context = context;
    }

    public static synchronized void answerNext(int code) {
        next = code;
    }

    public void startSetup(IabListener.IabStartListener listener) {
        try {
            context.getPackageManager().getPackageInfo("cn.m4399.securepayment", 0);
            listener.onIabStarted(new IabResult(0, "安全支付服务已连接"));
        } catch (PackageManager.NameNotFoundException e) {
            listener.onIabStarted(new IabResult(3, "未找到安全支付服务"));
        }
    }

    public IabResult checkChannelSupported(String channel) {
        return "89".equals(channel) ? new IabResult(0, "") : new IabResult(4, "不支持该支付方式");
    }

    public void launchPurchaseFlow(Activity activity, Bundle purchase, IabListener.IabPurchaseListener listener) {
        int code;
        synchronized (IabHelper.class) {
            code = next == null ? 1 : next;
            next = null;
        }
        Bundle signed = new Bundle(purchase);
        SdkSecurity.signPurchase(signed);
        if (!signed.getString("purchase_sign").equals(purchase.getString("purchase_sign"))) {
            code = 5;
        }
        if (code == 0) {
            PayServer.markPaid(purchase.getString("order"));
        }
        listener.onPurchaseFinished(new IabResult(code, code == 0 ? "支付成功" : code == 5 ? "订单校验失败" : code == -2 ? "用户取消" : "支付未完成"));
    }

    public void dispose() {
        context = null;
    }
}
