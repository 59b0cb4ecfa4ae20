/*
 * Resolves complexity scripts by integer slot, caching one script per slot in a static array
 * shared across all lookups. A cached entry serves a lookup only while it holds that same id
 * object. Otherwise XmlProbeLoader loads the script again and the slot is overwritten. The loader
 * used is this class's own loader, replaced by the system loader when it is null or is the
 * platform loader on Java 9 and later.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.complexity.ComplexityManager;
import com.zendeno.agent.probe.hook.XmlProbeLoader;
import com.zendeno.agent.probe.support.ClassDefiner;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.agent.util.JavaVersion;

public class ComplexityContextImpl implements ComplexityManager.ScriptLookup {
    public static final ComplexityContextImpl INSTANCE = new ComplexityContextImpl();
    private static Entry[] entries = new Entry[20];

    @Override
    public ComplexityScript findScript(String id, int cid) {
        Entry[] loc = ComplexityContextImpl.entries;
        // A cid beyond the array causes a fresh array of cid + 10 slots. For example, cid 30 on
        // the initial 20 slots gives 40, and nothing is copied over, so previously cached scripts
        // reload on demand.
        if (loc == null || loc.length <= cid) {
            loc = new Entry[cid + 10];
            ComplexityContextImpl.entries = loc;
        }
        Entry ret = loc[cid];
        // cached entries are matched by identity of the script source
        if (ret == null || ret.key != id) {
            ClassLoader cl = ComplexityContextImpl.class.getClassLoader();
            // Scripts cannot be loaded through a null or platform loader here, so the system class
            // loader stands in.
            if (cl == null || (JavaVersion.isJava9OrLater() && cl == ClassDefiner.getPlatformLoader())) {
                cl = ClassLoader.getSystemClassLoader();
            }
            ComplexityScript script = (ComplexityScript) XmlProbeLoader.loadScript(id, cl);
            ret = new Entry(id, script);
            loc[cid] = ret;
        }
        return ret.script;
    }

    public static class Entry {
        public final String key;
        public final ComplexityScript script;

        public Entry(String key, ComplexityScript script) {
            this.key = key;
            this.script = script;
        }
    }
}
