/*
 * Performs Dagger 1 member injection for QuietTimeDialog. attach asks the Linker for bindings to
 * Context and SharedPreferences, keyed by their fully qualified type names, and keeps them in
 * fields. injectMembers copies each binding's current value into the dialog's package-private
 * fields. getDependencies reports both bindings as member-injection needs so the graph can check
 * them. attach has to run before injectMembers, because both binding fields are null until it
 * does.
 */
package com.galmevex.ping4alerts.dialogs;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} which handles dependency injection for
 * com.galmevex.ping4alerts.dialogs.QuietTimeDialog.
 */
public final class QuietTimeDialog$$InjectAdapter extends Binding<QuietTimeDialog>
{
    private Binding<Context> mContext;
    private Binding<SharedPreferences> mSharedPreferences;

    /**
     * Constructs a new instance of this injector
     */
    public QuietTimeDialog$$InjectAdapter()
    {
        // A null provide key means this binding only fills the fields of a dialog that already
        // exists and never builds one; the "members/" key is the name the Linker uses to find it.
        super(null, "members/com.galmevex.ping4alerts.dialogs.QuietTimeDialog", false,
                QuietTimeDialog.class);
    }

    /**
     * Request the dependencies (store into fields)
     */
    @Override
    public void attach(Linker linker)
    {
        // QuietTimeDialog.class is passed as the class that needs the binding, and this adapter's
        // class loader is used to resolve the type named by the key.
        mContext = (Binding<Context>) linker.requestBinding("android.content.Context",
                QuietTimeDialog.class, getClass().getClassLoader());
        mSharedPreferences = (Binding<SharedPreferences>)
                linker.requestBinding("android.content.SharedPreferences",
                        QuietTimeDialog.class, getClass().getClassLoader());
    }

    /**
     * Inject the dependencies
     */
    @Override
    public void injectMembers(QuietTimeDialog object)
    {
        object.mContext = mContext.get();
        object.mSharedPreferences = mSharedPreferences.get();
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings)
    {
        // Both bindings go into the member-injection set because the dialog receives them through
        // fields, not through its constructor.
        injectMembersBindings.add(mContext);
        injectMembersBindings.add(mSharedPreferences);
    }
}
