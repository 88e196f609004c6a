// Stand-in for Firebase's ComponentContainer: what a component's factory receives.
package com.google.firebase.components;

import java.util.Set;

public interface ComponentContainer {
  /** The one value of the type. */
  <T> T get(Class<T> type);

  /** The values of every component that adds the type to a set. */
  <T> Set<T> c(Class<T> type);
}
