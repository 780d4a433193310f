/*
 * List of country codes that an ad targets, built from a JSON array by fromJson and carried
 * through parcels. Equality ignores the order of the codes, and the hash is built from a set so
 * that it agrees with that.
 */
package com.meldarix.htatv.core.data.grid;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;

public class Countries implements Parcelable {
  public List<String> codes = new ArrayList<>();

  public Countries() {}

  /**
   * Any element that is not an array, such as a bare string, yields an empty list rather than an
   * error. Each array item is read with getAsString, so ["FR","BE"] gives codes FR and BE.
   */
  public static Countries fromJson(JsonElement jsonElement) {
    Countries countries = new Countries();
    if (jsonElement.isJsonArray()) {
      JsonArray array = jsonElement.getAsJsonArray();
      for (int i = 0; i < array.size(); i++) {
        countries.codes.add(array.get(i).getAsString());
      }
    }
    return countries;
  }

  protected Countries(Parcel in) {
    // Fills the list that was already created at the field initializer.
    in.readStringList(this.codes);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeStringList(this.codes);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public int hashCode() {
    // Order-insensitive, as equals is.
    return Objects.hash(codes == null ? null : new HashSet<>(codes));
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (!(obj instanceof Countries)) return false;
    Countries other = (Countries) obj;
    // isEqualCollection compares element counts, not order: [US, FR] equals [FR, US], but [US, US]
    // does not equal [US].
    return codes == null && other.codes == null
        || CollectionUtils.isEqualCollection(codes, other.codes);
  }

  public static final Parcelable.Creator<Countries> CREATOR =
      new Parcelable.Creator<Countries>() {
        @Override
        public Countries createFromParcel(Parcel in) {
          return new Countries(in);
        }

        @Override
        public Countries[] newArray(int size) {
          return new Countries[size];
        }
      };
}
