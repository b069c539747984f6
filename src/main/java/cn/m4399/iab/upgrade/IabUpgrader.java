/*
 * Makes sure the package cn.m4399.securepayment is present at a version of at least minVersion,
 * installing or upgrading it through an apk kept in local storage. start compares the installed
 * version with minVersion and checks the stored apk, copying it from the app's assets if it is
 * missing or too old. It then either reports code 0 at once or opens an UpgradeDialog with code 7,
 * 8 or 9. The dialog's buttons call back into download, install, cancel and retry. A download
 * writes into the same cached apk file, feeds progress to the dialog and ends in install. start
 * must run first, because callback and dialog are set only there.
 */
package cn.m4399.iab.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.Header;

/**
 * Upgrader for IAB module
 *
 */
public class IabUpgrader {
    private Context mContext;
    private UpgradeDialog dialog;
    /**
     * Set by start. Every outcome reports through it: 0 when already up to date or once the
     * installer is launched, and 11 on any storage or network error.
     */
    private IabListener.IabUpdateListener callback;
    private AsyncHttpClient httpClient;
    private final String downloadUrl;
    private final int minVersion;
    private final String apkName = "m4399SecurityIab.apk";
    private final String wechatPackage = "com.tencent.mm";
    private final int bufferSize = 1024;
    /**
     * Holds the result of the last asset copy, so a failed copy is tried again on the next start,
     * while a successful one is not repeated.
     */
    private boolean assetsCopied;
    private File apkFile;
    /**
     * Taken once in the constructor, so an install that finishes while this instance lives does
     * not change it; by contrast, isSecurePayInstalled queries the package manager on each call.
     */
    private final boolean securePayUpToDate;

    public IabUpgrader(Context context, int minVersion, String downloadUrl) {
        mContext = context;
        this.minVersion = minVersion;
        this.downloadUrl = downloadUrl;
        httpClient = new AsyncHttpClient();
        PackageInfo info = getPackageInfo("cn.m4399.securepayment");
        // A missing package (null info) counts as outdated; for example, minVersion 5 with an
        // installed versionCode 4 gives false.
        securePayUpToDate = info == null ? false : (info.versionCode >= this.minVersion);
    }

    public void start(IabListener.IabUpdateListener cb) {
        callback = cb;
        boolean installed = isSecurePayInstalled();
        boolean uptoDate = isSecurePayUpToDate();
        boolean available = isLocalApkUsable();
        // The asset copy is only attempted when the stored apk is unusable, and the check is then
        // repeated on the freshly copied file.
        if (!available && !assetsCopied) {
            assetsCopied = copyApkFromAssets();
            available = isLocalApkUsable();
        }

        // 7: install local apk, 8: download to install, 9: download to upgrade
        int upgradeType;
        // Installed and current reports success with no dialog. Installed but outdated gives 7 if
        // the stored apk is usable and 9 otherwise. Not installed gives 7 or 8 in the same way.
        if (installed) {
            if (uptoDate) {
                callback.onIabUpdated(new IabResult(0, ""));
                return;
            }
            upgradeType = 7;
            if (!available)
                upgradeType = 9;
        } else {
            upgradeType = 7;
            if (!available)
                upgradeType = 8;
        }
        // A new dialog is built on each start, and it keeps this upgrader for its button handlers.
        dialog = new UpgradeDialog(mContext, this);
        dialog.showResult(new IabResult(upgradeType, ""));
    }

    public void download() {
        final File apkFile = getApkFile();
        if (null == apkFile) {
            String error = formatError("m4399_rec_iab_storage_error");
            callback.onIabUpdated(new IabResult(11, error));
            dialog.onError(error);
        } else if (!recreateApkFile()) {
            String error = formatError("m4399_rec_iab_recreate_error");
            callback.onIabUpdated(new IabResult(11, error));
            dialog.onError(error);
        } else {
            httpClient.clearBasicAuth();
            FtnnLog.v("", "95569 " + httpClient + "  , content : " + mContext + " , "
                    + downloadUrl);

            httpClient.get(mContext, downloadUrl,
                    new RangeFileAsyncHttpResponseHandler(apkFile) {
                        @Override
                        public void onStart() {
                            dialog.showDownloading();
                        }

                        @Override
                        public void onProgress(int received, int total) {
                            dialog.updateProgress(received, total);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                Throwable error, File file) {
                            FtnnLog.v("", "onFailure: " + statusCode + ", "
                                    + error.getMessage());
                            String e = formatError("m4399_rec_iab_network_error");
                            callback.onIabUpdated(new IabResult(11, e));
                            dialog.onError(e);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, File file) {
                            FtnnLog.v("", "onFailure: " + statusCode + ", "
                                    + file.getAbsolutePath());
                            // 206 is a partial-content reply and 416 means the requested range was
                            // not satisfiable. Both are accepted as finished, alongside 200.
                            if (statusCode == 200 || statusCode == 206 || statusCode == 416) {
                                // The dialog dismisses itself and calls install, which launches
                                // the installer and reports code 0.
                                dialog.onDownloadComplete();
                            } else {
                                String e = formatError("m4399_rec_iab_network_error");
                                callback.onIabUpdated(new IabResult(11, e));
                                dialog.onError(e);
                            }
                        }
                    });
        }
    }

    public void cancel() {
        // The true flag lets loopj interrupt requests that are already running, not just ones
        // still queued.
        httpClient.cancelRequests(mContext, true);
    }

    public void retry() {
        // Restarts from nothing, because download recreates the file before fetching.
        download();
    }

    public boolean isWeChatInstalled() {
        return getPackageInfo(wechatPackage) != null;
    }

    /**
     * Reports code 0 as soon as the system installer activity is started, without waiting for the
     * user to finish installing. NEW_TASK is set because the context may not be an activity.
     */
    public void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(getApkFile()),
                "application/vnd.android.package-archive");
        mContext.startActivity(intent);

        callback.onIabUpdated(new IabResult(0, ""));
    }

    private boolean isSecurePayInstalled() {
        return getPackageInfo("cn.m4399.securepayment") != null;
    }

    public boolean isSecurePayUpToDate() {
        return securePayUpToDate;
    }

    /**
     * Parsing the archive matters because getApkFile creates an empty placeholder file. An empty
     * or corrupt file makes getPackageArchiveInfo return null, which is treated as unusable.
     */
    private boolean isLocalApkUsable() {
        File apk = getApkFile();
        if (null == apk)
            return false;
        PackageInfo pi = mContext.getPackageManager().getPackageArchiveInfo(
                apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        if (null == pi) {
            return false;
        }

        FtnnLog.v("", "Local apk version: " + pi.versionCode
                + ", lowest available version: " + minVersion);
        return pi.versionCode >= minVersion;
    }

    /**
     * Returns null when the package is not installed, and callers treat null as absent.
     */
    private PackageInfo getPackageInfo(String targetPackageName) {
        PackageManager pm = mContext.getPackageManager();
        try {
            return pm.getPackageInfo(targetPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            FtnnLog.d("", "The package " + targetPackageName + " inquired not exist");
            return null;
        }
    }

    /**
     * Streams the bundled apk asset into the storage file in buffer-sized chunks. It returns false
     * if the asset or storage file cannot be opened, or if writing or closing fails.
     */
    private boolean copyApkFromAssets() {
        InputStream is = null;
        FileOutputStream os = null;
        byte[] buffer = new byte[bufferSize];
        boolean copyApkSuccess = false;
        try {
            is = mContext.getAssets().open(apkName);
            final File file = getApkFile();
            if (null == file)
                throw new IOException("No storage for the module's apk");
            os = new FileOutputStream(file);
            int read = 0;
            // The loop ends when read returns -1 at end of stream.
            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }
            copyApkSuccess = true;
        } catch (IOException e) {
            FtnnLog.v("", "Copy Iab module from assets failed: " + e.getMessage());
        } finally {
            try {
                if (null != os)
                    os.close();
                if (null != is)
                    is.close();
            } catch (IOException e) {
                // A failed close means the copy is not trusted
                copyApkSuccess = false;
            }
        }
        FtnnLog.v("", "Copy Iab apk form assets " + String.valueOf(copyApkSuccess));
        return copyApkSuccess;
    }

    /**
     * Resolves the path once and caches it in apkFile, creating an empty file if none exists. It
     * returns null when the file cannot be created.
     */
    private File getApkFile() {
        if (null != apkFile) {
            return apkFile;
        }

        apkFile = new File(getStorageDir(), apkName);
        try {
            if (!apkFile.exists() && !apkFile.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        FtnnLog.v("",
                "Local Iab apk absolute path: "
                        + (apkFile == null ? "" : apkFile.getAbsoluteFile()));
        return apkFile;
    }

    /**
     * Prefers the external storage root when it is mounted and exists, and falls back to the app's
     * internal files dir. It returns the m4399SDK subfolder, creating it if needed, or null if
     * that fails.
     */
    private File getStorageDir() {
        File dir = null;
        // External storage root, e.g. /sdcard/
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStorageDirectory();
            if (dir != null && !dir.exists())
                dir = null;
        }
        // /data/data/$packagename/files/
        if (dir == null)
            dir = mContext.getFilesDir();

        if (dir != null) {
            File realDir = new File(dir.getAbsoluteFile(),
                    "m4399SDK");
            if (realDir != null && (realDir.exists() || realDir.mkdirs())) {
                return realDir;
            }
        }
        return null;
    }

    /**
     * Relies on getApkFile being non-null, which download checks before calling this.
     */
    private boolean recreateApkFile() {
        final File apkFile = getApkFile();
        apkFile.delete();
        boolean result = false;
        try {
            result = apkFile.createNewFile();
        } catch (IOException e) {
            FtnnLog.v("", "Recreate file failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Fills the generic upgrade-error format string resource with the text of the given reason
     * resource.
     */
    private String formatError(String reason) {
        return String.format(Locale.getDefault(),
                FtnnRes.RStringStr("m4399_rec_iab_upgrade_error"),
                FtnnRes.RStringStr(reason));
    }

}
