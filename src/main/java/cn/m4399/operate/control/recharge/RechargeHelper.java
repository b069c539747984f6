/*
 * Wraps a RechargeCenter to run payments, forwarding its completion and deliver-goods callbacks to
 * the caller's listener or to a no-op default. init builds RechargeSettings from a server recharge
 * config and initialises the center. recharge stores amount, subject and extra in fields, then
 * pays at once if init has run; otherwise it first fetches the config and initialises. doPay
 * assembles the payment parameters from those fields plus the user id and device info. Because the
 * pending order is kept in fields, a second recharge call made before a fetch completes replaces
 * the first call's values.
 */
package cn.m4399.operate.control.recharge;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.operate.core.ConfigFetcher;
import cn.m4399.operate.config.ConfigStore;
import cn.m4399.operate.core.ErrorCodes;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.callbacks.OnPayFinishedListener;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class RechargeHelper {
    private RechargeCenter rechargeCenter;
    private String amount, subject;
    private String extra;
    private boolean initialized;
    private boolean supportExcess;

    /**
     * Default used when no listener is given: it ignores results and answers false to
     * notifyDeliverGoods.
     */
    private SingleOperateCenter.SingleRechargeListener rechargeListener = new SingleOperateCenter.SingleRechargeListener() {
        @Override
        public void onRechargeFinished(boolean success, String msg) {

        }

        @Override
        public boolean notifyDeliverGoods(boolean success, RechargeOrder order) {
            return false;
        }
    };

    /**
     * A null listener keeps the default, so the forwarding callbacks below never see a null
     * listener.
     */
    public RechargeHelper(Activity act, SingleOperateCenter.SingleRechargeListener listener) {
        if (listener != null) {
            rechargeListener = listener;
        }

        rechargeCenter = new RechargeCenter(act, new OnPayFinishedListener() {

            @Override
            public void onPayFinished(boolean success, int resultCode, String msg,
                    RechargeOrder porder) {
                rechargeListener.onRechargeFinished(success, msg);
            }

            @Override
            public synchronized boolean notifyDeliverGoods(boolean success, RechargeOrder order) {
                return rechargeListener.notifyDeliverGoods(success, order);
            }
        });
    }

    public void destroy() {
        rechargeCenter.stopConsoleDispatcher();
    }

    /**
     * Must be set before init for it to reach RechargeSettings; prepareAndPay also pushes it to
     * the center before each payment.
     */
    public void setSupportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
    }

    public void init(JSONObject recharge) {
        // A null config leaves initialized false, so the next recharge fetches the config again.
        if (null == recharge) {
            return;
        }

        String afterSalesUrl = recharge.optString("rec_fail_url");
        String moneyRate = recharge.optString("money_rate");
        // Defaults to -1 when "primary_sms" is absent.
        int primarySMS = recharge.optInt("primary_sms", -1);
        OperateCenterConfig sdkConfig = OperateCenterConfig.getConfig();

        // The settings object returned by create() is not kept here. A missing or non-numeric
        // "money_rate" gives 100 as the str2Int fallback.
        new RechargeSettings.Builder().
                setDebugEnabled(sdkConfig.isDebugEnabled()).
                setGameName(recharge.optString("name")).
                setGameUnion(
                        recharge.optString("key")).
                setGameKey(sdkConfig.getGameKey())
                .setOrientation(sdkConfig.getOrientation())
                .setSupportExcess(supportExcess)
                .setGameCurrency(recharge.optString("money_name"),
                        StringUtils.str2Int(moneyRate, 100))
                .setIsConsoleGame(true).setPrimarySms(primarySMS)
                .setAfterSalesUrl(afterSalesUrl)
                .setPorderLifeTime(recharge.optInt("pay_order_lifetime", 0))
                .setIabDownloadUrl(recharge.optString("iab_download_url"))
                .setIabMinVersion(recharge.optInt("iab_available_version", 0))
                .create();

        rechargeCenter.init(recharge.optJSONObject("pay_config"));
        initialized = true;
    }

    public void recharge(Context ctx, String amount, String subject) {
        this.amount = amount;
        this.subject = subject;
        // Reset so that an extra from an earlier four-argument call is not sent with this order.
        this.extra = null;

        if (initialized) {
            prepareAndPay(ctx);
        } else {
            fetchConfigThenRecharge(ctx);
        }
    }

    public void recharge(Context ctx, String amount, String subject, String extra) {
        this.amount = amount;
        this.subject = subject;
        this.extra = extra;

        if (initialized) {
            prepareAndPay(ctx);
        } else {
            fetchConfigThenRecharge(ctx);
        }
    }

    /**
     * Fetches the config from the application context. On success it initialises and pays with the
     * stored order. On failure the listener gets false and the CONFIG_FAILED message.
     */
    private void fetchConfigThenRecharge(final Context ctx) {
        ConfigFetcher fetcher = new ConfigFetcher(ctx.getApplicationContext());
        fetcher.fetch(false, new ConfigFetcher.ConfigCallback() {

            @Override
            public void onConfigLoaded(JSONObject recharge) {
                init(recharge);
                prepareAndPay(ctx);
            }

            @Override
            public void onConfigFailed() {
                rechargeListener.onRechargeFinished(false, getErrorMessage(ErrorCodes.CONFIG_FAILED));
            }
        });
    }

    private void prepareAndPay(Context ctx) {
        rechargeCenter.setSupportExcess(supportExcess);
        doPay(ctx);
    }

    private void doPay(Context ctx) {
        HashMap<String, String> rechargeParams = new HashMap<String, String>();
        rechargeParams.put("uid", getUid());
        rechargeParams.put("subject", this.subject);
        rechargeParams.put("je", this.amount);
        rechargeParams.put("extra", this.extra);
        rechargeParams.put("jelock", "1");
        rechargeParams.put("device_info", ConfigStore.getInstance().getDeviceInfo());

        FtnnLog.v("RechargeHelper", "RechargeHelper, pay params: " + rechargeParams);

        rechargeCenter.pay(ctx, rechargeParams);
    }

    /**
     * Codes not present in the messages map fall back to the generic pay-failed string.
     */
    private String getErrorMessage(int error) {
        return ErrorCodes.MESSAGES.get(error, FtnnRes.RStringStr("m4399_ope_pay_failed_unknown_error"));
    }

    /**
     * A uid that fails the digit check is sent as an empty string; for example, "12345" is kept
     * and "abc" becomes "".
     */
    private String getUid() {
        String uid = ConfigStore.getInstance().getUserInfo().getUid();
        if (!StringUtils.checkDigitalString(uid)) {
            uid = "";
        }
        return uid;
    }
}
