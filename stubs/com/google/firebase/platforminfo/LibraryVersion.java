// Stand-in for Firebase's LibraryVersion: a library's name and version.
package com.google.firebase.platforminfo;

import java.util.Objects;

public final class LibraryVersion {
  private final String name;
  private final String version;

  private LibraryVersion(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public static LibraryVersion create(String name, String version) {
    return new LibraryVersion(name, version);
  }

  public String getLibraryName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LibraryVersion && name.equals(((LibraryVersion) o).name)
        && Objects.equals(version, ((LibraryVersion) o).version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, version);
  }
}
