/*
 * Injects ToggleQuietTimePreference's Context and SharedPreferences fields through Dagger's
 * binding API. attach must run first; it resolves the two bindings by type key and the Preference
 * members binding. getDependencies reports all three as members-injection dependencies.
 * injectMembers copies the bound values into the fields, then runs injection for Preference
 * members.
 */
package com.galmevex.ping4alerts.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ToggleQuietTimePreference$$InjectAdapter extends Binding<ToggleQuietTimePreference> {
  private Binding<Context> mContext;
  private Binding<SharedPreferences> mSharedPreferences;
  private Binding<Preference> supertype;

  public ToggleQuietTimePreference$$InjectAdapter() {
    super(null, "members/com.galmevex.ping4alerts.preferences.ToggleQuietTimePreference", false, ToggleQuietTimePreference.class);
  }

  @Override
  public void attach(Linker linker) {
    mContext = (Binding<Context>) linker.requestBinding("android.content.Context", ToggleQuietTimePreference.class, ToggleQuietTimePreference$$InjectAdapter.class.getClassLoader());
    mSharedPreferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", ToggleQuietTimePreference.class, ToggleQuietTimePreference$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<Preference>) linker.requestBinding("members/androidx.preference.Preference", ToggleQuietTimePreference.class, ToggleQuietTimePreference$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mContext);
    injectMembersBindings.add(mSharedPreferences);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ToggleQuietTimePreference object) {
    // The direct assignments need the target's @Inject fields to be non-private, which is why they
    // are declared package-private there.
    object.mContext = mContext.get();
    object.mSharedPreferences = mSharedPreferences.get();
    supertype.injectMembers(object);
  }
}
