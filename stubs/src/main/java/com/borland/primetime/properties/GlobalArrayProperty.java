// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * An IDE-wide setting that holds a list of strings.
 */
public class GlobalArrayProperty extends GlobalProperty {
    private static final Map<String, String[]> ARRAYS = new HashMap<>();

    public GlobalArrayProperty(String category, String name) {
        super(category, name);
    }

    public String[] getValues() {
        synchronized (ARRAYS) {
            String[] values = ARRAYS.get(key());
            return values != null ? values.clone() : null;
        }
    }

    public void setValues(String[] values) {
        synchronized (ARRAYS) {
            ARRAYS.put(key(), values != null ? values.clone() : null);
        }
    }
}
