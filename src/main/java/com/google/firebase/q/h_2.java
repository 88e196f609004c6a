package com.google.firebase.q;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.v;

/**
 * Creates components that expose library versions.
 */
public class h_2 {

  /**
   * Creates a component which registers the given name and version as a {@link
   * com.google.firebase.q.g_2}.
   */
  public static n<?> a(final String name, final String version) {
    return n.g(g_2.a(name, version), g_2.class);
  }

  /** Used to extract a version from a value. */
  public interface a<T> {
    /**
     * Returns the version string for the given value.
     */
    String a(T t);
  }

  /**
   * Creates a component which registers the given name and a version extracted from a given context
   * by the given extractor.
   */
  public static n<?> b(
      final String name, a<Context> extractor) {
    n.b builder = n.h(g_2.class);
    builder.b(v.j(Context.class));
    // The extractor runs inside the factory, against the Context declared as a dependency above,
    // not when this method is called.
    builder.f(container -> g_2.a(name,
                extractor.a(container.get(Context.class))));
    return builder.d();
  }
}
