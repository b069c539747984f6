/*
 * Stand-in for the game's plug-in framework: com.game.framework.PluginHelper. Gives plug-ins their
 * parameters and the app's settings from the plain settings file that ships with the app
 * (assets/plugin_settings.properties), the network state and logging.
 */
package com.game.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

public class PluginHelper {
    static final String SETTINGS_FILE = "plugin_settings.properties";
    private static final String PARAM = "param.";
    private static final Properties settings = new Properties();

    static void init(Context context) {
        settings.clear();
        try {
            InputStream in = context.getAssets().open(SETTINGS_FILE);
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogE("PluginHelper", "no settings: " + SETTINGS_FILE, e);
        }
    }

    static String getSetting(String key) {
        return settings.getProperty(key);
    }

    /** The plug-ins' parameters: the settings named "param.KEY", as KEY. */
    public static Hashtable<String, String> getParamsInfo() {
        Hashtable<String, String> params = new Hashtable<String, String>();
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith(PARAM)) {
                params.put(name.substring(PARAM.length()), settings.getProperty(name));
            }
        }
        return params;
    }

    public static boolean getDebugModeStatus() {
        return Boolean.parseBoolean(settings.getProperty("debug"));
    }

    /** "portrait" or "landscape". */
    public static String getApplicationOrientation() {
        return settings.getProperty("orientation", "landscape");
    }

    public static String getApplicationName() {
        return settings.getProperty("app_name", "");
    }

    public static boolean networkReachable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void LogD(String tag, String msg) {
        if (getDebugModeStatus()) {
            Log.d(tag, msg);
        }
    }

    public static void LogE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogE(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }
}
