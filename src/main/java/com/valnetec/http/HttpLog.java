/*
 * Logs HTTP errors to the Android log under a fixed tag; debug messages are discarded.
 */
package com.valnetec.http;

import android.util.Log;

public final class HttpLog {
  private static boolean enabled = false;

  public static void debug(String message)
  {
  }

  public static void error(String message)
  {
    Log.e("CocoHttpError", message);
  }
}
