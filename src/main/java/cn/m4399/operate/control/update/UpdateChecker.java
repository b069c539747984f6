/*
 * Checks on a background thread whether a newer APK is offered. It locates the installed APK,
 * hashes it with MD5, picks and creates a storage directory, then posts device info, version code
 * and the hash to the upgrade endpoint. Each failing step ends the flow with an error result. The
 * single outcome reaches the CheckCallback through the Handler given to the constructor. apkPath
 * stays available through getApkPath once the flow has resolved it.
 */
package cn.m4399.operate.control.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Handler;

import cn.m4399.operate.config.ConfigStore;
import cn.m4399.operate.digest.FileHasher;
import cn.m4399.operate.model.CheckApkResult;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * 管理 APK 的更新检查。该类只负责检查是否有更新，未提供下载升级功能。
 */
public class UpdateChecker {
    /**
     * Posts each callback to the given handler, so results run on that handler's thread, such as
     * the main looper.
     */
    private final Executor callbackExecutor;
    protected Context mContext;
    private CheckCallback callback;
    private final HttpStack httpStack;

    private String apkPath;
    private String apkMd5;
    private String storageDir;

    public UpdateChecker(Context mContext, CheckCallback callback, final Handler handler) {
        this.mContext = mContext;
        this.callback = callback;
        this.httpStack = HttpStack.newHttpStack();
        this.callbackExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    /**
     * 检查 APK 是否需要更新。
     */
    public void startCheck() {
        // Each call starts a new thread that overwrites the path, hash and directory fields.
        new CheckThread().start();
    }

    private void runCheckFlow() {
        // Short-circuits, so the hash is computed only after the path resolves; both failures give
        // the same storage error result.
        if (!resolveApkPath(mContext)
                || !computeApkMd5()) {
            notifyResult(new CheckApkResult(3,
                    "m4399_ope_check_storage_error"));
            return;
        }

        if (!prepareStorageDir()) {
            notifyResult(new CheckApkResult(3,
                    "m4399_ope_check_storage_error"));
            return;
        }

        // Query upgrade information from the server.
        requestUpgradeInfo();
    }

    private boolean resolveApkPath(Context ctx) {
        final ApplicationInfo appInfo = SystemUtils.getAppInfo(ctx);
        if (null != appInfo) {
            apkPath = appInfo.sourceDir;
            return true;
        }

        return false;
    }

    private boolean computeApkMd5() {
        // Requires resolveApkPath to have set apkPath.
        if (StringUtils.isEmpty(apkPath)) {
            return false;
        }

        File apk = new File(apkPath);
        if (null == apk || !apk.exists() || !apk.canRead()) {
            return false;
        }

        apkMd5 = FileHasher.computeMd5(apk);
        return true;
    }

    private boolean prepareStorageDir() {
        // Choose a directory to save the APK.
        if (FtnnIOUtils.checkExternalStorage()) {
            // Uses a "GameSDK" folder on external storage when available, otherwise the app's
            // internal cache directory.
            storageDir =
                    Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/GameSDK";
        } else {
            storageDir = mContext.getCacheDir().getAbsolutePath();
        }

        // Create the directory if not exists, for downloaded if necessary.
        File saveDir = new File(storageDir);
        if (null != saveDir && !saveDir.exists()) {
            // mkdir creates only the last path segment, so the parent must already exist; a
            // directory that already exists passes without creation.
            if (saveDir.mkdir()) {
                FtnnLog.v("CheckController", "Check Storage finished, patch or new apk storage at "
                        + storageDir);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 发起检查更新请求。
     */
    private void requestUpgradeInfo() {
        ConfigStore sdkData = ConfigStore.getInstance();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device", sdkData.getDeviceInfo());
        params.put("versioncode", String.valueOf(sdkData.getGameInfo().getVersionCode()));
        params.put("md5File", apkMd5);

        // A blocking request on the check thread; a null result is reported as a network error.
        JSONObject json = httpStack.performRequest("https://m.api.example/openapi/check-upgrade.html",
                params);

        FtnnLog.v("CheckController", "check update context, params: " + params + ", result: " + json);

        if (json == null) {
            // Check failed.
            notifyResult(new CheckApkResult(17,
                    "m4399_ope_update_result_network_error"));
            return;
        }

        // On success the result is built from the storage directory and the server JSON.
        notifyResult(new CheckApkResult(storageDir, json));
    }

    private void notifyResult(final CheckApkResult result) {
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onCheckResult(result);
            }
        });
    }

    public String getApkPath() {
        return apkPath;
    }

    /**
     * Reads the auto-upgrade flag from the stored game info.
     */
    public static boolean isAutoUpdateEnabled() {
        return ConfigStore.getInstance().getGameInfo().isAutoUpgrade();
    }

    public interface CheckCallback {
        /**
         * This method is invoked when check finished.
         *
         * @param result The result indicate if there is a new version available.
         */
        void onCheckResult(CheckApkResult result);
    }

    private class CheckThread extends Thread implements Runnable {
        @Override
        public void run() {
            // The thread was built without a Runnable, so super.run() does nothing and the flow
            // runs on this thread.
            super.run();
            runCheckFlow();
        }
    }
}
