/*
 * Rebuilds one probe's recorder state from a saved session, so it can answer like a live recorder
 * without recording anything new. readSession parses this probe's part of the stream into
 * inherited fields and local collections, and the overrides then serve that loaded data.
 * recordPayload and visitPayloads share the payloads2 list, getTagByHandleId reads the timings
 * map, and writeSpecialData writes out the special-data handler that readSession loaded. The
 * constructor shuts down the inherited writer, getMaxFileSize lifts the size limit, and
 * getEndCounter always returns -1.
 */
package com.zendeno.core.analysis;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.event.DurationProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.DeferrablePayloadInfo;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.agent.probe.recording.PayloadList;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.recording.ProbeStore;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.ProbeAccumulator;
import com.zendeno.agent.probe.structures.ProbeChild;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.ProbeStructure;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.core.comm.analysis.store.DataSet;
import com.zendeno.core.heap2.ProbedObject;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProbeSession extends EventRecorder {

   /**
    * Filled by readSession from the stream and by recordPayload afterwards; visitPayloads replays
    * it in insertion order.
    */
   private final List<BasePayloadInfo> payloads2 = new ArrayList();

   /**
    * Maps handle ids to the timing values read by readSession; a handle that was never read gets
    * 0, the map's default return value.
    */
   private final Int2LongOpenHashMap timings = new Int2LongOpenHashMap();
   private ProbeBase.SpecialDataIo specialHandler;
   /**
    * Read from the stream for version 55 and later, and reported through hasArchivedPayloads;
    * otherwise it stays false.
    */
   private boolean hasExtra;

   public ProbeSession(ProbeBase probe, ProbeMetaData metaData, int moduleNumber, ProbeContext context) {
      super(probe, metaData, moduleNumber, context, new HashMap());
      shutdownWriter();
   }

   @Override
   public void recordPayload(ProbeThreadManager manager, BasePayloadInfo payloadInfo) {
      this.payloads2.add(payloadInfo);
   }

   @Override
   public long getTagByHandleId(int handleId) {
      return this.timings.get(handleId);
   }

   @Override
   protected long getMaxFileSize() {
      return Long.MAX_VALUE;
   }

   /**
    * The stream has to be read in exactly this order and with the same version checks used when it
    * was written. A mismatch at any step shifts every read that follows it.
    */
   public EventDescriptor readSession(DataInput in, Long2LongMap remapper, LoadConnection connection, int protocolVersion) throws IOException {
      EventDescriptor descriptor = new EventDescriptor(in, protocolVersion);
      // The two leading booleans and the long after the snapshot offset are read only to skip over
      // them.
      if(protocolVersion >= 69) {
         in.readBoolean();
         in.readBoolean();
         this.lastSnapshotOffset = in.readLong();
         this.hasPendingEvents = in.readBoolean();
         in.readLong();
         this.startCounter = in.readLong();
         this.stopCounter = in.readLong();
      }

      DataSet dataSet = connection.getDataSetStore().createDataSet(this.context.getName(), descriptor, this.context.getMetaData(), Long.MAX_VALUE);
      // The start time is divided down and truncated to an int; for example a start time of
      // 1,234,567 gives 123. Only versions below 69 add this shift to state times.
      int tmStampSwap = (int)(connection.getStartTime() / 10000L);

      // Each record is preceded by a boolean, and a false ends the list; the same pattern repeats
      // in the loops below.
      while(in.readBoolean()) {
         ControlObjectInfo info = new ControlObjectInfo(in, connection, descriptor, protocolVersion);
         if(protocolVersion < 69) {
            info.addToStateTimes(tmStampSwap);
         }

         this.descriptors.put(info.getId(), info);
      }

      // Replaced with a fresh list on every call, so objects read by an earlier call are not kept.
      this.pendingRemovals = new ArrayList();
      IntList pendingIds;
      if(protocolVersion < 69) {
         // Versions below 69 use the older layout: shifted probed objects followed by duration
         // events collected into a new batch.
         this.currentBatch = PayloadList.create(this);

         while(in.readBoolean()) {
            ProbedObject probedObject = new ProbedObject(in, connection, descriptor, protocolVersion);
            probedObject.addToStateTimes(tmStampSwap);
            this.pendingRemovals.add(probedObject);
         }

         while(in.readBoolean()) {
            DurationProbeEvent probeEvent = DurationProbeEvent.readEvent(in, remapper, connection, descriptor, protocolVersion);
            this.currentBatch.add(probeEvent);
         }

         // Versions 61 through 68 carry a trailing long here, which is skipped.
         if(protocolVersion >= 61) {
            in.readLong();
         }
      } else {
         pendingIds = new IntArrayList();
         // Events older than lastSnapshotOffset are not kept as objects, but all of their ids
         // still go to the data set.
         readEvents(this.pendingRemovals, pendingIds, in, descriptor, protocolVersion, this.lastSnapshotOffset);
         dataSet.addIds(pendingIds);
      }

      // Special data is present in the stream only when the probe is a ProbeChild whose base is
      // not null; otherwise nothing is read here.
      if(this.probe instanceof ProbeChild) {
         ProbeBase loadedProbe = ((ProbeChild)this.probe).getBase();
         if(loadedProbe != null) {
            this.specialHandler = loadedProbe.loadSpecial(in, remapper, connection, protocolVersion);
         }
      }

      if(this.specialHandler != null) {
         // Reset immediately after loading, before writeSpecialData uses it.
         this.specialHandler.clear();
      }

      // Timings exist from version 38 on, and only when the flag says so.
      if(protocolVersion >= 38) {
         boolean nulledOutTimings = in.readBoolean();
         if(nulledOutTimings) {
            while(in.readBoolean()) {
               int handleId = in.readInt();
               long timing = in.readLong();
               this.timings.put(handleId, timing);
            }
         }
      }

      // The telemetry tag and telemetry block are read for every version.
      this.pendingTelemetryTag = in.readInt();
      this.telemetry = readTelemetry(in);
      if(protocolVersion >= 32) {
         while(in.readBoolean()) {
            this.finishedTrackers.add(new ProbeAccumulator(in, protocolVersion));
         }
      }

      byte payloadTag;
      // A zero tag byte ends the payload list.
      while((payloadTag = in.readByte()) != 0) {
         // For versions below 69 with secondary payloads, every tag read is replaced by 2 before
         // the payload object is created.
         if(protocolVersion < 69 && descriptor.isSecondaryPayloads()) {
            payloadTag = 2;
         }

         DeferrablePayloadInfo payloadInfo = DeferrablePayloadInfo.create(payloadTag);
         payloadInfo.readFields(in, connection, protocolVersion, false);
         this.payloads2.add(payloadInfo);
      }

      if(protocolVersion >= 55) {
         this.hasExtra = in.readBoolean();
      }

      // From version 68 the stream also records whether a snapshot was pending.
      if(protocolVersion >= 68) {
         this.setSnapshotPending(in.readBoolean());
      }

      return descriptor;
   }

   /**
    * Each object is parsed against a registry that is still empty; the descriptors are read into
    * that same registry only after the object loop ends.
    */
   public static void readEvents(List<? super ProbedObject> eventsOut, IntList idsOut, DataInput in, EventDescriptor descriptor, int protocolVersion, long masterEventOffset) throws IOException {
      NodeRegistry probeDescriptors = new NodeRegistry.NodeRegistryImpl();

      while(in.readBoolean()) {
         ProbedObject probedObject = new ProbedObject(in, probeDescriptors, descriptor, protocolVersion);
         // Every id is collected even when the object is filtered out below. For example, with an
         // offset of 500, an event starting at 400 is dropped but its id is still kept.
         idsOut.add(probedObject.getId());
         // -1 means no offset filter; otherwise skip events older than the offset
         if(masterEventOffset == -1L || probedObject.getStartTime() >= masterEventOffset) {
            eventsOut.add(probedObject);
         }
      }

      // This must come after the event loop, because the descriptors follow the events in the
      // stream.
      ProbeHandler.readDescriptors(in, probeDescriptors);
   }

   @Override
   public boolean hasArchivedPayloads() {
      return this.hasExtra;
   }

   @Override
   protected long getEndCounter() {
      return -1L;
   }

   @Override
   public void writeSpecialData(DataOutputStream masterStream, EventRecorder.EventConsumer eventsOut, ProbeStore probeStore, long counter) throws IOException {
      if(this.specialHandler != null) {
         List metaData = this.metaData.getSpecialEventMetaData();
         // Takes the first special event structure as the parent, or null when there are none.
         ProbeStructure parentStructure = metaData.isEmpty()?null:(ProbeStructure)metaData.getFirst();
         this.specialHandler.writeSpecial(masterStream, eventsOut, parentStructure, probeStore, counter);
      }

   }

   @Override
   public void visitPayloads(EventRecorder.PayloadVisitor eventBatch) {
      for(BasePayloadInfo payload : this.payloads2) {
         eventBatch.visit(payload);
      }

   }
}
