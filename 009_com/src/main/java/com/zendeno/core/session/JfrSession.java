/*
 * File session backed by a recording opened through SnapshotLoader. Until openRecording succeeds
 * the recording is null, so the time getters return 0 and getRecordingSource returns null.
 * Commands go to the recording first; when it yields an available event, thread descriptions are
 * captured, stored through putThread and fired before a data-available event. Names resolve
 * through a replaceable id-to-name map, and setNameMapping also switches the source mode.
 */
package com.zendeno.core.session;

import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.data.ProbeData;
import com.zendeno.core.events.ProbeSession;
import com.zendeno.core.events.ProfilerServices;
import com.zendeno.core.events.SnapshotLoader;
import com.zendeno.core.events.probe.ProbeEvent;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.HierarchicalNode;
import com.zendeno.core.heap.HierarchicalNodeFactory;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.mapping.AgentMode;
import com.zendeno.core.mapping.SymbolTable;
import com.zendeno.core.source.FileFormat;
import com.zendeno.core.source.LoadOptions;
import com.zendeno.core.source.SourceFeature;
import com.zendeno.core.source.SourceMode;
import com.zendeno.core.source.context.CoreEvent;
import com.zendeno.core.source.context.SourceContext;
import com.zendeno.core.source.event.CallTreeEvent;
import com.zendeno.core.source.event.SessionEvent;
import com.zendeno.core.source.event.ThreadSnapshotEvent;
import com.zendeno.core.state.SessionState;
import com.zendeno.core.util.collections.longmap.Cache;
import com.zendeno.core.util.collections.longmap.LongTreeMap;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

public class JfrSession extends SessionBase {
   /**
    * Null until openRecording and again after release; newLoadData and lookups of non-null probes
    * need it set.
    */
   private ProbeSession recording;
   /**
    * Starts as an empty map until setNameMapping replaces it.
    */
   private Cache<String> nameMapping = new LongTreeMap<>();

   public JfrSession(SourceContext context, File file, LoadOptions options, SessionState state, File snapshotFile, String title, AgentMode mode, File mappingFile) {
      super(context, false, file, options, state, snapshotFile, title, false, mode, mappingFile);
   }

   @Override
   public FileFormat getFormat() {
      return FileFormat.JFR;
   }

   @Override
   public long getEndTime() {
      // Divides the recording end value by 10^9, so 7,000,000,000 becomes 7.
      return this.recording != null ? this.recording.getEndTime() / 1000L / 1000L / 1000L : 0L;
   }

   @Override
   public long getStartTime() {
      return this.recording != null ? this.recording.getStartTime() / 1000L / 1000L / 1000L : 0L;
   }

   public ProfilerServices getRecordingSource() {
      return this.recording != null ? this.recording.getServices() : null;
   }

   public ProbeSession getRecording() {
      return this.recording;
   }

   @Override
   public long getDuration() {
      // Unlike the time getters this divides the span only by 1000: start 1,000,000 and end
      // 3,000,000 give 2,000.
      return this.recording != null ? (this.recording.getEndTime() - this.recording.getStartTime()) / 1000L : 0L;
   }

   @Override
   protected void release() {
      try {
         // Closing and nulling under the instance lock keeps two releases from closing the
         // recording twice; super.release runs even if close throws.
         synchronized(this) {
            if (this.recording != null) {
               this.recording.close();
               this.recording = null;
            }
         }
      } finally {
         super.release();
      }

   }

   @Override
   protected CallTreeEvent newLoadData() {
      CallTreeEvent event = super.newLoadData();
      // Copies the recording's telemetry options and may publish thread data before the event is
      // returned.
      event.setTelemetryOptions(this.recording.getTelemetryOptions());
      this.publishIfAvailable(event);
      return event;
   }

   public void openRecording(File file, EnumSet<SourceFeature> features, SymbolTable symbols) throws Exception {
      this.recording = (new SnapshotLoader(this, features)).loadSnapshot(file, symbols);
   }

   @Override
   public boolean isReady() {
      return super.isReady();
   }

   @Override
   public Probe findProbe(ProbeData event) {
      Object probe = event.getProbe();
      if (probe instanceof Probe) {
         return (Probe)probe;
      } else {
         // A null probe maps to Probe.DEFAULT; any other object is looked up or created in the
         // recording by its string form.
         return probe == null ? Probe.DEFAULT : this.recording.getOrCreateProbe(probe.toString());
      }
   }

   @Override
   protected HierarchicalNodeFactory createNodeFactory() {
      return new HierarchicalNodeFactory(this) {
         @Override
         protected HierarchicalNode toNode(ProbeData event) {
            // Every non-null event here is cast to ProbeEvent, which builds its own node.
            return event == null ? null : ((ProbeEvent)event).toNode();
         }
      };
   }

   public void storeThread(long id, ClassDescriptor2 thread) {
      this.getThreadData().add(id, thread);
   }

   public void setNameMapping(Cache<String> nameMapping) {
      this.nameMapping = nameMapping;
      // Installing a mapping switches the mode to a recorder built with true, in place of the
      // false one from createMode.
      this.mode = new SourceModes.Recorder(true);
   }

   @Override
   protected SourceMode createMode() {
      return new SourceModes.Recorder(false);
   }

   @Override
   protected String resolveName(long id) {
      return this.nameMapping.get(id);
   }

   @Override
   public boolean usesNameMapping() {
      return true;
   }

   @Override
   protected void initIdSize() throws IOException {
      // Fixed at 8 rather than read from the loader as the superclass does.
      this.idSize = 8;
   }

   @Override
   protected SessionEvent dispatchCommand(Command2 command) throws IOException {
      SessionEvent event = null;
      if (this.recording != null) {
         event = this.recording.handleCommand(command.type, command.context);
         this.publishIfAvailable(event);
      }
      // Falls back to the inherited executeCommand when there is no recording or the recording
      // returns no event.
      if (event == null) {
         event = this.executeCommand(command);
      }
      return event;
   }

   private void publishIfAvailable(SessionEvent event) {
      if (event != null && event.isAvailable()) {
         ThreadSnapshotEvent threadEvents = this.recording.captureThreadDescriptions();

         // Each captured thread is stored before the events fire, so listeners can already find
         // it.
         for (ThreadRecord snapshot : threadEvents.getThreads()) {
            this.putThread(snapshot);
         }

         this.fire(threadEvents);
         this.fire(new CoreEvent(this, CoreEvent.Type.DATA_AVAILABLE, threadEvents));
      }

   }
}
