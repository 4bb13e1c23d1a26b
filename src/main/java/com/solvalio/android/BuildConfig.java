package com.solvalio.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvalio.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eMMa";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "${project.properties.version}";

  public static final int EMMA_BUILD = 64;
  public static final String EMMA_VERSION = "2.5.9.1";
}
