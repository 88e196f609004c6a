// Stand-in for Firebase's GlobalLibraryVersionRegistrar: library versions registered for the
// whole process, outside any app's components.
package com.google.firebase.q;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class e_2 {
  private static final e_2 INSTANCE = new e_2();

  private final Set<g_2> versions = new CopyOnWriteArraySet<>();

  public static e_2 a() {
    return INSTANCE;
  }

  /** The registered versions; a library registers by adding its own. */
  public Set<g_2> b() {
    return versions;
  }
}
