/*
 * Routes split-site events from instrumented code to compiled split scripts. loadConfigurations
 * builds a map from site id to configuration, using the enabled XML children together with a
 * parallel array of site ids, and then swaps in the whole map. On entry, a site that is enabled
 * and configured finds its script through the caller object, runs it with the shared script
 * context, and turns the returned method id into a thread-manager pointer. Each entry pushes that
 * pointer, possibly 0, onto a per-thread stack, and exitSplit pops it to close the interception.
 */
package com.zendeno.agent;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.zendeno.agent.session.ClassInstantiator;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.recording.ProbeBase;
import com.zendeno.agent.probe.servlet.request.ServletProbe;
import com.zendeno.agent.scripts.SplitScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;
import it.unimi.dsi.fastutil.longs.LongStack;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import com.zendeno.agent.session.XmlElements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SplitDispatcher {

    /**
     * Read once at class initialization from the system property zendeno.debugSplit; when it is
     * true, script failures are printed instead of being dropped silently.
     */
    private static final boolean debugSplit = Boolean.getBoolean("zendeno.debugSplit");

    /**
     * Replaced as a whole by loadConfigurations after the new map is fully built, so readers see
     * either the old map or the complete new one.
     */
    private static Int2ObjectMap<SplitConfiguration> configs = new Int2ObjectOpenHashMap<SplitDispatcher.SplitConfiguration>();

    /**
     * One ThreadState per thread, created lazily through the version-specific support; a
     * boot-loaded virtual-thread support may supply a carrier-thread local here.
     */
    private static ThreadLocal<ThreadState> states = ThreadSupportProvider.getSupport().createThreadLocal(ThreadState::new);

    /**
     * Public, so it can be set directly; only setEnabled also toggles the servlet probe and
     * ProbeBase.
     */
    public static boolean enabled;

    public static void enterSplit(int id, Class callerClass, Object callerObject, Object calledMethodId, Object parameter0, Object parameter1, Object parameter2, Object parameter3, Object parameter4) {
        // The defaults of pointer 0 and index 0 are what gets pushed when splitting is disabled,
        // the site is unknown or the script lookup throws. This keeps every push matched with a
        // later pop.
        long threadManagerPointer = 0L;
        int index = 0;
        ThreadState threadState = states.get();
        try {
            if (enabled) {
                SplitConfiguration splitConfiguration = configs.get(id);
                if (splitConfiguration != null) {
                    index = splitConfiguration.siteIndex;
                    // callerObject is cast to ScriptResolver, so any other object raises
                    // ClassCastException; the finally block still pushes before the exception
                    // reaches SplitCallee.
                    threadManagerPointer = splitConfiguration.enter(callerClass, (ScriptResolver)callerObject, calledMethodId, parameter0, parameter1, parameter2, parameter3, parameter4);
                }
            }
        }
        finally {
            // Runs even when an exception is thrown, so exitSplit always has an entry to pop for
            // this enter.
            threadState.complete(threadManagerPointer, index);
        }
    }

    public static void enterSplitWithArray(int id, Class callerClass, Object callerObject, Object calledMethodId, Object[] parameterArray) {
        long threadManagerPointer = 0L;
        int index = 0;
        ThreadState threadState = states.get();
        try {
            if (enabled) {
                SplitConfiguration splitConfiguration = configs.get(id);
                if (splitConfiguration != null) {
                    index = splitConfiguration.siteIndex;
                    threadManagerPointer = splitConfiguration.enter(callerClass, (ScriptResolver)callerObject, calledMethodId, parameterArray);
                }
            }
        }
        finally {
            threadState.complete(threadManagerPointer, index);
        }
    }

    public static void exitSplit() {
        states.get().exit();
    }

    /**
     * Pairs the i-th value of methicSpecs with the i-th enabled child. A negative id is negated
     * and sets addToDispatchRegistry, which the configuration stores as inverted; for example, -7
     * becomes site 7 with inverted true. If the counts differ, or either argument is null, the new
     * map stays empty and all split configuration is cleared.
     */
    public static void loadConfigurations(XMLElement xmlElement, int[] methicSpecs) throws IOException {
        Int2ObjectMap<SplitConfiguration> newConfigs = new Int2ObjectOpenHashMap<SplitConfiguration>();
        if (methicSpecs != null && xmlElement != null) {
            List<XMLElement> xmlElements = enabledChildren(xmlElement);
            if (xmlElements.size() == methicSpecs.length) {
                for (int i = 0; i < methicSpecs.length; i++) {
                    int siteId = methicSpecs[i];
                    boolean addToDispatchRegistry = false;
                    if (siteId < 0) {
                        siteId = -siteId;
                        addToDispatchRegistry = true;
                    }
                    XMLElement siteElement = xmlElements.get(i);
                    XMLElement scriptElement = XmlElements.findChild(siteElement, "script");
                    if (scriptElement != null) {
                        String compiledClassName = scriptElement.getStringAttribute("compiledClassName");
                        if (compiledClassName != null && !compiledClassName.isEmpty()) {
                            // Id 0 is skipped. Negating Integer.MIN_VALUE overflows back to
                            // itself, so that id also fails this test and is skipped.
                            if (siteId > 0) {
                                // The position is the number of configurations already added, not
                                // i. If i=0 and i=2 are accepted and i=1 has no script, they get
                                // positions 0 and 1 while siteIndex keeps 0 and 2. A duplicate
                                // site id replaces the earlier entry without growing the map, so
                                // the next new site reuses that position.
                                newConfigs.put(siteId, new SplitConfiguration(compiledClassName, newConfigs.size(), addToDispatchRegistry, i));
                            }
                        }
                    }
                }
            }
        }
        configs = newConfigs;
    }

    /**
     * A child without the enabled attribute counts as enabled, and document order is kept, which
     * loadConfigurations relies on when it matches children to methicSpecs by index.
     */
    protected static List<XMLElement> enabledChildren(XMLElement element) {
        Vector childElements = element.getChildren();
        List<XMLElement> enabledChildElements = new ArrayList<XMLElement>();
        for (int i = 0; i < childElements.size(); i++) {
            XMLElement childElement = (XMLElement)childElements.get(i);
            if (childElement.getBooleanAttribute("enabled", true)) {
                enabledChildElements.add(childElement);
            }
        }
        return enabledChildElements;
    }

    public static void setEnabled(boolean enabled) {
        SplitDispatcher.enabled = enabled;
        ServletProbe.setActive(enabled);
        ProbeBase.setEnabled(enabled);
    }

    /**
     * Implemented by the caller object of a split site; findScript receives the compiled class
     * name and the configuration's position.
     */
    public interface ScriptResolver {
        SplitScript findScript(String compiledClassName, int configIndex);
    }

    /**
     * Immutable per-site settings: the script class name, the site's position among accepted
     * sites, the inverted flag, and its index among the enabled XML children, which becomes the
     * index passed to enterSpecialMethod.
     */
    private static class SplitConfiguration {

        private final String scriptName;

        private final int position;

        private final boolean inverted;

        public final int siteIndex;

        public SplitConfiguration(String className, int position, boolean inverted, int siteIndex) {
            this.scriptName = className;
            this.position = position;
            this.inverted = inverted;
            this.siteIndex = siteIndex;
        }

        /**
         * Both enter overloads look up the script through the resolver on every call. A missing
         * script, or any Throwable from the script, leaves the method id null and so gives a
         * pointer of 0.
         */
        public long enter(Class callerClass, ScriptResolver resolver, Object calledMethodId, Object[] parameterArray) {
            String returnMethodId = null;
            SplitScript splitScript = resolver.findScript(scriptName, position);
            if (splitScript != null) {
                try {
                    returnMethodId = splitScript.enter(DefaultScriptContext.getInstance(), callerClass, calledMethodId, parameterArray);
                }
                catch (Throwable e) {
                    if (debugSplit) {
                        e.printStackTrace();
                    }
                }
            }
            return resolveId(returnMethodId);
        }

        public long enter(Class callerClass, ScriptResolver resolver, Object calledMethodId, Object parameter0, Object parameter1, Object parameter2, Object parameter3, Object parameter4) {
            String returnMethodId = null;
            SplitScript splitScript = resolver.findScript(scriptName, position);
            if (splitScript != null) {
                try {
                    returnMethodId = splitScript.enter(DefaultScriptContext.getInstance(), callerClass, calledMethodId, parameter0, parameter1, parameter2, parameter3, parameter4);
                }
                catch (Throwable e) {
                    if (debugSplit) {
                        e.printStackTrace();
                    }
                }
            }
            return resolveId(returnMethodId);
        }

        /**
         * A null id maps to 0, the value that means no interception; any other id is converted by
         * ProbeHandler using the inverted flag.
         */
        private long resolveId(String returnMethodId) {
            if (returnMethodId != null){
                return ProbeHandler.getSplitMethodId(returnMethodId, inverted);
            }
            return 0L;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("SplitConfiguration{");
            sb.append("scriptName='").append(scriptName).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * A per-thread stack of pointers, pushed by each enter and popped by each exit, so nested
     * splits unwind innermost first; 3 is only the initial capacity.
     */
    private static class ThreadState {

        private final LongStack stack = new LongArrayList(3);

        private final ZendeNoThreadManager threadManager;

        public ThreadState() {
            // The thread manager is captured once, when this thread's state is first created.
            threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        }

        public void complete(long threadManagerPointer, int index) {
            if (threadManagerPointer != 0L) {
                // A nonzero pointer starts a special method on the thread manager before it is
                // pushed; 0 is pushed too, so the next exit pops an entry for this enter.
                threadManager.enterSpecialMethod(threadManagerPointer, index, true, false);
            }
            stack.push(threadManagerPointer);
        }

        public void exit() {
            // An exit with nothing on the stack reads as 0 and does nothing instead of throwing.
            long threadManagerPointer = stack.isEmpty() ? 0L : stack.popLong();
            if (threadManagerPointer != 0L) {
                threadManager.exitInterceptionMethod(threadManagerPointer, null);
            }
        }
    }
    // the default value is cached for class loaders where loading failed and yields null
    public static <T> T getScript(Class cls, Map<ClassLoader, T> cache, String scriptName,
                           T defaultValue) {
        // A null class, or a class with no loader, shares the system class loader's entry. A
        // cached value equal to defaultValue, compared by identity, is returned as null, so a
        // failed load is not attempted again for that loader.
        T result;
        ClassLoader callerClassLoader = null;
        if (cls != null) {
            callerClassLoader = cls.getClassLoader();
        }

        if (callerClassLoader == null) {
            callerClassLoader = ClassLoader.getSystemClassLoader();
        }

        result = cache.get(callerClassLoader);
        if (result == null) {
            // The cast to T is unchecked, so a cache typed to something other than the script's
            // class fails only where the caller uses the result.
            result = (T) loadScript(scriptName, callerClassLoader);
            cache.put(callerClassLoader, result != null ? result : defaultValue);
        } else if (result == defaultValue) {
            result = null;
        }

        return result;
    }

    private static Script loadScript(String scriptName, ClassLoader callerClassLoader) {
        Script result = null;
        // A null or empty name skips loading and returns null, which getScript then caches as the
        // default value.
        if (!(scriptName == null || scriptName.length() == 0)) {
            try {
                result = ClassInstantiator.instantiateScript(scriptName, callerClassLoader);
            }
            catch (Throwable throwable) {
                System.err.println("ZendeNo> Could not load script " + scriptName);
                throwable.printStackTrace();
            }
        }

        return result;
    }
}
