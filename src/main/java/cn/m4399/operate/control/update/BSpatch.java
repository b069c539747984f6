package cn.m4399.operate.control.update;

import cn.m4399.recharge.utils.common.FtnnLog;

import io.sigpipe.jbsdiff.ui.FileUI;

import java.io.File;

/**
 * Applies a bsdiff patch to an old apk, making the new one.
 */
public class BSpatch {

    /**
     * @return true if the new file was written
     */
    public boolean applyPatch(String oldPath, String patchPath, String newPath) {
        try {
            // FileUI.patch takes old, new, patch, which differs from this method's order of old,
            // patch, new.
            FileUI.patch(new File(oldPath), new File(newPath), new File(patchPath));
            return true;
        } catch (Exception e) {
            FtnnLog.e("BSpatch", "Patch failed: " + e.getMessage());
            return false;
        }
    }
}
