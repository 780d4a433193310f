/*
 * Gson target for a response carrying only a country code.
 */
package com.meldarix.htatv.core.data.country;

import com.google.gson.annotations.SerializedName;

public class CountryResponse {
  @SerializedName("countryCode")
  public String code;
}
