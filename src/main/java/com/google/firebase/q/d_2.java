package com.google.firebase.q;

import com.google.firebase.components.n;
import com.google.firebase.components.v;

import java.util.Iterator;
import java.util.Set;

/**
 * Adds library versions to a user agent string.
 */
public class d_2 implements i_2 {
  private final e_2 b;
  private final String a;

  d_2(Set<g_2> libraryVersions, e_2 registrar) {
    this.a = d(libraryVersions);
    this.b = registrar;
  }

  public static n<i_2> b() {
    n.b builder = n.a(i_2.class);
    builder.b(v.k(g_2.class));
    builder.f(container -> new d_2(
                container.c(g_2.class),
                e_2.a()));
    return builder.d();
  }

  /**
   * Each entry is written as b()/c(), with single spaces between entries and none trailing; an
   * empty set gives an empty string.
   */
  private static String d(Set<g_2> versions) {
    StringBuilder builder = new StringBuilder();
    Iterator<g_2> iterator = versions.iterator();
    while (iterator.hasNext()) {
      g_2 version = iterator.next();
      builder.append(version.b()).append('/').append(version.c());
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }

  /** Returns the base user agent, followed by any versions registered later. */
  @Override
  public String a() {
    // Without this check an empty registrar would leave a trailing space.
    if (b.b().isEmpty()) {
      return a;
    }

    return a + ' ' + d(b.b());
  }
}
