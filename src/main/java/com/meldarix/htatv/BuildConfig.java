package com.meldarix.htatv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.meldarix.htatv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.16";

  public static final String ABOUT_WEBSITE = "https://www.vendor.example/";

  public static final String ABOUT_YOUTUBE = "https://www.youtube.com/channel/CHANNEL_ID/feed";

  public static final String ABOUT_FACEBOOK = "https://www.facebook.com/ExampleVendor/";

  public static final String EB_CONFIG_ENDPOINT = "https://www.vendor.example/android/app/";

  public static final String EB_CONFIG_FILENAME = "config.json";
}
