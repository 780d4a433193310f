/*
 * Gson-mapped server settings: an origin, the stat-collector and back-office URLs, and an HLS
 * format string.
 */
package com.meldarix.htatv.core.data.config;

import com.google.gson.annotations.SerializedName;

public class EZBConfig {
  @SerializedName("origin")
  public String origin;
  @SerializedName("stat_collector_url")
  public String statCollectorUrl;
  /**
   * The JSON name is backoffice_server_url, not backendUrl.
   */
  @SerializedName("backoffice_server_url")
  public String backendUrl;
  @SerializedName("hls_format")
  public String hlsFormat;
}
