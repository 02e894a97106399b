package com.mellelia.eng.alwayshome;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.thundersurf.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "thunderSurf";
  public static final int VERSION_CODE = 10000014;
  public static final String VERSION_NAME = "1.0.0.14";
  public static final boolean BACK_DEBUG = true;
  public static final boolean LOG_DEBUG = false;
}
