/*
 * Builds set components of LibraryVersion, so the container collects every registered name and
 * version into one set, which DefaultUserAgentPublisher consumes via setOf. create fixes the
 * version up front; fromContext defers it to the component factory.
 */
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/**
 * Creates components that expose library versions.
 */
public class LibraryVersionComponent {

  /**
   * Creates a component which registers the given name and version as a {@link
   * com.google.firebase.platforminfo.LibraryVersion}.
   */
  public static Component<?> create(final String name, final String version) {
    // The value is built now and contributed as is; nothing is resolved from the container.
    return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
  }

  /** Used to extract a version from a value. */
  public interface VersionExtractor<T> {
    /**
     * Returns the version string for the given value.
     */
    String extract(T t);
  }

  /**
   * Creates a component which registers the given name and a version extracted from a given context
   * by the given extractor.
   */
  public static Component<?> fromContext(
      final String name, VersionExtractor<Context> extractor) {
    Component.Builder<LibraryVersion> builder = Component.intoSetBuilder(LibraryVersion.class);
    // Declaring the Context here lets the container check that it exists before the factory asks
    // for it.
    builder.add(Dependency.required(Context.class));
    // The extractor runs inside the factory, against the Context declared as a dependency above,
    // not when this method is called.
    builder.factory(container -> LibraryVersion.create(name,
                extractor.extract(container.get(Context.class))));
    return builder.build();
  }
}
