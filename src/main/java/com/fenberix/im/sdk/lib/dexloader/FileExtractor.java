package com.fenberix.im.sdk.lib.dexloader;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileExtractor
{
  private static final String logTag = FileExtractor.class.getSimpleName();

  /**
   * Copies the asset called name to destDir/name, unless that file is there and overwrite is false.
   * A missing asset leaves nothing behind, and neither does a copy broken off half way.
   */
  public static void extract(Context context, String name, String destDir, boolean overwrite)
  {
    File dest = new File(destDir, name);
    // An existing file is kept whatever its content.
    if (dest.exists() && !overwrite)
      return;

    InputStream in = null;
    OutputStream out = null;
    boolean copied = false;
    try
    {
      in = context.getAssets().open(name);
      // The asset opens first, so a missing one throws before any directory or file is made.
      // mkdirs also covers names with subdirectories.
      dest.getParentFile().mkdirs();
      out = new FileOutputStream(dest);
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) > 0)
        out.write(buffer, 0, count);
      copied = true;
    }
    catch (IOException e)
    {
      Log.e(logTag, "extract " + name + " failed: " + e.getMessage());
    }
    finally
    {
      close(in);
      close(out);
    }
    // out is set only once the file was created or truncated; a missing asset leaves an older file
    // untouched.
    if (!copied && out != null)
      dest.delete();
  }

  private static void close(Closeable stream)
  {
    if (stream == null)
      return;
    try
    {
      stream.close();
    }
    catch (IOException e)
    {
      Log.e(logTag, "close failed: " + e.getMessage());
    }
  }
}
