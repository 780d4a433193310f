/*
 * One grid cell spanning some columns and rows. It holds either a channel or a list of ads, or
 * nothing, and getType derives its kind from that. getTargetedAds narrows the ads to those meant
 * for the stored country. The cell is passed around as a Parcelable, and it compares with its ads
 * in any order.
 */
package com.meldarix.htatv.core.data.grid;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.meldarix.htatv.core.prefs.Prefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;

public class Tile implements Parcelable {
  @SerializedName("columns")
  public int columnSpan;

  @SerializedName("rows")
  public int rowSpan;

  @SerializedName("channel")
  public Channel channel;

  @SerializedName("ads")
  public List<Ad> ads;

  /**
   * ads starts as an empty list, so getType and getTargetedAds can call methods on it when no ads
   * were set.
   */
  public Tile() {
    ads = new ArrayList<>();
  }

  /**
   * A channel takes precedence over ads: a tile with both is CHANNEL. It is EMPTY only when it has
   * no channel and no ads.
   */
  public TileType getType() {
    return channel == null && ads.isEmpty()
        ? TileType.EMPTY
        : (channel == null ? TileType.AD : TileType.CHANNEL);
  }

  /**
   * Keeps an ad when its codes contain the country from Prefs, which defaults to the device
   * locale, or when its codes are empty. With country FR, ads coded [FR, BE] and [] are kept and
   * [US] is dropped. Order is preserved.
   */
  public List<Ad> getTargetedAds(Context context) {
    List<Ad> returnAds = new ArrayList<>();
    for (Ad ad : ads) {
      boolean isCountryMatch = ad.countries.codes.contains(Prefs.from(context).getCountry());
      boolean hasNoCountry = ad.countries.codes.isEmpty();
      if (isCountryMatch || hasNoCountry) {
        returnAds.add(ad);
      }
    }
    return returnAds;
  }

  /**
   * Mirrors writeToParcel field by field. ads is recreated because readTypedList appends to the
   * list it is given.
   */
  protected Tile(Parcel in) {
    columnSpan = in.readInt();
    rowSpan = in.readInt();
    channel = in.readParcelable(Channel.class.getClassLoader());
    ads = new ArrayList<>();
    in.readTypedList(ads, Ad.CREATOR);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(columnSpan);
    dest.writeInt(rowSpan);
    dest.writeParcelable(channel, 0);
    dest.writeTypedList(ads);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public int hashCode() {
    // The ads count in any order, as in equals.
    return Objects.hash(columnSpan, rowSpan, channel, ads == null ? null : new HashSet<>(ads));
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (!(obj instanceof Tile)) return false;
    Tile other = (Tile) obj;
    return columnSpan == other.columnSpan
        && rowSpan == other.rowSpan
        && (channel == null ? other.channel == null : channel.equals(other.channel))
        && (ads == null && other.ads == null || CollectionUtils.isEqualCollection(ads, other.ads));
  }

  public static final Creator<Tile> CREATOR =
      new Creator<Tile>() {
        @Override
        public Tile createFromParcel(Parcel in) {
          return new Tile(in);
        }

        @Override
        public Tile[] newArray(int size) {
          return new Tile[size];
        }
      };
}
