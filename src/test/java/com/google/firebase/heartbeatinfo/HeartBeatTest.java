/*
 * Checks which heartbeat code DefaultHeartBeatInfo reports for an SDK tag, depending on what
 * storage already recorded.
 */
package com.google.firebase.heartbeatinfo;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private HeartBeatInfo heartBeatInfo() {
    // Each call builds a new runtime with a direct executor, the context component and the
    // heartbeat component, so only what storage holds carries over between instances.
    return new ComponentRuntime(Runnable::run, List.of(), Component.of(context, Context.class),
        DefaultHeartBeatInfo.component()).get(HeartBeatInfo.class);
  }

  @Test
  public void firstHeartBeatOfTheDayIsCombinedThenNone() {
    HeartBeatInfo info = heartBeatInfo();
    // The first request reports both the global and the tag's beat as due; asking again for the
    // same tag reports nothing.
    assertEquals(HeartBeatInfo.HeartBeat.COMBINED, info.getHeartBeatCode("fire-core"));
    assertEquals(HeartBeatInfo.HeartBeat.NONE, info.getHeartBeatCode("fire-core"));
  }

  @Test
  public void globalWhenOnlyGlobalIsDueAndSdkWhenOnlyTheTagIs() {
    // Recording fire-core beforehand leaves only the global beat due for it; once that is used,
    // fire-auth is due only its own SDK beat.
    HeartBeatInfoStorage.getInstance(context).shouldSendSdkHeartBeat("fire-core", System.currentTimeMillis());
    HeartBeatInfo info = heartBeatInfo();
    assertEquals(HeartBeatInfo.HeartBeat.GLOBAL, info.getHeartBeatCode("fire-core"));
    assertEquals(HeartBeatInfo.HeartBeat.SDK, info.getHeartBeatCode("fire-auth"));
  }
}
