package com.galmevex.ping4alerts;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Supplies the Bus to MainActivity and then hands off to AppCompatActivity for its own members.
 */
public final class MainActivity$$InjectAdapter extends Binding<MainActivity> {
  private Binding<Bus> eventBus;
  private Binding<AppCompatActivity> supertype;

  public MainActivity$$InjectAdapter() {
    // Keys MainActivity by class name and by the "members/" key used for field injection; false
    // marks it as not a singleton.
    super("com.galmevex.ping4alerts.MainActivity", "members/com.galmevex.ping4alerts.MainActivity", false, MainActivity.class);
  }

  /**
   * This method is invoked lazily after the owner's constructor is invoked. This allows circular
   * dependencies between objects,
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    eventBus = (Binding<Bus>)linker.requestBinding("com.squareup.otto.Bus", MainActivity.class, MainActivity$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<AppCompatActivity>)linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", MainActivity.class, MainActivity$$InjectAdapter.class.getClassLoader(), false, true);
  }

  /**
   * This method stores this binding's dependencies in the the supplied {@code Set}. A
   * linker populates that by copying from the {@code Set}s of each binding in the full
   * dependency graph. A full copy of the dependency graph is necessary for scoping and
   * reachability: if A injects B injects C then A should inject a C restricted to A's graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectBindings, Set<Binding<?>> dependencyBindings) {
    dependencyBindings.add(eventBus);
    dependencyBindings.add(supertype);
  }

  /**
   * Returns an instance of this binding's type, with all of its dependencies injected.
   */
  @Override
  public MainActivity get() {
    // Builds through the no-arg constructor and injects fields before returning.
    MainActivity result = new MainActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code result}.
   */
  @Override
  public void injectMembers(MainActivity object) {
    // Sets this class's field first, then lets the supertype binding fill inherited members.
    object.eventBus = eventBus.get();
    supertype.injectMembers(object);
  }

}
