// Stand-in for Firebase's Dependency: a type a component needs, either one value or the set of all.
package com.google.firebase.components;

public final class v {
  final Class<?> type;
  final boolean set;

  private v(Class<?> type, boolean set) {
    this.type = type;
    this.set = set;
  }

  /** One value of the type is required. */
  public static v j(Class<?> type) {
    return new v(type, false);
  }

  /** The set of all values of the type (possibly empty). */
  public static v k(Class<?> type) {
    return new v(type, true);
  }
}
