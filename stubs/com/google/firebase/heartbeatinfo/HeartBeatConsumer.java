// Stand-in for Firebase's HeartBeatConsumer: marks a library that wants heart beats sent.
package com.google.firebase.heartbeatinfo;

public interface HeartBeatConsumer {
}
