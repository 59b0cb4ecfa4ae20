// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * A named IDE-wide setting in a category, held as text.
 */
public class GlobalProperty {
    private static final Map<String, String> VALUES = new HashMap<>();

    private final String category;
    private final String name;
    private final String defaultValue;

    public GlobalProperty(String category, String name, String defaultValue) {
        this.category = category;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public GlobalProperty(String category, String name) {
        this(category, name, null);
    }

    protected String key() {
        return category + "." + name;
    }

    public String getValue() {
        synchronized (VALUES) {
            String value = VALUES.get(key());
            return value != null ? value : defaultValue;
        }
    }

    public void setValue(String value) {
        synchronized (VALUES) {
            VALUES.put(key(), value);
        }
    }
}
