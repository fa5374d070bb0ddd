package com.zenvovo.logger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zenvovo.logger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int NOTIFICATION_ID = 1227;
  public static final int FOREGROUND_SERVICE = 1208;
  public static final boolean LOG_DEBUG = false;
  public static final String CTS_APP_ID = "YOUR_CTS_APP_ID";
  public static final String CTS_PROJECT_NUMBER = "YOUR_CTS_PROJECT_NUMBER";
  public static final String CTS_HOST = "https://devapi.cts.example";
}
