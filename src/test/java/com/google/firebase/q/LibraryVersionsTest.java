package com.google.firebase.q;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
    e_2.a().b().clear();
  }

  @Test
  public void userAgentListsTheRegisteredVersions() {
    ComponentRuntime runtime = new ComponentRuntime(context,
        h_2.a("fire-core", "20.1.0"), h_2.a("kotlin", "2.1.0"), d_2.b());
    assertEquals("fire-core/20.1.0 kotlin/2.1.0", runtime.get(i_2.class).a());
  }

  @Test
  public void emptyVersionSetGivesEmptyUserAgent() {
    assertEquals("", new ComponentRuntime(context, d_2.b()).get(i_2.class).a());
  }

  @Test
  public void registrarVersionsFollowTheComponentVersions() {
    i_2 userAgent = new ComponentRuntime(context, h_2.a("fire-core", "20.1.0"), d_2.b())
        .get(i_2.class);
    e_2.a().b().add(g_2.a("fire-unity", "9.0"));
    assertEquals("fire-core/20.1.0 fire-unity/9.0", userAgent.a());
  }

  @Test
  public void componentsForAFixedVersionAndOneReadFromTheContext() {
    ComponentRuntime runtime = new ComponentRuntime(context,
        h_2.a("fire-core", "20.1.0"), h_2.b("fire-app", Context::getPackageName));
    List<String> versions = new ArrayList<>();
    for (g_2 version : runtime.c(g_2.class)) {
      versions.add(version.b() + "/" + version.c());
    }
    assertEquals(List.of("fire-core/20.1.0", "fire-app/" + context.getPackageName()), versions);
  }

  @Test
  public void kotlinVersionIsTheRuntimeVersion() {
    String version = f_2.a();
    assertEquals(KotlinVersion.CURRENT.toString(), version);
    assertTrue(version.matches("\\d+\\.\\d+\\.\\d+"));
  }
}
