/*
 * A channel read from the backend's JSON through Gson, using the keys id, name, description, url,
 * logo, background and ads, that also travels between screens as a Parcelable. The parcel
 * constructor reads the fields in the same order writeToParcel writes them, with the ads handled
 * as a typed list through Ad.CREATOR. getTargetedAds reuses Tile's ad targeting by wrapping this
 * channel's ads in a temporary Tile.
 */
package com.meldarix.htatv.core.data.grid;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Channel implements Parcelable {
  @SerializedName("id")
  public int id;

  @SerializedName("name")
  public String title;

  @SerializedName("description")
  public String description;

  @SerializedName("url")
  public String url;

  @SerializedName("logo")
  public String logoUrl;

  @SerializedName("background")
  public String backgroundColor;

  @SerializedName("ads")
  public List<Ad> ads;

  /**
   * Gson calls this no-arg constructor, so a JSON object without "ads" leaves an empty list rather
   * than null.
   */
  public Channel() {
    ads = new ArrayList<>();
  }

  /**
   * The channel's own ads, targeted the same way as a tile's.
   */
  public List<Ad> getTargetedAds(Context context) {
    // The Tile gets this channel's list object itself, not a copy.
    Tile tile = new Tile();
    tile.ads = ads;
    return tile.getTargetedAds(context);
  }

  /**
   * Field order must match writeToParcel.
   */
  protected Channel(Parcel in) {
    id = in.readInt();
    title = in.readString();
    description = in.readString();
    url = in.readString();
    logoUrl = in.readString();
    backgroundColor = in.readString();
    // readTypedList adds into the list it is given, so the list must exist before the call.
    ads = new ArrayList<>();
    in.readTypedList(ads, Ad.CREATOR);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(url);
    dest.writeString(logoUrl);
    dest.writeString(backgroundColor);
    dest.writeTypedList(ads);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Android looks up this static field by the name CREATOR, for example when a list of channels is
   * read back from intent extras.
   */
  public static final Creator<Channel> CREATOR =
      new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
          return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
          return new Channel[size];
        }
      };
}
