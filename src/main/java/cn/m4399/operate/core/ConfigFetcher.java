/*
 * Requests the operate config on a new thread and always posts exactly one callback to the main
 * thread: onConfigLoaded with the recharge section, or onConfigFailed. When applyOpe is set and
 * the fetch succeeds, the ope section is kept for getOpe and its auto_upgrade flag is copied into
 * GameInfo, both before the callback is posted. getOpe can therefore be read inside
 * onConfigLoaded.
 */
package cn.m4399.operate.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.config.ConfigStore;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fetches the operate config: its "recharge" section for the recharge library and its "ope"
 * section (auto upgrade, data collection intervals).
 */
public class ConfigFetcher {
    private final Context mContext;
    /**
     * Written on the worker thread before the callback is posted; stays null until a successful
     * fetch with applyOpe.
     */
    private JSONObject ope;

    public ConfigFetcher(Context context) {
        this.mContext = context;
    }

    /**
     * @param applyOpe whether the "ope" section is taken too (init); the recharge-only fetch passes false
     * @param callback called on the main thread
     */
    public void fetch(final boolean applyOpe, final ConfigCallback callback) {
        // Bound to the main looper, so fetch may be called from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                GameInfo gameInfo = ConfigStore.getInstance().getGameInfo();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("device", ConfigStore.getInstance().getDeviceInfo());
                params.put("gamekey", gameInfo.getGameKey());
                params.put("versioncode", String.valueOf(gameInfo.getVersionCode()));
                JSONObject json = HttpStack.newHttpStack().performRequest(
                        "https://m.api.example/openapi/config-single.html", params);
                FtnnLog.v("ConfigFetcher", "config of " + mContext.getPackageName() + ": " + json);

                // Success needs code "100" and a result object. optString also turns a numeric 100
                // into "100", so {"code":100,"result":{"recharge":{}}} yields an empty but
                // non-null recharge section.
                JSONObject result = json == null || !"100".equals(json.optString("code")) ? null
                        : json.optJSONObject("result");
                final JSONObject recharge = result == null ? null : result.optJSONObject("recharge");
                // A failed fetch leaves any earlier ope untouched.
                if (recharge != null && applyOpe) {
                    ope = result.optJSONObject("ope");
                    if (ope == null) {
                        // An absent ope becomes an empty object, so getOpe is non-null and
                        // auto_upgrade reads as 0, which turns auto upgrade off.
                        ope = new JSONObject();
                    }
                    gameInfo.setAutoUpgrade(ope.optInt("auto_upgrade") == 1);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (recharge == null) {
                            callback.onConfigFailed();
                        } else {
                            callback.onConfigLoaded(recharge);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * @return the "ope" section of the last fetch made with applyOpe
     */
    public JSONObject getOpe() {
        return ope;
    }

    public interface ConfigCallback {
        void onConfigLoaded(JSONObject recharge);

        void onConfigFailed();
    }
}
