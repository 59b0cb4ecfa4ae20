package com.zendeno.core.heap2;

import com.zendeno.agent.probe.event.ProbeEvent;

public interface ValueSource {
  /**
   * A {@linkplain ValueSource} which returns {@linkplain ProbeEvent#getDuration()}.
   */
  public static final ValueSource COUNT = ProbeEvent::getDuration;

  /**
   * A {@linkplain ValueSource} which returns {@linkplain ProbeEvent#getThroughput()}.
   */
  public static final ValueSource DURATION = ProbeEvent::getThroughput;

  /**
   * Returns a value for the given {@linkplain ProbeEvent}.
   *
   * @param event an event
   * @return the value of the event
   */
  long getValue(ProbeEvent event);
}
