/*
 * Records class loads as events against the class loader involved and tracks each class loader as
 * a control object until it leaves a cache. recordClassLoad records a "Class load" event and a
 * payload named after the loaded class; when the context opens a loader, the open event creator
 * stores its info in loadedClasses, and when the cache removes an entry the listener records a
 * "Collected" event. setConfiguration and setRecording turn the agent's class probe recording on
 * or off to follow the probe's state.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.probe.events.BasicEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.tracking.PayloadRecorder;
import com.zendeno.agent.util.collections.CacheMap;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.Collections;
import java.util.Map;

public class ClassLoaderProbe extends AbstractProbe {
	private static ClassLoaderProbe probe = new ClassLoaderProbe();
	/**
	 * Keyed by class loader; the synchronized wrapper serializes access from loading threads, and
	 * removals from the cache are reported to EvictionListener.
	 */
	private Map<Object, ControlObjectInfo> loadedClasses = Collections
		.synchronizedMap(new CacheMap<>().withRemovalListener(new EvictionListener()));

	public static ClassLoaderProbe getInstance() {
		return probe;
	}

	@Override
	public ProbeMetaData getMetaData() {
		ProbeMetaData metaData = ProbeMetaData.create("ClassLoader")
			.payloadName("classloader").payload(true).events(true).telemetry(true)
			.controlObjectView(true);
		((MetaDataImpl)metaData).payloadHotspots(false).uncappedPayloads(true);
		((MetaDataImpl)metaData).uncappedEvents(true).untimed(true).heapWalkerControlObject(true);
		((MetaDataImpl)metaData).closeTypeName("Collected");
		((MetaDataImpl)metaData).customTypeNames("Class load");

		// Group {0} is the single custom type "Class load"; both the count telemetry and the sum
		// group count it.
		int[] classLoadGroup = new int[]{0};

		((MetaDataImpl)metaData).addCountTelemetry("Class loads", classLoadGroup,
			                                                  "cl", false);
		((MetaDataImpl)metaData).addOpenControlObjectTelemetry("Recorded Class Loaders", "cl");
		((MetaDataImpl)metaData).addSumGroup("Class", classLoadGroup);

		return metaData;
	}

	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[0];
	}

	public void recordClassLoad(Class loadedClass, ClassLoader classLoader) {
		if (contextImpl.isEnabled()) {
			ClassLoaderPayload payload = new ClassLoaderPayload(contextImpl, loadedClass.getName());
			// Time is discarded because the metadata marks this probe untimed.
			ProbeHandler.fillTimingAndId(contextImpl, payload).discardTime();
			// Uses the agent-wide thread manager rather than a per-thread one, with event type 0
			// and the class loader as the target object.
			BasicEvent event = (BasicEvent) contextImpl.recordInfoEvent(
				ZendeNoThreadManager.getZendeNoThreadManager(), payload,
				0, classLoader);
			contextImpl.addEvent(event);
			contextImpl.recordPayload(payload);
		}
	}

	@Override
	public PayloadRecorder.EventCreator getOpenEventCreator() {
		return new PayloadRecorder.EventCreator() {
			@Override
			public ProbeEvent createEvent(Object classLoader,
			                                         ControlObjectInfo classLoaderPayload) {
				// The open event is named after the loader's class, so loaders of the same class
				// share a name.
				BasicEvent event =
					(BasicEvent) contextImpl.
					createNamedOpenEvent(classLoader.getClass().getName(), classLoaderPayload);
				loadedClasses.put(classLoader, classLoaderPayload);
				return event;
			}
		};
	}

	@Override
	public void setConfiguration(Probe2 probeConfig, ToggleState change, boolean initial) {
		super.setConfiguration(probeConfig, change, initial);
		// Disabling always stops agent recording; enabling restarts it only when recording is
		// already on, and other changes leave it alone.
		if (change == ToggleState.DISABLED) {
			Agent.setClassProbeRecording(false);
		} else if (change == ToggleState.ENABLED) {
			if (recording) {
				Agent.setClassProbeRecording(true);
			}
		}
	}

	@Override
	public void setRecording(boolean recording, boolean local, boolean event) {
		super.setRecording(recording, local, event);
		// While the probe is disabled a recording change is not passed to the agent;
		// setConfiguration passes it when the probe is enabled.
		if (enabled) {
			Agent.setClassProbeRecording(recording);
		}
	}

	@Override
	public void expungeStaleEntries() {
		super.expungeStaleEntries();
		loadedClasses.containsKey(null);
	}

	private static class ClassLoaderPayload extends BasePayloadInfo {
		public ClassLoaderPayload(InterceptorContext interceptorContext, String className) {
			super(interceptorContext, className);
		}

		@Override
		public int getType() {
			return -5;
		}
	}

	private class EvictionListener implements CacheMap.RemovalListener<ControlObjectInfo> {
		/**
		 * Removals while the context is disabled produce no "Collected" event.
		 */
		public void entryRemoved(ControlObjectInfo classLoaderPayload) {
			if (contextImpl.isEnabled()) {
				contextImpl.addEvent(
					contextImpl.createCollectedEvent(classLoaderPayload));
			}
		}
	}
}
