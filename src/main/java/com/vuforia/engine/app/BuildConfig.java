package com.vuforia.engine.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.vuforia.engine.app";
  public static final String BUILD_TYPE = "release";
}
