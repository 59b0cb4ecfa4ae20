/*
 * Process-wide singleton key-value store shared by scripts, backed by a ConcurrentHashMap so
 * threads read and write it without external locking. The long accessors box through the same
 * object map and report 0 when nothing usable is stored.
 */
package com.zendeno.agent;

import com.zendeno.api.agent.ScriptContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalScriptContext implements ScriptContext {
    public static final String SCRIPT_CONTEXT_KEY = "scriptContext";

    private static final GlobalScriptContext INSTANCE = new GlobalScriptContext();

    /**
     * ConcurrentHashMap rejects null keys and values, so putObject with either throws
     * NullPointerException.
     */
    private Map<Object, Object> objects = new ConcurrentHashMap();

    public static GlobalScriptContext getInstance() {
        return INSTANCE;
    }

    public Object getObject(Object key) {
        return objects.get(key);
    }

    public Object putObject(Object key, Object value) {
        return objects.put(key, value);
    }

    public long getLong(Object key) {
        Object object = getObject(key);
        // A missing key and a non-Long value such as Integer 5 both yield 0, so 0 cannot tell a
        // stored zero from an absent entry.
        return object instanceof Long ? (Long) object : 0;
    }

    public long putLong(Object key, long value) {
        // The long is autoboxed to Long, which is what lets getLong read it back.
        Object oldValue = putObject(key, value);
        return oldValue instanceof Long ? (Long) oldValue : 0;
    }
}
