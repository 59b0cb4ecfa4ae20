package com.welneria.framework.util;

import java.util.function.Predicate;

import org.jdom2.Element;

/**
 * Reads and writes single settings as attributes of an XML element. A value that equals its default
 * is left out when writing, and reading an absent or unreadable attribute keeps the value passed in.
 */
public class XmlSettings {

    private XmlSettings() {
    }

    public static void put(Element parent, String key, boolean value, boolean defaultValue) {
        putString(parent, key, String.valueOf(value), value == defaultValue);
    }

    public static void put(Element parent, String key, int value, int defaultValue) {
        putString(parent, key, String.valueOf(value), value == defaultValue);
    }

    /**
     * @param valid values it rejects are not written
     */
    public static void put(Element parent, String key, String value, String defaultValue, Predicate<String> valid) {
        if (value != null && valid.test(value)) {
            putString(parent, key, value, value.equals(defaultValue));
        } else {
            parent.removeAttribute(key);
        }
    }

    /**
     * Enum constants are stored under their id if they are {@link OptionDescriptor}s, else under
     * their name.
     */
    public static <E extends Enum<E>> void put(Element parent, String key, E value, E defaultValue) {
        putString(parent, key, value == null ? null : enumKey(value), value == defaultValue);
    }

    public static boolean get(Element parent, String key, boolean currentValue) {
        String text = parent.getAttributeValue(key);
        if (text == null) {
            return currentValue;
        }
        return Boolean.parseBoolean(text.trim());
    }

    public static int get(Element parent, String key, int currentValue) {
        String text = parent.getAttributeValue(key);
        if (text == null) {
            return currentValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return currentValue;
        }
    }

    public static String get(Element parent, String key, String currentValue, Predicate<String> valid) {
        String text = parent.getAttributeValue(key);
        return text != null && valid.test(text) ? text : currentValue;
    }

    public static <E extends Enum<E>> E getEnum(Element parent, String key, E currentValue) {
        String text = parent.getAttributeValue(key);
        if (text == null || currentValue == null) {
            return currentValue;
        }
        for (E constant : currentValue.getDeclaringClass().getEnumConstants()) {
            if (enumKey(constant).equals(text)) {
                return constant;
            }
        }
        return currentValue;
    }

    private static String enumKey(Enum<?> value) {
        return value instanceof OptionDescriptor descriptor ? descriptor.getId() : value.name();
    }

    private static void putString(Element parent, String key, String value, boolean isDefault) {
        if (value == null || isDefault) {
            parent.removeAttribute(key);
        } else {
            parent.setAttribute(key, value);
        }
    }
}
