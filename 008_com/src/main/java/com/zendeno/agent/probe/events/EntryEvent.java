/*
 * Probe event filled from a payload record and tied to an optional control object whose id it
 * reports; BaseProbeEvent.create makes one for nested duration-only events without secondary data.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.MementoPayloadInfo;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.api.agent.probe.ProbeEvent;

public class EntryEvent extends BaseProbeEvent {

  public EntryEvent parent;
  public EntryEvent next;

  private ControlObject controlObject;

  public EntryEvent() {
  }

  /**
   * Builds a payload for the descriptor, lets AnnotationHandler fill it, copies its fields, then
   * forces duration back to 0.
   */
  public ProbeEvent fromDescriptor(Descriptor descriptor) {
    fillFromPayload(AnnotationHandler.fillAnnotationInfo(new MementoPayloadInfo(descriptor, null, 0), true));
    duration = 0;
    return this;
  }

  public EntryEvent fromName(String probeName) {
    fillFromPayload(AnnotationHandler.fillAnnotationInfo(new MementoPayloadInfo(probeName, null, 0), true));
    duration = 0;
    return this;
  }

  /**
   * Copies descriptor, call tree id (cast to int), thread, start time and duration from the
   * payload; no other fields change.
   */
  public EntryEvent fillFromPayload(BasePayloadInfo payloadInfo) {
    descriptor = (Descriptor) payloadInfo.getDescriptor();
    callTreeId = (int)payloadInfo.getCallTreeId();
    threadId = payloadInfo.getThreadId();
    startTime = payloadInfo.getTimeStampMicro();
    duration = payloadInfo.getTime(4);
    return this;
  }

  public EntryEvent(int type) {
    super(type);
  }

  public ControlObject getControlObject() {
    return controlObject;
  }

  public void setControlObject(ControlObject controlObject) {
    this.controlObject = controlObject;
  }

  /**
   * Returns 0 when no control object is set; write emits this as the event's id.
   */
  public int getControlObjectId() {
    return controlObject == null ? 0 : controlObject.getId();
  }
}
