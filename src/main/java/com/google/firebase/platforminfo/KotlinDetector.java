/*
 * Lets a caller learn the Kotlin runtime version without failing when the Kotlin standard library
 * is absent.
 */
package com.google.firebase.platforminfo;

/** Reads the version string of kotlin.KotlinVersion.CURRENT. */
public final class KotlinDetector {
  /** Returns the version as a string, or null when the class is not available. */
  public static String detectVersion() {
    // Only a missing class is caught; other errors still propagate.
    try {
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
