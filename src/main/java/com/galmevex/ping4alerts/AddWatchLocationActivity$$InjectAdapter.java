/*
 * A Dagger binding that builds AddWatchLocationActivity and fills its injected fields. attach
 * looks up bindings for WatchLocationService, the Otto Bus and the AppCompatActivity members
 * binding, and getDependencies reports all three for member injection. injectMembers copies the
 * two values into the activity's fields and then runs the supertype's injection. get does the same
 * for a new instance, so attach must run before either, or the fields stay null.
 */
package com.galmevex.ping4alerts;

import androidx.appcompat.app.AppCompatActivity;

import com.galmevex.ping4alerts.service.WatchLocationService;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link Binding} for {@link AddWatchLocationActivity} its direct injections.
 *
 * @see com.galmevex.ping4alerts.AddWatchLocationActivity
 */
public final class AddWatchLocationActivity$$InjectAdapter extends Binding<AddWatchLocationActivity>
{
	private Binding<WatchLocationService> watchLocationService;
	private Binding<Bus> mBus;
	private Binding<AppCompatActivity> supertype;

	public AddWatchLocationActivity$$InjectAdapter()
	{
		// The first key serves get, the "members/" key serves injectMembers, and false means the
		// binding is not a singleton, so each get builds a new activity.
		super("com.galmevex.ping4alerts.AddWatchLocationActivity", "members/com.galmevex.ping4alerts.AddWatchLocationActivity", false, AddWatchLocationActivity.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker)
	{
		watchLocationService = (Binding<WatchLocationService>) linker.requestBinding("com.galmevex.ping4alerts.service.WatchLocationService", AddWatchLocationActivity.class, getClass().getClassLoader());
		mBus =				   (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus",AddWatchLocationActivity.class, getClass().getClassLoader());

		// The "members/" key asks only for the superclass's field injection, not for a provider
		// that constructs an AppCompatActivity.
		supertype = (Binding<AppCompatActivity>) linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", AddWatchLocationActivity.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(watchLocationService);
		injectMembersBindings.add(mBus);
		injectMembersBindings.add(supertype);
	}

	@Override
	public AddWatchLocationActivity get()
	{
		AddWatchLocationActivity result = new AddWatchLocationActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(AddWatchLocationActivity object)
	{
		object.watchLocationService = watchLocationService.get();
		object.mBus = mBus.get();
		// The superclass fields are injected after the activity's own two fields.
		supertype.injectMembers(object);
	}
}
