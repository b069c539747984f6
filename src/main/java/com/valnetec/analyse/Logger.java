/*
 * Wraps android.util.Log with one fixed tag per level. Debug output stays off until
 * setDebug(true); info and error print whenever logEnabled is true, and this class has no setter
 * for it.
 */
package com.valnetec.analyse;

import android.util.Log;

public final class Logger {
	private static boolean logEnabled = true;
	private static boolean debugEnabled = false;

	public static void info(String message) {
		if (logEnabled) {
			Log.i("CocoAnalyse", message);
		}
	}

	public static void setDebug(boolean enabled) {
		debugEnabled = enabled;
	}

	public static void debug(String message) {
		if (debugEnabled && logEnabled) {
			Log.d("CocoAnalyseDebug", message);
		}
	}

	public static void error(String message) {
		if (logEnabled) {
			Log.e("CocoAnalyseError", message);
		}
	}
}
