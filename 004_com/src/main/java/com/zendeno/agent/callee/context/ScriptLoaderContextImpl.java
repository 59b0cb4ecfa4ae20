/*
 * Holds one concurrent map from token objects to ProbeScript instances. getProbeScriptMap returns
 * the live map itself, so callers' puts and removes change the state seen through INSTANCE.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.interceptor.ScriptMapHolder;
import com.zendeno.agent.scripts.ProbeScript;

import java.util.concurrent.ConcurrentHashMap;

public class ScriptLoaderContextImpl implements ScriptMapHolder {
    
    public static final ScriptLoaderContextImpl INSTANCE = new ScriptLoaderContextImpl();
    
    private final ConcurrentHashMap<Object, ProbeScript> tokenToScript = new ConcurrentHashMap<Object, ProbeScript>();

    public ConcurrentHashMap<Object, ProbeScript> getProbeScriptMap() {
        return tokenToScript;
    }
}
