/*
 * Tracks the app's lifecycle state and reports each change over HTTP. A shared static
 * AtomicReference holds the current state. Screen broadcasts overwrite it with SCREEN_OFF or
 * SCREEN_UNLOCK. The periodically scheduled run() reads it, reports the matching action, and
 * advances it with compareAndSet, so a broadcast that arrives during a tick is not overwritten. In
 * the other states, run() polls the ActivityManager for this package's process importance and
 * reports only when the derived foreground or background state differs from the stored one. Each
 * report also copies the action into HeartbeatTask.currentState.
 */
package cn.m4399.operate.control.collect;

import android.app.ActivityManager;
import android.content.Context;

import cn.m4399.operate.config.ConfigStore;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class GameStateWatcher implements Runnable {
    /**
     * Default check interval in seconds; DataCollector uses it when "interval_time" is missing.
     */
    public static int defaultInterval = 5;
    static final String STATE_APP_LAUNCHED = "APP_DID_FINISH_LAUNCHING";
    static final String STATE_APP_FOREGROUND = "APP_DID_BECOME_ACTIVE";
    static final String STATE_APP_BACKGROUND = "APP_WILL_RESIGN_ACTIVE";
    static final String STATE_SCREEN_OFF = "SCREEN_OFF";
    static final String STATE_SCREEN_UNLOCK = "SCREEN_UNLOCK";
    // The screen broadcasts set it on the main thread; the watcher moves it on only from the state it read.
    static final AtomicReference<String> state = new AtomicReference<String>(STATE_APP_LAUNCHED);
    /**
     * Touched only by run() on the watcher thread: set at screen-off and cleared at unlock. While
     * it is true, getAppState skips the process query and returns background.
     */
    private boolean screenOff;
    private ActivityManager activityManager;
    private Context mContext;

    public GameStateWatcher(Context context) {
        this.mContext = context;
        this.activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
    }

    public void setState(String screenState) {
        state.set(screenState);
    }

    /**
     * Finds the process whose name equals this package name and maps its importance. Foreground,
     * perceptible and visible count as foreground. If no process matches, procState stays 0 and
     * the default case returns background. For example, IMPORTANCE_VISIBLE gives
     * APP_DID_BECOME_ACTIVE.
     */
    private final String getAppState() {
        if (!screenOff) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = this.activityManager
                    .getRunningAppProcesses();

            int procState = 0;

            for (ActivityManager.RunningAppProcessInfo process : appProcesses) {
                if (process.processName.equals(mContext.getPackageName())) {
                    procState = process.importance;
                    break;
                }
            }

            switch (procState) {
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                    return STATE_APP_FOREGROUND;

                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
                    return STATE_APP_BACKGROUND;

                default:
                    return STATE_APP_BACKGROUND;
            }
        } else {
            return STATE_APP_BACKGROUND;
        }
    }

    @Override
    public void run() {
        // Read once, so the branch taken and the compareAndSet expectations use the same snapshot.
        String current = state.get();
        if (current.equals(STATE_APP_LAUNCHED)) {
            onAppLaunched();
        } else if (current.equals(STATE_SCREEN_OFF)) {
            screenOff = true;
            onScreenOff();
        } else if (current.equals(STATE_SCREEN_UNLOCK)) {
            screenOff = false;
            if (getAppState().equals(STATE_APP_FOREGROUND)) {
                onAppActive();
            } else {
                // Unlocked but not in front: the state moves to background without a report. The
                // next tick then compares the real state against background.
                state.compareAndSet(current, STATE_APP_BACKGROUND);
            }
        } else {
            // For example, if the stored state is foreground and the process is now
            // IMPORTANCE_BACKGROUND, APP_WILL_RESIGN_ACTIVE is reported once. Later ticks report
            // nothing until the state changes again.
            String newState = getAppState();

            if (!current.equals(newState)) {
                reportAction(newState);
                // Fails when a broadcast replaced the state during the report; the broadcast's
                // value is kept and handled on the next tick.
                state.compareAndSet(current, newState);
            }
        }
    }

    private void onAppLaunched() {
        reportAction(STATE_APP_LAUNCHED);
        // After the launch report, ticks continue from foreground, so an app still in front is not
        // reported again.
        state.compareAndSet(STATE_APP_LAUNCHED, STATE_APP_FOREGROUND);
    }

    private void onScreenOff() {
        // Screen-off is reported as the background action, not as its own action.
        reportAction(STATE_APP_BACKGROUND);
        state.compareAndSet(STATE_SCREEN_OFF, STATE_APP_BACKGROUND);
    }

    private void onAppActive() {
        reportAction(STATE_APP_FOREGROUND);
        state.compareAndSet(STATE_SCREEN_UNLOCK, STATE_APP_FOREGROUND);
    }

    private void updateSdkState(String newState) {
        HeartbeatTask.currentState = newState;
    }

    /**
     * Runs synchronously on the scheduler thread with a new client per call, shut down in finally.
     * Failures are printed and dropped without retry. The heartbeat state is updated first, so it
     * changes even when the request fails.
     */
    private void reportAction(String action) {
        updateSdkState(action);

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost("http://m.api.example/openapi/collect-single.html");
        try {
            List<NameValuePair> args = new ArrayList<NameValuePair>();
            args.add(new BasicNameValuePair("action", action));
            args.add(new BasicNameValuePair("device",
                    ConfigStore.getInstance().getDeviceInfo()));
            post.setEntity(new UrlEncodedFormEntity(args, HTTP.UTF_8));
            HttpResponse rsp = httpClient.execute(post);
            if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // The response body is read and logged only on HTTP 200.
                FtnnLog.v("GameStateWatcher", state.get() + "====>" +
                        action + ": " + EntityUtils.toString(rsp.getEntity()) + " at " + System
                        .currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
