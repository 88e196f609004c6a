// Stand-in for Firebase's GlobalLibraryVersionRegistrar: library versions registered for the
// whole process, outside any app's components.
package com.google.firebase.platforminfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class GlobalLibraryVersionRegistrar {
  private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();

  private final Set<LibraryVersion> versions = new CopyOnWriteArraySet<>();

  public static GlobalLibraryVersionRegistrar getInstance() {
    return INSTANCE;
  }

  /** The registered versions; a library registers by adding its own. */
  public Set<LibraryVersion> getRegisteredVersions() {
    return versions;
  }
}
