/*
 * Dagger binding that builds and fills WatchLocationService objects. attach asks the linker for
 * the Bus and Context bindings, and getDependencies reports both as member-injection dependencies.
 * get creates a service with the no-argument constructor and then calls injectMembers, which
 * copies the resolved values into the service's mBus and mContext fields. attach must run before
 * get or injectMembers, since until then both binding fields are null.
 */
package com.galmevex.ping4alerts.service;

import android.content.Context;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class WatchLocationService$$InjectAdapter extends Binding<WatchLocationService> {
  private Binding<Bus> mBus;
  private Binding<Context> mContext;

  public WatchLocationService$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get builds a new service.
    super("com.galmevex.ping4alerts.service.WatchLocationService", "members/com.galmevex.ping4alerts.service.WatchLocationService", false, WatchLocationService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", WatchLocationService.class, WatchLocationService$$InjectAdapter.class.getClassLoader());
    mContext = (Binding<Context>) linker.requestBinding("android.content.Context", WatchLocationService.class, WatchLocationService$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mBus);
    injectMembersBindings.add(mContext);
  }

  @Override
  public WatchLocationService get() {
    WatchLocationService result = new WatchLocationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(WatchLocationService object) {
    object.mBus = mBus.get();
    object.mContext = mContext.get();
  }

}
