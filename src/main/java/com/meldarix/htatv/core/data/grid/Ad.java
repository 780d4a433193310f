/*
 * Ad entry of a grid tile: video, link, title, picture, background colour and target countries,
 * read from JSON by Gson and passed between components as a Parcelable. The parcel constructor and
 * writeToParcel must handle the fields in the same order. equals and hashCode cover the same six
 * fields, so ads can be compared and used in hash sets, which Tile relies on.
 */
package com.meldarix.htatv.core.data.grid;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Ad implements Parcelable {
  @SerializedName("url")
  public String videoUrl;

  @SerializedName("link")
  public String link;

  @SerializedName("name")
  public String title;

  @SerializedName("picture")
  public String pictureUrl;

  @SerializedName("background")
  public String backgroundColor;

  @SerializedName("countries")
  public Countries countries;

  /**
   * Reads in exactly the order writeToParcel writes; any change to one must be mirrored in the
   * other.
   */
  protected Ad(Parcel in) {
    videoUrl = in.readString();
    link = in.readString();
    title = in.readString();
    pictureUrl = in.readString();
    backgroundColor = in.readString();
    // Countries is itself Parcelable and may be null here when it was written as null.
    countries = in.readParcelable(Countries.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(videoUrl);
    dest.writeString(link);
    dest.writeString(title);
    dest.writeString(pictureUrl);
    dest.writeString(backgroundColor);
    dest.writeParcelable(countries, 0);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Stays consistent with equals only because Countries hashes its codes without regard to order.
   */
  @Override
  public int hashCode() {
    return Objects.hash(videoUrl, link, title, pictureUrl, backgroundColor, countries);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (!(obj instanceof Ad)) return false;
    Ad other = (Ad) obj;
    // TextUtils.equals counts two null strings as equal, so ads missing the same fields still
    // match.
    return TextUtils.equals(videoUrl, other.videoUrl)
        && TextUtils.equals(link, other.link)
        && TextUtils.equals(title, other.title)
        && TextUtils.equals(pictureUrl, other.pictureUrl)
        && TextUtils.equals(backgroundColor, other.backgroundColor)
        && (countries == null ? other.countries == null : countries.equals(other.countries));
  }

  public static final Creator<Ad> CREATOR =
      new Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel in) {
          return new Ad(in);
        }

        @Override
        public Ad[] newArray(int size) {
          return new Ad[size];
        }
      };
}
