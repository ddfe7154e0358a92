package com.seldatix.seldatix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.seldatix.seldatix";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4194420;
  public static final String VERSION_NAME = "1.1.3";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
