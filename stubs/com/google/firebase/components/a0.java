// Stand-in for Firebase's Lazy: a provider that computes its value once, on the first get().
package com.google.firebase.components;

import com.google.firebase.o.b;

public class a0<T> implements b<T> {
  private b<T> provider;
  private T value;

  public a0(b<T> provider) {
    this.provider = provider;
  }

  @Override
  public synchronized T get() {
    if (provider != null) {
      value = provider.get();
      provider = null;
    }
    return value;
  }
}
