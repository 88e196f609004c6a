/*
 * Decides, for a tag, which heartbeat kind is due by asking HeartBeatInfoStorage about the SDK and
 * global heartbeats. component() registers a factory that needs a Context and the set of
 * HeartBeatConsumer. The factory calls the private constructor, which wraps the storage lookup in
 * a Lazy and builds a single-thread executor. It then delegates to the package constructor, which
 * keeps only the storage provider.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Reports which heart beats are due, based on the stored heart beat data.
 */
public class DefaultHeartBeatInfo implements HeartBeatInfo {

  /**
   * Names the executor's thread so it can be recognised in thread dumps.
   */
  private static final ThreadFactory THREAD_FACTORY =
      runnable -> new Thread(runnable, "heartbeat-information-executor");

  /**
   * The Lazy defers HeartBeatInfoStorage.getInstance until getHeartBeatCode first calls get().
   */
  private Provider<HeartBeatInfoStorage> storageProvider;

  @Override
  public HeartBeat getHeartBeatCode(
      final String heartBeatTag) {
    // One timestamp is taken so the SDK check and the global check judge against the same moment.
    long finalCheckTimestamp = System.currentTimeMillis();
    // The tag scopes only the SDK check; the global check is the same for every tag.
    boolean shouldSendSdkHeartBeat =
        storageProvider.get().shouldSendSdkHeartBeat(heartBeatTag, finalCheckTimestamp);
    boolean shouldSendGlobalHeartBeat = storageProvider.get().shouldSendGlobalHeartBeat(
        finalCheckTimestamp);

    // Both-due must be tested first; otherwise a case where both are due would return GLOBAL or
    // SDK instead of COMBINED.
    if (shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat) {
      return HeartBeat.COMBINED;
    } else if (shouldSendGlobalHeartBeat) {
      return HeartBeat.GLOBAL;
    } else if (shouldSendSdkHeartBeat) {
      return HeartBeat.SDK;
    } else {
      return HeartBeat.NONE;
    }
  }

  /**
   * The component set and executor are accepted but not kept; only the storage provider is stored.
   */
  DefaultHeartBeatInfo(
      Provider<HeartBeatInfoStorage> heartBeatStorageProvider,
      Set<HeartBeatConsumer> heartBeatComponents,
      Executor executor) {
    this.storageProvider = heartBeatStorageProvider;
  }

  /**
   * Used only by the component factory; applicationContext is captured in the Lazy, so the storage
   * is opened with it on first use.
   */
  private DefaultHeartBeatInfo(
      final Context applicationContext,
      Set<HeartBeatConsumer> heartBeatComponent) {
    // Core size 0, maximum 1 and a 30 second keep-alive give at most one worker thread, which ends
    // after 30 seconds idle.
    this(
        new Lazy<>(
            () -> HeartBeatInfoStorage.getInstance(applicationContext)),
        heartBeatComponent,
        new ThreadPoolExecutor(
            /*corePoolSize=*/ 0,
            /*maximumPoolSize=*/ 1,
            /*keepAliveTime=*/ 30,
            /*unit=*/ TimeUnit.SECONDS,
            /*workQueue=*/ new LinkedBlockingQueue<Runnable>(),
            /*threadFactory=*/ THREAD_FACTORY));
  }

  /**
   * Registers the factory; the container must provide a Context, while setOf accepts an empty
   * consumer set.
   */
  public static Component<HeartBeatInfo>
      component() {
    Component.Builder<HeartBeatInfo> builder = Component.builder(
                HeartBeatInfo.class);
    builder.add(Dependency.required(Context.class));
    builder.add(Dependency.setOf(HeartBeatConsumer.class));
    builder.factory(
                container ->
                    new DefaultHeartBeatInfo(
                        container.get(Context.class),
                        container.setOf(HeartBeatConsumer.class)));
    return builder.build();
  }
}
