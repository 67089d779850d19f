package com.jrummyapps.fontfix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jrummy.font.installer.free";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "free";
  public static final int VERSION_CODE = 45026;
  public static final String VERSION_NAME = "5.5.0";

  // Fields from build type: release
  /**
   * Commit string
   */
  public static final String GIT_SHA = "a76bcbf";
  public static final String BUILD_TIME = "2024-10-22T05:56Z";
}
