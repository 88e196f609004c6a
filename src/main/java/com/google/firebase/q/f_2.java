package com.google.firebase.q;

/** Reads the version string of j.g_2.e. */
public final class f_2 {
  /** Returns the version as a string, or null when the class is not available. */
  public static String a() {
    // Only a missing class is caught; other errors still propagate.
    try {
      return j.g_2.e.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
