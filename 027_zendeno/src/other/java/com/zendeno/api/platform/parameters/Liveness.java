package com.zendeno.api.platform.parameters;

import com.zendeno.core.comm.message.ObjectLiveness;

/**
 * Specifies the liveness of statistics objects.
 */
public enum Liveness {

  LIVE(ObjectLiveness.LIVE),

  GCED(ObjectLiveness.GCED),

  ALL(ObjectLiveness.ALL);

  /**
   * Returns the name of this liveness state.
   * 
   * @return the name of this liveness state
   */
  public String getName() {
    // The name is the wrapped object liveness key, independent of this constant's own name.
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
   * Set once in the constructor; every constant maps to one object liveness.
   */
  private ObjectLiveness base;

  private Liveness(ObjectLiveness base) {
    this.base = base;
  }
}
