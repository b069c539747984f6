/*
 * A singleton that links the update check to the upgrade UI and download. checkUpdate runs an
 * UpdateChecker. On its main-thread result, it stores the upgrade info and creates an UpgradeTask
 * when result code 1 arrives, then passes the result on and marks the check done. The built-in
 * listener shows an upgrade dialog, and accepting it calls download. download applies a local
 * source if the task has one; otherwise it starts a download whose listener drives a progress
 * dialog, retries up to the RetryCounter limit, and finally applies the result. download and
 * installUpdate rely on a finished check and a created UpgradeTask.
 */
package cn.m4399.operate.control.update;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.control.update.download.UpgradeTask;
import cn.m4399.operate.model.CheckApkResult;
import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.model.callback.Callbacks;
import cn.m4399.operate.ui.widget.CommonDialog;
import cn.m4399.operate.ui.widget.DownloadDialog;
import cn.m4399.operate.ui.widget.ErrorDialog;
import cn.m4399.operate.ui.widget.UpgradeDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 更新控制类，该类到 Checker 获取版本信息，决定要不要下载，然后验证安装包。
 */
public class UpgradeController {
    /**
     * getInstance keeps the first context it receives. destroy drops the instance, so the next
     * getInstance builds fresh state, including a new retry counter.
     */
    private static UpgradeController instance = null;
    private UpdateChecker updateChecker;
    private boolean checked;
    private UpgradeTask downloader;
    private boolean downloadRequested;

    private DownloadDialog downloadDialog;
    private UpgradeDialog upgradeDialog;
    protected Context mContext;
    private RetryCounter retryCounter;
    private GameUpgradeInfo upgradeInfo;

    /**
     * Code 1 opens the upgrade dialog and 0 only logs. Any other code shows an ErrorDialog, but
     * only when the context is an Activity that is not finishing.
     */
    private Callbacks.OnCheckFinishedListener checkListener = new Callbacks.OnCheckFinishedListener() {
        @Override
        public void onCheckResponse(UpgradeInfo upgradeInfo) {
            int statusCode = upgradeInfo.getResultCode();

            if (statusCode == 1) {
                // Show the upgrade dialog if new version available.
                showUpgradeDialog();
            } else if (statusCode == 0) {
                FtnnLog.i("UpgradeController", upgradeInfo.getResultMsg());
            } else if (mContext != null && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                // Error prompt, unknown or cannot upgrade.
                new ErrorDialog(mContext, statusCode, upgradeInfo.getResultMsg()).show();
            }
        }
    };

    private Callbacks.OnDownloadListener downloadListener = new Callbacks.OnDownloadListener() {

        @Override
        public void onDownloadStart() {

            // A new dialog is built on each download start. Its cancel button stops the task and
            // the progress; for a compulsory upgrade it re-shows the upgrade dialog that was
            // dismissed on accept.
            downloadDialog = new DownloadDialog(mContext);
            downloadDialog.setLeftListener(new CommonDialog.LeftClickListener() {

                @Override
                public void onLeftClick() {
                    FtnnLog.d("UpgradeController", "cancel request download ");

                    cancelDownload();
                    downloadDialog.stopProgress();
                    //the apk is necessary upgrade, show the upgrade dialog again
                    if(upgradeInfo.isCompel()){
                        upgradeDialog.show();
                    }
                }
            });

            downloadDialog.setUpdateInfo(upgradeInfo);

            //apk is forcing to upgrade, make download dialog unCanceled
            if(upgradeInfo.isCompel()){
                // For a compulsory upgrade the dialog cannot be dismissed with back.
                downloadDialog.setCancelable(false);
            }

            //show the downloading dialog
            downloadDialog.show();

            //update the process of dialog
            downloadDialog.startProgress();
        }

        @Override
        public void onDownloadProgress(long length, long total) {
            // The dialog receives the downloaded byte count.
            downloadDialog.updateProgress(length);
        }

        @Override
        public void onDownloadSuccess() {

            // apply is given the installed APK path resolved by the checker.
            if (downloadDialog != null && downloadDialog.isShowing())
                downloadDialog.stopProgress();

            // 下载完成，准备升级
            downloader.apply(updateChecker.getApkPath());
        }

        @Override
        public void onDownloadFail(int errorCode, String errorMessage) {

            // Prompt the error message.
            Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();

            // The counter is shared across all downloads of this instance. With the default of 20,
            // failures 1 to 20 offer a retry; the 21st dismisses both dialogs and clears temporary
            // files.
            if (retryCounter.canRetry()) {
                retryCounter.recordRetry();
                downloadDialog.showRetry(new DownloadDialog.RetryListener() {
                    @Override
                    public void onRetry() {
                        // The running task is cancelled and the progress stopped before a new
                        // download begins.
                        cancelDownload();
                        downloadDialog.stopProgress();
                        startDownload();
                    }
                });
            } else {
                Toast.makeText(mContext, FtnnRes
                        .RStringStr("m4399_ope_retry_too_many_times"), Toast.LENGTH_SHORT).show();
                downloadDialog.dismiss();
                upgradeDialog.dismiss();
                clearTempFiles();
            }
        }
    };

    private UpgradeController(Context context) {
        this.mContext = context;
        this.checked = false;
        this.downloadRequested = false;
        this.retryCounter = new RetryCounter();
    }

    public static UpgradeController getInstance(Context context) {
        // Lazy creation is locked on the class, so concurrent first calls build a single instance.
        synchronized (UpgradeController.class) {
            if (instance == null) {
                instance = new UpgradeController(context);
            }
            return instance;
        }
    }

    public static void destroy() {
        if (instance != null) {
            instance = null;
        }
    }

    public void checkUpdate(final Callbacks.OnCheckFinishedListener listener) {
        UpdateChecker.CheckCallback checkCallback = new UpdateChecker.CheckCallback() {
            @Override
            public void onCheckResult(CheckApkResult result) {
                FtnnLog.d("UpgradeController", "Check update context finished, " + result);

                if (result.getResultCode() == 1) {
                    upgradeInfo = result.getUpgradeInfo();
                    downloader = UpgradeTask.create(mContext, upgradeInfo);
                }

                listener.onCheckResponse(result.toUpgradeInfo());
                // Set only after the listener returns, so a download call made inside that
                // listener is still refused by the check guard.
                checked = true;
            }
        };

        // The main looper is used so the check callback, and any dialogs it opens, run on the UI
        // thread.
        updateChecker = new UpdateChecker(mContext, checkCallback, new Handler(
                Looper.getMainLooper()));
        updateChecker.startCheck();
    }

    public void autoCheckUpdate() {
        boolean autoCheck = UpdateChecker.isAutoUpdateEnabled();
        FtnnLog.i("UpgradeController", "Auto check and update APK enabled? : " + autoCheck);
        if (autoCheck) {
            checkUpdate(checkListener);
        }
    }

    /**
     * A compulsory upgrade uses showForced with no left button handler; an optional one adds a
     * left button that only dismisses.
     */
    private synchronized void showUpgradeDialog() {
        upgradeDialog = new UpgradeDialog(mContext);
        upgradeDialog.setRightListener(new CommonDialog.RightClickListener() {

            @Override
            public void onRightClick() {

                upgradeDialog.dismiss();
                startDownload();
            }
        });

        upgradeDialog.bindUpgradeInfo(upgradeInfo);

        if (upgradeInfo.isCompel()) {
            upgradeDialog.showForced();
        } else {
            upgradeDialog.setLeftListener(new CommonDialog.LeftClickListener() {

                @Override
                public void onLeftClick() {
                    upgradeDialog.dismiss();
                }

            });
            upgradeDialog.showOptional();
        }
    }

    public void download(Callbacks.OnDownloadListener listener) {
        // Refuses until a check has finished and produced an UpgradeTask.
        if (!checked || downloader == null) {
            FtnnLog.i("UpgradeController", "Have you checked if new version available or have local available source?");
            return;
        }

        boolean local = downloader.haveLocalSrc();

        // A local source is applied directly, without downloading.
        if (checked && local) {
            downloader.apply(updateChecker.getApkPath());
        } else {
            downloader.download(listener);
        }

        // Recorded in both cases, so installUpdate does not log its missing-source message.
        downloadRequested = true;
    }

    private void startDownload() {
        download(downloadListener);
    }

    private void cancelDownload() {
        downloader.cancel();
    }

    /**
     * Both checks only log; apply still runs whenever an UpgradeTask exists.
     */
    public void installUpdate() {
        if (!checked) {
            FtnnLog.d("UpgradeController", "You have not check apk upgrade information...");
        }

        if ((downloader == null || !downloader.haveLocalSrc()) && !downloadRequested) {
            FtnnLog.d("UpgradeController", "You have no downloaded source or local source to install...");
        }

        if (downloader != null) {
            downloader.apply(updateChecker.getApkPath());
        }
    }

    /**
     * Only acts when a task was created by a successful check.
     */
    private void clearTempFiles() {
        if (downloader != null) {
            downloader.clearTempFiles();
        }
    }
}
