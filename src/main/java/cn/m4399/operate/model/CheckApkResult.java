/*
 * Turns the server's upgrade-check JSON into a numeric result code, a message and, when an update
 * exists, a GameUpgradeInfo. Status "101" maps to 0, "100" to 1, "87" to 2, "86" to 16, and
 * anything else to 17. The no-update case also deletes leftover package and meta files from the
 * save directory. toUpgradeInfo() flattens the result into the public UpgradeInfo type.
 */
package cn.m4399.operate.model;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.File;

import org.json.JSONObject;

public class CheckApkResult {
    private final String codeNoNeed = "101";
    private final String codeNeedUpdate = "100";
    private final String codeWait = "87";
    private final String codeError = "86";

    private int resultCode = -1;
    private String message = "";
    private GameUpgradeInfo upgradeInfo = null;

    public CheckApkResult() {

    }

    /**
     * The message argument is resolved through FtnnRes.RStringStr rather than stored as given.
     */
    public CheckApkResult(int resultCode, String message) {
        this.resultCode = resultCode;
        this.message = FtnnRes.RStringStr(message);
    }

    public CheckApkResult(String saveDir, JSONObject data) {
        String statusCode = data.optString("code");
        String msg = data.optString("message");
        JSONObject result = data.optJSONObject("result");

        //如果没有更新时
        if (codeNoNeed.equals(statusCode)) {
            resultCode = 0;
            //状态码：无需更新 “101”
            message = msg;
            //清除路径下的安装包和补丁包
            removeStaleFiles(saveDir);
        }
        //如果有更新时
        else if (codeNeedUpdate.equals(statusCode)) {
            resultCode = 1;
            //状态码：有更新”100“
            message = msg;
            // Building GameUpgradeInfo also inspects the save directory and may delete stale files
            // in it.
            upgradeInfo = new GameUpgradeInfo(saveDir, result);
        }
        //状态码：等待 ”87“
        else if (codeWait.equals(statusCode)) {
            resultCode = 2;
            message = msg;
        }
        //如果有包状态查询时出现错误时
        else if (codeError.equals(statusCode)) {
            resultCode = 16;
            message = msg;
            // For example, message "failed" with result {"message":"pending review"} gives
            // "failed, pending review". A missing or JSON-null detail leaves the message
            // unchanged.
            if (result != null && !result.isNull("message")) {
                message += ", " + result.optString("message");
            }
        }
        //接口返回状态码错误
        else {
            resultCode = 17;
            message = FtnnRes.RStringStr("m4399_ope_update_result_check_error");
        }
    }

    /**
     * Deletes regular files directly in dir whose path ends in .patch, .apk or meta, which covers
     * .upgrade_meta. Subdirectories are not entered, and a null listing deletes nothing.
     */
    private void removeStaleFiles(final String dir) {
        File file = new File(dir);
        File[] listFiles = file.listFiles();
        if (listFiles == null) {
            return;
        }
        for (int i = 0; i < listFiles.length; i++) {
            File temp = listFiles[i];
            if (temp.isFile()) {
                String path = temp.getPath();
                if (path.endsWith(".patch") || path.endsWith(".apk")
                        || path.endsWith("meta"))
                    temp.delete();
            }
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public GameUpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    public UpgradeInfo toUpgradeInfo() {
        if (upgradeInfo == null) {
            return new UpgradeInfo(resultCode, message);
        }
        // Size is the patch size for patch upgrades; the full size is always passed as the
        // separate last size argument.
        String size = upgradeInfo.isPatch() ? upgradeInfo.getPatchSize() : upgradeInfo.getSize();
        boolean compel = upgradeInfo.isCompel();
        boolean hasLocalApk = upgradeInfo.hasLocalApk();

        return new UpgradeInfo(
                resultCode, message,
                upgradeInfo.getUpgradeType(), upgradeInfo.getVersion(),
                String.valueOf(upgradeInfo.getVersionCode()),
                upgradeInfo.getUpdateInfo(), upgradeInfo.getPublishDate(),
                size, upgradeInfo.getSize(), compel, hasLocalApk);
    }

    @Override
    public String toString() {
        return "CheckApkResult: [ " + resultCode + ", " + message + ", "
                + upgradeInfo + "]";
    }
}
