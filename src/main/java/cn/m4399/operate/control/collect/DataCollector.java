/*
 * Collects play-behaviour data in the background. startCollecting reads two intervals from a
 * config object, then runs the heartbeat task and the state watcher, each on its own single-thread
 * scheduler. It also registers a receiver for screen-off and user-present broadcasts on the
 * application context. The receiver passes screen events to the watcher through setState, and the
 * watcher's next tick acts on them. stopCollecting shuts both schedulers down and unregisters the
 * receiver, and it clears the receiver field so that a second call skips the unregistration.
 */
package cn.m4399.operate.control.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DataCollector {
    protected Context context;
    //监听游戏行为（如：从前台到后台的切换，广播screenoff和screenon）
    GameStateWatcher stateWatcher;
    //心跳周期执行任务，传递行为
    HeartbeatTask heartbeatTask;
    ScheduledExecutorService watcherExecutor, heartbeatExecutor;
    private GameStateBroadcastReceiver gameStateReceiver;

    public DataCollector(Context context) {
        this.context = context;
        stateWatcher = new GameStateWatcher(context);
        heartbeatTask = new HeartbeatTask(context);
    }

    public void startCollecting(JSONObject ope) {
        // The default of 20 is passed to str2Int as the fallback for "heartbeat"; for example,
        // "30" gives a 30-second heartbeat.
        int hbInterval = StringUtils.str2Int(ope.optString("heartbeat"),
                20);

        int scInterval = StringUtils.str2Int(ope.optString("interval_time"),
                GameStateWatcher.defaultInterval);

        FtnnLog.v("DataCollector", "hbInterval : " + hbInterval + ", scInterval: " + scInterval);

        this.watcherExecutor = Executors.newScheduledThreadPool(1);
        this.heartbeatExecutor = Executors.newScheduledThreadPool(1);

        // New executors are created on every start, and both tasks use zero initial delay, so a
        // heartbeat and a state check run at once.
        heartbeatExecutor.scheduleAtFixedRate(heartbeatTask, 0, hbInterval,
                TimeUnit.SECONDS);
        watcherExecutor.scheduleAtFixedRate(stateWatcher, 0, scInterval, TimeUnit.SECONDS);
        registerScreenReceiver();
    }

    public void stopCollecting() {
        if (watcherExecutor != null) {
            watcherExecutor.shutdownNow();
            heartbeatExecutor.shutdownNow();
        }
        if (gameStateReceiver != null) {
            try {
                // The receiver was registered on the application context
                context.getApplicationContext().unregisterReceiver(gameStateReceiver);
            } catch (Exception e) {
                // unregisterReceiver throws when the receiver is not registered; here that is only
                // logged.
                FtnnLog.v("DataCollector", "This broadcast receiver had already unregisted!");
            }
            // Cleared so that a later stop does not try to unregister it again.
            gameStateReceiver = null;
        }
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        gameStateReceiver = new GameStateBroadcastReceiver();
        if (gameStateReceiver != null) {
            context.getApplicationContext().registerReceiver(gameStateReceiver,
                    filter);
        }
    }

    /**
     * An inner, non-static class so that onReceive can reach the enclosing collector's
     * stateWatcher.
     */
    public class GameStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Screen-off and user-present (unlock) are only recorded as states here; reporting
            // happens later on the watcher's thread.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                stateWatcher.setState(GameStateWatcher.STATE_SCREEN_OFF);
                FtnnLog.v("DataCollector", "Screen off...");

            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                stateWatcher.setState(GameStateWatcher.STATE_SCREEN_UNLOCK);
                FtnnLog.v("DataCollector", "Unlock keyguard...");
            }
        }
    }
}
