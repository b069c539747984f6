/*
 * Installs a fully downloaded apk only when its MD5 equals the published digest in metaContent. On
 * a mismatch, or when no digest was given, it deletes the meta file and the downloaded apk
 * instead, so a bad file is never handed to the installer or kept for reuse.
 */
package cn.m4399.operate.control.update.download;

import android.content.Context;

import cn.m4399.operate.digest.FileHasher;

import java.io.File;

/**
 * Full upgrade task, perform full apk updates.
 */
public class FullUpgrade extends UpgradeTask {
    public FullUpgrade(Context context, String dir, String apkPath, String url,
                       String meta, boolean exists) {
        super(context, dir, apkPath, url, meta, exists);
    }

    @Override
    public void apply(String oldApkPath) {
        File apk = new File(apkPath);
        if (metaContent != null && metaContent.equals(FileHasher.computeMd5(apk))) {
            install(apkPath);
        } else {
            clearTempFiles();
        }
    }

    @Override
    public void clearTempFiles() {
        super.clearTempFiles();

        File apk = new File(apkPath);

        if (apk != null && apk.exists()) {
            apk.delete();
        }
    }
}
