/*
 * Builds script probes from XML configuration elements and installs them in the shared
 * ProbeDispatcher. load creates one loader per configuration, and each loader adds a ScriptProbe
 * for every enabled method element with a nonzero method id. All probes go into one map that is
 * swapped in after every configuration is read. A loader registers probe metadata and a context
 * only once it finds such a method, and all its probes share one per-thread CallState.
 */
package com.zendeno.agent.probe.hook;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.session.ClassInstantiator;
import com.zendeno.agent.config.MethodIdRegistry;
import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.session.XmlElements;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeBitmap;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry2;
import com.zendeno.agent.probe.data.ProbePayload;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.RecursionCounter;
import com.zendeno.agent.util.Script;

import java.io.IOException;
import java.util.Vector;

/**
 * Loads one script probe configuration from XML and registers its
 * script probes with the {@link ProbeDispatcher}.
 */
public class XmlProbeLoader extends ProbeBase {

    public static final ProbeDispatcher dispatcher = new ProbeDispatcher();

    /**
     * One ThreadLocal per loader, shared by all its ScriptProbes, so a call to one configured
     * method nested inside another from the same configuration does not start a second payload.
     */
    private ThreadLocal<CallState> callState = ThreadSupportProvider.getSupport().createThreadLocal(CallState::new);

    public static void load (Vector configurations) throws IOException {
        // The counter is shared by all configurations in this load, so probe ids run on across
        // them, e.g. 0 and 1 for the first configuration's two methods and 2 for the next.
        RecursionCounter probeCount = new RecursionCounter();
        Int2ObjectMap<MethodProbe[]> probes = new Int2ObjectOpenHashMap<>();
        for (int i = 0;i < configurations.size();++i) {
            XMLElement script = (XMLElement) configurations.get(i);
            try {
                new XmlProbeLoader(probes, probeCount, script);
            }
            catch (IOException e) {
                // A failing configuration is printed and skipped; probes it had already added
                // before failing remain in the map.
                e.printStackTrace();
            }
        }
        dispatcher.replaceProbes(probes);
    }

    private XmlProbeLoader(Int2ObjectMap<MethodProbe[]> probes, RecursionCounter probeCount, XMLElement script) throws IOException {
        String name = script.getStringAttribute("name", "Unknown");
        String description = script.getStringAttribute("description", "[No description set]");
        boolean reportEnabled = script.getBooleanAttribute("annotatePayloads", false);
        int contextId = 0;
        int controlObjectView = 0;
        Vector probelets = script.getChildren();
        for (int i = 0;i < probelets.size();++i) {
            XMLElement probelet = (XMLElement) probelets.get(i);
            if (!probelet.getName().equalsIgnoreCase("method")) continue;
            if (!probelet.getBooleanAttribute("enabled", true)) continue;
            String scriptName = XmlElements.getCompiledClassName(probelet, "script");
            int methodId = MethodIdRegistry.getMethodId(new MethodIdentifier(probelet));
            if (methodId != 0) {
                // the probe context is registered lazily with the first resolved method
                if (contextId == 0) {
                    contextId = registerMetaData(name, description);
                    if (!reportEnabled) {
                        // The bit is allocated once per configuration and only when
                        // annotatePayloads is false; otherwise the probes get 0.
                        if (controlObjectView == 0) {
                            controlObjectView = ProbeBitmap.allocateBit(contextId);
                        }
                    }
                }
				ScriptProbe probe = new ScriptProbe(callState, scriptName, probeCount.id++, contextImpl, contextId, controlObjectView, reportEnabled);
				ProbeDispatcher.addProbe(probes, methodId, probe);
			}
		}
		// Configurations without any method of nonzero id register no context with the collector.
		if (contextId != 0) {
			ProbeHandler.getJavaCollector().addProbeContext(contextImpl);
			contextImpl.getEventRecorder().applySpec(contextImpl.getName());
		}
	}

	private int registerMetaData (String name, String description) {
		metaData = ProbeMetaData.create(name);
		metaData.telemetry(true);
		metaData.events(true);
		metaData.payload(true);
		metaData.controlObjectView(false);
		metaData.payloadName(name);
		// The default description is non-blank and is set; only an explicitly blank or
		// whitespace-only attribute leaves the description unset.
		if (description.trim().length() > 0)
			metaData.description(description);
		// Both telemetries below are given this same one-element counter array.
		int[] emptyCounter = new int[1];
		metaData.customTypeNames("Event");
		metaData.addCountTelemetry("Events", emptyCounter, "", false);
		metaData.addAverageDurationTelemetry("Average Duration", emptyCounter, "", false);
		int contextId = ProbeRegistry2.nextProbeIdValue();
		new ProbeContext(ProbeRegistry2.nextScriptName(), EventRecorder.class, this, contextId).getEventRecorder().setIgnoreDescriptors(true);
		return contextId;
	}

	@Override
	public ProbeMetaData getMetaData () {
		return metaData;
	}

	public static Script loadScript (String scriptName, ClassLoader loader) {
		// Returns null for a null or empty name, and logs any failure to TriggerLog and returns
		// null instead of throwing.
		if (scriptName == null || scriptName.length() == 0)
			return null;
		try {
			return ClassInstantiator.instantiateScript(scriptName, loader);
		}
		catch (Throwable e) {
			TriggerLog.writer.println("Could not load script " + scriptName);
			e.printStackTrace(TriggerLog.writer);
			return null;
		}
	}

	public static class CallState {

		public ZendeNoThreadManager threadManager;

		public ProbePayload pendingPayload;

		protected int depth;
		private int baseDepth;

		public CallState() {
			threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
		}

		public boolean enter () {
			// True only for the outermost entry, where depth was 0 before the increment.
			return depth++ == 0;
		}

		public ProbePayload exit () {
			// An exit without a matching enter leaves depth at 0 and returns null.
			if (depth <= 0) return null;
			--depth;
			if (depth == baseDepth) {
				ProbePayload c = pendingPayload;
				pendingPayload = null;
				return c;
			}
			return null;
		}

		// the payload is handed out by the exit matching the current enter
		public void setPayload (ProbePayload payload) {
			pendingPayload = payload;
			// Called after enter has raised depth, so baseDepth is the depth before that enter:
			// entering at 0 gives depth 1 and baseDepth 0, and the exit that lowers depth from 1
			// to 0 returns the payload.
			baseDepth = depth - 1;
		}

	}

}
