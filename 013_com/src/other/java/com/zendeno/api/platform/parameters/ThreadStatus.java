/*
 * Thread status filters, each wrapping the ThreadStatusType of the same name. getName and toString
 * give that type's text, not this enum's constant names.
 */
package com.zendeno.api.platform.parameters;

import com.zendeno.core.comm.parameters.ThreadStatusType;

public enum ThreadStatus {
  ALL(ThreadStatusType.ALL),
  RUNNING(ThreadStatusType.RUNNING),
  SLEEPING(ThreadStatusType.SLEEPING),
  BLOCKING(ThreadStatusType.BLOCKING),
  NET_IO(ThreadStatusType.NET_IO);

  private final ThreadStatusType base;

  ThreadStatus(ThreadStatusType base) {
    this.base = base;
  }

  public String getName() {
    return base.getName();
  }

  @Override
  public String toString() {
    return base.toString();
  }
}
