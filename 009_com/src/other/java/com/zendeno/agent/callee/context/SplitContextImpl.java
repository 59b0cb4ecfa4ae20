/*
 * Loads SplitScript instances by name through ScriptLoader and caches them in a static array at
 * the caller's index. Repeated calls with the same name and index return the cached script.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.SplitScriptProvider;
import com.zendeno.agent.probe.script.ScriptLoader;
import com.zendeno.agent.probe.loader.ProbeClassLoaders;
import com.zendeno.agent.scripts.SplitScript;
import com.zendeno.agent.util.AgentUtils;

public class SplitContextImpl implements SplitScriptProvider.Provider {

    public static final SplitContextImpl INSTANCE = new SplitContextImpl();

    private static Entry[] entries = new Entry[20];

    public static class Entry {
        public final String name;
        public final SplitScript script;

        public Entry(String name, SplitScript script) {
            this.name = name;
            this.script = script;
        }
    }

    @Override
    public SplitScript load(String scriptName, int index) {
        Entry[] entries = SplitContextImpl.entries;
        // An index beyond the array length swaps in a new empty array of index + 10 slots and
        // discards all cached entries. For example, index 30 on 20 slots gives 40 slots.
        if (entries == null || entries.length <= index) {
            entries = new Entry[index + 10];
            SplitContextImpl.entries = entries;
        }
        Entry entry = entries[index];
        // The comparison uses reference identity rather than equals, so a distinct String with the
        // same text causes a reload.
        if (entry == null || entry.name != scriptName) {
            ClassLoader cl = SplitContextImpl.class.getClassLoader();
            // Switches to the system loader when this class has no loader, or when it was loaded
            // by the agent loader in agent-loader mode.
            if (cl == null || (AgentUtils.isAgentLoader()) && cl == ProbeClassLoaders.agentLoader()) {
                cl = ClassLoader.getSystemClassLoader();
            }
            SplitScript script = (SplitScript) ScriptLoader.load(scriptName, cl);
            entry = new Entry(scriptName, script);
            entries[index] = entry;
        }
        return entry.script;
    }
}
