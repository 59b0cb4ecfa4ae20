/*
 * Holds one process-wide ConcurrentHashMap from token objects to ProbeScript instances and returns
 * the live map itself, so callers read and write it directly without external locking; the map
 * rejects null keys and values.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.script.ScriptLoaderContext;
import com.zendeno.agent.scripts.ProbeScript;

import java.util.concurrent.ConcurrentHashMap;

public class ScriptLoaderContextImpl implements ScriptLoaderContext {

    public static final ScriptLoaderContextImpl INSTANCE = new ScriptLoaderContextImpl();

    private final ConcurrentHashMap<Object, ProbeScript> tokenToScript = new ConcurrentHashMap<Object, ProbeScript>();

    public ConcurrentHashMap<Object, ProbeScript> getProbeScriptMap() {
        return tokenToScript;
    }

}
