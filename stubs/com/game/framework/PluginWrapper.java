/*
 * Stand-in for the game's plug-in framework: com.game.framework.PluginWrapper. The game activity
 * initialises it in onCreate; it loads the pay plug-in named in the settings file by class name
 * through its (Context) constructor, runs plug-in work on the main thread and forwards the
 * activity's lifecycle to the callback a plug-in registers.
 */
package com.game.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class PluginWrapper {
    private static Handler mainHandler;
    private static IActivityCallback activityCallback;
    private static InterfaceIAP iapPlugin;

    public static void init(Activity activity) {
        mainHandler = new Handler(Looper.getMainLooper());
        activityCallback = null;
        PluginHelper.init(activity);
        iapPlugin = (InterfaceIAP) loadPlugin(activity, PluginHelper.getSetting("iap"));
    }

    private static Object loadPlugin(Context context, String className) {
        try {
            return Class.forName(className).getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            PluginHelper.LogE("PluginWrapper", "cannot load plug-in " + className, e);
            return null;
        }
    }

    /** The pay plug-in loaded by init (null if it could not be loaded). */
    public static InterfaceIAP getIAPPlugin() {
        return iapPlugin;
    }

    public static void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void setActivityCallback(IActivityCallback callback) {
        activityCallback = callback;
    }

    public static void onResume() {
        if (activityCallback != null) {
            activityCallback.onResume();
        }
    }

    public static void onPause() {
        if (activityCallback != null) {
            activityCallback.onPause();
        }
    }

    public static void onStop() {
        if (activityCallback != null) {
            activityCallback.onStop();
        }
    }

    public static void onRestart() {
        if (activityCallback != null) {
            activityCallback.onRestart();
        }
    }

    public static void onDestroy() {
        if (activityCallback != null) {
            activityCallback.onDestroy();
        }
    }

    public static void onNewIntent(Intent intent) {
        if (activityCallback != null) {
            activityCallback.onNewIntent(intent);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityCallback != null) {
            activityCallback.onActivityResult(requestCode, resultCode, data);
        }
    }
}
