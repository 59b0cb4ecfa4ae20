/*
 * Holds the recording state of one profiling session read from the agent. It holds a start time, a
 * probe type, a series of boolean switches, an optional probe section, sampled stack values, a
 * timestamp, a duration, the instrumentation mode, a finished flag and allocation settings.
 * readFrom has to keep its exact order because every field is read by position. acceptsEvent uses
 * the start time to tell this session's snapshot events apart from earlier ones. ProbeRecording
 * holds per-probe recording switches, read in the probe section or added for the built-in GC
 * probe.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.probe.ProbeRemover;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.base.ProbeType;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.comm.execution.ExecutionResult;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.util.collections.counters.SampleCounter;
import com.zendeno.core.util.collections.counters.SampleCounterImpl;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ProbeSnapshot extends ProfilingData implements Flaggable {
   /**
    * Compared with SnapshotEvent.snapshotId in acceptsEvent; set only in the constructor.
    */
   private final long id;

   private ProbeType type;
   private boolean sampling;
   private boolean eventBased;
   private boolean instrumented;
   private boolean overflow;
   private boolean recordAll;
   private boolean gcEnabled;
   private boolean memoryEnabled;
   private boolean threadsEnabled;
   private boolean pinned;
   private boolean blocking;
   private boolean locking;
   private boolean waiting;
   private boolean suspended;
   private boolean tracing;
   private long timestamp;
   private long duration;
   private boolean heapDump;
   private boolean hasThreads;
   private boolean counters;
   private boolean allocation;
   private MethodCallRecordingType instrumentation;
   private boolean finished;
   private final AllocationSettings filter;
   private FilterSet probeSet;
   /**
    * Collects the values read in readFrom and is never cleared, so repeated reads add up.
    */
   private final SampleCounter stacks;
   /**
    * Keyed by probe class name; a repeated name replaces the earlier entry.
    */
   private final Map<String, ProbeRecording> probeRecordings;
   /**
    * Stays null unless the probe section says a ProbeRemover follows.
    */
   private ProbeRemover probeHandler;
   private boolean flagged;
   /**
    * Read first in readFrom and zero until then; acceptsEvent compares event times with it.
    */
   private long startTime;

   public ProbeSnapshot(long id) {
      this.type = ProbeType.UNKNOWN;
      this.sampling = false;
      this.eventBased = false;
      this.instrumented = false;
      this.overflow = false;
      // The only switch that starts true; readFrom overwrites it along with the rest.
      this.recordAll = true;
      this.gcEnabled = false;
      this.memoryEnabled = false;
      this.threadsEnabled = false;
      this.pinned = false;
      this.blocking = false;
      this.locking = false;
      this.waiting = false;
      this.suspended = false;
      this.tracing = false;
      this.heapDump = false;
      this.hasThreads = false;
      this.counters = false;
      this.allocation = false;
      this.finished = false;
      this.filter = new AllocationSettings();
      // Stays FilterSet.EMPTY when readFrom finds no probe section.
      this.probeSet = FilterSet.EMPTY;
      this.stacks = new SampleCounterImpl();
      this.probeRecordings = new HashMap<>();
      this.id = id;
   }

   /**
    * Example: a SnapshotEvent with this id and time 900 against a startTime of 1000 is accepted,
    * while time 1000 or later is rejected; other event types and other ids are always accepted.
    */
   public boolean acceptsEvent(ExecutionResult event) {
      if (!(event instanceof ClientBase.SnapshotEvent)) {
         return true;
      } else {
         ClientBase.SnapshotEvent clientEvent = (ClientBase.SnapshotEvent)event;
         if (clientEvent.snapshotId != this.id) {
            return true;
         } else {
            return clientEvent.time < this.startTime;
         }
      }
   }

   @Override
   public void readFrom(AgentEvent input, int version) throws IOException {
      // The reads follow wire order, which differs from the order the switches are declared in, so
      // keep each read paired with its own field.
      this.startTime = input.readLong();
      this.type = ProbeType.fromCode(input.readInt());
      this.sampling = input.readBoolean();
      this.eventBased = input.readBoolean();
      this.instrumented = input.readBoolean();
      this.overflow = input.readBoolean();
      this.recordAll = input.readBoolean();
      this.locking = input.readBoolean();
      this.waiting = input.readBoolean();
      this.suspended = input.readBoolean();
      this.blocking = input.readBoolean();
      this.gcEnabled = input.readBoolean();
      this.memoryEnabled = input.readBoolean();
      this.threadsEnabled = input.readBoolean();
      this.tracing = input.readBoolean();
      this.pinned = input.readBoolean();
      this.flagged = input.readBoolean();
      // A true flag means the probe section follows; otherwise probeSet, probeRecordings,
      // heapDump, hasThreads, counters, allocation and probeHandler keep their current values.
      if (input.readBoolean()) {
         this.readProbeSection(input, version);
      }

      // A true boolean comes before each stack value; false ends the list.
      while (input.readBoolean()) {
         this.stacks.add(input.readValue());
      }

      this.timestamp = input.readLong();
      this.duration = input.readLong();

      // If fromCode throws AssertionError, the mode falls back to INSTRUMENTATION and reading goes
      // on with the next fields.
      try {
         this.instrumentation = MethodCallRecordingType.fromCode(input.readInt());
      } catch (AssertionError error) {
         this.instrumentation = MethodCallRecordingType.INSTRUMENTATION;
      }

      this.finished = input.readBoolean();
      // Allocation settings come last and fill the existing filter object in place.
      this.filter.readFrom(input, version);
   }

   private void readProbeSection(AgentEvent input, int version) throws IOException {
      // The filter set is read before the probe entries.
      this.probeSet = new FilterSet(input, version);

      // Each entry is a true flag, a UTF class name and a ProbeRecording; false ends the list.
      while (input.readBoolean()) {
         String piProbeClass = input.readUTF();
         ProbeRecording probeRecording = new ProbeRecording(input);
         this.probeRecordings.put(piProbeClass, probeRecording);
      }

      this.heapDump = input.readBoolean();
      this.hasThreads = input.readBoolean();
      this.counters = input.readBoolean();
      this.allocation = input.readBoolean();
      // The GC entry is built here: recording takes counters and wasRecording takes allocation. It
      // is put after the wire entries, so it replaces any wire entry with the same name.
      ProbeRecording gcProbe = new ProbeRecording();
      gcProbe.recording = this.counters;
      gcProbe.wasRecording = this.allocation;
      this.probeRecordings.put("builtin.GCProbe", gcProbe);
      // The ProbeRemover is read only when this flag is true.
      if (input.readBoolean()) {
         this.probeHandler = new ProbeRemover(input, version);
      }

   }

   public FilterSet getProbeSet() {
      return this.probeSet;
   }

   public Map<String, ProbeRecording> getProbeRecordings() {
      return this.probeRecordings;
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   public ProbeType getType() {
      return this.type;
   }

   public ProbeRemover getProbeHandler() {
      return this.probeHandler;
   }

   public boolean isSampling() {
      return this.sampling;
   }

   public boolean isOverflow() {
      return this.overflow;
   }

   public boolean isEventBased() {
      return this.eventBased;
   }

   public boolean isInstrumented() {
      return this.instrumented;
   }

   public boolean isHeapDump() {
      return this.heapDump;
   }

   public boolean isThreadDump() {
      return this.hasThreads;
   }

   public boolean isCounters() {
      return this.counters;
   }

   public boolean isAllocation() {
      return this.allocation;
   }

   public boolean isRecordAll() {
      return this.recordAll;
   }

   public boolean isBlocking() {
      return this.blocking;
   }

   public boolean isLocking() {
      return this.locking;
   }

   public boolean isWaiting() {
      return this.waiting;
   }

   public boolean isSuspended() {
      return this.suspended;
   }

   public boolean isGcEnabled() {
      return this.gcEnabled;
   }

   public boolean isMemoryEnabled() {
      return this.memoryEnabled;
   }

   public boolean isThreadsEnabled() {
      return this.threadsEnabled;
   }

   public boolean isPinned() {
      return this.pinned;
   }

   public boolean isTracing() {
      return this.tracing;
   }

   public SampleCounter getStacks() {
      return this.stacks;
   }

   public MethodCallRecordingType getInstrumentation() {
      return this.instrumentation;
   }

   public boolean isFinished() {
      return this.finished;
   }

   public AllocationSettings getFilter() {
      return this.filter;
   }

   @Override
   public boolean expectsResponse() {
      return true;
   }

   @Override
   public boolean isRequest() {
      return true;
   }

   public long getDuration() {
      return this.duration;
   }

   @Override
   public boolean isFlagged() {
      return this.flagged;
   }

   /**
    * Recording switches of one probe, with current and previous values for the plain, event and
    * special kinds; callers can set time and manualTime.
    */
   public static class ProbeRecording {
      private boolean recording;
      private boolean wasRecording;
      private boolean eventRecording;
      private boolean wasEventRecording;
      /**
       * Left null when the wire length is zero or negative, in which case both arrays stay null.
       */
      private boolean[] specialRecording;
      private boolean[] wasSpecialRecording;
      private int time;
      private int manualTime;

      /**
       * Used for the GC probe entry; every switch starts false and both arrays null.
       */
      private ProbeRecording() {
      }

      /**
       * The was* values stay false and time stays zero; the array is stored as given, not copied.
       */
      public ProbeRecording(boolean recording, boolean eventRecording, boolean[] specialRecording, int manualTime) {
         this.recording = recording;
         this.eventRecording = eventRecording;
         this.specialRecording = specialRecording;
         this.manualTime = manualTime;
      }

      private ProbeRecording(DataInput input) throws IOException {
         this.recording = input.readBoolean();
         this.wasRecording = input.readBoolean();
         this.eventRecording = input.readBoolean();
         this.wasEventRecording = input.readBoolean();
         // The four flags come before this length; then each of the len entries is a pair, current
         // value first and previous value second.
         short len = input.readShort();
         if (len > 0) {
            this.specialRecording = new boolean[len];
            this.wasSpecialRecording = new boolean[len];

            for(int i = 0; i < len; ++i) {
               this.specialRecording[i] = input.readBoolean();
               this.wasSpecialRecording[i] = input.readBoolean();
            }
         }

      }

      public boolean isRecording() {
         return this.recording;
      }

      public boolean wasRecording() {
         return this.wasRecording;
      }

      public boolean isEventRecording() {
         return this.eventRecording;
      }

      public boolean wasEventRecording() {
         return this.wasEventRecording;
      }

      /**
       * Returns the internal array, so changes made by the caller show up in this recording.
       */
      public boolean[] getSpecialRecording() {
         return this.specialRecording;
      }

      public boolean[] getWasSpecialRecording() {
         return this.wasSpecialRecording;
      }

      public int getTime() {
         return this.time;
      }

      public int getManualTime() {
         return this.manualTime;
      }

      public void setManualTime(int manualTime) {
         this.manualTime = manualTime;
      }

      public void setTime(int time) {
         this.time = time;
      }

      @Override
      public String toString() {
         // Arrays.toString prints a null array as the text null.
         return "ProbeRecording{recording=" + this.recording + ", wasRecording=" + this.wasRecording + ", eventRecording=" + this.eventRecording + ", wasEventRecording=" + this.wasEventRecording + ", specialRecording=" + Arrays.toString(this.specialRecording) + ", wasSpecialRecording=" + Arrays.toString(this.wasSpecialRecording) + ", time=" + this.time + ", manualTime=" + this.manualTime + "}";
      }
   }
}
