/*
 * Records each class load passed to recordClassLoad as an untimed payload and a thread event of
 * type 0, with the class loader as its control object. Objects reported through
 * getOpenEventCreator get an open event and are kept in loaderRecords. When an entry leaves that
 * map, RecordRemovalListener records a close event, shown under the Collected type. Agent's class
 * probe recording is switched from setRecording and setConfiguration, and a shared instance is
 * held in INSTANCE.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.ProbeCallbacks;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.support.ProbeSettings;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.WeakIdentityMap;

import java.util.Collections;
import java.util.Map;

/**
 * The class loader probe records class and class loader activity.
 */
public class ClassLoaderProbe extends AbstractProbe {

    /**
     * The class loads telemetry group.
     */
    public static final String CLASS_LOADS_NAME = "Class loads";
    public static final String RECORDED_LOADERS_NAME = "Recorded Class Loaders";
    public static final String CLASS_TYPE_NAME = "Class";
    public static final String CLASS_LOAD_TYPE_NAME = "Class load";
    public static final String COLLECTED_TYPE_NAME = "Collected";

    /**
     * Created when the class initializes. The public constructor still allows further instances,
     * each with its own loaderRecords.
     */
    private static ClassLoaderProbe INSTANCE = new ClassLoaderProbe();

    public static ClassLoaderProbe getInstance() {
        return INSTANCE;
    }

    /**
     * Maps each object given to createCreationInfo to its ControlObjectInfo, and reports entries
     * that leave the map to RecordRemovalListener. The synchronized wrapper lets calls from
     * different threads share the map.
     */
    private Map<Object, ControlObjectInfo> loaderRecords = Collections.synchronizedMap(new WeakIdentityMap<ControlObjectInfo>().withRemovalListener(new RecordRemovalListener()));

    public ClassLoaderProbe() {
        super(true);
    }

    /**
     * A payload for class loads.
     */
    private static class ClassLoadPayload extends BasePayloadInfo {

        public ClassLoadPayload(ProbeContext contextImpl, String className) {
            super(contextImpl, className);
        }

        @Override
        public int getType() {
            return -5;
        }

    }

    @Override
    public ProbeMetaData getMetaData() {
        ProbeMetaData metaData = ProbeMetaData.create("ClassLoader").payloadName("classloader").payload(true).events(true).telemetry(true).controlObjectView(true);
        metaData.payloadHotspots(false).uncappedPayloads(true);
        // Untimed matches recordClassLoad, which discards each payload's time.
        metaData.uncappedEvents(true).untimed(true).heapWalkerControlObject(true);
        metaData.closeTypeName(COLLECTED_TYPE_NAME);
        metaData.customTypeNames(CLASS_LOAD_TYPE_NAME);
        // Index 0 is the single custom type, Class load, which is the type recordClassLoad gives
        // its events. The count telemetry and the sum group both count that type.
        int[] classLoadTelemetryIndices = { 0 };
        metaData.addCountTelemetry(CLASS_LOADS_NAME, classLoadTelemetryIndices, "cl", false);
        metaData.addOpenControlObjectTelemetry(RECORDED_LOADERS_NAME, "cl");
        metaData.addSumGroup(CLASS_TYPE_NAME, classLoadTelemetryIndices);
        return metaData;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[0];
    }

    /**
     * Records the load of a class.
     * @param clazz the loaded class
     * @param loader the class loader
     */
    public void recordClassLoad(Class<?> clazz, ClassLoader loader) {
        // Nothing is built while the context says not to record.
        boolean enter = contextImpl.shouldRecord();
        if (enter) {
            String name = clazz.getName();
            // Any name containing '/' produces neither a payload nor an event.
            if (name.indexOf('/') == -1) {  // skip class names that contain a slash
                ClassLoadPayload payload = new ClassLoadPayload(contextImpl, name);
                ProbeHandler.fillTimingAndId(contextImpl, payload).discardTime();
                ZendeNoThreadManager probeThreadManager = ZendeNoThreadManager.getZendeNoThreadManager();
                // The loader becomes the event's control object, and 0 is the Class load type
                // index. The event is recorded before the payload is added.
                PayloadProbeEvent payloadProbeEvent = contextImpl.createThreadEvent(probeThreadManager, payload, 0, loader);
                contextImpl.recordEvent(probeThreadManager, payloadProbeEvent);
                contextImpl.addPayload(probeThreadManager, payload);
            }
        }
    }

    /**
     * Gets the creation info source that this probe uses for open control objects.
     * @return a CreationInfoSource
     */
    @Override
    public ProbeCallbacks.CreationInfoSource getOpenEventCreator() {
        // A new source is returned on each call, and every source writes to the same
        // loaderRecords.
        return new ProbeCallbacks.CreationInfoSource() {
            @Override
            public PayloadProbeEvent createCreationInfo(Object obj, ControlObjectInfo controlObjectInfo) {
                PayloadProbeEvent event = contextImpl.createOpenEvent(obj.getClass().getName(), controlObjectInfo);
                // Storing the object links it to the ControlObjectInfo that RecordRemovalListener
                // later closes. Putting the same object again replaces its info.
                loaderRecords.put(obj, controlObjectInfo);
                return event;
            }
        };
    }

    @Override
    public void setConfiguration(ProbeConfiguration configuration, ProbeSettings settings, boolean enabledChanged) {
        super.setConfiguration(configuration, settings, enabledChanged);
        // DISABLED turns class recording off, and ENABLED turns it on only if a recording is
        // running. Any other state leaves it unchanged.
        if (settings == ProbeSettings.DISABLED) {
            Agent.setClassProbeRecording(false);
        } else if (settings == ProbeSettings.ENABLED && recording) {
            Agent.setClassProbeRecording(true);
        }
    }

    @Override
    public void setRecording(boolean recording, boolean recordingChanged, boolean sessionChanged) {
        super.setRecording(recording, recordingChanged, sessionChanged);
        // Agent is switched only while the probe is enabled.
        if (enabled) {
            Agent.setClassProbeRecording(recording);
        }
    }

    @Override
    public void expungeStaleEntries() {
        super.expungeStaleEntries();
        // The result is ignored; the lookup is made only for its effect on the map, after the base
        // class has expunged its own entries.
        loaderRecords.containsKey(null);
    }

    /**
     * A ControlObjectInfo removal listener that records control object destruction.
     */
    private class RecordRemovalListener implements WeakIdentityMap.RemovalListener<ControlObjectInfo> {
        @Override
        public void onRemoved(ControlObjectInfo controlObjectInfo) {
            // Close events are recorded only while the context records, so removals at other times
            // produce nothing. No thread manager is passed to recordEvent.
            if (contextImpl.shouldRecord()) {
                PayloadProbeEvent closeEvent = (PayloadProbeEvent) contextImpl.createCloseEvent(controlObjectInfo);
                contextImpl.recordEvent((ProbeThreadManager) null, closeEvent);
            }
        }
    }

}
