/*
 * Abstract base for recorders that an InterceptorContextImpl builds reflectively through the
 * (Probe, MetaDataImpl, InterceptorContextImpl) constructor. The context then forwards its
 * payload, event and counter calls to the recorder. The base holds the probe, its metadata and the
 * owning context for subclasses, and keeps the metadata's custom-type telemetry descriptors when
 * there are any.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.probe.ProbeFieldSet;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.events.EntryEvent;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.collections.primitive.IntMap;
import com.zendeno.api.agent.probe.Probe;

public abstract class EventRecorder implements com.zendeno.agent.probe.interception.ProbeRecorder {
    protected Probe             probe;
    protected MetaDataImpl      metaData;
    protected InterceptorContextImpl ctx;
    /**
     * Stays null unless the metadata supplies a non-empty descriptor map, so subclasses must check
     * for null before using it.
     */
    protected IntMap telemetryDescriptors;

    protected EventRecorder(Probe probe, MetaDataImpl metaData, InterceptorContextImpl ctx) {
        this.probe = probe;
        this.metaData = metaData;
        this.ctx = ctx;
        if (metaData != null && metaData.getCustomTypeToTelemetryDescriptors() != null && metaData.getCustomTypeToTelemetryDescriptors().size() > 0) {
            telemetryDescriptors = metaData.getCustomTypeToTelemetryDescriptors();
        }
    }

    public abstract void addPayloadInfo(BasePayloadInfo pi, EntryEvent ev);

    public abstract void addPayloadInfo(BasePayloadInfo pi);

    public abstract void addEvent(EntryEvent ev, int eventLevel);

    public abstract void clearCounter(Object key);

    /**
     * The context passes its create and remove flags here by position, as expectedUse and
     * newRequested.
     */
    public abstract ControlObject getCounter(Object key, boolean expectedUse, boolean newRequested, boolean removeCreationInfo);

    public abstract ControlObject getCounter(Object key, Object creationInfo);

    public abstract boolean isRecording();

    public abstract boolean isEventRecording();

    public abstract ProbeFieldSet getProbeFields();

    public abstract Object getDescriptor(Object key);

    public abstract void removePayloadInfo(BasePayloadInfo pi);
}
