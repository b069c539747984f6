package com.valnetec.analyse;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
	/**
	 * Returns the constant "none" or "wifi" (callers compare with ==), or the type name of another
	 * connected network, e.g. "MOBILE".
	 */
	public static String getNetworkType() {
		ConnectivityManager manager = (ConnectivityManager) AppContext.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			// Literals are interned, so the callers' == holds; a string built at run time would
			// not match.
			return "none";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		return info.getTypeName();
	}
}
