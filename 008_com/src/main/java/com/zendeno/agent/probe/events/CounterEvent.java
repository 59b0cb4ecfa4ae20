/*
 * Typed event that stores the throughput value, which the base class otherwise discards and
 * reports as 0.
 */
package com.zendeno.agent.probe.events;

public class CounterEvent extends TypedEvent {

  private int throughput;

  CounterEvent(int type) {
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
