// Stand-in for Firebase's Provider: hands out a value on request.
package com.google.firebase.o;

public interface b<T> {
  T get();
}
