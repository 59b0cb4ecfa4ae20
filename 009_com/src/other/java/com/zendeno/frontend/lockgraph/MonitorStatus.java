/*
 * Reduces a monitor's state to one of four statuses: fromMonitorState keeps BLOCKED and PARKED,
 * maps every other state to WAITING, and so never returns OWNING.
 */
package com.zendeno.frontend.lockgraph;

import com.zendeno.core.heap.MonitorInfo;

public enum MonitorStatus {
  BLOCKED,
  WAITING,
  OWNING,
  PARKED;

  public static MonitorStatus fromMonitorState(MonitorInfo monitor) {
    MonitorStatus status;
    switch (monitor.getState()) {
    case BLOCKED:
      status = BLOCKED;
      break;
    case PARKED:
      status = PARKED;
      break;
    default:
      status = WAITING;
    }

    return status;
  }
}
