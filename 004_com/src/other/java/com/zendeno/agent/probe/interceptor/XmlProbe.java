/*
 * Builds probes from XML event definitions and installs a script interceptor for each enabled
 * method element. register builds one XmlProbe per event element into a fresh interceptor map,
 * then hands that map to the static dispatcher, which cleans up the interceptors of the map it
 * replaces. Each probe creates its metadata and probe context on the first method that
 * MethodRegistry accepts. All interceptors of one probe share one thread-local CallState, so
 * nested entries into its instrumented methods yield one event per outermost call.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.config.MethodDescriptor;
import com.zendeno.agent.config.MethodRegistry;
import com.zendeno.agent.config.ScriptLoader;
import com.zendeno.agent.config.XmlUtil;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeContexts;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeBitmap;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.context.ProbeContextImpl;
import com.zendeno.agent.probe.event.TriggerEvent;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.collections.primitive.IntHashMap;
import com.zendeno.agent.util.collections.primitive.IntMap;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.IOException;
import java.util.Vector;

public class XmlProbe extends ProbeBase {
    /**
     * The state lives in an instance field, so each probe has one state per thread shared by all
     * its methods: a call to another method of the same event inside an instrumented call counts
     * as nested.
     */
    private ThreadLocal<CallState> callStates = new ThreadLocal<CallState>(){
        @Override
        protected CallState initialValue() {
            return createState();
        }

        protected CallState createState() {
            return new CallState();
        }
    };

    /**
     * Dispatcher for all installed triggers.
     */
    public static final InterceptorDispatcher interceptorDispatcher = new InterceptorDispatcher();

    /**
     * Register triggers for the events in the given vector.
     *
     * @throws IOException on failure
     */
    public static void register(Vector events) throws IOException {
        // All events are collected in a local map that is installed only at the end; an event that
        // throws IOException is printed and skipped while the rest are still registered.
        IntMap<Interceptor[]> interceptorMap = new IntHashMap<Interceptor[]>();
        for (int i = 0; i < events.size(); i++) {
            XMLElement event = (XMLElement)events.get(i);
            try {
                new XmlProbe(interceptorMap, event);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Replacing the map cleans up the previous interceptors, and each ScriptInterceptor
        // disposes its context there.
        interceptorDispatcher.setInterceptors(interceptorMap);
    }

    /**
     * Constructor.
     */
    private XmlProbe(IntMap<Interceptor[]> interceptorMap, 
                    XMLElement element) throws IOException {
        String eventName = element.getStringAttribute("name", "Unknown");
        String description = element.getStringAttribute("description",
                                                        "[No description set]");
        // When payloads are annotated no control-object bit is allocated, and the same flag is
        // passed to each interceptor for recording payloads.
        boolean returnPayload = element.getBooleanAttribute("annotatePayloads", false);
        Vector children = element.getChildren();
        // An id of 0 means the metadata and context are not created yet; an event with no accepted
        // method never creates them and is not added to the collector.
        int id = 0;
        int captureControlObjectId = 0;
        
        for (int i = 0; i < children.size(); i++) {
            XMLElement child = (XMLElement)children.get(i);
            if (!child.getName().equalsIgnoreCase("method"))
                continue;
            boolean enabled = child.getBooleanAttribute("enabled", true);
            if (!enabled)
                continue;
            String scriptName = XmlUtil.getText(child, "script");
            MethodDescriptor m = new MethodDescriptor(child);
            // A context id of 0 means the method was not registered, and the element is skipped.
            int contextId = MethodRegistry.register(m);
            if (contextId != 0) {
                if (id == 0) {
                    id = createMetaData(eventName, description);
                    // The bit is allocated once per probe; with annotatePayloads false it becomes
                    // the exit id used to mark the control object, with true it stays 0.
                    if (!returnPayload && captureControlObjectId == 0)
                        captureControlObjectId = ProbeBitmap.allocateBit(id);
                }
                // Interceptors are keyed by method context id, so a method named by several events
                // gets one interceptor per event appended to its array.
                InterceptorDispatcher.addInterceptor(interceptorMap, contextId,
                               new ScriptInterceptor
                                   (callStates, scriptName, contextImpl, id, captureControlObjectId, returnPayload));
            }
        }

        // Only probes that registered at least one method are added to the collector and
        // registered with the recorder.
        if (id != 0) {
            ProbeHandler.getJavaCollector().addProbeContext(contextImpl);
            contextImpl.getRecorder().register(contextImpl.getId());
        }
    }

    /**
     * Fill metaData with default values and create the probe context.
     */
    private int createMetaData(String name, String description) {
        metaData = (MetaDataImpl)ProbeMetaData.create(name);
        metaData.telemetry(true);
        metaData.events(true);
        metaData.payload(true);
        metaData.controlObjectView(false);
        metaData.payloadName(name);

        if (description.trim().length() > 0)
            metaData.description(description);

        int[] id = { 0 };
        metaData.customTypeNames("Event");
        metaData.addCountTelemetry("Events", id, "", false);
        metaData.addAverageDurationTelemetry(
                                "Average Duration", id, "", false);

        // A fresh context id is taken for the new context, whose recorder is enabled right away;
        // the id returned becomes the probe id passed to every interceptor.
        int cpId = ProbeContexts.nextId();
        new ProbeContextImpl(ProbeContexts.getSession(), ProbeContext.class, this, cpId).getRecorder().setEnabled(true);
        return cpId;
    }

    /**
     * Returns the {@link com.zendeno.api.agent.probe.ProbeMetaData} object of this probe.
     */
    @Override
    public ProbeMetaData getMetaData() {
        return metaData;
    }

    /**
     * A null or empty name returns null without loading; any Throwable while loading is logged and
     * also yields null, and since getScript caches only non-null scripts, loading is tried again
     * on the next call.
     */
    static Script loadScript(String scriptName, ClassLoader classLoader) {
        if (scriptName == null || scriptName.length() == 0)
            return null;

        try {
            return ScriptLoader.load(scriptName, classLoader);
        } catch (Throwable e) {
            TriggerLog.out.println("Could not load script " + scriptName);
            e.printStackTrace(TriggerLog.out);
        }

        return null;
    }

    public static class CallState {
        public ZendeNoThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        protected int depth;
        private int targetDepth;
        public TriggerEvent pendingEvent;

        /**
         * Returns true if this is the first entry for this method inside this thread, i.e.
         * no call in the stack is entering the same method.
         */
        public boolean enter() {
            // Depth grows on every call, not only on the first, so each enter must be matched by a
            // leave for the count to return to 0.
            return depth++ == 0;
        }

        /**
         * Returns a trigger event if the method was exited, null otherwise. The same method
         * might be present multiple times in the call stack. In that case the function returns
         * null until the outermost method is exited.
         */
        public TriggerEvent leave() {
            // A leave without a matching enter returns null and leaves depth at 0.
            if (depth <= 0)
                return null;
            depth--;
            // Example: the outer call enters and sets its event at depth 1, so targetDepth is 0; a
            // nested enter raises depth to 2; the inner leave drops it to 1 and returns null; the
            // outer leave drops it to 0 and returns the event.
            if (depth != targetDepth)
                return null;
            TriggerEvent trigEvent = pendingEvent;
            // The event is cleared so that a later leave reaching the same depth cannot return it
            // a second time.
            pendingEvent = null;
            return trigEvent;
        }

        public void setPendingEvent(TriggerEvent trigEvent) {
            this.pendingEvent = trigEvent;
            // depth - 1 is the depth left after this call's own leave, which is when the event is
            // handed back.
            this.targetDepth = depth - 1;
        }
    }
}
