package com.zendeno.agent.probe.events;

/**
 * Nested counter variant that keeps the throughput value.
 */
public class CounterEntryEvent extends EntryEvent {

  private int throughput;

  CounterEntryEvent(int type) {
    super(type);
  }

  public int getThroughput() {
    return throughput;
  }

  public BaseProbeEvent setThroughput(int throughput) {
    this.throughput = throughput;
    return this;
  }
}
