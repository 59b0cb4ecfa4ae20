package com.zendeno.agent.probe.events;

/**
 * Event that is not nested in a control object: the control object id it was recorded with is
 * kept as read (through setReserved) and written back as is.
 */
public class TypedEvent extends BaseProbeEvent {

  private int controlObjectId;

  TypedEvent(int type) {
    super(type);
  }

  public int getControlObjectId() {
    return controlObjectId;
  }

  public void setReserved(int reserved) {
    this.controlObjectId = reserved;
  }
}
