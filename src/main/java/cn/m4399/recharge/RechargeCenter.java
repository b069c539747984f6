/*
 * Runs a payment flow: it loads channel and icon configuration, may start a background order
 * dispatcher for console games, and opens RechargeActivity for a pay request. Configuration is
 * either pushed through init(JSONObject) or fetched through init(Context). Both paths go through
 * applyConfig, which sets configReady, and then through startConsoleDispatcher. pay() records the
 * order; if configReady is still false it fetches the config first and launches the activity only
 * from the success callback. The result listener is static, so every instance and the dispatcher's
 * delivery callback report to whichever listener was set last.
 */
package cn.m4399.recharge;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.recharge.control.notify.OrderController;
import cn.m4399.recharge.control.prepay.core.PrepayManager;
import cn.m4399.recharge.model.ChannelInfo;
import cn.m4399.recharge.model.callbacks.OnPayFinishedListener;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.model.order.OrderState;
import cn.m4399.recharge.provider.ChannelRepository;
import cn.m4399.recharge.provider.DeviceInfo;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayConfigLoader;
import cn.m4399.recharge.provider.PayIcoVector;
import cn.m4399.recharge.provider.PayStateHelper;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.HashMap;

import org.json.JSONObject;

public class RechargeCenter {
    /**
     * Set only by applyConfig. It is true once both channel and icon data have loaded, and it
     * decides whether pay launches directly or fetches the config first.
     */
    private boolean configReady = false;

    private Context context;

    private ChannelRepository channelConfig;

    private PayIcoVector payIcoConfig;

    private PayConfigLoader configLoader;

    /**
     * The default listener ignores results and reports goods as not delivered. Being static, it is
     * shared by all instances and replaced by any constructor or pay call that passes a listener.
     */
    private static OnPayFinishedListener payFinishedListener = new OnPayFinishedListener() {

        @Override
        public void onPayFinished(boolean succeed, int resultCode,
                String statusMsg, RechargeOrder order) {
        }

        @Override
        public boolean notifyDeliverGoods(boolean succeed,RechargeOrder order) {
            return false;
        }

    };

    private OrderController dispatcher;

    public RechargeCenter(Context context) {
        this.context = context;
        // The device and log singletons are initialised here, before any init or pay call on this
        // instance.
        DeviceInfo.getInstance().init(context);
        FtnnLog.init(context);
        channelConfig = new ChannelRepository();
        payIcoConfig = new PayIcoVector();
        configLoader = PayConfigLoader.getInstance();
    }

    public RechargeCenter(Context context, OnPayFinishedListener listener) {
        this(context);
        // A null listener keeps whatever shared listener is already set rather than clearing it.
        if (null != listener) {
            payFinishedListener = listener;
        }
    }

    private void startConsoleDispatcher() {
        // Non-console games run without a dispatcher, so stopConsoleDispatcher then has nothing to
        // stop.
        if (!RechargeSettings.getSettings().isConsoleGame()) {
            return;
        }
        // A later init starts a new dispatcher, so the earlier one's threads end first.
        stopConsoleDispatcher();
        // Delivery requests are forwarded to the shared listener, looked up at call time. The
        // main-looper handler makes the dispatcher run them on the UI thread.
        dispatcher = new OrderController(context, new OrderController.DeliverCallback() {

            @Override
            public boolean deliverGoods(OrderState state, RechargeOrder order) {
                return getPayFinishedListener().notifyDeliverGoods(state.isSuccess(), order);
            }

        }, new Handler(Looper.getMainLooper()));
        dispatcher.start();
    }

    public void stopConsoleDispatcher() {
        if (dispatcher != null) {
            dispatcher.stop();
        }
    }

    public void setSupportExcess(boolean isSupport) {
        RechargeSettings.getSettings().setSupportExcess(isSupport);
    }

    /**
     * A null config is ignored entirely: nothing is stored, configReady keeps its value and no
     * dispatcher starts.
     */
    public void init(JSONObject config) {
        FtnnLog.d("RechargeCenter", "Get rec config from outside...");
        if (null != config) {
            configLoader.setPayConfig(config);
            applyConfig(config);
            startConsoleDispatcher();
        }
    }

    public void init(Context context) {
        FtnnLog.d("RechargeCenter", "Retry to get rec config from web...");

        // Success with a ready config opens the activity at once, which is how pay continues after
        // a fetch. Code 3008 is reported when a config arrived but did not fully load.
        configLoader.load(context, false, new PayConfigLoader.PayConfigCallback() {
            @Override
            public void onSuccess(JSONObject config) {
                // A null config ends the callback without any listener call, so the caller gets no
                // result for that attempt.
                if (null == config) {
                    return;
                }
                applyConfig(config);
                startConsoleDispatcher();
                if (configReady) {
                    launchRecharge(context);
                } else {
                    getPayFinishedListener().onPayFinished(
                            false,
                            3008,
                            FtnnRes.RStringStr("m4399_rec_result_access_rec_config_error"),
                            new RechargeOrder());
                }
            }

            @Override
            public void onError(int resultCode, String message) {
                getPayFinishedListener().onPayFinished(false, resultCode, message,
                        new RechargeOrder());
                // Sets ready back to true, undoing the false that pay set; the success path in
                // this class leaves it alone.
                PayStateHelper.setReady(true);
            }
        });
    }

    private void applyConfig(JSONObject config) {
        if (null != config) {
            int primarySms = RechargeSettings.getSettings().getPrimarySms();
            // A positive primary SMS id overrides SMS_EXTENTION only if SMS_SET does not contain
            // it and the config has a non-null entry keyed by its decimal text. For example,
            // primarySms 12 needs a key "12". Zero, the default, skips this step.
            if (primarySms > 0 && !PayCONST.SMS_SET.contains(primarySms) && !config.isNull(String.valueOf(primarySms))) {
                PayCONST.SMS_EXTENTION = primarySms;
            }

            // Both loads run before the and, so the icon data loads even when the channel data
            // fails.
            boolean accessChannelOK = channelConfig.loadFromJson(config);
            boolean accessIcoOK = payIcoConfig.load(config);
            configReady = accessChannelOK && accessIcoOK;
        }
    }

    public void pay(Context context, HashMap<String, String> params) {
        // Order and device data are set first so they are in place whether the activity opens now
        // or after the config fetch.
        Order.getInstance().initFromMap(params);
        DeviceInfo.getInstance().setExtraJson(params.get("device_info"));
        // In this class, only the fetch error path in init(Context) sets ready back to true.
        PayStateHelper.setReady(false);
        if (configReady) {
            launchRecharge(context);
        } else {
            init(context);
        }
    }

    public void pay(Context context, HashMap<String, String> params,
            OnPayFinishedListener listener) {
        // Unlike the two-argument constructor, this replaces the shared listener without a null
        // check.
        payFinishedListener = listener;
        pay(context, params);
    }

    private void launchRecharge(Context context) {
        PrepayManager.getInstance().prepare(context);
        startRechargeActivity(context);
    }

    private void startRechargeActivity(Context context) {
        Intent intent = new Intent(context, RechargeActivity.class);
        // dId carries the channel id chosen by deducePayId.
        intent.putExtra("dId", deducePayId(context));
        context.startActivity(intent);
    }

    /**
     * Picks the channel to open with. The first pay (times 0) gets MAIN. Later pays reuse the last
     * type if it is not NONE, not in SMS_SET, known to ChannelRepository and not maintaining.
     * Example: a previous non-SMS channel that is now maintaining falls back to MAIN.
     */
    private int deducePayId(Context context) {
        int payId = PayCONST.MAIN;
        if (PayStateHelper.getTimes() == 0) {
            return payId;
        } else {
            int lastPayId = PayStateHelper.getType();
            if (lastPayId != PayCONST.NONE
                    && !PayCONST.SMS_SET.contains(lastPayId)) {
                ChannelInfo payType = ChannelRepository.getPayType(lastPayId);

                if (null != payType && !payType.isMaintaining()) {
                    payId = lastPayId;
                }
            }
            FtnnLog.v("RechargeCenter", "deducePayId: " + payId);

            return payId;
        }
    }

    /**
     * Static access point for the dispatcher callback and the config fetch callbacks.
     */
    public static final OnPayFinishedListener getPayFinishedListener() {
        return payFinishedListener;
    }
}
