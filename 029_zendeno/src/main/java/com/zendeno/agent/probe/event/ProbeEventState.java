package com.zendeno.agent.probe.event;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * State that probe events share across one differential data transfer. ProbeHandler resets it
 * when the transfer starts over, which begins a new transfer generation.
 */
public final class ProbeEventState {
  private static final AtomicInteger generation = new AtomicInteger();

  private ProbeEventState() {
  }

  public static void reset() {
    generation.incrementAndGet();
  }
}
