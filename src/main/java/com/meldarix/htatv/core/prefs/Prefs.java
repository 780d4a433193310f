/*
 * Process-wide wrapper around one private SharedPreferences file. It stores the chosen country, a
 * recent-channel list per channel type, an onboarding flag and a backend URL. Every write uses
 * apply, so it is saved asynchronously while later reads in the process already see the new value.
 */
package com.meldarix.htatv.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meldarix.htatv.core.data.grid.ChannelType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Prefs {

  private static final String PREFS_FILENAME = "preferences";

  private static final String KEY_BACKEND_URL = "backend-url";

  /**
   * Created on the first from call with that call's context; contexts passed to later calls are
   * ignored.
   */
  private static Prefs instance;

  private final SharedPreferences sharedPreferences;

  private static final String KEY_RECENT = "recent";
  private static final String KEY_COUNTRY = "country";
  private static final String KEY_ONBOARDING = "onboarding";

  private static final int MAX_RECENT = 10;

  private Prefs(Context context) {
    sharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
  }

  public static Prefs from(Context context) {
    if (instance == null) {
      instance = new Prefs(context);
    }
    return instance;
  }

  public void saveCountry(String country) {
    sharedPreferences.edit().putString(KEY_COUNTRY, country).apply();
  }

  public String getCountry() {
    // Falls back to the device locale's country when no country has been saved.
    return sharedPreferences.getString(KEY_COUNTRY, Locale.getDefault().getCountry());
  }

  /**
   * Moves the id to the front, drops its older copy and keeps at most MAX_RECENT ids, joined with
   * dashes under a key suffixed by the type name. Example: stored 3-5-7, saving 5 gives [5, 3, 7]
   * and stores 5-3-7.
   */
  public void saveRecentChannel(ChannelType type, int channelId) {
    List<Integer> recent = getRecentChannels(type);
    recent.remove(Integer.valueOf(channelId));
    recent.add(0, channelId);
    String serialized = "";
    for (int id : recent.subList(0, Math.min(MAX_RECENT, recent.size()))) {
      if (!TextUtils.isEmpty(serialized)) {
        serialized += "-";
      }
      serialized += id;
    }
    sharedPreferences.edit().putString(KEY_RECENT + type.name(), serialized).apply();
  }

  /**
   * Returns a new mutable list, which saveRecentChannel edits in place. An unset or empty value
   * gives an empty list.
   */
  public List<Integer> getRecentChannels(ChannelType type) {
    String serialized = sharedPreferences.getString(KEY_RECENT + type.name(), "");
    List<Integer> returnValue = new ArrayList<>();
    if (TextUtils.isEmpty(serialized)) {
      return returnValue;
    } else {
      String[] splitted = serialized.split("-");
      for (int i = 0; i < splitted.length; i++) {
        returnValue.add(Integer.parseInt(splitted[i]));
      }
    }
    return returnValue;
  }

  public boolean hasSeenOnboarding() {
    return sharedPreferences.getBoolean(KEY_ONBOARDING, false);
  }

  public void setOnBoardingShown() {
    sharedPreferences.edit().putBoolean(KEY_ONBOARDING, true).apply();
  }

  public void setBackendUrl(String backendUrl) {
    sharedPreferences.edit().putString(KEY_BACKEND_URL, backendUrl).apply();
  }

  public String getBackendUrl() {
    // Null until setBackendUrl has been called.
    return sharedPreferences.getString(KEY_BACKEND_URL, null);
  }
}
