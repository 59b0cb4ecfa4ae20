/*
 * Abstract recorder that a ProbeContext delegates to for recording payloads, attaching events,
 * handling control-object handles and filling timing fields. The constructor only stores the
 * probe, the metadata and the owning context, and keeps the custom-type telemetry descriptors when
 * the metadata has a non-empty map. ProbeContext builds subclasses reflectively through a public
 * constructor that takes the probe, the metadata, an int index and the context.
 */
package com.zendeno.agent.probe.recording;

import com.zendeno.agent.ProbeThreadManager;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.zendeno.agent.probe.AbstractProbeRegistry;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.remote.RemoteProbe;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;

public abstract class ProbeRecorder implements RemoteProbe {
   protected com.zendeno.agent.probe.ProbeBase probe;
   protected ProbeMetaData metaData;
   protected ProbeContext context;
   /**
    * Stays null when the metadata is null or its descriptor map is null or empty, so code that
    * reads it must check for null.
    */
   protected Int2ObjectMap<TelemetryDescriptor[]> telemetryDescriptors;

   protected ProbeRecorder(com.zendeno.agent.probe.ProbeBase probe, ProbeMetaData metaData, ProbeContext context) {
      this.probe = probe;
      this.metaData = metaData;
      this.context = context;
      if (metaData != null
         && metaData.getCustomTypeToTelemetryDescriptors() != null
         && !metaData.getCustomTypeToTelemetryDescriptors().isEmpty()) {
         this.telemetryDescriptors = metaData.getCustomTypeToTelemetryDescriptors();
      }

   }

   public abstract void recordPayloadDefault(ProbeThreadManager manager, BasePayloadInfo info);

   public abstract void recordPayload(ProbeThreadManager manager, BasePayloadInfo info);

   public abstract void recordEvent(ProbeThreadManager manager, PayloadProbeEvent event, int mode);

   public abstract void markIgnored(Object controlObject);

   /**
    * ProbeContext passes create as false for lookups that must not add a handle, and as true from
    * its public getHandle().
    */
   public abstract ControlObjectInfo getHandle(ProbeThreadManager manager, Object controlObject, boolean forEntry, boolean forExit, boolean create);

   public abstract void linkObject(Object source, Object target, boolean sourceFlag, boolean targetFlag);

   public abstract boolean isRecording();

   public abstract boolean isRecordingEvents();

   public abstract AbstractProbeRegistry getProbeRuntime();

   public abstract Object getDescriptor(Object controlObject);

   public abstract void calculateTiming2(BasePayloadInfo info);

   public abstract void fillTimingAndId2(BasePayloadInfo info);

   public abstract void fillTimingAndIdSpecial2(BasePayloadInfo info, int type);

   public abstract void fillTimingAndIdRoot(BasePayloadInfo info);

   public abstract void fillTiming2(BasePayloadInfo info);

   public abstract void addPayload(BasePayloadInfo info);

   public abstract Origin getMetaDataInfo();

   public abstract long getTimestamp();
}
