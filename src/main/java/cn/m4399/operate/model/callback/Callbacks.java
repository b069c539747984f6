/*
 * Listener interfaces: one receives an upgrade check's result, the other follows a download from
 * start through progress to success or failure.
 */
package cn.m4399.operate.model.callback;

import cn.m4399.operate.UpgradeInfo;

public class Callbacks {

    public interface OnCheckFinishedListener {
        void onCheckResponse(UpgradeInfo upgradeInfo);
    }

    public interface OnDownloadListener {
        void onDownloadStart();

        void onDownloadProgress(long length, long total);

        void onDownloadSuccess();

        void onDownloadFail(int code, String msg);
    }
}
