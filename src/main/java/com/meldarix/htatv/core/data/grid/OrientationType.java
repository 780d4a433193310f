package com.meldarix.htatv.core.data.grid;

import android.content.res.Configuration;

/**
 * The screen orientation as the backend's orientation query value.
 */
public enum OrientationType {
  PORTRAIT("portrait"),
  LANDSCAPE("landscape");

  private final String value;

  OrientationType(String value) {
    this.value = value;
  }

  /**
   * Only a landscape configuration gives LANDSCAPE; anything else counts as portrait.
   */
  public static OrientationType from(int configurationOrientation) {
    return configurationOrientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE : PORTRAIT;
  }

  public String getValue() {
    return value;
  }
}
