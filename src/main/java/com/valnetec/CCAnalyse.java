/*
 * Static entry points for the host app, each forwarding to Analytics: setup, Activity pause and
 * resume, or an event call on the tracker returned by Analytics.getEventTracker(). The one
 * exception is setDebugMode, which goes to Logger. The overloads that take a params map pass an
 * empty label, so callers of this class can't attach a label.
 */
package com.valnetec;

import android.app.Activity;
import android.content.Context;

import com.valnetec.analyse.Analytics;
import com.valnetec.analyse.Logger;

import java.util.Map;

public class CCAnalyse
{
  public static void init(Activity activity)
  {
    Analytics.init(activity);
  }

  public static void init(Activity activity, String appId, String channel)
  {
    Analytics.init(activity, appId, channel);
  }

  public static void initContext(Context context, String appId, String channel)
  {
    Analytics.init(context, appId, channel);
  }

  public static boolean isInit()
  {
    return Analytics.isInitialized();
  }

  public static void onEvent(String eventId, Map<String, Object> params, boolean isImmediate)
  {
    Analytics.getEventTracker().onEvent(eventId, "", params, isImmediate);
  }

  public static void onEvent(String eventId, boolean isImmediate)
  {
    Analytics.getEventTracker().onEvent(eventId, isImmediate);
  }

  public static void onEventBegin(String eventId, Map<String, Object> params, boolean isImmediate)
  {
    Analytics.getEventTracker().onEventBegin(eventId, "", params, isImmediate);
  }

  public static void onEventBegin(String eventId, boolean isImmediate)
  {
    Analytics.getEventTracker().onEventBegin(eventId, isImmediate);
  }

  /**
   * The duration is passed on unchanged; the tracker stores it as the task's duration with no unit
   * conversion.
   */
  public static void onEventDuration(String eventId, long milliseconds, boolean isImmediate)
  {
    Analytics.getEventTracker().onEventDuration(eventId, milliseconds, isImmediate);
  }

  /**
   * Same as the two-argument form, but with an empty label and the caller's params map.
   */
  public static void onEventDuration(String eventId, Map<String, Object> params, long milliseconds, boolean isImmediate)
  {
    Analytics.getEventTracker().onEventDuration(eventId, "", params, milliseconds, isImmediate);
  }

  /**
   * No immediacy flag is taken here; the tracker submits an end task with isImmediate false and
   * its finish flag set.
   */
  public static void onEventEnd(String eventId)
  {
    Analytics.getEventTracker().onEventEnd(eventId);
  }

  public static void onPause(Activity activity)
  {
    Analytics.trackPause(activity);
  }

  public static void onResume(Activity activity)
  {
    Analytics.trackResume(activity);
  }

  /**
   * This only switches Logger's debug output; HttpLog debug messages stay discarded regardless.
   */
  public static void setDebugMode(boolean enableDebugMode)
  {
    Logger.setDebug(enableDebugMode);
  }
}
