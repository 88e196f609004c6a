// Stand-in for Firebase's UserAgentPublisher: the user-agent string of an app's libraries.
package com.google.firebase.platforminfo;

public interface UserAgentPublisher {
  String getUserAgent();
}
