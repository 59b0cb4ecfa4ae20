package com.zendeno.core.util.collections;

/**
 * Allows access to Java System Properties specific to ZendeNo, with some convenience conversion features.
 */
public class SystemProperties {

    /**
     * Retrieves a property's value from the system properties. The given key will get the prefix "zendeno." prepended.
     * returns the string value of the system property, or the default value if there is no property with that key.
     */
    public static String getString(String key, String def) {
        return System.getProperty(prefixKey(key), def);
    }

    /**
     * A missing key gives the default; any present value other than "true", ignoring case, gives
     * false.
     */
    public static boolean getBoolean(String key, boolean def) {
        String value = getString(key, null);
        if (value != null) {
            return Boolean.parseBoolean(value);
        }
        return def;
    }

    /**
     * A value that is not a valid int is ignored and the default is returned.
     */
    public static int getInt(String key, int def) {
        String value = getString(key, null);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }
        return def;
    }

    private static String prefixKey(String key) {
        return "zendeno." + key;
    }
}
