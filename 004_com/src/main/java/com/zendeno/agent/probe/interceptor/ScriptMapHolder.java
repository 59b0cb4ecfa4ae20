package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.scripts.ProbeScript;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An interface that allows passing a probe script map to the interceptors.
 */
public interface ScriptMapHolder {
    /**
     * Returns a map with available probe scripts.
     *
     * @return map of available probe scripts
     */
    ConcurrentHashMap<Object, ProbeScript> getProbeScriptMap();
}
