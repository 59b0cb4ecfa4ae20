/*
 * Routes instrumented method entries to per-split scripts that compute a split name, and tracks
 * entries per thread so each exit undoes its matching entry. configure builds a fresh store of
 * SplitConfiguration keyed by numeric id and swaps it in. invokeSplit and invokeSplitWithArray
 * look up the configuration, run its script for the caller's class loader, turn the returned name
 * into a method id through ProbeHandler and push it on the thread's stack, and exitSplit pops it.
 * Scripts are loaded lazily and cached per class loader.
 */
package com.zendeno.agent;

import com.zendeno.agent.config.ConfigElements;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.custom.ProbeLoader;
import com.zendeno.agent.probe.jdbc.ServletProbe;
import com.zendeno.agent.scripts.SplitScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.collection.SplitStack;
import com.zendeno.agent.util.collection.SplitStateHandle;
import com.zendeno.agent.util.collections.common.maps.CacheMapBuilder;
import com.zendeno.agent.util.collection.primitive.DefaultIndexedStore;
import com.zendeno.agent.util.collection.primitive.IndexedStore;
import com.zendeno.api.agent.ScriptContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class SplitDispatcher {
    /**
     * Sentinel cached for class loaders whose script failed to load; getScript turns it back into
     * null, so it is never actually invoked.
     */
    private static final SplitScript EMPTY_SCRIPT = new SplitScript() {
        @Override
        public String enter(ScriptContext ctx, Class cls, Object thiz, Object p1, Object p2, Object p3, Object p4, Object p5) throws Exception {
            return null;
        }

        public String enter(ScriptContext ctx, Class cls, Object thiz, Object[] p) throws Exception {
            return null;
        }
    };

    /**
     * Read once at class initialization; when true, script exceptions are printed.
     */
    private static final boolean DEBUG = Boolean.getBoolean("zendeno.debugSplit");

    /**
     * Replaced as a whole by configure rather than modified in place.
     */
    public static IndexedStore<SplitConfiguration> splitConfigs = new DefaultIndexedStore();
    /**
     * Each thread lazily gets its own ThreadState on first access.
     */
    private static ThreadLocal<ThreadState> threadState = new ThreadLocal() {
        protected ThreadState createState() {
            return new ThreadState();
        }

        @Override
        protected Object initialValue() {
            return createState();
        }
    };

    /**
     * Checked on every entry; while false, entries still push 0 so exits stay balanced.
     */
    public static boolean enabled;

    public static void invokeSplit(int index, Class cls, Object thiz, Object p1, Object p2, Object p3, Object p4, Object p5) {
        long methodId = 0L;
        int id = 0;
        ThreadState ts = threadState.get();
        try {
            if (enabled) {
                SplitConfiguration sc = splitConfigs.get(index);
                if (sc != null) {
                    id = sc.index;
                    methodId = sc.enter5(cls, thiz, p1, p2, p3, p4, p5);
                }
            }
        } finally {
            // Runs in finally so every call pushes exactly one value; 0 is pushed when disabled,
            // unconfigured or when the script yields no name.
            ts.enterSplit(methodId, id);
        }
    }

    public static void invokeSplitWithArray(int index, Class cls, Object thiz, Object[] p) {
        long methodId = 0L;
        int id = 0;
        ThreadState ts = threadState.get();
        try {
            if (enabled) {
                SplitConfiguration sc = splitConfigs.get(index);
                if (sc != null) {
                    id = sc.index;
                    methodId = sc.enter4(cls, thiz, p);
                }
            }
        } finally {
            // Same balancing push as invokeSplit, for the array-argument form.
            ts.enterSplit(methodId, id);
        }
    }

    public static void exitSplit() {
        // Callers must pair each invoke call with one exitSplit on the same thread.
        threadState.get().exitSplit();
    }

    /**
     * splitScriptConfig lines up by position with the enabled split children; a value of -3 at
     * position 1 registers an exclusive configuration under id 3 with index 1. Null inputs or
     * mismatched lengths leave an empty store, which disables every split.
     */
    public static void configure(XMLElement splitElement, int[] splitScriptConfig) throws IOException {
        IndexedStore<SplitConfiguration> newSplitConfigs = new DefaultIndexedStore();
        if (splitScriptConfig != null && splitElement != null) {
            List<XMLElement> children = getEnabledChildren(splitElement);
            if (children.size() == splitScriptConfig.length) {
                for (int i = 0; i < splitScriptConfig.length; ++i) {
                    int config = splitScriptConfig[i];
                    boolean exclusive = false;
                    // a negative id marks an exclusive split
                    if (config < 0) {
                        exclusive = true;
                        config = -config;
                    }
                    XMLElement split = (XMLElement) children.get(i);
                    XMLElement script = ConfigElements.findChild(split, "script", false);
                    if (script != null) {
                        String compiledClassName = script.getStringAttribute("compiledClassName");
                        // Id 0 is never registered, and neither is a split without a compiled
                        // class name.
                        if (compiledClassName != null && compiledClassName.length() > 0 && config > 0) {
                            newSplitConfigs.put(config, new SplitConfiguration(compiledClassName, exclusive, i));
                        }
                    }
                }
            }
        }

        splitConfigs = newSplitConfigs;
    }

    protected static List<XMLElement> getEnabledChildren(XMLElement cfgElement) {
        Vector children = cfgElement.getChildren();
        List resultList = new ArrayList();

        for (int i = 0; i < children.size(); ++i) {
            XMLElement child = (XMLElement) children.get(i);
            // The enabled attribute defaults to true, so only splits explicitly disabled are
            // dropped.
            if (child.getBooleanAttribute("enabled", true)) {
                resultList.add(child);
            }
        }

        return resultList;
    }

    public static void setEnabled(boolean enabled) {
        // Also switches servlet telemetry and split recording in the custom probes along with
        // dispatching.
        SplitDispatcher.enabled = enabled;

        ServletProbe.setTelemetry(enabled);
        ProbeLoader.setAllSplitRecording(enabled);
    }

    private static class ThreadState {
        private final SplitStateHandle recorder = new SplitStack();
        private final ZendeNoThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();

        public ThreadState() {
        }

        public void enterSplit(long methodId, int split) {
            if (methodId != 0L) {
                // Only nonzero ids notify the thread manager, but a value is always pushed so the
                // next pop matches this entry.
                threadManager.enterSpecialMethod(methodId, split);
            }

            recorder.push(methodId);
        }

        public void exitSplit() {
            long lastMethod = recorder.pop(0L);
            // A popped 0 marks an entry that entered no special method, so nothing is exited.
            if (lastMethod != 0L) {
                threadManager.exitInterceptionMethod(lastMethod, null);
            }
        }
    }

    private static class SplitConfiguration {
        private final String scriptName;
        private final boolean exclusive;
        public final int index;
        /**
         * Holds one script per class loader, so one split can resolve a different compiled class
         * in each loader.
         */
        private final Map<ClassLoader, SplitScript> scriptCache = (new CacheMapBuilder()).initialCapacity(16).weakKeys().makeMap();

        public SplitConfiguration(String scriptName, boolean exclusive, int index) {
            this.scriptName = scriptName;
            this.exclusive = exclusive;
            this.index = index;
        }

        public long enter4(Class cls, Object thiz, Object[] p) {
            String splitName = null;
            SplitScript script = SplitDispatcher.getScript(cls, scriptCache, scriptName, EMPTY_SCRIPT);
            if (script != null) {
                try {
                    splitName = script.enter(GlobalScriptContext.getInstance(), cls, thiz, p);
                } catch (Throwable throwable) {
                    if (DEBUG) {
                        throwable.printStackTrace();
                    }
                }
            }

            return getMethodId(splitName);
        }

        public long enter5(Class cls, Object thiz, Object p1, Object p2, Object p3, Object p4, Object p5) {
            String splitName = null;
            SplitScript script = SplitDispatcher.getScript(cls, scriptCache, scriptName, EMPTY_SCRIPT);
            if (script != null) {
                try {
                    splitName = script.enter(GlobalScriptContext.getInstance(), cls, thiz, p1, p2, p3, p4, p5);
                } catch (Throwable throwable) {
                    if (DEBUG) {
                        throwable.printStackTrace();
                    }
                }
            }

            return getMethodId(splitName);
        }

        private long getMethodId(String splitName) {
            // A null name maps to 0, which enterSplit and exitSplit treat as no split.
            return splitName != null ? ProbeHandler.getSplitMethodId(splitName, exclusive) : 0L;
        }

        @Override
        public String toString() {
            return "SplitConfiguration{" + "scriptName='" + scriptName + '\'' + '}';
        }
    }

    // the default value is cached for class loaders where loading failed and yields null
    public static <T> T getScript(Class cls, Map<ClassLoader, T> cache, String scriptName,
                           T defaultValue) {
        T result;
        ClassLoader callerClassLoader = null;
        if (cls != null) {
            callerClassLoader = cls.getClassLoader();
        }

        // A null class and a bootstrap-loaded class, whose loader is null, both resolve against
        // the system loader.
        if (callerClassLoader == null) {
            callerClassLoader = ClassLoader.getSystemClassLoader();
        }

        // A first call for loader L with a failing load caches the sentinel; later calls for L
        // return null without retrying.
        result = cache.get(callerClassLoader);
        if (result == null) {
            result = (T) loadScript(scriptName, callerClassLoader);
            cache.put(callerClassLoader, result != null ? result : defaultValue);
        } else if (result == defaultValue) {
            result = null;
        }

        return result;
    }

    private static Script loadScript(String scriptName, ClassLoader callerClassLoader) {
        Script result = null;
        // A null or empty name skips loading and returns null.
        if (!(scriptName == null || scriptName.length() == 0)) {
            try {
                result = SessionLoader.newScript(scriptName, callerClassLoader);
            }
            catch (Throwable throwable) {
                // Load failures are reported on stderr and yield null, which the caller then
                // caches as the default.
                System.err.println("ZendeNo> Could not load script " + scriptName);
                throwable.printStackTrace();
            }
        }

        return result;
    }
}
