package com.mimerex.kdby;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mimerex.kdby";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "a1001a1002a1003a1004a1941a1943";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.0.6";
}
