// Stand-in for Firebase's ComponentRuntime: holds an app's components, makes each value once on
// first request, and hands each factory only the dependencies its component declares.
package com.google.firebase.components;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ComponentRuntime implements ComponentContainer {
  private final List<n<?>> components = new ArrayList<>();
  private final Map<n<?>, Object> values = new HashMap<>();

  /** The app's Context is a component of its own, as in Firebase. */
  public ComponentRuntime(Context context, n<?>... components) {
    this.components.add(n.a(Context.class).f(container -> context).d());
    this.components.addAll(Arrays.asList(components));
    for (n<?> component : this.components) {
      for (v dependency : component.dependencies) {
        if (!dependency.set && find(dependency.type) == null) {
          throw new IllegalArgumentException(
              component.type.getName() + " needs a missing " + dependency.type.getName());
        }
      }
    }
  }

  @Override
  public <T> T get(Class<T> type) {
    n<?> component = find(type);
    if (component == null) {
      throw new IllegalArgumentException("No component provides " + type.getName());
    }
    return type.cast(value(component));
  }

  @Override
  public <T> Set<T> c(Class<T> type) {
    Set<T> set = new LinkedHashSet<>();
    for (n<?> component : components) {
      if (component.intoSet && component.type == type) {
        set.add(type.cast(value(component)));
      }
    }
    return set;
  }

  private n<?> find(Class<?> type) {
    for (n<?> component : components) {
      if (!component.intoSet && component.type == type) {
        return component;
      }
    }
    return null;
  }

  private synchronized Object value(n<?> component) {
    if (!values.containsKey(component)) {
      values.put(component, component.factory.create(new Restricted(component)));
    }
    return values.get(component);
  }

  /** The container one factory sees: only the dependencies its component declared. */
  private final class Restricted implements ComponentContainer {
    private final n<?> component;

    Restricted(n<?> component) {
      this.component = component;
    }

    @Override
    public <T> T get(Class<T> type) {
      check(type, false);
      return ComponentRuntime.this.get(type);
    }

    @Override
    public <T> Set<T> c(Class<T> type) {
      check(type, true);
      return ComponentRuntime.this.c(type);
    }

    private void check(Class<?> type, boolean set) {
      for (v dependency : component.dependencies) {
        if (dependency.type == type && dependency.set == set) {
          return;
        }
      }
      throw new IllegalArgumentException(
          component.type.getName() + " did not declare " + type.getName());
    }
  }
}
