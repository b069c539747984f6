package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.config.ConfigStore;
import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.control.recharge.RechargeHelper;
import cn.m4399.operate.control.update.UpgradeController;
import cn.m4399.operate.core.ConfigFetcher;
import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONObject;

/**
 * Operate center of single-player games: recharge, upgrade and data collection.
 */
public class SingleOperateCenter {
    private static SingleOperateCenter instance;
    private RechargeHelper rechargeHelper;
    private DataCollector dataCollector;

    private SingleOperateCenter() {
    }

    /**
     * Created lazily. The method is synchronized so that concurrent first calls get the same
     * instance.
     */
    public static synchronized SingleOperateCenter getInstance() {
        if (instance == null) {
            instance = new SingleOperateCenter();
        }
        return instance;
    }

    /**
     * Call after {@link OperateCenterConfig.Builder#build()}. The recharge helper comes first: its
     * RechargeCenter initialises the resources and the log that everything after it uses.
     */
    public void init(final Activity activity, SingleRechargeListener listener) {
        rechargeHelper = new RechargeHelper(activity, listener);
        // getConfig() is null until OperateCenterConfig.Builder#build() has run, and then this
        // line throws NullPointerException.
        rechargeHelper.setSupportExcess(OperateCenterConfig.getConfig().isSupportExcess());
        ConfigStore.getInstance().init(activity);
        dataCollector = new DataCollector(activity.getApplicationContext());

        final ConfigFetcher fetcher = new ConfigFetcher(activity.getApplicationContext());
        // true also takes the "ope" section, which startCollecting reads through getOpe() inside
        // the callback.
        fetcher.fetch(true, new ConfigFetcher.ConfigCallback() {
            @Override
            public void onConfigLoaded(JSONObject recharge) {
                // Runs on the main thread, because ConfigFetcher posts it there. The recharge
                // helper is set up before collection and the upgrade check start.
                rechargeHelper.init(recharge);
                dataCollector.startCollecting(fetcher.getOpe());
                UpgradeController.getInstance(activity).autoCheckUpdate();
            }

            @Override
            public void onConfigFailed() {
                // A later recharge fetches the config again.
                FtnnLog.e("SingleOperateCenter", "Fetch operate config failed");
            }
        });
    }

    /**
     * @param amount whole yuan
     * @param extra the game's own mark of the order, returned with it
     */
    public void recharge(Context ctx, String amount, String subject, String extra) {
        // Before init, rechargeHelper is null and this throws NullPointerException.
        rechargeHelper.recharge(ctx, amount, subject, extra);
    }

    /**
     * The null checks let destroy run even if init never ran. UpgradeController.destroy is always
     * called.
     */
    public void destroy() {
        if (dataCollector != null) {
            dataCollector.stopCollecting();
        }
        if (rechargeHelper != null) {
            rechargeHelper.destroy();
        }
        UpgradeController.destroy();
    }

    public interface SingleRechargeListener {
        void onRechargeFinished(boolean success, String msg);

        /**
         * @return whether the goods were delivered
         */
        boolean notifyDeliverGoods(boolean success, RechargeOrder order);
    }
}
