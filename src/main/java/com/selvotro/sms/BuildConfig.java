package com.selvotro.sms;

/**
 * Automatic configuration values for the current build.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "si.booksi.sms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final String ENVIRONMENT = "production";
  public static final int VERSION_CODE = 49;
  public static final String VERSION_NAME = "3.7.0";
  public static final String API_BASE_URL = "https://api.sms-gateway.example/api/v1/";
  public static final String WEB_BASE_URL = "https://sms-gateway.example";
  public static final boolean GOOGLE_PLAY_DISTRIBUTION = Boolean.parseBoolean("false");
}
