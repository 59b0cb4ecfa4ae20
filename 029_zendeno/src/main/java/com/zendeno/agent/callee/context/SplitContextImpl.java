/*
 * Resolves split scripts by an integer slot, caching one loaded script per slot in a static array
 * shared by every caller. A slot is reused only while its entry holds the same id object. An equal
 * but distinct id string causes a fresh load that overwrites the slot. Loading goes through
 * XmlProbeLoader with this class's own loader, or the system loader when that is absent or is the
 * platform loader.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.probe.hook.XmlProbeLoader;
import com.zendeno.agent.probe.support.ClassDefiner;
import com.zendeno.agent.scripts.SplitScript;
import com.zendeno.agent.util.JavaVersion;

public class SplitContextImpl implements SplitDispatcher.ScriptResolver {
    public static final SplitContextImpl INSTANCE = new SplitContextImpl();
    private static Entry[] entries = new Entry[20];

    @Override
    public SplitScript findScript(String id, int cid) {
        Entry[] loc = SplitContextImpl.entries;
        // The array is replaced, not copied, when cid is past its end. For example, cid 25 on the
        // 20-slot array yields 35 empty slots, so earlier scripts load again on their next lookup.
        if (loc == null || loc.length <= cid) {
            loc = new Entry[cid + 10];
            SplitContextImpl.entries = loc;
        }
        Entry ret = loc[cid];
        // cached entries are matched by identity of the script source
        if (ret == null || ret.key != id) {
            ClassLoader cl = SplitContextImpl.class.getClassLoader();
            // A null loader, or the platform loader on Java 9 and later, is swapped for the system
            // class loader before the script is loaded.
            if (cl == null || (JavaVersion.isJava9OrLater() && cl == ClassDefiner.getPlatformLoader())) {
                cl = ClassLoader.getSystemClassLoader();
            }
            SplitScript script = (SplitScript) XmlProbeLoader.loadScript(id, cl);
            ret = new Entry(id, script);
            loc[cid] = ret;
        }
        return ret.script;
    }

    public static class Entry {
        public final String key;
        public final SplitScript script;

        public Entry(String key, SplitScript script) {
            this.key = key;
            this.script = script;
        }
    }
}
