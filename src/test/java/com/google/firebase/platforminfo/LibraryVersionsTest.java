/*
 * Checks how library version components become a user agent string and a set of LibraryVersion
 * values, including versions added to the global registrar and the detected Kotlin version.
 */
package com.google.firebase.platforminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import java.util.ArrayList;
import java.util.List;

import kotlin.KotlinVersion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryVersionsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @After
  public void clearRegistrar() {
    // The registrar is a process-wide singleton, so its versions are cleared after each test.
    GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().clear();
  }

  private ComponentRuntime runtime(Component<?>... components) {
    // Runs registrations on the calling thread with no extra registrars.
    return new ComponentRuntime(Runnable::run, List.of(), components);
  }

  @Test
  public void userAgentListsTheRegisteredVersions() {
    ComponentRuntime runtime = runtime(LibraryVersionComponent.create("fire-core", "20.1.0"),
        LibraryVersionComponent.create("kotlin", "2.1.0"), DefaultUserAgentPublisher.component());
    // Entries are name/version pairs joined by single spaces, in registration order.
    assertEquals("fire-core/20.1.0 kotlin/2.1.0", runtime.get(UserAgentPublisher.class).getUserAgent());
  }

  @Test
  public void emptyVersionSetGivesEmptyUserAgent() {
    // With no versions at all, the user agent is the empty string.
    assertEquals("", runtime(DefaultUserAgentPublisher.component()).get(UserAgentPublisher.class).getUserAgent());
  }

  @Test
  public void registrarVersionsFollowTheComponentVersions() {
    UserAgentPublisher userAgent = runtime(LibraryVersionComponent.create("fire-core", "20.1.0"),
        DefaultUserAgentPublisher.component()).get(UserAgentPublisher.class);
    // Added after the publisher was built, yet it appears in the next user agent, so the registrar
    // is read on each call and its entries follow the component ones.
    GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().add(LibraryVersion.create("fire-unity", "9.0"));
    assertEquals("fire-core/20.1.0 fire-unity/9.0", userAgent.getUserAgent());
  }

  @Test
  public void componentsForAFixedVersionAndOneReadFromTheContext() {
    // fromContext takes its version from the context, here the package name.
    ComponentRuntime runtime = runtime(Component.of(context, Context.class),
        LibraryVersionComponent.create("fire-core", "20.1.0"), LibraryVersionComponent.fromContext("fire-app", Context::getPackageName));
    List<String> versions = new ArrayList<>();
    for (LibraryVersion version : runtime.setOf(LibraryVersion.class)) {
      versions.add(version.getLibraryName() + "/" + version.getVersion());
    }
    assertEquals(List.of("fire-core/20.1.0", "fire-app/" + context.getPackageName()), versions);
  }

  @Test
  public void kotlinVersionIsTheRuntimeVersion() {
    // The detected version must match the Kotlin runtime and have the three-number
    // major.minor.patch form.
    String version = KotlinDetector.detectVersion();
    assertEquals(KotlinVersion.CURRENT.toString(), version);
    assertTrue(version.matches("\\d+\\.\\d+\\.\\d+"));
  }
}
