/*
 * Copies JavaBean properties by name: both classes are introspected, and for each writable
 * destination property not in the exclusion list, the same-named readable source property is read
 * and its value passed to the destination setter. The remaining static helpers read typed values
 * out of a FeatureDescriptor's named attributes and look up a property descriptor by name.
 */
package com.welneria.framework.listener;

import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Lightweight utility class for copying properties from one bean to another. Allows for optional
 * exclusions
 */
public class BeanCopier
{

    public static void copyProperties(Object source, Object destination) {
        copyPropertiesExcept(source, destination, Collections.emptyList());
    }

    public static void copyPropertiesExcept(Object source, Object destination, List<String> exclusions) {
        PropertyDescriptor[] sourceDefinitions;
        PropertyDescriptor[] destDefinitions;
        try {
            // Any introspection failure stops the whole copy as an unchecked exception, and no
            // property is copied in that case.
            sourceDefinitions = Introspector.getBeanInfo(source.getClass()).getPropertyDescriptors();
            destDefinitions = Introspector.getBeanInfo(destination.getClass()).getPropertyDescriptors();
        } catch (IntrospectionException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        for (PropertyDescriptor descriptor : destDefinitions) {
            if (exclusions.contains(descriptor.getName())) {
                continue;
            }
            Method getter;
            Method setter = descriptor.getWriteMethod();
            if (setter == null) {
                // Properties the destination cannot set are skipped
                continue;
            }

            // Matching is by name only and types are not compared, so a mismatched value makes the
            // setter invoke throw IllegalArgumentException, which is not caught here. The
            // read-only "class" property from getClass() is dropped earlier because it has no
            // setter.
            getter = findReadMethod(descriptor.getName(), sourceDefinitions);
            if (getter == null) {
                continue;
            }

            try {
                Object value = getter.invoke(source);
                setter.invoke(destination, value);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns null both when no source property has that name and when it exists without a getter,
     * so write-only source properties are skipped too.
     */
    private static Method findReadMethod(String name, PropertyDescriptor[] descriptors) {
        for (PropertyDescriptor d : descriptors) {
            if (d.getName().equals(name)) {
                return d.getReadMethod();
            }
        }
        return null;
    }

    public static <T> T getDescriptorValue(FeatureDescriptor d, String key, T def, Class<T> c) {
        if (d == null) {
            return def;
        }
        Object val = d.getValue(key);
        // A value of the wrong type is treated like a missing one, e.g. a stored Integer asked for
        // as String yields def.
        if (val != null && c.isAssignableFrom(val.getClass())) {
            return c.cast(val);
        }
        return def;
    }

    public static String getDescriptorString(FeatureDescriptor descriptor, String key, String def) {
        String s = getDescriptorValue(descriptor, key, null, String.class);
        return (s != null) ? s : def;
    }

    public static boolean getDescriptorBoolean(FeatureDescriptor d, String key, boolean v) {
        return Objects.requireNonNullElse(getDescriptorValue(d, key, null, Boolean.class), v);
    }

    public static PropertyDescriptor findPropertyDescriptor(String id, BeanInfo beanInfo) {
        for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
            if (pd.getName().equals(id)) {
                return pd;
            }
        }
        return null;
    }

}
