/*
 * Typed accessors over the "analyse" section of CachedSettings, each with a built-in default used
 * when the key is absent or can't be parsed. init must run before any getter, since settings stays
 * null until then.
 */
package com.valnetec.analyse;

public final class UploadConfig
{
  private static Settings settings = null;

  public static int getSize()
  {
    return settings.getInt("analyse", "size", 10240);
  }

  /**
   * CachedSettings.initialize acts only on its first call, so settings always ends up as that
   * first instance.
   */
  public static void init(String appId)
  {
    CachedSettings.initialize(appId);
    settings = CachedSettings.getInstance();
  }

  public static String getUrl()
  {
    return settings.getString("analyse", "url", "http://ark.cocounion.com/as");
  }

  public static int getDiscardAge()
  {
    // The default is 86400 × 7 = 604800.
    return settings.getInt("analyse", "discard", 86400 * 7 );
  }

  public static int getInterval()
  {
    return settings.getInt("analyse", "interval", 300);
  }

  public static int getRetryInterval()
  {
    return settings.getInt("analyse", "retry", 300);
  }

  public static boolean isDisabled()
  {
    return settings.getBoolean("analyse", "disable", false);
  }

  public static boolean isWifiOnly()
  {
    return settings.getBoolean("analyse", "wifi", false);
  }

  public static boolean isAppDisabled() {
    return settings.getBoolean("analyse", "disableapp", false);
  }

  /**
   * Asynchronous: new values land in the cache only when the server response arrives.
   */
  public static void refresh() {
    settings.fetchFromServer();
  }
}
