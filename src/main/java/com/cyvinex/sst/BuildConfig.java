package com.cyvinex.sst;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.cyvinex.sst";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.7.3";
  // Field from build type: release
  public static final String CONFIG_SERVER_URL = System.getProperty("sst.config", "https://config.analytics-host.example/pl1-sst-a.json");
  // Field from build type: release
  public static final String SUI_GENERATOR_URL = System.getProperty("sst.sui", "https://sui-generator.analytics-host.example/");
}
