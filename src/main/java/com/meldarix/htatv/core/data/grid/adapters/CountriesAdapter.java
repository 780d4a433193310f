/*
 * Gson deserializer for Countries that hands the raw element to Countries.fromJson. This lets the
 * countries field be a plain JSON array of codes, and a non-array value becomes an empty list.
 */
package com.meldarix.htatv.core.data.grid.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.meldarix.htatv.core.data.grid.Countries;

import java.lang.reflect.Type;

public class CountriesAdapter implements JsonDeserializer<Countries> {
  @Override
  public Countries deserialize(
      JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    return Countries.fromJson(json);
  }
}
