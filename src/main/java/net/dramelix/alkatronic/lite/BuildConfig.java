package net.dramelix.alkatronic.lite;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.dramelix.alkatronic.lite";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.12";
  public static final int VERSION_CODE = 152;
}
