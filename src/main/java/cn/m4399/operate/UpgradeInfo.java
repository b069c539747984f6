/*
 * Carries an upgrade check's result code and message. The long constructor also fills in the
 * offered version's details, but only the code and message have getters here.
 */
package cn.m4399.operate;

/**
 * Result of an upgrade check.
 */
public class UpgradeInfo {
    private final int resultCode;
    private final String resultMsg;
    private int upgradeType;
    private String version;
    private String versionCode;
    private String updateInfo;
    private String publishDate;
    private String size;
    private String apkSize;
    private boolean compel;
    private boolean hasLocalApk;

    /**
     * Leaves every upgrade detail at its Java default: 0, null or false.
     */
    public UpgradeInfo(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    public UpgradeInfo(int resultCode, String resultMsg, int upgradeType, String version,
                       String versionCode, String updateInfo, String publishDate, String size,
                       String apkSize, boolean compel, boolean hasLocalApk) {
        // Chains to the short constructor so the two final fields are assigned in one place.
        this(resultCode, resultMsg);
        this.upgradeType = upgradeType;
        this.version = version;
        this.versionCode = versionCode;
        this.updateInfo = updateInfo;
        this.publishDate = publishDate;
        this.size = size;
        this.apkSize = apkSize;
        this.compel = compel;
        this.hasLocalApk = hasLocalApk;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }
}
