package com.cc.ccdtdiagapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.app.ccdrhv.ccdtdiagapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bluetooth";
  public static final int VERSION_CODE = 149;
  public static final String VERSION_NAME = "2.5.2";
}
