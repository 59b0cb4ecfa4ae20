/*
 * Typed event that keeps the additional-data array set through the fluent additionalData call,
 * overriding the base class's no-op setter and null getter.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.api.agent.probe.ProbeEvent;

public class AdditionalDataEvent extends TypedEvent {

  private Object[] additionalData;

  AdditionalDataEvent(int type) {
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
