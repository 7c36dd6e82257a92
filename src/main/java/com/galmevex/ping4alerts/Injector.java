/*
 * Keeps one shared Dagger ObjectGraph: the first init creates it from a module, later calls extend
 * it with plus, and each init injects statics. inject and resolve need init to have run first.
 */
package com.galmevex.ping4alerts;

import dagger.ObjectGraph;

public final class Injector {

    private static ObjectGraph objectGraph;

    public static void init(Object module) {
        if (objectGraph == null) {
            objectGraph = ObjectGraph.create(module);
        } else {
            objectGraph = objectGraph.plus(module);
        }
        objectGraph.injectStatics();
    }

    public static void inject(Object o) {
        objectGraph.inject(o);
    }

    public static void init(Object module, Object context) {
        init(module);
        inject(context);
    }

    public static <T> T resolve(Class<T> type) {
        return objectGraph.get(type);
    }
}
