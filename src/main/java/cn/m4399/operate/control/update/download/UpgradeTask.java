/*
 * Downloads an upgrade package over HTTP to a fixed local path and hands it to the system package
 * installer. The static factory picks a patch or full-apk subclass from the server's upgrade info.
 * download() first writes the expected digest to a .upgrade_meta file in the save directory, then
 * streams the response into the package file and reports events to a listener. Subclasses decide
 * in apply() whether the file is verified and installed. clearTempFiles() removes the meta file,
 * and subclasses extend it to the package files. cancel() uses the request handle stored by
 * download(), so it must follow a download() call.
 */
package cn.m4399.operate.control.update.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.model.callback.Callbacks;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public abstract class UpgradeTask {
    protected Context mContext;
    // The file path to the updated installation package would be published to.
    protected String apkPath;
    protected String url;
    protected String saveDir;
    /**
     * Expected MD5 of the downloaded file: written to the meta file before downloading and
     * compared with the file's digest when applying.
     */
    protected String metaContent;
    /**
     * Copied from the upgrade info's local-apk check; PatchUpgrade uses it to install the existing
     * full apk instead of patching.
     */
    protected boolean localSrc;

    private AsyncHttpClient httpClient;
    /**
     * Handle of the latest request started by download(); cancel() acts on it.
     */
    private RequestHandle request;

    /**
     * A patch task gets the patch URL and patch MD5, a full task gets the apk URL and full-apk
     * MD5. Both get the save directory and the local path from GameUpgradeInfo, which ends in
     * .apk.patch for patches.
     */
    public static UpgradeTask create(Context context, GameUpgradeInfo upInfo) {
        UpgradeTask task;

        final boolean haveLocalSrc = upInfo.hasLocalApk();
        final String apkPath = upInfo.getLocalPath();
        if (upInfo.isPatch()) {
            final String md5 = upInfo.getPatchMd5();
            final String downUrl = upInfo.getPatchUrl();
            task = new PatchUpgrade(context, upInfo.getDir(), apkPath, downUrl,
                    md5, haveLocalSrc);
        } else {
            final String md5 = upInfo.getMd5File();
            final String downUrl = upInfo.getDownUrl();
            task = new FullUpgrade(context, upInfo.getDir(), apkPath, downUrl,
                    md5, haveLocalSrc);
        }

        return task;
    }

    public UpgradeTask(Context context, String dir, String apkPath,
                       String url, String meta, boolean exists) {
        this.mContext = context;
        this.apkPath = apkPath;
        this.url = url;
        this.saveDir = dir;
        this.metaContent = meta;
        this.localSrc = exists;

        this.httpClient = new AsyncHttpClient();
    }

    public abstract void apply(String oldApkPath);

    public boolean haveLocalSrc() {
        return localSrc;
    }

    /**
     * Prepare the meta file and empty apk package to receive downloaded data.
     *
     * @return True if a new empty file was created, otherwise false
     */
    private boolean prepareDownloadFile() {
        // The meta is rewritten before every download, so GameUpgradeInfo's later check keeps a
        // partial file only if it belongs to this digest.
        writeMeta();

        File file = new File(apkPath);

        // An existing file is left untouched and false is returned, so its bytes can serve as the
        // resume point for a range request.
        if (file != null && !file.exists()) {
            try {
                return file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Download data
     *
     * @param listener Download events listener to be called.
     */
    public void download(final Callbacks.OnDownloadListener listener) {
        // The return value is ignored; the download goes ahead whether the file was just created
        // or already existed.
        prepareDownloadFile();

        httpClient.clearBasicAuth();

        File file = new File(apkPath);
        FtnnLog.d("UpgradeHelper", "doDownload, " + url);
        // The range handler appends to the existing file and requests only the bytes it lacks, so
        // an interrupted download resumes.
        request = httpClient.get(mContext, url, new RangeFileAsyncHttpResponseHandler(
                file) {
            @Override
            public void onStart() {
                super.onStart();

                FtnnLog.v("UpgradeHelper", "doDownload, onStart...");

                listener.onDownloadStart();
            }

            @Override
            public void onProgress(int currentBytes, int totalBytes) {
                super.onProgress(currentBytes, totalBytes);

                FtnnLog.v("UpgradeHelper", "doDownload, onProgress, "
                        + "written:total = " + currentBytes + ": " + totalBytes);

                listener.onDownloadProgress(currentBytes, totalBytes);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable e, File responseBody) {
                FtnnLog.v("UpgradeHelper", "doDownload, dowload onFailure: "
                        + e.getMessage());

                listener.onDownloadFail(statusCode, e.getLocalizedMessage());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  File binaryData) {
                FtnnLog.d("UpgradeHelper", "doDownload, download patch(apk) onSuccess "
                        + statusCode);

                // 416 counts as success because a range request past the end means the file is
                // already complete. For example, a finished 5242880-byte file asks for bytes from
                // 5242880 onward. Any other status reaching here, such as 204, is reported as a
                // failure with a null message.
                switch (statusCode) {
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_PARTIAL_CONTENT:
                    case HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE:
                        listener.onDownloadSuccess();
                        break;
                    default:
                        FtnnLog.v("UpgradeHelper", "doDownload, abnormal circumstance in "
                                + "download progress : {" + statusCode + "}");
                        listener.onDownloadFail(statusCode, null);
                        break;
                }
            }
        });
    }

    /**
     * Cancels this task's own request. Cancelling all of the Context's requests ran later on a
     * thread of its own when called on the main thread, and so could cancel a retry's download.
     */
    public void cancel() {
        request.cancel(true);
    }

    /**
     * Delete any temporary file created in upgrade mode.
     */
    public void clearTempFiles() {
        deleteMeta();
    }

    /**
     * Returns 0 once the installer activity has been started, or -1 when the path is not an
     * existing regular file. NEW_TASK is set because mContext need not be an activity.
     */
    public int install(String filePath) {
        int errorCode = -1;

        File file = new File(filePath);

        if (file != null && file.exists() && file.isFile()) {
            // Permissions are widened first so the installer, running as another user, can read a
            // file in the app's storage.
            setApkPermissions(filePath);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + filePath),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);

            errorCode = 0;
        }

        return errorCode;
    }

    private void setApkPermissions(String filePath) {
        File file = new File(filePath);
        // Above API level 9 the File permission setters are used, with ownerOnly false; older
        // levels fall back to a chmod shell command.
        if (Build.VERSION.SDK_INT > 9) {
            file.setReadable(true, false);
            file.setExecutable(true, false);
        } else {
            try {
                Runtime.getRuntime().exec("chmod 777 " + filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Save meta to file for checking
     */
    private void writeMeta() {
        // The meta file has a fixed name in saveDir, so every task using that directory reads and
        // writes the same file.
        FtnnIOUtils.writeFile(new File(saveDir + "/.upgrade_meta"),
                metaContent);
    }

    /**
     * Delete the meta file.
     */
    private void deleteMeta() {
        File meta = new File(saveDir + "/.upgrade_meta");
        if (meta != null && meta.exists()) {
            meta.delete();
        }
    }
}
