package com.google.firebase.n;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private f_2 heartBeatInfo() {
    return new ComponentRuntime(context, d_2.b()).get(f_2.class);
  }

  @Test
  public void firstHeartBeatOfTheDayIsCombinedThenNone() {
    f_2 info = heartBeatInfo();
    assertEquals(f_2.a.COMBINED, info.a("fire-core"));
    assertEquals(f_2.a.NONE, info.a("fire-core"));
  }

  @Test
  public void globalWhenOnlyGlobalIsDueAndSdkWhenOnlyTheTagIs() {
    g_2.a(context).d("fire-core", System.currentTimeMillis());
    f_2 info = heartBeatInfo();
    assertEquals(f_2.a.GLOBAL, info.a("fire-core"));
    assertEquals(f_2.a.SDK, info.a("fire-auth"));
  }
}
