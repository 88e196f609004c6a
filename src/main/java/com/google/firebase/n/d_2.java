package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.components.a0;
import com.google.firebase.components.n;
import com.google.firebase.components.v;
import com.google.firebase.o.b;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Reports which heart beats are due, based on the stored heart beat data.
 */
public class d_2 implements f_2 {

  private static final ThreadFactory b =
      runnable -> new Thread(runnable, "heartbeat-information-executor");

  private b<g_2> a_4;

  @Override
  public f_2.a a(
      final String heartBeatTag) {
    // One timestamp is taken so the SDK check and the global check judge against the same moment.
    long finalCheckTimestamp = System.currentTimeMillis();
    boolean shouldSendSdkHeartBeat =
        a_4.get().d(heartBeatTag, finalCheckTimestamp);
    boolean shouldSendGlobalHeartBeat = a_4.get().c(
        finalCheckTimestamp);

    // Both-due must be tested first; otherwise a case where both are due would return GLOBAL or
    // SDK instead of COMBINED.
    if (shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat) {
      return f_2.a.COMBINED;
    } else if (shouldSendGlobalHeartBeat) {
      return f_2.a.GLOBAL;
    } else if (shouldSendSdkHeartBeat) {
      return f_2.a.SDK;
    } else {
      return f_2.a.NONE;
    }
  }

  /**
   * The component set and executor are accepted but not kept; only the storage provider is stored.
   */
  d_2(
      b<g_2> heartBeatStorageProvider,
      Set<e_2> heartBeatComponents,
      Executor executor) {
    this.a_4 = heartBeatStorageProvider;
  }

  private d_2(
      final Context applicationContext,
      Set<e_2> heartBeatComponent) {
    // Core size 0, maximum 1 and a 30 second keep-alive give at most one worker thread, which ends
    // after 30 seconds idle.
    this(
        new a0<>(
            () -> g_2.a(applicationContext)),
        heartBeatComponent,
        new ThreadPoolExecutor(
            /*corePoolSize=*/ 0,
            /*maximumPoolSize=*/ 1,
            /*keepAliveTime=*/ 30,
            /*unit=*/ TimeUnit.SECONDS,
            /*workQueue=*/ new LinkedBlockingQueue<Runnable>(),
            /*threadFactory=*/ b));
  }

  public static n<f_2>
      b() {
    n.b builder = n.a(
                f_2.class);
    builder.b(v.j(Context.class));
    builder.b(v.k(e_2.class));
    builder.f(
                container ->
                    new d_2(
                        container.get(Context.class),
                        container.c(e_2.class)));
    return builder.d();
  }
}
