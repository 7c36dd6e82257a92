/*
 * A Dagger module with no bindings of its own that combines AndroidModule and BootstrapModule.
 */
package com.galmevex.ping4alerts;

import dagger.Module;

@Module(
		includes = {
				AndroidModule.class,
				BootstrapModule.class
		}
)
public class RootModule { }
