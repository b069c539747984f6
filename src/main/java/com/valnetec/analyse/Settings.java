package com.valnetec.analyse;

/**
 * Settings by section and key, kept as strings and read through typed getters.
 */
public interface Settings {
	int getInt(String section, String key, int defaultValue);

	String getString(String section, String key, String defaultValue);

	boolean getBoolean(String section, String key, boolean defaultValue);

	void fetchFromServer();
}
