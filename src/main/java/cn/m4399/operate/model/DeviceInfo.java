/*
 * Collects device properties in init(): network type, unique id, screen size, model, OS release,
 * IMSI, phone number and a stored udid. They are exposed through getters, and fields other than
 * the udid keep their defaults until init runs. The udid field and its ConfigStore property are
 * kept in step by setUdid, and init reads it back from there.
 */
package cn.m4399.operate.model;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.m4399.operate.config.ConfigStore;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.SystemUtils;

/**
 * Center of device data.
 */
public class DeviceInfo {
    // Device state
    private String networkType;
    private String deviceId;
    private int width;
    private int height;
    private String model;
    private String reserved;
    private String osVersion;
    private String imsi;
    private String phone;
    private String udid;

    /**
     * Initialize necessary device data.
     */
    public void init(Context context) {
        this.networkType = SystemUtils.getActiveNetworkType(context);
        this.deviceId = SystemUtils.getUniqueID(context);
        DisplayMetrics size = SystemUtils.getResolution(context);
        this.width = size.widthPixels;
        this.height = size.heightPixels;

        this.model = Build.MODEL;
        this.reserved = "";
        this.osVersion = Build.VERSION.RELEASE;

        this.imsi = SystemUtils.getImsi(context);
        this.phone = SystemUtils.getTelNum(context);
        // Reads back the value setUdid stores under the same key, with null passed as the default.
        this.udid = ConfigStore.getInstance().getProperty("udid", null);

        FtnnLog.d("DeviceInfo", "DeviceInfo inited: " + this.toString());
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getId() {
        return deviceId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getModel() {
        return model;
    }

    public String getReserved() {
        return reserved;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getImsi() {
        return imsi;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * A constant, so it can be used before any instance is initialised.
     */
    public static String getPlatform() {
        return "Android";
    }

    public final String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
        ConfigStore.getInstance().setProperty("udid", udid);
    }

    @Override
    public String toString() {
        // The reserved and udid fields are not included.
        return "DeviceInfo [" + networkType + ", " + deviceId + ", " + width
                + ", " + height + ", " + model + ", " + osVersion + ", " + imsi
                + ", " + phone + "]";
    }
}
