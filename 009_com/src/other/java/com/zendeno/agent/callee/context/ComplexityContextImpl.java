/*
 * Loads ComplexityScript instances by name through ScriptLoader and caches each one in a static
 * array slot chosen by the caller's index. Later calls with the same name and index reuse the
 * loaded script.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.complexity.ComplexityScriptContext;
import com.zendeno.agent.probe.script.ScriptLoader;
import com.zendeno.agent.probe.loader.ProbeClassLoaders;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.agent.util.AgentUtils;

public class ComplexityContextImpl implements ComplexityScriptContext.Provider {

    public static final ComplexityContextImpl INSTANCE = new ComplexityContextImpl();
    private static Entry[] entries = new Entry[20];

    public static class Entry {
        public final String name;
        public final ComplexityScript script;

        public Entry(String name, ComplexityScript script) {
            this.name = name;
            this.script = script;
        }
    }

    @Override
    public ComplexityScript load(String scriptName, int index) {
        Entry[] entries = ComplexityContextImpl.entries;
        // An index past the end replaces the cache with a new array of index + 10 slots and drops
        // all earlier entries. For example, index 25 on a 20-slot array gives 35 empty slots.
        if (entries == null || entries.length <= index) {
            entries = new Entry[index + 10];
            ComplexityContextImpl.entries = entries;
        }
        Entry entry = entries[index];
        // Names are compared by reference, so a different String object with the same text causes
        // a reload.
        if (entry == null || entry.name != scriptName) {
            ClassLoader cl = ComplexityContextImpl.class.getClassLoader();
            // Uses the system loader when this class has no loader, or when it sits in the agent
            // loader in agent-loader mode.
            if (cl == null || (AgentUtils.isAgentLoader()) && cl == ProbeClassLoaders.agentLoader()) {
                cl = ClassLoader.getSystemClassLoader();
            }
            ComplexityScript script = (ComplexityScript) ScriptLoader.load(scriptName, cl);
            entry = new Entry(scriptName, script);
            entries[index] = entry;
        }
        return entry.script;
    }
}
