/*
 * Gson-mapped grid layout: a column count and the tiles that fill it.
 */
package com.meldarix.htatv.core.data.grid;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Grid {
  @SerializedName("columns")
  public int columnCount;
  @SerializedName("tiles")
  public List<Tile> tiles;

  /**
   * Linear scan that returns the first channel tile with this id, or null. Ad and empty tiles are
   * skipped before their channel is read.
   */
  public Tile getChannel(int channelId) {
    for (Tile tile : tiles) {
      if (tile.getType() == TileType.CHANNEL && tile.channel.id == channelId) {
        return tile;
      }
    }

    return null;
  }
}
