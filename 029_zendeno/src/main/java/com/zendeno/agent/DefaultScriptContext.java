/*
 * A process-wide key-value store that SplitDispatcher hands to every split script as its context;
 * one shared instance serves all callers, and the ConcurrentHashMap lets threads read and write it
 * at the same time. The long helpers wrap the object accessors and return 0 when the stored value
 * is absent or is not a Long.
 */
package com.zendeno.agent;

import com.zendeno.api.agent.ScriptContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultScriptContext implements ScriptContext {

    public static final String CONTEXT_KEY = "scriptContext";

    private static final DefaultScriptContext instance = new DefaultScriptContext();

    /**
     * ConcurrentHashMap rejects null keys and values, so a null key in getObject or putObject, or
     * a null value in putObject, throws NullPointerException.
     */
    private Map<Object, Object> objects = new ConcurrentHashMap<Object, Object>();

    public static DefaultScriptContext getInstance() {
        return instance;
    }

    public Object getObject(Object key) {
        return objects.get(key);
    }

    public Object putObject(Object key, Object value) {
        return objects.put(key, value);
    }

    public long getLong(Object key) {
        Object object = getObject(key);
        if (object instanceof Long ) {
            return (Long)object;
        }
        return 0;
    }

    /**
     * Returns the previous value only if it was a Long; for example, putLong("k", 5) over a stored
     * String returns 0, and the String is still replaced by 5.
     */
    public long putLong(Object key, long value) {
        Object object = putObject(key, value);
        if (object instanceof Long) {
            return (Long)object;
        }
        return 0;
    }

}
