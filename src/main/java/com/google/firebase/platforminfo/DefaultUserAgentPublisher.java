/*
 * Builds a user agent string from library versions. Versions injected as LibraryVersion components
 * are formatted once at construction. Versions in GlobalLibraryVersionRegistrar are read and
 * appended on every getUserAgent call.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Adds library versions to a user agent string.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {
  private final GlobalLibraryVersionRegistrar registrar;
  /**
   * Fixed after construction; later changes to the injected set do not reach it.
   */
  private final String javaSDKVersionUserAgent;

  DefaultUserAgentPublisher(Set<LibraryVersion> libraryVersions, GlobalLibraryVersionRegistrar registrar) {
    this.javaSDKVersionUserAgent = toUserAgent(libraryVersions);
    this.registrar = registrar;
  }

  public static Component<UserAgentPublisher> component() {
    Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
    builder.add(Dependency.setOf(LibraryVersion.class));
    builder.factory(container -> new DefaultUserAgentPublisher(
                container.setOf(LibraryVersion.class),
                GlobalLibraryVersionRegistrar.getInstance()));
    return builder.build();
  }

  /**
   * Each entry is written as name/version, with single spaces between entries and none trailing; an
   * empty set gives an empty string.
   */
  private static String toUserAgent(Set<LibraryVersion> versions) {
    StringBuilder builder = new StringBuilder();
    Iterator<LibraryVersion> iterator = versions.iterator();
    while (iterator.hasNext()) {
      LibraryVersion version = iterator.next();
      // For example, versions a 1.0 and b 2.0 give "a/1.0 b/2.0", in the set's iteration order.
      builder.append(version.getLibraryName()).append('/').append(version.getVersion());
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }

  /** Returns the base user agent, followed by any versions registered later. */
  @Override
  public String getUserAgent() {
    // Without this check an empty registrar would leave a trailing space.
    if (registrar.getRegisteredVersions().isEmpty()) {
      return javaSDKVersionUserAgent;
    }

    // For example, a base of "a/1.0" with c 3.0 registered gives "a/1.0 c/3.0"; the registry is
    // read twice, once for the check and once to format.
    return javaSDKVersionUserAgent + ' ' + toUserAgent(registrar.getRegisteredVersions());
  }
}
