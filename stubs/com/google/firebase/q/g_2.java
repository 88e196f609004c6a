// Stand-in for Firebase's LibraryVersion: a library's name and version.
package com.google.firebase.q;

import java.util.Objects;

public final class g_2 {
  private final String name;
  private final String version;

  private g_2(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public static g_2 a(String name, String version) {
    return new g_2(name, version);
  }

  public String b() {
    return name;
  }

  public String c() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof g_2 && name.equals(((g_2) o).name)
        && Objects.equals(version, ((g_2) o).version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, version);
  }
}
