package global.framework.base.engine.bridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry through which the SDK's modules reach each other: a module registers the service it
 * offers under the service's interface, and the callers look it up by that interface.
 */
public final class ProviderLocator {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ProviderLocator() {
    }

    public static <T> void register(Class<T> service, T implementation) {
        SERVICES.put(service, implementation);
    }

    public static void unregister(Class<?> service) {
        SERVICES.remove(service);
    }

    /** The registered service, or null when no module offers it. */
    public static <T> T getService(Class<T> service) {
        return service.cast(SERVICES.get(service));
    }
}
