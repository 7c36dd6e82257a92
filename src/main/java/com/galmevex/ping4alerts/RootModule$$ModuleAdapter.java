/*
 * Describes RootModule to Dagger's runtime: it lists no injectable entry points and no static
 * injections, pulls in AndroidModule and BootstrapModule, and builds the module through newModule.
 */
package com.galmevex.ping4alerts;

import dagger.internal.ModuleAdapter;

public final class RootModule$$ModuleAdapter extends ModuleAdapter<RootModule> {
  private static final String[] INJECTS = new String[] {
  };

  private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] {
  };

  private static final Class<?>[] INCLUDES = new Class<?>[] {
    AndroidModule.class,
    BootstrapModule.class,
  };

  public RootModule$$ModuleAdapter() {
    super(RootModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public RootModule newModule() {
    return new RootModule();
  }
}
