package com.garrinia.auth;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garrinia.auth";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.22";
  public static final String API_BASE_URL = "https://campus-safety.example/";
  public static final boolean AUTOMATIC_CAMPUS = true;
}
