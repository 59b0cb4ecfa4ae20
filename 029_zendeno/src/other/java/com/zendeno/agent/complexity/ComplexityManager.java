/*
 * Decides for each thread which intercepted calls are timed, and holds the active configuration
 * for each probe. Instrumented code calls interceptCall or interceptCallArray on entry and
 * finishCall on exit. These push onto and pop from a thread-local CallStack, whose ActiveCall
 * takes the script's start value and, on exit, passes the elapsed time to
 * ComplexityConfiguration.record. configure and registerMethods rebuild slotsByMethod and swap in
 * a new activeConfigs while holding a lock on slotsByMethod. When setEnabled switches from on to
 * off, it snapshots every configuration and stores the data in the Java collector.
 */
package com.zendeno.agent.complexity;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.session.XmlElements;
import com.zendeno.agent.e.f.aa;
import com.zendeno.agent.e.f.y;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.collections.BoundedDeque;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Manages the complexity interceptions and the data recorded for them.
 */
public class ComplexityManager {
    /** Map from interception method -> probe slot */
    private static final Map<InterceptionMethod, ProbeSlot> slotsByMethod;
    
    /** Map from probe index -> configuration */
    private static y<ComplexityConfiguration> activeConfigs;
    
    /**
     * While this is false, intercepted calls are still pushed onto the call stack, but none of
     * them is timed.
     */
    private static boolean enabled;

    /**
     * setEnabled sets dataPending when it stores a snapshot, and takeDataPending clears it;
     * complexityReady stays set once the first snapshot has been stored.
     */
    private static volatile boolean dataPending;
    private static volatile boolean complexityReady;

    private static ThreadLocal<CallStack> callStacks;

    static {
        slotsByMethod = new HashMap<InterceptionMethod, ProbeSlot>();
        activeConfigs = new aa<ComplexityConfiguration>();
        callStacks = ThreadSupportProvider.getSupport().createThreadLocal(
                () -> new CallStack());
    }

    /**
     * The finally block makes sure enter runs even if the lookup throws, so every entry pushes one
     * element for finishCall to pop. A null config, or one already being timed further up this
     * thread's stack, gets no ActiveCall and therefore no script call.
     */
    public static void interceptCall(int probeIndex, Class cls, Object scriptLookupObject, Object thiz, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
        CallStack callStack = callStacks.get();
        ComplexityConfiguration config = null;
        try {
            if (enabled) {
                config = activeConfigs.get(probeIndex);
            }
        } finally {
            ActiveCall activeCall = callStack.enter(config);
            if (activeCall != null) {
                // The script runs after the call has been pushed, and its result becomes the
                // sample's key. The clock starts only after the script returns, so the script's
                // own time is not counted in the duration.
                long begin = config.invokeScriptArgs(cls, (ScriptLookup) scriptLookupObject, thiz, arg0, arg1, arg2, arg3, arg4);
                activeCall.start(begin);
            }
        }
    }

    public static void interceptCallArray(int probeIndex, Class cls, Object scriptLookupObject, Object thiz, Object[] args) {
        CallStack callStack = callStacks.get();
        ComplexityConfiguration config = null;
        try {
            if (enabled) {
                config = activeConfigs.get(probeIndex);
            }
        } finally {
            ActiveCall activeCall = callStack.enter(config);
            if (activeCall != null) {
                long begin = config.invokeScript(cls, (ScriptLookup) scriptLookupObject, thiz, args);
                activeCall.start(begin);
            }
        }
    }

    /**
     * Each call must pair with one earlier interceptCall or interceptCallArray on the same thread,
     * because it pops whatever the latest entry pushed.
     */
    public static void finishCall() {
        CallStack callStack = callStacks.get();
        callStack.exit();
    }

    /**
     * Replaces the configured interceptions with the enabled entries of the given configuration.
     * <p/>
     * @param config XML representation of the configuration
     * @param probeIds probe ids for every enabled entry in the configuration
     */
    public static void configure(XMLElement config, int[] probeIds) throws IOException {
        synchronized(slotsByMethod) {
            slotsByMethod.clear();
            y<ComplexityConfiguration> newConfigs = new aa<ComplexityConfiguration>();

            // Entries are paired with probeIds by their position among the enabled children, so a
            // count mismatch leaves no configurations at all; slotsByMethod is cleared either way.
            if(probeIds != null && config != null) {
                List<XMLElement> children = enabledChildren(config);
                if (children.size() == probeIds.length) {
                    for (int i = 0; i < probeIds.length; i++) {
                        XMLElement element = children.get(i);
                        String clsName = element.getStringAttribute("className", "");
                        String meName = element.getStringAttribute("methodName", "");
                        String sig = element.getStringAttribute("signature", "");
                        int triggerID = probeIds[i];

                        XMLElement scriptElement = XmlElements.findChild(element, "script");
                        if (scriptElement != null) {
                            String className = scriptElement.getStringAttribute("compiledClassName");
                            // An entry is skipped if it has no compiled script class name or a
                            // probe id of zero or below. Each kept slot gets the current map size
                            // as its second value, so kept entries are numbered 0, 1, 2 and so on,
                            // in order.
                            if (className != null && className.length() > 0 && triggerID > 0) {
                                ProbeSlot probeSlot = new ProbeSlot(triggerID, slotsByMethod.size());
                                slotsByMethod.put(new InterceptionMethod(clsName, meName, sig), probeSlot);
                                newConfigs.put(triggerID, new ComplexityConfiguration(className, probeSlot.probeId, clsName, meName, sig));
                            }
                        }
                    }
                }
            }

            // activeConfigs is replaced in a single assignment rather than cleared and refilled in
            // place, because the intercepting threads read it without this lock.
            activeConfigs = newConfigs;
        }
    }

    /**
     * Registers interceptions for the given methods and replaces the active configurations.
     * <p/>
     * @param triggers the method entries
     */
    public static void registerMethods(Collection<ComplexityConfigSet.MethodEntry> triggers) throws IOException {
        synchronized(slotsByMethod) {
            y<ComplexityConfiguration> newConfigs = new aa<ComplexityConfiguration>();
            Set<String> classesToTransform = new HashSet<String>();
            for (ComplexityConfigSet.MethodEntry trigger : triggers) {
                InterceptionMethod im = new InterceptionMethod(trigger.getClassName(), trigger.getMethodName(), trigger.getSignature());
                // A method that is already intercepted reuses its slot, and only new methods are
                // added natively. A negative id means the interception was not added, so that
                // entry gets no configuration.
                ProbeSlot probeSlot = slotsByMethod.get(im);
                if (probeSlot == null) {
                    int probeId = ProbeHandler.Native.addComplexityInterception(trigger.getClassName(), trigger.getMethodName(), trigger.getSignature());
                    if (probeId >= 0) {
                        probeSlot = new ProbeSlot(probeId, slotsByMethod.size());
                        // Only the classes of newly added interceptions are collected, and the set
                        // stores each class once, so a class is retransformed once even when
                        // several of its methods are added.
                        classesToTransform.add(trigger.getClassName());
                        slotsByMethod.put(im, probeSlot);
                    }
                }

                if (probeSlot != null) {
                    // The configurations are rebuilt from this list alone, so a method left out
                    // loses its configuration, although its slot stays in slotsByMethod for later
                    // reuse.
                    newConfigs.put(probeSlot.probeIndex, new ComplexityConfiguration(trigger.getScriptName(), probeSlot.probeId, trigger.getClassName(), trigger.getMethodName(), trigger.getSignature()));
                }
            }

            activeConfigs = newConfigs;

            // retransform all classes that we've modified
            if (!classesToTransform.isEmpty()) {
                Agent.retransformClasses(classesToTransform.toArray(new String[0]));
            }
        }
    }

    /**
     * Finds the child elements whose "enabled" attribute is not false.
     * <p/>
     * @param element parent element
     * @return list of enabled elements
     */
    protected static List<XMLElement> enabledChildren(XMLElement element) {
        Vector children = element.getChildren();
        List<XMLElement> result = new ArrayList<XMLElement>();
        for(int i = 0;i < children.size();i++) {
            XMLElement child = (XMLElement)children.get(i);
            // A child that has no enabled attribute counts as enabled.
            if(child.getBooleanAttribute("enabled", true)) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Only a switch from on to off does any work: each configuration's snapshot also empties its
     * samples, and the list replaces the collector's complexityData before both flags are set.
     * Switching on, or setting the same value again, only stores the flag.
     */
    public static synchronized void setEnabled(boolean enabled) {
        try {
            boolean oldEnabled = ComplexityManager.enabled;
            ComplexityManager.enabled = enabled;
            if (!enabled && oldEnabled) {
                List<ComplexitySnapshot> data = new ArrayList<ComplexitySnapshot>();
                for (ComplexityConfiguration c: activeConfigs.b()) {
                    data.add(c.snapshot());
                }
                // store
                ProbeHandler.getJavaCollector().complexityData = data;
                dataPending = true;
                complexityReady = true;
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Reports whether data has been stored since the flag was last cleared, and resets the flag to
     * false.
     */
    public static boolean takeDataPending() {
        boolean result = dataPending;
        dataPending = false;
        return result;
    }

    public static boolean isComplexityReady() {
        return complexityReady;
    }

    public interface ScriptLookup {
        ComplexityScript findScript(String compiledClassName, int triggerId);
    }

    /**
     * The meaning of the two ints depends on the caller. configure passes the trigger id first and
     * a running count second, while registerMethods passes the native probe id first and a running
     * count second.
     */
    public static class ProbeSlot {
        public final int probeIndex;
        public final int probeId;

        public ProbeSlot(final int probeIndex, final int probeId) {
            this.probeIndex = probeIndex;
            this.probeId = probeId;
        }
    }

    /**
     * Records the entries made on one thread. activeConfigs lists the configurations being timed,
     * so a nested or recursive call to the same method is not timed a second time. recentCalls
     * gets one element pushed for each entry, null for untimed ones, so that each exit pops the
     * element its own entry pushed.
     */
    private static class CallStack {
        private List<ComplexityConfiguration> activeConfigs;
        private BoundedDeque<ActiveCall> recentCalls;

        {
            recentCalls = new BoundedDeque<ActiveCall>(3);
        }

        public ActiveCall enter(ComplexityConfiguration config) {
            ActiveCall newCall = null;
            if (config != null) {
                boolean add = false;
                // The list is created on the first timed call made on this thread.
                if (activeConfigs == null) {
                    activeConfigs = new ArrayList<ComplexityConfiguration>();
                    add = true;
                } else if (!activeConfigs.contains(config)) {
                    add = true;
                }
                if (add) {
                    activeConfigs.add(config);
                    newCall = new ActiveCall(config);
                }
            }
            recentCalls.push(newCall);
            return newCall;
        }

        public void exit() {
            // When there is nothing to pop, exit does nothing.
            if (!recentCalls.isEmpty()) {
                ActiveCall call = recentCalls.pop();
                if (call != null) {
                    call.finish();
                    // a non-null call was created in enter(), so activeConfigs is set
                    activeConfigs.remove(call.config);
                }
            }
        }
    }

    private static class ActiveCall {
        private final ComplexityConfiguration config;
        private long startTime;
        private long endTime;

        public ActiveCall(ComplexityConfiguration config) {
            this.config = config;
        }

        /**
         * ret is the script's start value, and endTime here marks the moment timing begins; finish
         * later subtracts it from the clock.
         */
        public void start(long ret) {
            startTime = ret;
            endTime = System.nanoTime();
        }

        public void finish() {
            // A start value of -1, from a missing or failing script, means nothing is recorded,
            // and a negative elapsed time is discarded as well.
            if (startTime >= 0) {
                long duration = System.nanoTime() - endTime;
                if (duration >= 0) {
                    config.record(startTime, duration);
                }
            }
        }
    }
}
