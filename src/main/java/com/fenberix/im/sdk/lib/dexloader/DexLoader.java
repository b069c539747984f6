/*
 * Builds one DexClassLoader for a dex file that FileExtractor first extracts into a directory, and
 * caches it in a static field. getClassLoader extracts the file, picks where optimized output goes
 * by SDK level, and hands creation to createClassLoader; later calls return the cached loader.
 */
package com.fenberix.im.sdk.lib.dexloader;

import android.content.Context;
import android.os.Build;

import com.fenberix.im.sdk.lib.util.DeviceInfo;

import dalvik.system.DexClassLoader;

import java.io.File;

public class DexLoader
{
  private static final String logTag = DexLoader.class.getSimpleName();
  private static DexClassLoader loader = null;

  public static DexClassLoader getClassLoader(Context context, String dexName, String dexDir)
  {
    if (loader == null)
    {
      prepareDex(context, dexName, dexDir);
      // On ICE_CREAM_SANDWICH and later, optimized output goes to the app-private "dex" directory;
      // older versions write it beside the dex file itself.
      if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      {
        File optimizedDir = context.getDir("dex", Context.MODE_PRIVATE);
        loader = createClassLoader(dexDir + File.separator + dexName, optimizedDir.getAbsolutePath());
      }
      else
      {
        loader = createClassLoader(dexDir + File.separator + dexName, dexDir);
      }
    }
    return loader;
  }

  public static synchronized DexClassLoader createClassLoader(String dexPath, String optimizedDir)
  {
    File dexFile = new File(dexPath);
    DexClassLoader classLoader = null;

    // With no dex file this returns null, so loader stays null and the next getClassLoader call
    // extracts and tries again. The parent is the system loader's parent, so classes resolve from
    // that parent and the dex, not from the application's own loader.
    if (dexFile.exists())
    classLoader = new DexClassLoader(dexFile.toString(), optimizedDir, null, ClassLoader.getSystemClassLoader().getParent());

    return classLoader;
  }

  public static void prepareDex(Context context, String dexName, String dexDir)
  {
    FileExtractor.extract(context, dexName, dexDir, false);
  }
}
