/*
 * Entry point for the analytics library, and all of its state is static and shared by every
 * caller. One of the init overloads sets up AppContext once; after that, trackResume and
 * trackPause forward to a DefaultTracker that is created the first time it is needed. The Activity
 * overload reads the app id, channel and sandbox from manifest meta-data and counts the activity
 * as resumed. The Context overload reads no sandbox and makes no resume call. Track calls made
 * before init do nothing.
 */
package com.valnetec.analyse;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.valnetec.analyse.game.CCAccount;

public final class Analytics {
	private static CCAccount account = null;
	private static boolean initialized = false;
	private static String sandbox = "";

	private static AnalyseApi customTracker = null;
	private static AnalyseApi defaultTracker = null;

	/**
	 * The app id comes from "coco_aid" meta-data, and an empty value stops init. The channel may
	 * be empty.
	 */
	public static void init(Activity activity) {
		String appId = readMetaData(activity, "coco_aid");
		String channel = readMetaData(activity, "coco_cid");
		if (appId.length() == 0) { 
			Logger.error("init CCAnalyse failed, coco_id must be defined in AndroidManifest.xml");
			return;
		}
		init(activity, appId, channel);
	}

	public static void init(Activity activity, String appId, String channel) {
		if (initialized) {
			Logger.error("Coco Analyse alread init");
			return;
		}
		// The sandbox is only read on the Activity path. After a Context init, getSandbox keeps
		// returning "".
		Analytics.sandbox = readMetaData(activity, "coco_sandbox");
		AppContext.init(activity, appId, channel);
		initialized = true;
		// This call comes after the flag is set, because trackResume ignores calls while
		// initialized is false.
		Analytics.trackResume(activity);
	}

	public static void init(Context context, String appId, String channel) {
		if (initialized) {
			Logger.error("Coco Analyse alread init");
			return;
		}
		AppContext.initContext(context, appId, channel);
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void setAccount(CCAccount acc) {
		account = acc;
	}

	public static CCAccount getAccount() {
		return account;
	}

	public static void trackResume(Activity activity) {
		if (initialized){
			getDefaultTracker().onResume();
		}
	}

	public static void trackPause(Activity activity) {
		if (initialized){
			getDefaultTracker().onPause();
		}
	}

	/**
	 * Built on the first call and reused afterwards. This tracker is separate from the default
	 * one, which adds the "cc_" prefix.
	 */
	public static AnalyseApi getEventTracker() {
		if (customTracker == null) {
			customTracker = new EventTracker();
		}
		return customTracker;
	}

	public static AnalyseApi getDefaultTracker() {
		if (defaultTracker == null) {
			defaultTracker = new DefaultTracker();
		}

		return defaultTracker;
	}

	public static String getSandbox() {
		return sandbox;
	}

	/**
	 * Returns "" if the package lookup fails, the meta-data bundle is absent or the key is
	 * missing. Non-string values go through toString, so a numeric entry 123 yields "123".
	 */
	public static String readMetaData(Context context, String name) {
		PackageManager pkgManager = context.getPackageManager();
		String result = "";
		try {
			ApplicationInfo ai = pkgManager.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai != null && ai.metaData != null) {
				Object bundleObj = ai.metaData.get(name);
				result = bundleObj == null ? "" : bundleObj.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			return result;
		}
		return result;
	}
}
