package com.zendeno.core.util.config;

/**
 * Tuning values of the heap analysis, read from system properties named "zendeno." plus the key
 * (for example -Dzendeno.biggestObjects.minSizeDivider=100); the default applies when the
 * property is not set or not a number.
 */
public final class Settings {

    private static final String PREFIX = "zendeno.";

    private Settings() {
    }

    public static int getInt(String key, int defaultValue) {
        return Integer.getInteger(PREFIX + key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(PREFIX + key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
