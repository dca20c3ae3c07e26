package com.evlavo.netivimbt;

/**
 * Automatic Generated class
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.evlavo.netivimbt";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.10v";
  // Field from default config.
  public static final String systemVer = "false";
  public static final int VERSION_CODE = 13;
  // Fields from default config.
  public static final boolean DEBUG = Boolean.parseBoolean("false");
}
