package com.zendeno.agent.probe.events;

/**
 * Nested duration event that stores secondary child events.
 */
public class ParentEntryEvent extends EntryEvent {

  private ChildEvent[] secondaryEvents;

  public ParentEntryEvent(int type) {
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
