/*
 * Dagger binding that fills WatchListCursorAdapter's injected members. attach asks the linker for
 * the Bus binding and for CursorAdapter's members binding. getDependencies reports both as
 * member-injection dependencies. injectMembers sets mBus and then runs the supertype's member
 * injection. attach must run before injectMembers, because both binding fields are null until
 * then.
 */
package com.galmevex.ping4alerts.adapters;

import androidx.cursoradapter.widget.CursorAdapter;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class WatchListCursorAdapter$$InjectAdapter extends Binding<WatchListCursorAdapter> {
    private Binding<Bus> mBus;
    private Binding<CursorAdapter> supertype;

    public WatchListCursorAdapter$$InjectAdapter() {
        // A null provide key means this binding only injects members into existing instances and
        // never constructs one; false marks it as not a singleton.
        super(null, "members/com.galmevex.ping4alerts.adapters.WatchListCursorAdapter", false, WatchListCursorAdapter.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", WatchListCursorAdapter.class, getClass().getClassLoader());
        // The flags mean CursorAdapter need not declare any injected members and is treated as
        // library code.
        supertype =
                (Binding<CursorAdapter>) linker.requestBinding("members/androidx.cursoradapter.widget.CursorAdapter", WatchListCursorAdapter.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mBus);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(WatchListCursorAdapter object) {
        // Assigns the package-private field directly, which is why the field is not private.
        object.mBus = mBus.get();
        supertype.injectMembers(object);
    }
}
