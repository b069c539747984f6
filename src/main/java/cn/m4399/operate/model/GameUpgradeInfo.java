/*
 * Parses one upgrade entry from the server JSON and checks what is already on disk for it. It is a
 * patch when a patch URL is present, and the local path is the package name plus .apk.patch or
 * .apk in the save directory. The constructor decides whether a same-version apk with the
 * published MD5 already exists. If none does, it deletes the local files and .upgrade_meta unless
 * the saved meta matches the expected digest, which keeps a partial download of the same file for
 * resuming. UpgradeTask.create later reads paths, URLs, digests and the local-apk flag from here.
 */
package cn.m4399.operate.model;

import android.content.Context;
import android.content.pm.PackageInfo;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.digest.FileHasher;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnTimeUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

public class GameUpgradeInfo implements Serializable {

    // update id, web server
    private String serverId;

    private String packageName;
    private String version;
    private int versionCode;
    private String publishDate;
    // Whether compel upgrade
    private int compelFlag;

    // Description of the update
    private String updateInfo;
    private String md5File;
    // File size in readable text.
    private String size;
    private String patchSize;
    // File size in bytes.
    private long sizeByte;
    private String downUrl;
    private String patchUrl;
    private String patchMd5;

    // Local file path of the upgrade package.
    private String localPath;
    // Directory of upgrade files.
    private String dir;
    // Whether local upgrade install file exists.
    private boolean localApkExists;

    private int upgradeType;

    public GameUpgradeInfo(String saveDir, JSONObject jsonObj) {
        this.serverId = jsonObj.optString("id");
        this.packageName = jsonObj.optString("packag");
        this.version = jsonObj.optString("version");
        this.versionCode = jsonObj.optInt("versioncode");
        this.publishDate = FtnnTimeUtils.formatDate(jsonObj.optInt("dateline"));
        this.compelFlag = jsonObj.optInt("is_compel");
        this.updateInfo = jsonObj.optString("update_info");

        this.md5File = jsonObj.optString("md5_file");
        this.size = jsonObj.optString("size");
        this.sizeByte = jsonObj.optInt("size_byte");
        this.downUrl = jsonObj.optString("downurl");

        this.patchUrl = jsonObj.optString("patch");
        this.patchSize = jsonObj.optString("patchSize");
        this.patchMd5 = jsonObj.optString("patchMd5");

        this.dir = saveDir;

        // The order matters: the type picks the path suffix, and the local checks need the path.
        resolveUpgradeType();
        resolveLocalPath(saveDir);
        if (isPatch()) {
            checkPatch(this.localPath);
        } else {
            localApkExists = checkLocalApk(this.localPath);
            if (!localApkExists) {
                // An interrupted download leaves a partial .apk whose MD5 differs, but the meta
                // still holds md5_file, so the file is kept for a range resume. A changed md5_file
                // removes both the file and the meta.
                if (!checkMeta(md5File)) {
                    removeFiles(this.localPath);
                }
            }
        }
    }

    public int getUpgradeType() {
        return upgradeType;
    }

    public boolean isPatch() {
        // upgradeType is 1 exactly when patchUrl is non-empty, otherwise 0.
        return upgradeType == 1;
    }

    public long getSizeByte() {
        return sizeByte;
    }

    public boolean hasLocalApk() {
        return localApkExists;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public final String getMd5File() {
        return md5File;
    }

    public final String getPatchMd5() {
        return patchMd5;
    }

    public final String getDownUrl() {
        return downUrl;
    }

    public final String getPatchUrl() {
        return patchUrl;
    }

    public final String getLocalPath() {
        return localPath;
    }

    public String getDir() {
        return dir;
    }

    public final String getVersion() {
        return version;
    }

    public final String getPublishDate() {
        return publishDate;
    }

    public boolean isCompel() {
        return compelFlag == 1;
    }

    public final String getUpdateInfo() {
        return updateInfo;
    }

    public final String getPatchSize() {
        return patchSize;
    }

    public final String getSize() {
        return size;
    }

    private void resolveUpgradeType() {
        upgradeType = (StringUtils.isEmpty(patchUrl)) ? 0
                : 1;
    }

    private void resolveLocalPath(String saveDir) {
        String suffix = isPatch() ? ".apk.patch"
                : ".apk";
        // For example, package com.example.game as a patch gives
        // saveDir/com.example.game.apk.patch.
        localPath = saveDir + "/" + this.packageName + suffix;
    }

    /**
     * Needs both an archive versionCode equal to the server's and an MD5 equal to md5_file; a
     * missing or unparsable file counts as absent. The context comes from OperateCenterConfig.
     */
    private boolean checkLocalApk(String localPath) {
        boolean localApkExists = false;

        File apk = new File(localPath);
        if (apk != null && apk.exists()) {
            Context context = OperateCenterConfig.getConfig().getAppContext();
            PackageInfo archiveInfo = context.getPackageManager()
                    .getPackageArchiveInfo(localPath, 0);
            if ((archiveInfo != null)
                    && (archiveInfo.versionCode == this.versionCode)) {
                String localMd5 = FileHasher.computeMd5(apk);
                FtnnLog.v("GameUpgradeInfo", "localApkMd5: " + localMd5
                        + ", onlineApkMd5: " + md5File);
                localApkExists = md5File.equals(localMd5);
            }
        }

        return localApkExists;
    }

    private void checkPatch(String patchPath) {
        // Checks the full apk that patching produces, whose path is the patch path with .patch
        // removed.
        String localApkPath = patchPath.replace(".patch", "");
        localApkExists = checkLocalApk(localApkPath);
        if (!localApkExists) {
            // Without a same-version full apk, keep the files only when the
            // saved meta matches the patch md5.
            if (!checkMeta(patchMd5)) {
                // Both the patch and any partly built apk are removed.
                removeFiles(patchPath);
                removeFiles(localApkPath);
            }
        }
    }

    private void removeFiles(String path) {
        deleteFiles(new File(path));
    }

    /**
     * The meta file is deleted on every call, even when the package file was absent. As a result,
     * checkMeta fails until a new download writes it again.
     */
    private void deleteFiles(File apk) {
        if (apk != null && apk.exists()) {
            apk.delete();
        }

        File meta = new File(dir + "/.upgrade_meta");
        if (meta != null && meta.exists()) {
            meta.delete();
        }
    }

    /**
     * @param md5 to compare with the saved meta
     * @return whether the saved meta equals the given md5
     */
    private boolean checkMeta(String md5) {
        // A null digest never matches the saved meta.
        if (md5 == null) {
            return false;
        }

        String content = FtnnIOUtils
                .readFile(new File(dir + "/.upgrade_meta"));

        FtnnLog.v("GameUpgradeInfo", "md5: localMd5 = " + md5 + ": " + content);

        return md5.equals(content);
    }

    @Override
    public String toString() {
        return "GameUpgradeInfo: [" + serverId + ", " + packageName + ", "
                + version + ", " + versionCode + ", " + publishDate + ", " +
                "(update info)" + updateInfo + ", " +
                "(isCompel)" + compelFlag + ", " + md5File + "," + downUrl + ","
                + size + "," + sizeByte + ", " + "(haveLocalApk)" +
                localApkExists + ", " + patchMd5 + "," + patchSize + ", "
                + patchUrl + ", " + localPath + "]";
    }

}
