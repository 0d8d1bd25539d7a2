package com.taldetec.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.taldetec.app";
  public static final String API_BASE_URL = "https://203.0.113.10/taldetec";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.8.5";
  public static final int VERSION_CODE = 14;
  public static final boolean PERSONAL_GIFT_ENABLED = false;

  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
