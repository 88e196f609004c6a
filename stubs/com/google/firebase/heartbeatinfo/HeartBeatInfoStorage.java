// Stand-in for Firebase's HeartBeatInfoStorage: the last heart beat of each tag, in the app's
// preferences; a heart beat is due once a day.
package com.google.firebase.heartbeatinfo;

import android.content.Context;
import android.content.SharedPreferences;

public class HeartBeatInfoStorage {
  private static final String PREFERENCES = "FirebaseAppHeartBeat";
  private static final String GLOBAL = "fire-global";
  private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

  private final SharedPreferences preferences;

  private HeartBeatInfoStorage(SharedPreferences preferences) {
    this.preferences = preferences;
  }

  public static HeartBeatInfoStorage getInstance(Context context) {
    return new HeartBeatInfoStorage(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
  }

  /** Whether the tag's heart beat is due at the time; when it is, the time is recorded. */
  public synchronized boolean shouldSendSdkHeartBeat(String heartBeatTag, long millis) {
    if (preferences.contains(heartBeatTag)
        && millis - preferences.getLong(heartBeatTag, 0) < DAY_MILLIS) {
      return false;
    }
    preferences.edit().putLong(heartBeatTag, millis).apply();
    return true;
  }

  /** The same for the global heart beat. */
  public boolean shouldSendGlobalHeartBeat(long millis) {
    return shouldSendSdkHeartBeat(GLOBAL, millis);
  }
}
