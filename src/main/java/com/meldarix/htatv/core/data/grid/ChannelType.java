package com.meldarix.htatv.core.data.grid;

/**
 * Passed around by ordinal, so TV stays first. The value is the backend's grid path.
 */
public enum ChannelType {
  TV("tv"),
  RADIO("radio");

  private final String value;

  ChannelType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
