/*
 * Builds script probes from XML elements and installs them on the shared dispatcher. Each element
 * becomes a probe, and each of its enabled method children with a nonzero method id gets a
 * ScriptProbe. Every ScriptProbe from one loader instance shares its per-thread state, so nested
 * calls across that probe's methods form one payload.
 */
package com.zendeno.agent.probe.dispatch;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.config.ConfigElements;
import com.zendeno.agent.config.MethodIdRegistry;
import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.probe.structures.MetaDataProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.ProbeTypeFlags;
import com.zendeno.agent.probe.custom.CustomPayload;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.tracking.PayloadRecorder;
import com.zendeno.agent.probe.tracking.ProbeContext2;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.collections.primitive.IntHashMap;
import com.zendeno.agent.util.collections.primitive.IntMap;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.IOException;
import java.util.Vector;

public class XmlProbeLoader extends MetaDataProbe {
    public static final CompositeProbe dispatcher = new CompositeProbe();
    /**
     * One ProbeThreadState per thread, created lazily and shared by every ScriptProbe this
     * instance creates.
     */
    private ThreadLocal<XmlProbeLoader.ProbeThreadState> threadState = new ThreadLocal() {
        protected XmlProbeLoader.ProbeThreadState createState() {
            return new XmlProbeLoader.ProbeThreadState();
        }

        @Override
        protected Object initialValue() {
            return this.createState();
        }
    };

    /**
     * An IOException from one element is printed, and the remaining elements are still loaded. The
     * dispatcher's map is replaced in one step only after all elements are processed.
     */
    public static void loadProbes(Vector onMethodEntryProbes) throws IOException {
        IntMap<ProbeListener[]> listeners = new IntHashMap<>();

        for(int i = 0; i < onMethodEntryProbes.size(); ++i) {
            XMLElement probeElement = (XMLElement)onMethodEntryProbes.get(i);

            try {
                new XmlProbeLoader(listeners, probeElement);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        dispatcher.setListeners(listeners);
    }

    private XmlProbeLoader(IntMap<ProbeListener[]> listeners, XMLElement element) throws IOException {
        String name = element.getStringAttribute("name", "Unknown");
        String description = element.getStringAttribute("description", "[No description set]");
        boolean realCustomPayload = element.getBooleanAttribute("annotatePayloads", false);
        int probeId = 0;
        int taskType = 0;
        Vector children = element.getChildren();

        for(int i = 0; i < children.size(); ++i) {
            XMLElement methodElement = (XMLElement)children.get(i);
            // Only children named method, in any letter case, count, and enabled defaults to true
            // when the attribute is absent.
            if (methodElement.getName().equalsIgnoreCase("method") && methodElement.getBooleanAttribute("enabled", true)) {
                String source = ConfigElements.getCompiledClassName(methodElement, "script");
                MethodIdentifier methodIdentifier = new MethodIdentifier(methodElement);
                int methodId = MethodIdRegistry.getMethodId(methodIdentifier);
                // Methods whose id is 0 are skipped.
                if (methodId != 0) {
                    // The probe is only registered once the first of its methods resolves
                    if (probeId == 0) {
                        probeId = this.registerProbe(name, description);
                        // Unless annotatePayloads is set, one type bit is allocated per probe and
                        // used as the mode of all its ScriptProbes; otherwise the mode stays 0.
                        if (!realCustomPayload && taskType == 0) {
                            taskType = ProbeTypeFlags.allocateBit(probeId);
                        }
                    }

                    CompositeProbe.addListener(listeners, methodId, new ScriptProbe(this.threadState, source, this.contextImpl, probeId, taskType, realCustomPayload));
                }
            }
        }

        // An element with no method that resolves registers nothing and is not added to the
        // collector.
        if (probeId != 0) {
            ProbeHandler.getJavaCollector().addProbeContext(this.contextImpl);
            this.contextImpl.getRecorder().initialize(this.contextImpl.getDescriptor());
        }

    }

    /**
     * Sets up payload metadata with count and average-duration telemetry. It then takes the next
     * probe id and creates a ProbeContext2 whose recorder is enabled.
     */
    private int registerProbe(String name, String description) {
        this.metaData = (MetaDataImpl)ProbeMetaData.create(name);
        this.metaData.telemetry(true);
        this.metaData.events(true);
        this.metaData.payload(true);
        this.metaData.controlObjectView(false);
        this.metaData.payloadName(name);
        if (description.trim().length() > 0) {
            this.metaData.description(description);
        }

        int[] valueTypes = new int[]{0};
        this.metaData.customTypeNames("Event");
        this.metaData.addCountTelemetry("Events", valueTypes, "", false);
        this.metaData.addAverageDurationTelemetry("Average Duration", valueTypes, "", false);
        int probeId = ProbeRegistry.nextProbeId();
        new ProbeContext2(ProbeRegistry.nextScriptName(), PayloadRecorder.class, this, probeId).getRecorder().setEnabled(true);
        return probeId;
    }

    @Override
    public ProbeMetaData getMetaData() {
        return this.metaData;
    }

    /**
     * Returns null for a null or empty source, and logs and returns null if the script cannot be
     * created.
     */
    static Script loadScript(String source, ClassLoader classLoader) {
        if (source != null && source.length() != 0) {
            try {
                return SessionLoader.newScript(source, classLoader);
            } catch (Throwable e) {
                TriggerLog.writer.println("Could not load script " + source);
                e.printStackTrace(TriggerLog.writer);
                return null;
            }
        } else {
            return null;
        }
    }

    public static class ProbeThreadState {
        public ZendeNoThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        public CustomPayload pendingEvent;
        protected int depth;
        // Depth at which the pending event was started; it is published when the call stack unwinds to it
        private int baseDepth;

        public ProbeThreadState() {
        }

        public boolean enter() {
            return this.depth++ == 0;
        }

        /**
         * Returns the pending event when the new depth equals baseDepth. For example, an outer
         * enter sets depth 1 and setPendingEvent makes baseDepth 0. An inner enter and exit go
         * from 2 to 1 with no match, and the outer exit reaches 0 and returns the event.
         */
        public CustomPayload exit() {
            if (this.depth > 0) {
                --this.depth;
                if (this.depth == this.baseDepth) {
                    CustomPayload payload = this.pendingEvent;
                    this.pendingEvent = null;
                    return payload;
                }
            }

            return null;
        }

        /**
         * Must follow enter, because the base depth is the depth before that entry.
         */
        public void setPendingEvent(CustomPayload eventToPublish) {
            this.pendingEvent = eventToPublish;
            this.baseDepth = this.depth - 1;
        }
    }
}
