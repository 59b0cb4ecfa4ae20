package b.c;

import app.linked.DataProvider;

import java.util.Map;

/**
 * A data map: values kept for graph elements (or any key objects) in a java.util.Map, readable
 * as a DataProvider, for instance by a layouter that finds it on the graph under its key.
 */
public class d implements DataProvider {
    private final Map values;

    public d(Map values) {
        this.values = values;
    }

    /** Stores the value for the key; null removes the key. */
    public void a(Object key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public Object get(Object key) {
        return values.get(key);
    }

    /** The number value of the key, 0 when there is none. */
    public int getInt(Object key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /** The number value of the key, 0 when there is none. */
    public double getDouble(Object key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }

    /** True only for a Boolean.TRUE value. */
    public boolean getBoolean(Object key) {
        return Boolean.TRUE.equals(values.get(key));
    }
}
