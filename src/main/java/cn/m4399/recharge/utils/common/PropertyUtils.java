package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named persistent key-value store, kept in the shared preferences file "store_name".
 */
public class PropertyUtils {

	private final SharedPreferences prefs;

	public PropertyUtils(Context context, String store, String name) {
		prefs = context.getSharedPreferences(store + "_" + name, Context.MODE_PRIVATE);
	}

	public String getProperty(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void setProperty(String key, String value) {
		// commit writes to disk before returning, blocking the calling thread; its success result
		// is dropped.
		prefs.edit().putString(key, value).commit();
	}
}
