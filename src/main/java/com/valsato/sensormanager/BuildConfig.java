package com.valsato.sensormanager;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
