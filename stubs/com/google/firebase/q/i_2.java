// Stand-in for Firebase's UserAgentPublisher: the user-agent string of an app's libraries.
package com.google.firebase.q;

public interface i_2 {
  String a();
}
