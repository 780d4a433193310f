/*
 * Kind of a grid tile, as decided by Tile.getType.
 */
package com.meldarix.htatv.core.data.grid;

public enum TileType {
  AD,
  CHANNEL,
  EMPTY
}
