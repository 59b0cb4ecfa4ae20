/*
 * Loads ProbeScript instances by name through ScriptLoader and caches them in a static array
 * indexed by the caller's index. A call that repeats a cached name and index returns the stored
 * script without loading it again.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.script.ProbeScriptProvider;
import com.zendeno.agent.probe.script.ScriptLoader;
import com.zendeno.agent.probe.loader.ProbeClassLoaders;
import com.zendeno.agent.scripts.ProbeScript;
import com.zendeno.agent.util.AgentUtils;

public class ScriptLoaderContextImpl implements ProbeScriptProvider {

    public static final ScriptLoaderContextImpl INSTANCE = new ScriptLoaderContextImpl();
    private static Entry[] entries = new Entry[20];

    public static class Entry {
        public final String name;
        public final ProbeScript script;

        public Entry(String name, ProbeScript script) {
            this.name = name;
            this.script = script;
        }
    }

    @Override
    public ProbeScript load(String scriptName, int index) {
        Entry[] entries = ScriptLoaderContextImpl.entries;
        // When the index does not fit, the cache is replaced by an empty array of index + 10 slots
        // and every earlier entry is lost. For example, index 20 on the initial 20 slots gives 30
        // empty slots.
        if (entries == null || entries.length <= index) {
            entries = new Entry[index + 10];
            ScriptLoaderContextImpl.entries = entries;
        }
        Entry entry = entries[index];
        // The name check uses reference identity, so an equal but distinct String causes a reload.
        if (entry == null || entry.name != scriptName) {
            ClassLoader cl = ScriptLoaderContextImpl.class.getClassLoader();
            // The system loader is used when this class has no loader, or in agent-loader mode
            // when this class was loaded by the agent loader.
            if (cl == null || AgentUtils.isAgentLoader() && cl == ProbeClassLoaders.agentLoader()) {
                cl = ClassLoader.getSystemClassLoader();
            }
            ProbeScript script = (ProbeScript) ScriptLoader.load(scriptName, cl);
            entry = new Entry(scriptName, script);
            entries[index] = entry;
        }
        return entry.script;
    }
}
