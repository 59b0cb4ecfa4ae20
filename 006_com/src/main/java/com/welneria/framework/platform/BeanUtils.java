/*
 * Copies bean properties by name from one object to another through JavaBeans introspection, and
 * reads typed attribute values from feature descriptors. The copy pairs each writable property of
 * the target with the readable property of the same name on the source, then passes the source
 * getter's result to the target setter. The attribute readers return the caller's default when the
 * descriptor is null, the attribute is absent, or its value has another type.
 */
package com.welneria.framework.platform;

import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public class BeanUtils {

    public static void copyProperties(Object source, Object target) {
        copyProperties(source, target, Collections.emptyList());
    }

    /**
     * Names in excludedNames are matched against target property names. If a getter's value does
     * not fit the setter's parameter type, Method.invoke throws IllegalArgumentException, which is
     * not caught here.
     */
    public static void copyProperties(Object source, Object target, List excludedNames) {

        PropertyDescriptor[] sourceDescriptors;
        PropertyDescriptor[] targetDescriptors;
        try {
            // Introspection includes inherited properties such as "class" from Object. That
            // property has a getter but no setter, so the write-method check below skips it.
            sourceDescriptors = Introspector.getBeanInfo(source.getClass()).getPropertyDescriptors();
            targetDescriptors = Introspector.getBeanInfo(target.getClass()).getPropertyDescriptors();
        }
        catch (IntrospectionException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }

        for (int i = 0; i < targetDescriptors.length; i++) {
            PropertyDescriptor targetDescriptor = targetDescriptors[i];
            if (excludedNames.contains(targetDescriptor.getName())) {
                continue;
            }

            System.err.println(targetDescriptor.getName());
            Method targetWriteMethod = targetDescriptor.getWriteMethod();
            if (targetWriteMethod != null) {
                // The method found is the source's getter for the same property name. It is null
                // when the source has no such property or the property is write-only, and the
                // property is then left unchanged.
                Method targetReadMethod = findReadMethod(targetDescriptor.getName(), sourceDescriptors);
                if (targetReadMethod != null) {
                    try {
                        Object value;
                        // Reflection failures are wrapped in RuntimeException. For
                        // InvocationTargetException, the exception thrown inside the getter or
                        // setter becomes the cause.
                        value = targetReadMethod.invoke(source);
                        targetWriteMethod.invoke(target, value);
                    }
                    catch (IllegalAccessException ex) {
                        throw new RuntimeException(ex);
                    }
                    catch (InvocationTargetException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
    }

    /**
     * Searches linearly and returns the read method of the first descriptor whose name matches
     * exactly. The result can be null even when a descriptor matches.
     */
    private static Method findReadMethod(String name, PropertyDescriptor[] propertyDescriptors) {
        for (int i = 0; i < propertyDescriptors.length; i++) {
            PropertyDescriptor descriptor = propertyDescriptors[i];
            if (descriptor.getName().equals(name)) {
                return descriptor.getReadMethod();
            }
        }
        return null;
    }

    public static Object getAttribute(
            FeatureDescriptor d, String attribute, Object defaultValue, Class type) {
        if (d == null)
            return defaultValue;
        Object v = d.getValue(attribute);
        // A value of the wrong type is treated as absent: an Integer stored under an attribute
        // requested as String.class yields defaultValue.
        if (v != null && type.isAssignableFrom(v.getClass()))
            return type.cast(v);
        return defaultValue;
    }

    public static String getStringAttribute(
            FeatureDescriptor descriptor, String attribute, String
            defaultValue) {
        // Passing null as the inner default lets this method tell "absent" apart from "present"
        // before it substitutes the caller's default.
        String v = (String)getAttribute(descriptor, attribute, null, String.class);
        return (v != null) ? v : defaultValue;
    }

    public static boolean getBooleanAttribute(
            FeatureDescriptor descriptor, String attribute, boolean defaultValue) {
        Boolean v = (Boolean)getAttribute(descriptor, attribute, null, Boolean.class);
        // Unboxing happens only after the null check, so a missing or non-Boolean attribute cannot
        // cause a NullPointerException.
        return (v != null) ? v : defaultValue;
    }

    /**
     * The match is case-sensitive and the first hit wins. Returns null when no property has that
     * name.
     */
    public static PropertyDescriptor findPropertyDescriptor(String name, BeanInfo beanInfo) {
        for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
            if (propertyDescriptor.getName().equals(name)) {
                return propertyDescriptor;
            }
        }

        return null;
    }
}
