package com.lannolia.tv.gamebox;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean LOG_DEBUG = false;
  public static final String APPLICATION_ID = "com.lannolia.tv.gamebox";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "znds";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.3";
}
