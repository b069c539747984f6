/*
 * Static helpers report device and app details through the Cocos2dxActivity that the constructor
 * stores in a shared static field, so an instance must be built before any helper runs.
 * getDeviceInfo packs build, screen and carrier facts into a Bundle. getUUID hashes device
 * identifiers into a UUID string. getDownloadDir derives a files path from the app data directory.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameHelper {
	private static Cocos2dxActivity mActivity=null;
	private static final String TAG="slug";
	/**
	 * Holds the empty string until setAppid stores a value, and getAppid returns whatever was set
	 * last.
	 */
	private static String appId = "";

	public GameHelper(Cocos2dxActivity activity){
		mActivity=activity;
	}

    public static String getDownloadDir() {
		String dataStr = null;
		try {
			PackageManager packageManager = mActivity.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mActivity.getPackageName(), 0);
			dataStr = applicationInfo.dataDir;
		} catch (Exception e) {
			e.printStackTrace();
		}

        // Appends /files/ to the data directory, so for example /data/data/x becomes
        // /data/data/x/files/.
        return dataStr + "/files/";
    }

	/**获取设备id*/
	public static String getUUID() {
	    TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
	    // Prefixing with an empty string turns a null identifier into the text null, so the
	    // hashCode calls below never run on a null.
	    String deviceId = "" + telephonyManager.getDeviceId();
	    String simSerial = "" + telephonyManager.getSimSerialNumber();
	    String androidId = "" + Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	    // android id with its two halves swapped
	    String swappedAndroidId = androidId.substring(androidId.length()/2) + androidId.substring(0,androidId.length()/2);
	    // Each 64-bit half packs two 32-bit hashes. The 0xffffffffL mask keeps a negative low
	    // hash, such as -1, from sign-extending to all ones and wiping out the high hash.
	    UUID uuid = new UUID(((long)androidId.hashCode() << 32) | (swappedAndroidId.hashCode() & 0xffffffffL), ((long)deviceId.hashCode() << 32) | (simSerial.hashCode() & 0xffffffffL));
	    return uuid.toString();
	}

	private static String getProviderName() {
		TelephonyManager telephonyManager = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String provider = null;
		// The operator name is read only when the SIM is ready, and any other SIM state yields the
		// fallback string.
		switch (telephonyManager.getSimState()) {
		case TelephonyManager.SIM_STATE_READY:
			Log.i(TAG, telephonyManager.getSimOperatorName());
			provider = telephonyManager.getSimOperatorName();
			break;
		default:
			provider = "Unknow";
			break;
		}
		return provider;
	}

	/**获取设备信息*/
	public static Bundle getDeviceInfo() {
		String osVersion = android.os.Build.VERSION.RELEASE;
		String manufacturer = Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();

		StringBuilder resolution = new StringBuilder();
		// Resolution is written as width*height in pixels, for example 1080*1920.
		resolution.append(String.valueOf(dm.widthPixels)).append("*").append(String.valueOf(dm.heightPixels));
		String provider = getProviderName();
		Log.i(TAG,"OS\ufffd\ufffd"+osVersion+"\ufffd\ufffd\ufffd\ufffdmanufacturer\ufffd\ufffd"+manufacturer+"\ufffd\ufffd\ufffd\ufffdmodel\ufffd\ufffd"+model+"\ufffd\ufffd\ufffd\ufffdresolution\ufffd\ufffd"+resolution+"--provider:"+provider);

		Bundle info = new Bundle();
		info.putString("os_version", osVersion);
		info.putString("manufacturer", manufacturer);
		info.putString("model", model);
		info.putString("resolution", resolution.toString());
		info.putString("os_type", "android");
		info.putString("provider", provider);
		return info;
	}

	public static String getAppid() {
		return appId;
	}

	public static void setAppid(String appid) {
		appId = appid;
	}
}
