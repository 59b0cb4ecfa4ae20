/*
 * Connects one probe to its recorders and builds the payload events that the probe emits. The
 * constructor registers itself and a reflectively created ProbeRecorder with the probe. It reuses
 * that recorder as the EventRecorder when the recorder's class is one, and copies capture settings
 * from the probe's metadata, using fixed defaults when there is none. The record methods create
 * PayloadProbeEvent objects shaped by those settings and attach control-object handles obtained
 * from the recorder. The state, description and linking calls also go through those handles.
 * Configuration switches the enabled state, and a thread-local CallStatus holds per-thread status
 * for the handled call.
 */
package com.zendeno.agent.probe.recording;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.AbstractProbeRegistry;
import com.zendeno.agent.probe.event.EventType;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.StateHolder;
import com.zendeno.agent.probe.structures.StructureLayout;
import com.zendeno.agent.probe.define.ToggleState;

import java.util.HashMap;
import java.util.Map;

public class ProbeContext extends ProbeBase {
   /**
    * Equal to Integer.MAX_VALUE.
    */
   public static final int UNLIMITED = 2147483647;
   private final ProbeRecorder recorder;
   private final EventRecorder eventRecorder;
   /**
    * Starts as ENABLED, and only applyConfiguration() changes it.
    */
   private ToggleState state = ToggleState.ENABLED;
   /**
    * Set only by the five-argument constructor. isSuppressed() also returns true when the state is
    * DISABLED.
    */
   private boolean suppressed;
   private final ProbeMetaData metaData;
   private final EventType captureMode;
   private final boolean secondaryPayloads;
   private final int eventCount;
   private final StructureLayout captureLevel;
   private final int index;
   /**
    * A raw map that getAttributes() hands out. This class only hands it out.
    */
   private final Map attributes = new HashMap();
   private final PoolRegistry poolRegistry = new PoolRegistry();
   private String name;

   public ProbeContext(String name, Class<? extends ProbeRecorder> recorderClass, com.zendeno.agent.probe.ProbeBase probe, int index, boolean suppressed) {
      this(name, recorderClass, probe, index);
      // Assigned after the delegated constructor finishes, so it is still false while the recorder
      // is being constructed.
      this.suppressed = suppressed;
   }

   public ProbeContext(String name, Class<? extends ProbeRecorder> recorderClass, com.zendeno.agent.probe.ProbeBase probe, int index) {
      super(probe);
      this.index = index;
      this.name = name;
      if (probe != null) {
         this.metaData = probe.getMetaData();
         // The probe receives its context before the recorder exists, and receives its recorder
         // only after construction succeeds.
         probe.setContext(this);
      } else {
         this.metaData = null;
      }

      try {
         // The recorder class must declare a public constructor taking (ProbeBase, ProbeMetaData,
         // int, ProbeContext), because getConstructor finds only public constructors.
         this.recorder = (ProbeRecorder)recorderClass.getConstructor(com.zendeno.agent.probe.ProbeBase.class, ProbeMetaData.class, Integer.TYPE, ProbeContext.class).newInstance(probe, this.getMetaData(), index, this);
         if (probe != null) {
            probe.setRecorder(this.recorder);
         }
      } catch (Throwable t) {
         // Any reflection or constructor failure is rethrown unchecked, so a context never exists
         // without a recorder.
         throw new RuntimeException(t);
      }

      // A recorder that is itself an EventRecorder serves both roles. Otherwise a separate
      // EventRecorder is created for the same probe and index.
      if (EventRecorder.class.isAssignableFrom(recorderClass)) {
         this.eventRecorder = (EventRecorder)this.recorder;
      } else {
         this.eventRecorder = new EventRecorder(probe, this.getMetaData(), index, this);
      }

      if (this.metaData != null) {
         // Metadata flags tune the event recorder: untimed sets extended mode, uncapped payloads
         // pause consolidation, and an event cap override replaces the batch size.
         this.eventRecorder.setExtendedMode(this.metaData.isUntimed());
         this.eventRecorder.setConsolidationPaused(this.metaData.isUncappedPayloads());
         if (this.metaData.getEventCapOverride() != null) {
            this.eventRecorder.setBatchSize(this.metaData.getEventCapOverride().intValue());
         }

         this.eventRecorder.setHeapDumpEnabled(this.metaData.isHeapWalkerControlObject());
         this.captureMode = this.metaData.getEventMetaData().getMode();
         this.secondaryPayloads = this.metaData.isSecondaryPayloads();
         // Passed to PayloadProbeEvent.create() as the event count.
         this.eventCount = this.metaData.getEventMetaData().getDescriptors().size();
         this.captureLevel = this.metaData.getEventMetaData().getLayout();
      } else {
         // Without metadata the defaults are duration-only capture, no secondary payloads, zero
         // events and the FULL layout, although createEvent() then uses the plain constructor
         // anyway.
         this.captureMode = EventType.DURATION_ONLY;
         this.secondaryPayloads = false;
         this.eventCount = 0;
         this.captureLevel = StructureLayout.FULL;
      }

   }

   @Override
   public String calleeName(String className) {
      // A target class name supplied by the probe replaces the derived callee name.
      if (probe != null) {
         String overrideTargetClassName = probe.getOverrideTargetClassName(className);
         if (overrideTargetClassName != null) {
            return overrideTargetClassName;
         }
      }

      return super.calleeName(className);
   }

   public String getName() {
      return this.name;
   }

   public AbstractProbeRegistry getRecorderEvents() {
      return recorder.getProbeRuntime();
   }

   public EventRecorder getEventRecorder() {
      return this.eventRecorder;
   }

   public ProbeRecorder getRecorder() {
      return this.recorder;
   }

   public void applyConfiguration(ProbeConfiguration configuration, ToggleState settings, boolean flag) {
      // UNCHANGED keeps the current state, but the settings are still forwarded to the probe.
      if (settings != ToggleState.UNCHANGED) {
         this.state = settings;
      }

      if (probe != null) {
         probe.setConfiguration(configuration, settings, flag);
      }

   }

   @Override
   public boolean isEnabledFor(String className) {
      // Always true, because this context does no per-class filtering.
      return true;
   }

   public ProbeMetaData getMetaData() {
      return this.metaData;
   }

   public int getIndex() {
      return this.index;
   }

   public boolean isSuppressed() {
      return this.suppressed || this.state == ToggleState.DISABLED;
   }

   @Override
   public int getStatusClass() {
      // The index is used as the status class, so for index 7 the callee name looks like
      // "FooP7Callee".
      return this.getIndex();
   }

   public void recordPayloadDefault(BasePayloadInfo info) {
      this.recordPayloadDefault((ProbeThreadManager)null, info);
   }

   public void recordPayloadDefault(ProbeThreadManager manager, BasePayloadInfo info) {
      this.recorder.recordPayloadDefault(manager, info);
   }

   public void recordPayload(ProbeThreadManager manager, BasePayloadInfo info) {
      this.recorder.recordPayload(manager, info);
   }

   private PayloadProbeEvent createEvent(int type) {
      if (this.metaData == null) {
         // Without metadata the event is a bare event carrying only its type.
         return new PayloadProbeEvent(type);
      } else {
         PayloadProbeEvent event = PayloadProbeEvent.create(
            type, this.secondaryPayloads, this.captureMode, this.captureLevel, this.eventCount
         );
         return event;
      }
   }

   private PayloadProbeEvent createEvent(ProbeThreadManager manager, int type, Object controlObject) {
      PayloadProbeEvent event = this.createEvent(type);
      if (controlObject != null) {
         // Handles are looked up for entry when the type is 1 and for exit when it is 2. Any other
         // type, such as the 10-based info types, is looked up with neither flag.
         event.setStructure(this.getHandle(manager, controlObject, type == 1, type == 2));
      }

      return event;
   }

   private PayloadProbeEvent createEvent(ProbeThreadManager manager, int type, BasePayloadInfo info, Object controlObject) {
      return this.createEvent(manager, type, controlObject).fromPayloadInfo(info);
   }

   public PayloadProbeEvent recordInfoEvent(ProbeThreadManager manager, BasePayloadInfo info, int type, Object controlObject) {
      // Info events use the caller's type plus 10, so type 3 becomes 13.
      return this.createEvent(manager, 10 + type, info, controlObject);
   }

   public PayloadProbeEvent recordNamed(ProbeThreadManager manager, String eventName, Object controlObject) {
      return this.createEvent(manager, 1, controlObject).recordName(this, eventName);
   }

   public PayloadProbeEvent recordInfoEvent(BasePayloadInfo info, int type, Object controlObject) {
      return this.recordInfoEvent(null, info, type, controlObject);
   }

   public PayloadProbeEvent recordNamed(String eventName, Object controlObject) {
      return this.recordNamed(null, eventName, controlObject);
   }

   public PayloadProbeEvent recordNamed(String eventName, ControlObjectInfo controlObjectInfo) {
      // The given info is set as the structure directly, without a handle lookup.
      PayloadProbeEvent event = this.createEvent(1).recordName(this, eventName);
      event.setStructure(controlObjectInfo);
      return event;
   }

   public PayloadProbeEvent namedEvent(String eventName) {
      return this.createEvent((ProbeThreadManager)null, 1, (Object)null).recordName(this, eventName);
   }

   public PayloadProbeEvent recordNamedWithArgs(String eventName, Object controlObject, int type, Object[] additionalData) {
      return this.recordNamedWithArgs(null, eventName, controlObject, type, additionalData);
   }

   public PayloadProbeEvent recordNamedWithArgs(ProbeThreadManager manager, String eventName, Object controlObject, int type, Object[] additionalData) {
      PayloadProbeEvent event = this.createEvent(1);
      if (controlObject != null) {
         // The handle is looked up for entry and created if it is missing. A null result leaves
         // the event without a structure or extra data.
         ControlObjectInfo controlObjectInfo = this.getHandle(manager, controlObject, true, false);
         if (controlObjectInfo != null) {
            event.setStructure(controlObjectInfo);
            controlObjectInfo.setType(type);
            controlObjectInfo.setAdditionalData(additionalData);
         }
      }

      return event.recordName(this, eventName);
   }

   public PayloadProbeEvent recordValueEvent(Object controlObject) {
      return this.recordValueEvent((ProbeThreadManager)null, controlObject);
   }

   public PayloadProbeEvent recordValueEvent(ProbeThreadManager manager, Object controlObject) {
      PayloadProbeEvent event = this.createEvent(2);
      // Value events look up the handle for exit and create it if it is missing. Without a handle,
      // the event is named with null instead of given a value.
      ControlObjectInfo controlObjectInfo = this.getHandle(manager, controlObject, false, true);
      if (controlObjectInfo != null) {
         event.setStructure(controlObjectInfo);
         event.recordValue(this, controlObjectInfo.getDescriptor());
      } else {
         event.recordName(this, null);
      }

      return event;
   }

   public PayloadProbeEvent recordStructureEvent(ControlObjectInfo controlObjectInfo) {
      PayloadProbeEvent event = this.createEvent(2);
      event.setStructure(controlObjectInfo);
      // controlObjectInfo must not be null, because its descriptor is read directly.
      event.recordValue(this, controlObjectInfo.getDescriptor());
      return event;
   }

   public PayloadProbeEvent recordIndexedEvent(String eventName, int type, Object controlObject) {
      return this.recordIndexedEvent(null, eventName, type, controlObject);
   }

   public PayloadProbeEvent recordIndexedEvent(ProbeThreadManager manager, String eventName, int type, Object controlObject) {
      return this.createEvent(manager, 10 + type, controlObject).recordName(this, eventName);
   }

   public void markState(ProbeThreadManager manager, Object controlObject) {
      // Looks up the handle without creating one, so an object with no handle is left unchanged.
      ControlObjectInfo controlObjectInfo = this.getHandle(manager, controlObject, false, false, false);
      if (controlObjectInfo != null) {
         controlObjectInfo.setCurrentState(3);
      }

   }

   public void setState(ProbeThreadManager manager, Object controlObject, int state) {
      this.setState(manager, controlObject, state, false);
   }

   public void setState(ProbeThreadManager manager, Object controlObject, int state, boolean create) {
      ControlObjectInfo controlObjectInfo = this.getHandle(manager, controlObject, false, false, create);
      if (controlObjectInfo != null) {
         // States are stored with 10 added, so state 2 is stored as 12.
         controlObjectInfo.setCurrentState(state + 10);
      }

   }

   public String describe(Object controlObject) {
      return this.describe((ProbeThreadManager)null, controlObject);
   }

   public String describe(ProbeThreadManager manager, Object controlObject) {
      if (controlObject != null) {
         // With no manager and no creation, only handles that already exist are described.
         ControlObjectInfo controlObjectInfo = this.getHandle(manager, controlObject, false, false, false);
         if (controlObjectInfo != null && controlObjectInfo.getDescriptor() != null) {
            Object descriptor = controlObjectInfo.getDescriptor();
            return descriptor != null ? descriptor.toString() : null;
         }
      }

      return null;
   }

   public Object stateValue(Object controlObject, int state, boolean create) {
      return this.stateValue(null, controlObject, state, create);
   }

   public Object stateValue(ProbeThreadManager manager, Object controlObject, int state, boolean create) {
      if (controlObject != null) {
         ControlObjectInfo controlObjectInfo = this.getHandle(manager, controlObject, false, false, create);
         if (controlObjectInfo != null) {
            // A negative state stores 3, the same value markState() uses, while state 0 stores 10.
            controlObjectInfo.setCurrentState(state > -1 ? state + 10 : 3);
            return controlObjectInfo.getDescriptor();
         }
      }

      return null;
   }

   public void attach(ProbeThreadManager manager, PayloadProbeEvent event) {
      // Mode 1 is the default for attach.
      this.attach(manager, event, 1);
   }

   public void attach(ProbeThreadManager manager, PayloadProbeEvent event, int mode) {
      recorder.recordEvent(manager, event, mode);
   }

   @Override
   public boolean isEnabled() {
      return recorder.isRecording();
   }

   public Map getAttributes() {
      return this.attributes;
   }

   public void linkObject(Object source, Object target, boolean sourceFlag, boolean targetFlag) {
      this.recorder.linkObject(source, target, sourceFlag, targetFlag);
   }

   public void markIgnored(Object controlObject) {
      this.recorder.markIgnored(controlObject);
   }

   public boolean isRecordingEvents() {
      return recorder.isRecordingEvents();
   }

   public ControlObjectInfo getHandle(ProbeThreadManager manager, Object controlObject, boolean forEntry, boolean forExit) {
      // This public overload creates a handle when none exists, whereas lookupHandle() only finds
      // existing ones.
      return this.getHandle(manager, controlObject, forEntry, forExit, true);
   }

   public ControlObjectInfo lookupHandle(Object controlObject) {
      return this.getHandle(null, controlObject, false, false, false);
   }

   private ControlObjectInfo getHandle(ProbeThreadManager manager, Object controlObject, boolean forEntry, boolean forExit, boolean create) {
      return this.recorder.getHandle(manager, controlObject, forEntry, forExit, create);
   }

   public StateHolder findState(Object controlObject) {
      return this.eventRecorder.findEntry(controlObject);
   }

   public ToggleState getState() {
      return this.state;
   }

   public void markFailed(Object controlObject) {
      this.eventRecorder.markFailed(controlObject);
   }

   public void addPayload(BasePayloadInfo info) {
      this.recorder.addPayload(info);
   }

   public void resetRecorder() {
      this.eventRecorder.resetRecording();
   }

   public PoolRegistry getPoolRegistry() {
      return this.poolRegistry;
   }

   /**
    * The close event for a control object that was garbage collected, named by its descriptor.
    */
   public PayloadProbeEvent createCollectedEvent(Object descriptor) {
      // The descriptor is converted with String.valueOf, so a null descriptor becomes "null".
      return this.createEvent(2).recordName(this, String.valueOf(descriptor));
   }

   public void resetEventRecorder() {
      // Only flushes the writers. resetRecorder() is the call that resets recording.
      this.eventRecorder.flushWriters();
   }

   /**
    * The status of the call the probe handles on the current thread; a probe flags it when it
    * suppresses or skips that call.
    */
   public CallStatus getStatus() {
      return this.callStatus.get();
   }

   /**
    * Each thread gets its own CallStatus on first access, so flags set on one thread are not seen
    * by other threads.
    */
   private final ThreadLocal<CallStatus> callStatus = ThreadLocal.withInitial(CallStatus::new);

   public static class CallStatus {
      private boolean suppressed;
      private boolean skipped;

      public void setSuppressed(boolean suppressed) {
         this.suppressed = suppressed;
      }

      public void setSkipped(boolean skipped) {
         this.skipped = skipped;
      }
   }
}
