/*
 * Gathers the host game's identity and runtime status. Game name and key come from manifest
 * meta-data, falling back to OperateCenterConfig. Package name, version and apk path come from the
 * package manager, and client id, union and channel come from ConfigStore. The constructor only
 * sets defaults, so init() must run before the getters hold real values. If no channel is stored
 * and the manifest enables multi-channel distribution, the channel is read from an entry inside
 * the installed apk and saved to ConfigStore. Once a non-empty channel is stored, that zip scan is
 * skipped on later inits. init() ends by pushing the game key and client id back into ConfigStore.
 */
package cn.m4399.operate.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.config.ConfigStore;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Center of game data.
 *
 */
public class GameInfo {
    // Basic game state
    private String gameName;
    private String gameKey;
    // Union id for union host game.
    private String gameUnion;
    // Channel id for distribution channel.
    private String channel;

    // Android mobile state
    private String pkgName;
    private String versionName;
    private int versionCode;
    private String apkPath;

    // Status of the game running
    private int forcumsId;
    private String clientId;
    private boolean started;
    private boolean inited;
    // Whether the fetched config asks for an upgrade check at start.
    private boolean autoUpgrade;

    /**
     * These defaults keep the package, version and path strings non-null, and forcumsId at -1,
     * until init or the setters run.
     */
    public GameInfo() {
        this.forcumsId = -1;
        this.pkgName = "";
        this.versionName = "";
        this.versionCode = 0;
        this.apkPath = "";
    }

    /**
     * Initialize game data.
     */
    public void init(Context context) {
        this.gameName = resolveGameName(context);
        this.gameKey = resolveGameKey(context);

        // Version information
        PackageInfo pkgInfo = SystemUtils.getPkgInfo(context);
        // If package or application info is unavailable, the constructor's defaults remain in
        // place.
        if (pkgInfo != null) {
            this.pkgName = pkgInfo.packageName;
            this.versionName = pkgInfo.versionName;
            this.versionCode = pkgInfo.versionCode;
        }
        ApplicationInfo appInfo = SystemUtils.getAppInfo(context);
        if (appInfo != null) {
            this.apkPath = appInfo.sourceDir;
        }

        this.channel = ConfigStore.getInstance().getProperty("CANAL_IDENTIFIER", "");
        // A stored channel takes precedence; the apk scan runs only when it is empty and the
        // manifest flag is set.
        if (TextUtils.isEmpty(channel) && isMultiChannelEnabled(context)) {
            this.channel = resolveChannel(context, this.apkPath);
        }

        this.clientId = ConfigStore.getInstance().getProperty("client_id", "");
        this.gameUnion = ConfigStore.getInstance().getProperty("game_union", "");

        FtnnLog.d("GameInfo", "GameInfo inited: " + this.toString());

        pushProperties();
    }

    private void pushProperties() {
        // Push game key and client id to property set.
        HashMap<String, String> props = new HashMap<>();
        props.put("GAME_KEY", gameKey);
        props.put("client_id", clientId);
        ConfigStore.getInstance().setProperties(props);
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getVersion() {
        return versionName;
    }

    public String getGameKey() {
        return gameKey;
    }

    public void setGameUnion(String gameUnion) {
        this.gameUnion = gameUnion;
    }

    public String getChannel() {
        return channel;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setForcumsId(int forcums) {
        FtnnLog.d("GameInfo", "setForcums ID " + forcums);
        forcumsId = forcums;
    }

    /**
     * Updates both the field and the ConfigStore property, so the next init reads this value.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
        setProperty("client_id", this.clientId);
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setInited(boolean inited) {
        this.inited = inited;
    }

    public boolean isAutoUpgrade() {
        return autoUpgrade;
    }

    public void setAutoUpgrade(boolean autoUpgrade) {
        this.autoUpgrade = autoUpgrade;
    }

    private String readMetadata(Context context, String key) {
        Object value = SystemUtils.getMetadata(context, key);
        // Meta-data values need not be strings; a numeric gamekey 12345 becomes "12345". A null
        // value makes the resolvers fall back to OperateCenterConfig.
        return value == null ? null : value.toString();
    }

    private String resolveGameKey(Context context) {
        String manifestCfg = readMetadata(context, "gamekey");
        return manifestCfg == null ? OperateCenterConfig.getConfig().getGameKey() : manifestCfg;
    }

    private String resolveGameName(Context context) {
        String manifestCfg = readMetadata(context, "name");
        return manifestCfg == null ? OperateCenterConfig.getConfig().getGameName() : manifestCfg;
    }

    private String resolveChannel(Context context, String apkPath) {
        // Only a non-empty result is stored, so a scan that finds nothing is repeated on the next
        // init.
        String chl = detectChannelFromApk(apkPath);
        if (!TextUtils.isEmpty(chl)) {
            ConfigStore.getInstance().setProperty("CANAL_IDENTIFIER", chl);
        }
        return chl;
    }

    /**
     * Missing meta-data, a missing flag or a failed lookup all give false, since Bundle.getBoolean
     * defaults to false.
     */
    private boolean isMultiChannelEnabled(Context context) {
        boolean channelEnabled = false;

        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);

            if (null != appInfo && null != appInfo.metaData) {
                channelEnabled = appInfo.metaData
                        .getBoolean("FTNN_FLAG_ENABLE_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            FtnnLog.v("GameInfo", "Multi-channel distribution disabled!");
        }
        FtnnLog.d("GameInfo", "Enabled multi channel distribution ? "
                + channelEnabled);

        return channelEnabled;
    }

    private void setProperty(String key, String value) {
        ConfigStore.getInstance().setProperty(key, value);
    }

    private String detectChannelFromApk(String apkPath) {
        // The start and end timestamps in the log bracket the zip scan so its duration can be read
        // off.
        FtnnLog.d("GameInfo", "Start at: " + System.currentTimeMillis());

        String channel = "";

        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(apkPath);

            if (null != zipfile) {
                Enumeration<?> entries = zipfile.entries();

                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    String name = entry.getName();

                    // The marker is an empty directory entry whose name contains assets/m4399. The
                    // channel is the text after the first underscore up to the last slash, so
                    // assets/m4399_abc/ yields abc. The scan stops at the first match. An apk
                    // without a marker, or one that cannot be opened, yields an empty string.
                    if (entry.isDirectory() && (entry.getSize() == 0)
                            && (name.indexOf("assets/m4399") != -1)) {
                        channel = name.substring(name.indexOf('_') + 1,
                                name.lastIndexOf("/"));
                        break;
                    }
                }
                zipfile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        FtnnLog.v("GameInfo", "End at: " + System.currentTimeMillis()
                + ", detect channel name: " + channel);

        return channel;
    }

    @Override
    public String toString() {
        return "GameInfo: [" + gameName + ", " + gameKey + ", " + gameUnion
                + ", " + channel + ", " + pkgName + ", " + versionName + ", "
                + versionCode + ", " + apkPath + ", " + forcumsId + ", "
                + clientId + "]";
    }
}
