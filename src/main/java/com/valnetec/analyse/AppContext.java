/*
 * Process-wide holder for the host app's identity, created lazily on first use and never reset.
 * initContext records the context, appId and channel, then reads the version name and label from
 * PackageManager. It then sets up UploadConfig, which loads the cached settings for this appId,
 * submits an UploadRequest and records an "init" event. getBaseParams turns those values into a
 * JSON object, built once and reused by later callers. The fields are read and written without
 * synchronization.
 */
package com.valnetec.analyse;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppContext
{
  /**
   * Replaced only when null, so a second init overwrites the fields of the same object.
   */
  private static AppContext instance = null;
  private Context context;
  private Activity activity;
  private String appId;
  private String channel;
  private String version;
  private String appName;
  private JSONObject baseParams = null;

  public AppContext() { this.activity = null; }

  public static Context getContext()
  {
    return getInstance().context;
  }

  /**
   * The activity is stored before initContext runs, so getActivity returns it from this point; the
   * activity is also used as the Context.
   */
  public static void init(Activity activity, String appId, String channel) {
    getInstance().activity = activity;
    initContext(activity, appId, channel);
  }

  public static void initContext(Context context, String appId, String channel) {
    AppContext app = getInstance();
    app.context = context;
    app.appId = appId;
    app.channel = channel;

    // If the package lookup fails, version and appName keep their previous values (null on first
    // init) and setup still continues.
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      app.version = packageInfo.versionName;
      app.appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // UploadConfig is initialized before the event below because EventTracker's enabled check
    // reads the settings it creates. CachedSettings is created only once, so a later init with
    // another appId keeps the first cache.
    UploadConfig.init(getInstance().appId);
    Logger.info("init CCAnalyse success, version: 0.1.7, appId:" + app.appId + ", channel: " + app

    .channel);
    DeviceInfo.getCkid();
    TaskRunner.submit(new UploadRequest(0));
    Analytics.getDefaultTracker().onEvent("init", true);
  }

  /**
   * Returns false before init because the context is still null. Outside a binder call, the
   * calling pid and uid are this process's own.
   */
  public static boolean checkPermission(String permission) {
    Context ctx = getInstance().context;
    return (ctx != null) && (ctx.getApplicationContext().checkPermission(permission, Binder.getCallingPid(), Binder.getCallingUid()) == PackageManager.PERMISSION_GRANTED);
  }

  public static Activity getActivity() {
    return getInstance().activity;
  }

  public static String getAppId() {
    return getInstance().appId;
  }

  public static String getChannel()
  {
    return getInstance().channel;
  }

  public static String getVersion()
  {
    return getInstance().version;
  }

  /**
   * Needs a prior initContext, since it reads context.getPackageName(). Once built, the object is
   * cached, so a later init with a new appId or channel does not change it.
   */
  public static JSONObject getBaseParams() throws JSONException {
    AppContext instance = getInstance();
    if (instance.baseParams == null) {
      instance.baseParams = new JSONObject();
      instance.baseParams.put("7", instance.appId);
      instance.baseParams.put("9", instance.channel);
      instance.baseParams.put("5", "0.1.7");
      instance.baseParams.put("48", instance.context.getPackageName());
      instance.baseParams.put("8", instance.version);
      try {
        // UTF-8 is always available, so the catch branch is not expected to run; the app label is
        // sent URL-encoded.
        instance.baseParams.put("55", URLEncoder.encode(instance.appName, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return instance.baseParams;
  }

  private static AppContext getInstance() {
    if (instance == null)
      instance = new AppContext();
    return instance;
  }
}
