// Stand-in for Firebase's HeartBeatInfo: which heart beats are due for a tag.
package com.google.firebase.heartbeatinfo;

public interface HeartBeatInfo {
  enum HeartBeat {
    NONE, SDK, GLOBAL, COMBINED
  }

  HeartBeat getHeartBeatCode(String heartBeatTag);
}
