/*
 * Typed event that keeps an array of secondary child events, which the base class would drop and
 * report as null.
 */
package com.zendeno.agent.probe.events;

public class ParentEvent extends TypedEvent {

  private ChildEvent[] secondaryEvents;

  public ParentEvent(int type) {
    super(type);
  }

  public ChildEvent[] getSecondaryEvents() {
    return secondaryEvents;
  }

  public BaseProbeEvent setSecondaryEvents(ChildEvent[] secondaryEvents) {
    this.secondaryEvents = secondaryEvents;
    return this;
  }
}
