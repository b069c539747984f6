/*
 * A Runnable that posts the game's current state and the device info to the heartbeat endpoint and
 * only logs the reply. When and how often it runs is left to whoever schedules it.
 */
package cn.m4399.operate.control.collect;

import android.content.Context;

import cn.m4399.operate.config.ConfigStore;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Periodic heartbeat carrying the game's current state, which GameStateWatcher updates.
 */
public class HeartbeatTask implements Runnable {
    /**
     * Volatile so a run on one thread sees the latest state written from another thread.
     */
    static volatile String currentState = GameStateWatcher.STATE_APP_LAUNCHED;
    private Context mContext;

    public HeartbeatTask(Context context) {
        this.mContext = context;
    }

    @Override
    public void run() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("state", currentState);
        params.put("device", ConfigStore.getInstance().getDeviceInfo());
        JSONObject rsp = HttpStack.newHttpStack().performRequest(
                "https://m.api.example/openapi/heartbeat.html", params);
        FtnnLog.v("HeartbeatTask", mContext.getPackageName() + " heartbeat " + currentState + ": " + rsp);
    }
}
