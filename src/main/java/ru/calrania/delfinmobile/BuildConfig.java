package ru.calrania.delfinmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.agilewms.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 458;
  public static final String VERSION_NAME = "1.5";
}
