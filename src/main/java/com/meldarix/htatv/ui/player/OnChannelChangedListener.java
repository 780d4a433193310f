/*
 * Navigation a channel page asks of its host: previous, next, or a chosen channel id.
 */
package com.meldarix.htatv.ui.player;

public interface OnChannelChangedListener {

  void onPreviousChannel();

  void onNextChannel();

  void onChannelSelected(int channelId);
}
