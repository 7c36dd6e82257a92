/*
 * Dagger binding that builds WatchLocationFragment and fills its injected Bus and
 * WatchLocationService fields. attach resolves those two bindings and the Fragment members binding
 * through the Linker. getDependencies then reports them to the graph. get and injectMembers read
 * them, so attach must run before either.
 */
package com.galmevex.ping4alerts;

import androidx.fragment.app.Fragment;

import com.galmevex.ping4alerts.service.WatchLocationService;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * <p>Binding class</p>
 */
public final class WatchLocationFragment$$InjectAdapter extends Binding<WatchLocationFragment> {
    private Binding<Bus> mBus;
    private Binding<WatchLocationService> watchLocationService;
    private Binding<Fragment> supertype;

    public WatchLocationFragment$$InjectAdapter() {
        // The false flag marks this binding as not a singleton, so each get() call builds a new
        // fragment.
        super("com.galmevex.ping4alerts.WatchLocationFragment", "members/com.galmevex.ping4alerts.WatchLocationFragment", false, WatchLocationFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", WatchLocationFragment.class, getClass().getClassLoader());
        watchLocationService = (Binding<WatchLocationService>) linker.requestBinding("com.galmevex.ping4alerts.service.WatchLocationService", WatchLocationFragment.class, getClass().getClassLoader());
        // The "members/" key asks only for field injection on Fragment, and false lets Fragment
        // have no injected members.
        supertype = (Binding<Fragment>) linker.requestBinding("members/androidx.fragment.app.Fragment", WatchLocationFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // None go into getBindings because construction uses the no-argument constructor.
        injectMembersBindings.add(mBus);
        injectMembersBindings.add(watchLocationService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public WatchLocationFragment get() {
        WatchLocationFragment result = new WatchLocationFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(WatchLocationFragment object) {
        object.mBus = mBus.get();
        object.watchLocationService = watchLocationService.get();
        // This class's own fields are set first, then any members declared on Fragment.
        supertype.injectMembers(object);
    }
}
