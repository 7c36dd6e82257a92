package stubs.shadows;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import org.robolectric.RuntimeEnvironment;

/**
 * Holds the stand-ins' recorded state for one test. Robolectric does not run resetters of custom
 * shadows, but it makes a new Application for every test, so state made under an earlier
 * Application is dropped the first time it is asked for under a new one.
 */
final class PerTest {
    private static Object application;
    private static final Map<Class<?>, Object> states = new HashMap<>();

    private PerTest() {}

    @SuppressWarnings("unchecked")
    static synchronized <T> T get(Class<T> key, Supplier<T> fresh) {
        Object current = RuntimeEnvironment.getApplication();
        if (current != application) {
            application = current;
            states.clear();
        }
        return (T) states.computeIfAbsent(key, k -> fresh.get());
    }
}
