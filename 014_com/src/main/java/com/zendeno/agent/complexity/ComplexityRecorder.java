/*
 * Static entry points that instrumented methods call around their bodies. Each enter adds one
 * frame entry to the calling thread's CallStack, null when the method is not measured; otherwise
 * it asks the method's configuration for a key and starts a timer. Each pop removes one entry and
 * records the elapsed time under that key, so every enter must be matched by a pop on the same
 * thread. The configure methods build a new id-to-configuration table and swap it into probeTable.
 * Disabling after a measured period snapshots every configuration, hands the results to the Java
 * collector and raises the ready flags.
 */
package com.zendeno.agent.complexity;

import com.zendeno.agent.Agent;
import com.zendeno.agent.session.XmlElements;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.collections.FifoQueue;
import com.zendeno.agent.util.collections.primitive.IntHashMap;
import com.zendeno.agent.util.collections.primitive.IntMap;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ComplexityRecorder {
    /**
     * Maps a method's identity to its probe id; both configure methods also lock on this map.
     */
    private static final Map<InterceptionMethod, Integer> interceptionIds = new HashMap<InterceptionMethod, Integer>();
    /**
     * Replaced as a whole by configure rather than changed in place; enter reads it without a
     * lock.
     */
    private static IntMap<ComplexityConfiguration> probeTable = new IntHashMap<ComplexityConfiguration>();
    /**
     * While false, enter pushes only null frame entries, so no script runs and nothing is timed.
     */
    private static boolean enabled;
    private static volatile boolean dataReady;
    private static volatile boolean reportReady;

    private static ThreadLocal<CallStack> callStacks = new ThreadLocal<CallStack>() {
        protected CallStack createCallStack() { return new CallStack(); }
        @Override
        protected CallStack initialValue() { return createCallStack(); }
    };

    /**
     * The push sits in finally so a frame entry is added even if the lookup throws, keeping the
     * count of entries equal to the count of later pops.
     */
    public static void enter(int id, Class calledFrom, Object target,
                             Object p0, Object p1, Object p2, Object p3, Object p4) {
        ComplexityConfiguration method = null;
        CallStack stack = callStacks.get();
        try {
            if (enabled) method = probeTable.get(id);
        }
        finally {
            CallFrame frame = stack.push(method);
            // frame is non-null only when method is non-null; the script runs before start, so its
            // own time is left out of the measured interval.
            if (frame != null) frame.start(method.enter3(calledFrom, target, p0, p1, p2, p3, p4));
        }
    }

    public static void enter(int id, Class calledFrom, Object target, Object[] params) {
        ComplexityConfiguration method = null;
        CallStack stack = callStacks.get();
        try {
            if (enabled) method = probeTable.get(id);
        }
        finally {
            CallFrame frame = stack.push(method);
            if (frame != null) frame.start(method.enter2(calledFrom, target, params));
        }
    }

    public static void pop() {
        CallStack callStack = callStacks.get();
        callStack.pop();
    }

    /**
     * Enabled children are paired with methodIds by position; if their counts differ, the new
     * table stays empty and no method is measured. A child is kept only with a script element
     * whose compiledClassName is non-empty and a methodId above zero.
     */
    public static void configure(XMLElement settings, int[] methodIds) throws IOException {
        synchronized (interceptionIds) {
            interceptionIds.clear();
            IntMap<ComplexityConfiguration> table = new IntHashMap<ComplexityConfiguration>();
            if (methodIds != null && settings != null) {
                List<XMLElement> children = getEnabledChildren(settings);
                if (children.size() == methodIds.length) {
                    for (int i = 0; i < methodIds.length; i++) {
                        XMLElement child = children.get(i);
                        String className = child.getStringAttribute("className", "");
                        String methodName = child.getStringAttribute("methodName", "");
                        String signature = child.getStringAttribute("signature", "");
                        int methodId = methodIds[i];
                        XMLElement script = XmlElements.findChild(child, "script");
                        if (script != null) {
                            String name = script.getStringAttribute("compiledClassName");
                            if (name != null && name.length() > 0 && methodId > 0) {
                                interceptionIds.put(new InterceptionMethod(className, methodName, signature), methodId);
                                table.put(methodId, new ComplexityConfiguration(name, className, methodName, signature));
                            }
                        }
                    }
                }
            }
            // Swapping in the finished table means enter never sees a half-built one.
            probeTable = table;
        }
    }

    /**
     * Ids from interceptionIds are reused; a method not seen before is registered with the native
     * handler, and a negative id means registration failed and the method is skipped.
     * interceptionIds is not cleared here, so ids persist, while the new table holds only the
     * current entries.
     */
    public static void configure(Collection<ComplexityData.ComplexityMethodSpec> entries) throws IOException {
        synchronized (interceptionIds) {
            IntMap<ComplexityConfiguration> table = new IntHashMap<ComplexityConfiguration>();
            Set<String> retransformClassNames = new HashSet<String>();
            for (ComplexityData.ComplexityMethodSpec entry : entries) {
                InterceptionMethod method = new InterceptionMethod(entry.getClassName(), entry.getMethodName(), entry.getSignature());
                Integer methodId = interceptionIds.get(method);
                if (methodId == null) {
                    methodId = ProbeHandler.Native.addComplexityInterception(entry.getClassName(), entry.getMethodName(), entry.getSignature());
                    if (methodId >= 0) {
                        retransformClassNames.add(entry.getClassName());
                        interceptionIds.put(method, methodId);
                    }
                }
                if (methodId >= 0) {
                    table.put(methodId, new ComplexityConfiguration(entry.getName(), entry.getClassName(), entry.getMethodName(), entry.getSignature()));
                }
            }
            probeTable = table;
            // Each class of a newly registered method is retransformed once, since the names are
            // gathered in a set.
            if (!retransformClassNames.isEmpty()) Agent.retransformClasses(retransformClassNames.toArray(new String[retransformClassNames.size()]));
        }
    }

    /**
     * A child without an enabled attribute counts as enabled; document order is kept, which
     * configure relies on for pairing with ids.
     */
    protected static List<XMLElement> getEnabledChildren(XMLElement settings) {
        Vector children = settings.getChildren();
        List<XMLElement> enabledChildren = new ArrayList<XMLElement>();
        for (int i = 0; i < children.size(); i++) {
            XMLElement child = (XMLElement) children.get(i);
            if (child.getBooleanAttribute("enabled", true)) enabledChildren.add(child);
        }
        return enabledChildren;
    }

    /**
     * Snapshots are taken only on a change from enabled to disabled; setting false twice does
     * nothing the second time.
     */
    public static synchronized void setEnabled(boolean enabled) {
        try {
            boolean stop = ComplexityRecorder.enabled && !enabled;
            ComplexityRecorder.enabled = enabled;
            if (stop) {
                List<ComplexityMethodData> complexityData = new ArrayList<ComplexityMethodData>();
                // snapshot drains every configuration's buckets, so the next measured period
                // starts empty.
                for (ComplexityConfiguration method : probeTable.values()) complexityData.add(method.snapshot());
                ProbeHandler.getJavaCollector().complexityData = complexityData;
                dataReady = true;
                reportReady = true;
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the flag and clears it, so later calls return false until the next stop.
     */
    public static boolean consumeDataReady() {
        boolean b = dataReady;
        dataReady = false;
        return b;
    }

    /**
     * Only set to true within this class; nothing here resets it.
     */
    public static boolean isReportReady() {
        return reportReady;
    }

    /**
     * stack holds the configurations currently timed on this thread; frames holds one entry per
     * enter, null for calls that are not timed.
     */
    private static class CallStack {
        private List<ComplexityConfiguration> stack;
        private FifoQueue<CallFrame> frames = new FifoQueue<CallFrame>();

        public CallFrame push(ComplexityConfiguration method) {
            CallFrame frame = null;
            if (method != null) {
                // nested calls of a method that is already being measured are not recorded again
                boolean add = false;
                // The list is created on the first measured call of the thread.
                if (stack == null) {
                    stack = new ArrayList<ComplexityConfiguration>();
                    add = true;
                }
                else {
                    // ComplexityConfiguration does not override equals, so this compares by
                    // identity; a recursive call to a method already being timed gets a null
                    // frame, and only the outer call is measured.
                    if (!stack.contains(method)) add = true;
                }
                if (add) {
                    stack.add(method);
                    frame = new CallFrame(method);
                }
            }
            // Null entries are queued too, so the number of entries matches the number of pops
            // still to come.
            frames.add(frame);
            return frame;
        }

        public void pop() {
            // Guards against a pop with no matching enter.
            if (!frames.isEmpty()) {
                CallFrame frame = frames.remove();
                if (frame != null) {
                    frame.finish();
                    // Removing the configuration lets a later call to the same method be timed
                    // again.
                    stack.remove(frame.configuration);
                }
            }
        }
    }

    private static class CallFrame {
        private final ComplexityConfiguration configuration;
        private long result;
        private long startTime;

        public CallFrame(ComplexityConfiguration configuration) {
            this.configuration = configuration;
        }

        public void start(long result) {
            this.result = result;
            startTime = System.nanoTime();
        }

        public void finish() {
            // A negative result, such as the -1 from a failing or missing script, means the call
            // is not recorded.
            if (result >= 0) {
                long elapsedTime = System.nanoTime() - startTime;
                // A negative difference between nanoTime readings is discarded rather than
                // recorded.
                if (elapsedTime >= 0) {
                    configuration.record(result, elapsedTime);
                }
            }
        }
    }
}
