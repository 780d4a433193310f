/*
 * Callbacks a TileAdapter makes when a channel or ad tile is tapped.
 */
package com.meldarix.htatv.ui.grid;

import com.meldarix.htatv.core.data.grid.Ad;
import com.meldarix.htatv.core.data.grid.Channel;

public interface OnTileClickListener {

    void onChannelClick(Channel channel);
    void onAdClick(Ad ad);
}
