// Stand-in for Firebase's Component: the type it provides, its dependencies and its factory.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;

public final class n<T> {
  /** Makes a component's value from its dependencies. */
  public interface Factory<T> {
    T create(ComponentContainer container);
  }

  final Class<T> type;
  final List<v> dependencies;
  final Factory<T> factory;
  /** True when the value is one of a set of the type rather than the type's only value. */
  final boolean intoSet;

  private n(Class<T> type, List<v> dependencies, Factory<T> factory, boolean intoSet) {
    this.type = type;
    this.dependencies = dependencies;
    this.factory = factory;
    this.intoSet = intoSet;
  }

  /** Builds the component providing the type. */
  public static <T> b<T> a(Class<T> type) {
    return new b<>(type, false);
  }

  /** Builds a component adding one value to the type's set. */
  public static <T> b<T> h(Class<T> type) {
    return new b<>(type, true);
  }

  /** A component adding a ready value to the type's set. */
  public static <T> n<T> g(T value, Class<T> type) {
    return h(type).f(container -> value).d();
  }

  public static final class b<T> {
    private final Class<T> type;
    private final boolean intoSet;
    private final List<v> dependencies = new ArrayList<>();
    private Factory<T> factory;

    private b(Class<T> type, boolean intoSet) {
      this.type = type;
      this.intoSet = intoSet;
    }

    public b<T> b(v dependency) {
      dependencies.add(dependency);
      return this;
    }

    public b<T> f(Factory<T> factory) {
      this.factory = factory;
      return this;
    }

    public n<T> d() {
      if (factory == null) {
        throw new IllegalStateException("Missing factory for " + type.getName());
      }
      return new n<>(type, new ArrayList<>(dependencies), factory, intoSet);
    }
  }
}
