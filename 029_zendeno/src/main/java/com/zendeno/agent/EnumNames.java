package com.zendeno.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Display names of the probe enums. The agent has no texts of its own: the frontend registers a label
 * provider for each enum it shows (see com.zendeno.frontend.EnumLabels); an enum without one is shown
 * by its constant name.
 */
public class EnumNames {

    private static final Map<Class<?>, Function<Enum<?>, String>> providers = new ConcurrentHashMap<>();

    private EnumNames() {
    }

    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>> void register(Class<E> enumClass, Function<E, String> provider) {
        providers.put(enumClass, (Function<Enum<?>, String>)(Function<?, String>)provider);
    }

    public static String getDisplayName(Enum<?> value) {
        Function<Enum<?>, String> provider = providers.get(value.getDeclaringClass());
        return provider != null ? provider.apply(value) : value.name();
    }
}
