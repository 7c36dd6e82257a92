/*
 * Adapts BootstrapModule for Dagger's runtime object graph. The constructor gives the base class
 * the member-injection keys this module serves, and passes no static injections and no included
 * modules. getBindings registers one binding, which answers requests for an Otto Bus by calling
 * the module's provideOttoBus. newModule returns a fresh BootstrapModule on each call.
 */
package com.galmevex.ping4alerts;

import com.squareup.otto.Bus;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

/**
 * A manager of modules and plugger of {@link dagger.internal.Binding}s.
 */
public final class BootstrapModule$$ModuleAdapter extends ModuleAdapter<BootstrapModule> {
  /**
   * Each key is "members/" followed by the fully qualified name of a class this module declares it
   * injects.
   */
  private static final String[] INJECTS = { "members/com.galmevex.ping4alerts.MainActivity",
      "members/com.galmevex.ping4alerts.WatchLocationFragment",
      "members/com.galmevex.ping4alerts.service.WatchLocationService",
      "members/com.galmevex.ping4alerts.AddWatchLocationActivity",
      "members/com.galmevex.ping4alerts.preferences.ToggleQuietTimePreference",
      "members/com.galmevex.ping4alerts.dialogs.QuietTimeDialog",
      "members/com.galmevex.ping4alerts.adapters.WatchListCursorAdapter" };

  private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] {
  };

  private static final Class<?>[] INCLUDES = new Class<?>[] {
  };

  public BootstrapModule$$ModuleAdapter() {
    super(BootstrapModule.class, INJECTS, STATIC_INJECTIONS, 
        /*staticInjectionsLoaded*/ false, INCLUDES, /*overrides*/false,
        /*programmaticContributions*/ false);
  }

  @Override public BootstrapModule newModule() {
    return new BootstrapModule();
  }

  @Override public void getBindings(BindingsGroup bindings, BootstrapModule module) {
    // The key string must match the one the adapter passes to its superclass constructor, or
    // lookups for Bus will not reach this binding.
    bindings.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideOttoBusProvidesAdapter(
        module));
  }

  /**
   * A {@link ProvidesBinding} for {@code com.squareup.otto.Bus}. It delegates to
   * {@link BootstrapModule#provideOttoBus()}.
   */
  public static final class ProvideOttoBusProvidesAdapter extends ProvidesBinding<Bus> {
    private final BootstrapModule module;

    public ProvideOttoBusProvidesAdapter(BootstrapModule module) {
      // The true flag marks the binding as singleton, matching @Singleton on provideOttoBus.
      super("com.squareup.otto.Bus", true, "com.galmevex.ping4alerts.BootstrapModule",
          "provideOttoBus");
      this.module = module;
      setLibrary(false);
    }

    @Override public Bus get() {
      // provideOttoBus builds a new Bus on every call, so reuse of one instance rests on the
      // singleton flag above.
      return module.provideOttoBus();
    }
  }
}
