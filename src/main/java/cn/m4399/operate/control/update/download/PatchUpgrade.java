package cn.m4399.operate.control.update.download;

import android.content.Context;

import cn.m4399.operate.control.update.BSpatch;
import cn.m4399.operate.digest.FileHasher;

import java.io.File;
import java.io.IOException;

/**
 * Patch upgrade task, perform patch updates.
 */
public class PatchUpgrade extends UpgradeTask {
    public PatchUpgrade(Context context, String dir, String apkPath,
                        String url, String meta, boolean exists) {
        super(context, dir, apkPath, url, meta, exists);
    }

    @Override
    public void apply(String oldApkPath) {
        // localSrc comes from GameUpgradeInfo.hasLocalApk(). For a patch, that is true only when
        // the apk at the path without ".patch" has the published version code and the full-apk
        // md5.
        if (localSrc) {
            // The full apk already exists locally, install it directly.
            install(apkPath.replace(".patch", ""));
        } else {
            applyPatchAsync(oldApkPath);
        }
    }

    /**
     * A new thread is started on every call. Hashing, patching and the install request all run on
     * it rather than on the caller's thread.
     */
    private void applyPatchAsync(final String oldApkPath) {
        // Handover the time-consuming tasks to sub thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only a patch matching the published md5 is applied.
                String patchMd5 = FileHasher.computeMd5(new File(apkPath));
                if (metaContent == null || !metaContent.equals(patchMd5)) {
                    clearTempFiles();
                    return;
                }

                // For example, "<dir>/<package>.apk.patch" becomes "<dir>/<package>.apk". replace
                // drops every ".patch" in the path, including any in the directory part.
                String newApkPath = apkPath.replace(".patch", "");
                File newApk = new File(newApkPath);
                // Any earlier output is removed, so the patcher starts from an empty file.
                if (newApk != null && newApk.exists()) {
                    newApk.delete();
                }
                // A failed create is only logged; patching and install still run.
                try {
                    newApk.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Make a new apk file with a local old one and the patch.
                new BSpatch().applyPatch(oldApkPath, apkPath, newApkPath);

                // Call system installer to install.
                install(newApkPath);
            }
        }).start();
    }

    /**
     * Removes the meta file, the patch and any apk built from it.
     */
    @Override
    public void clearTempFiles() {
        super.clearTempFiles();

        File patch = new File(apkPath);
        if (patch != null && patch.exists()) {
            patch.delete();
        }

        File newApk = new File(apkPath.replace(".patch", ""));
        if (newApk != null && newApk.exists()) {
            newApk.delete();
        }
    }
}
