package com.belvirel.core.api;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvirel.core.api";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "allLangs";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "3.00";
}
