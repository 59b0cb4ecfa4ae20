package com.zendeno.agent.probe.events;

import com.zendeno.api.agent.probe.ProbeEvent;

/**
 * Nested event variant that stores the additional data array passed to it.
 */
public class AdditionalDataEntryEvent extends EntryEvent {

  private Object[] additionalData;

  AdditionalDataEntryEvent(int type) {
    super(type);
  }

  public ProbeEvent additionalData(Object[] additionalData) {
    this.additionalData = additionalData;
    return this;
  }

  public Object[] getAdditionalData() {
    return additionalData;
  }
}
