package com.zendeno.api.platform.parameters;

import com.zendeno.core.comm.parameters.ThreadStatusType;

/**
 * Wraps ThreadStatusType; ALL is a filter value that covers every thread state, not a thread state
 * itself.
 */
public enum ThreadStatus {
  ALL(ThreadStatusType.ALL),
  RUNNING(ThreadStatusType.RUNNING),
  SLEEPING(ThreadStatusType.SLEEPING),
  BLOCKING(ThreadStatusType.BLOCKING),
  NET_IO(ThreadStatusType.NET_IO);

  /**
   * Returns the name of this thread status as a plain string.
   *
   * @return the name of this thread status
   */
  public String getName() {
    // Name and string form come from the wrapped ThreadStatusType, not from the enum constant
    // name.
    return base.getName();
  }

  public String toString() {
    return base.toString();
  }


  private ThreadStatus(ThreadStatusType base) {
    this.base = base;
  }

  private ThreadStatusType base;



}
