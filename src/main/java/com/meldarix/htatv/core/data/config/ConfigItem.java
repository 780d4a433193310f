/*
 * Gson-mapped configuration entry holding an id, a string key and an integer value; isAppVersion
 * tells whether the entry is the app-version setting.
 */
package com.meldarix.htatv.core.data.config;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class ConfigItem {

  private static final String APP_VERSION = "APP_VERSION";
  @SerializedName("id")
  public int id;
  @SerializedName("key")
  public String key;
  @SerializedName("value")
  public int value;

  /**
   * TextUtils.equals accepts null, so an entry whose key is missing returns false instead of
   * throwing.
   */
  public boolean isAppVersion() {
    return TextUtils.equals(key, APP_VERSION);
  }
}
