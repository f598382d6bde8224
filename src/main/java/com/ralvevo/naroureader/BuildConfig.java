package com.ralvevo.naroureader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvevo.naroureader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplaystore";
  public static final int VERSION_CODE = 190;
  public static final String VERSION_NAME = "1.36.9";
}
