package sdk.framework.common.service.loader;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the implementation of a service interface: one registered at run time, else the first one declared in
 * {@code META-INF/services} ({@link ServiceLoader}).
 */
public final class ServiceProvider {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceProvider() {
    }

    public static <T> void registerService(Class<T> serviceClass, T service) {
        SERVICES.put(serviceClass, service);
    }

    public static <T> T getService(Class<T> serviceClass) {
        Object service = SERVICES.get(serviceClass);
        if (service == null) {
            Iterator<T> iterator = ServiceLoader.load(serviceClass, serviceClass.getClassLoader()).iterator();
            if (iterator.hasNext()) {
                service = iterator.next();
                SERVICES.put(serviceClass, service);
            }
        }
        return serviceClass.cast(service);
    }
}
