package com.zendeno.api.agent;

/**
 * Storage that the probe scripts share: objects and longs put under a key stay available to later
 * script calls.
 */
public interface ScriptContext {

    Object getObject(Object key);

    Object putObject(Object key, Object value);

    long getLong(Object key);

    long putLong(Object key, long value);
}
