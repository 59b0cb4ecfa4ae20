package com.zendeno.core.telemetry;

import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.model2.SessionOwner;

/**
 * Owner of statistics that are built outside a profiling session (the value series of snapshot
 * comparisons): there is no agent connection behind it.
 */
public final class StatisticSource implements SessionOwner {

  private static final StatisticSource INSTANCE = new StatisticSource();

  public static StatisticSource getInstance() {
    return INSTANCE;
  }

  private StatisticSource() {
  }

  @Override
  public AgentInterface getConnection() {
    return null;
  }
}
