package com.b3.integrity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.b3.integrity";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.2.0";
  public static final String FEED_URL = "https://threatfeed.example/integrity/v1/threats.json";
}
