/*
 * Registers AndroidModule's three provider methods with Dagger 1's object graph. getBindings gives
 * the graph one ProvidesBinding per provided type, keyed by that type's fully qualified name. Each
 * binding's get calls back into the same module instance. Only the Context binding is marked
 * singleton, matching @Singleton on provideAppContext, so preferences and the watch-location
 * service are fetched again on each injection.
 */
package com.galmevex.ping4alerts;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmevex.ping4alerts.service.WatchLocationService;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

/**
 * A manager of modules and plugger of {@link dagger.internal.Binding}s.
 */
public final class AndroidModule$$ModuleAdapter extends ModuleAdapter<AndroidModule> {
  /**
   * No types are listed for injection, and there are no static injections or included modules; the
   * adapter only contributes provider bindings.
   */
  private static final String[] INJECTS = new String[] {
  };

  private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] {
  };

  private static final Class<?>[] INCLUDES = new Class<?>[] {
  };

  public AndroidModule$$ModuleAdapter() {
    // In Dagger 1's ModuleAdapter the flags are, in order: overrides false, complete false and
    // library true.
    super(AndroidModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  /**
   * Dagger calls this when no module instance was passed in. It works because AndroidModule has a
   * no-argument constructor.
   */
  @Override public AndroidModule newModule() {
    return new AndroidModule();
  }

  @Override public void getBindings(BindingsGroup bindings, AndroidModule module) {
    // The graph looks bindings up by these strings, so each key must match the injected type's
    // fully qualified name exactly.
    bindings.contributeProvidesBinding("android.content.Context", new ProvideAppContextProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.SharedPreferences", new ProvideDefaultSharedPreferencesProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.galmevex.ping4alerts.service.WatchLocationService", new ProvideWatchLocationServiceProvidesAdapter(module));
  }

  public static final class ProvideAppContextProvidesAdapter extends ProvidesBinding<Context> {
    private final AndroidModule module;

    public ProvideAppContextProvidesAdapter(AndroidModule module) {
      // The arguments are the binding key, singleton true, then the module class and method name,
      // which describe where the binding comes from.
      super("android.content.Context", true, "com.galmevex.ping4alerts.AndroidModule", "provideAppContext");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      return module.provideAppContext();
    }
  }

  public static final class ProvideDefaultSharedPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences> {
    private final AndroidModule module;

    public ProvideDefaultSharedPreferencesProvidesAdapter(AndroidModule module) {
      super("android.content.SharedPreferences", false, "com.galmevex.ping4alerts.AndroidModule", "provideDefaultSharedPreferences");
      this.module = module;
      setLibrary(true);
    }

    /**
     * The binding is not a singleton, so every injection calls provideDefaultSharedPreferences
     * again.
     */
    @Override public SharedPreferences get() {
      return module.provideDefaultSharedPreferences();
    }
  }

  public static final class ProvideWatchLocationServiceProvidesAdapter extends ProvidesBinding<WatchLocationService> {
    private final AndroidModule module;

    public ProvideWatchLocationServiceProvidesAdapter(AndroidModule module) {
      super("com.galmevex.ping4alerts.service.WatchLocationService", false, "com.galmevex.ping4alerts.AndroidModule", "provideWatchLocationService");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Every injection builds a new WatchLocationService, each with its own RestAdapter.
     */
    @Override public WatchLocationService get() {
      return module.provideWatchLocationService();
    }
  }
}
