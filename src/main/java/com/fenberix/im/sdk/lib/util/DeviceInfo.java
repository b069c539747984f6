/*
 * Reports the running Android API level.
 */
package com.fenberix.im.sdk.lib.util;

import android.os.Build;

public class DeviceInfo
{
  public static int getSdkVersion()
  {
    return Build.VERSION.SDK_INT;
  }
}
