package com.zendeno.api.platform.parameters;

import com.zendeno.core.comm.message.ThreadState;

/**
 * Specifies the status of threads to include in a thread status data set.
 */
public enum ThreadStatus {

  ALL(ThreadState.ALL),

  RUNNING(ThreadState.RUNNING),

  SLEEPING(ThreadState.SLEEPING),

  BLOCKING(ThreadState.BLOCKING),

  NET_IO(ThreadState.NET_IO);

  /**
   * Returns the name of this status.
   * 
   * @return the name of this status
   */
  public String getName() {
    // The name is the key of the wrapped thread state, not the constant name of this enum.
    return base.getKey();
  }

  /**
   * {@inheritDoc}
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return base.toString();
  }

  /**
   * Set once in the constructor; every status wraps exactly one thread state.
   */
  private ThreadState base;

  private ThreadStatus(ThreadState base) {
    this.base = base;
  }
}
