// Stand-in for the IDE's service registry, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.components;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager {
    private static final Map<Object, Map<Class<?>, Object>> SERVICES = new ConcurrentHashMap<>();
    private static final Object APPLICATION = new Object();

    public static <T> T getService(Class<T> serviceClass) {
        return lookup(APPLICATION, serviceClass);
    }

    public static <T> T getService(Project project, Class<T> serviceClass) {
        return lookup(project, serviceClass);
    }

    private static <T> T lookup(Object owner, Class<T> serviceClass) {
        Map<Class<?>, Object> services = SERVICES.computeIfAbsent(owner, o -> new ConcurrentHashMap<>());
        return serviceClass.cast(services.computeIfAbsent(serviceClass, c -> create(owner, c)));
    }

    private static Object create(Object owner, Class<?> serviceClass) {
        try {
            if (owner instanceof Project) {
                try {
                    return serviceClass.getDeclaredConstructor(Project.class).newInstance(owner);
                } catch (NoSuchMethodException e) {
                    // services without a project constructor are created plainly
                }
            }
            java.lang.reflect.Constructor<?> constructor = serviceClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
        }
    }
}
