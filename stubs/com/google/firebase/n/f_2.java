// Stand-in for Firebase's HeartBeatInfo: which heart beats are due for a tag.
package com.google.firebase.n;

public interface f_2 {
  enum a {
    NONE, SDK, GLOBAL, COMBINED
  }

  a a(String heartBeatTag);
}
