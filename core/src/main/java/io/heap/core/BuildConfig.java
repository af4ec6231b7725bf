package io.heap.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.heap.core";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.8.3";
}
